package tw;

/** Kurzzugriff auf die Helfer der tw-Pakete, z.B. U.io.gibInhaltBinaer(datei)
		*/
public class U
{	public static final tw.io.Utils io = new tw.io.Utils();

};
