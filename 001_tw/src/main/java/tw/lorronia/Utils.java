package tw.lorronia;

public class Utils
{	/** true, falls das Feld den String enthaelt
		*/
	public static boolean enthaelt(String[] feld , String s)
	{	if (feld != null)
			for (int i=0;i<feld.length;i++)
				if (feld[i] == null ? s == null : feld[i].equals(s))
					return true;
		return false;
	}

};
