package tw.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Dateihelfer: der ganze Inhalt einer Datei als Text oder als Bytes
		*/
public class Utils
{	public static String gibInhaltVon(File datei) throws IOException
	{	return new String(gibInhaltBinaer(datei));
	}

	public static byte[] gibInhaltBinaer(File datei) throws IOException
	{	return Files.readAllBytes(datei.toPath());
	}

};
