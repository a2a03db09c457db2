package tw.mathe;

public class Utils
{	/** rundet auf die angegebene Zahl von Nachkommastellen, z.B. runde(1.456 , 2) == 1.46
		*/
	public static double runde(double wert , int stellen)
	{	double faktor = Math.pow(10 , stellen);
		return Math.round(wert * faktor) / faktor;
	}

};
