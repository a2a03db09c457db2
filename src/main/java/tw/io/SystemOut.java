/*
 * Writes text to System.out through one shared PrintWriter whose encoding is chosen when the class
 * loads. The static block tries a fixed list of DOS and Windows code pages in order and keeps the
 * first one the platform accepts. Every print method writes through that shared writer and flushes
 * at once. setzeCodepage can swap the writer at any time. main, given a file name, prints that
 * file's text once under each listed encoding and once under each charset the JVM offers, so the
 * outputs can be compared.
 */
package tw.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Very simple class providing static print(ln) stuff for
 * all the needs - like writing to System.out etc.
 * 
 */


public class SystemOut
{	private static PrintWriter w_ = null;
	/**
	 * If no candidate encoding is accepted, this field and w_ both stay null, and the print
	 * methods then throw NullPointerException.
	 */
	private static String codePage_ = null;


	static // static initializer block
	{ SystemOut.init(); } // je nach System brauchen wir andere Standard-CharSets. Win: Cp850 !
	public static String gibCodePage() { return codePage_; }

	/**
	 * The list is tried in array order and the first success ends the loop, so wherever Cp850 is
	 * supported it wins and the rest are never tried.
	 */
	private final static void init()
	{	final String[] cps = new String[] { "Cp850" , "Cp858" , "Cp857" , "Cp437" , "Cp852" , "Cp863" , "Cp500" , "Cp860" , "Cp1252" };
		for (int cp=0; cp<cps.length; cp++)
			if (SystemOut.setzeCodepage(cps[cp]))
				return; // fine
		System.err.println("Fehler bei SystemOut-Init., keine CodePage waehlbar!");
	}

	/** SETZT Encoding, IMMER
		*/
	public static boolean setzeCodepage(String codePage)
	{	try { w_ = new PrintWriter(new OutputStreamWriter(System.out , codePage)); SystemOut.codePage_ = codePage; return true; }
		catch (UnsupportedEncodingException uee) { return false; }
		catch (IOException ioe) { return false; }
	}

	public static void print(String s)
	{  w_.print(s);
		// The flush after every call makes each piece of text appear at once rather than waiting
		// in the writer's buffer.
		w_.flush();
	}

	public static void println(String s)
	{  w_.println(s);
		w_.flush();
	}

	public static void print(Object o)
	{  w_.print(o.toString());
		w_.flush();
	}

	public static void println(Object o)
	{  w_.println(o.toString());
		w_.flush();
	}

	public static void println()
	{	w_.println();
		w_.flush();
	}

	/** just a test
		*/
	public static void main(String[] args)
	{	if (args.length > 0)
		try
		{ String s = Utils.gibInhaltVon(new File(args[0]));
			System.out.println(s);
			test(s);
			testMitCharsets(s);
		}
		catch (IOException e)
		{	e.printStackTrace();
		}
	}

	private final static void test(String s)
	{	OutputStreamWriter osw = null;
		// Unsupported names are reported on System.err and the loop goes on with the next name.
		String[] css = new String[] { "UTF8" , "UTF-16" , "Cp850" , "Cp858" , "Cp857" , "Cp437" , "Cp852" , "Cp863" , "Cp500" , "Cp860" , "Cp1252" , "Cp1250" , "Cp1253" , "Cp1254" , "Cp1255" , "Cp1256" , "Cp1257" , "cp1260" , "cp850" , "cp858" , "cp857" , "iso8859_1" , "iso8859_2" , "iso8859_3" , "iso8859_4" , "iso8859_5" , "iso8859_6" , "iso8859_7" , "iso8859_8" , "iso8859_9" , "iso8859_13" , "iso8859_15_FDIS" };
		for (int i=0; i<css.length; i++)
			try
			{ String a = css[i];
				osw = new OutputStreamWriter(System.out , a);
				// The writer for each encoding is only flushed, never closed, because closing it
				// would also close System.out.
				PrintWriter w = new PrintWriter(osw);
				w.println(a + ": " + s);
				w.flush();
			}
			catch (UnsupportedEncodingException uee) { System.err.println(css[i] + ": not supported (" + uee + ")"); }
			catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Charset objects taken from availableCharsets are always usable, so this loop has no
	 * UnsupportedEncodingException to handle.
	 */
	private final static void testMitCharsets(String s)
	{	for (String si : Charset.availableCharsets().keySet())
		{ OutputStreamWriter osw = new OutputStreamWriter(System.out , Charset.forName(si));
			PrintWriter w = new PrintWriter(osw);
			w.println(si + ": " + s);
			w.flush();
		}
	}

};
