package tw.lorronia;

import java.util.Arrays;

public class Utils
{	/** true, falls das Feld den String enthaelt
		*/
	public static boolean enthaelt(String[] feld , String s)
	{	return Arrays.asList(feld).contains(s);
	}

};
