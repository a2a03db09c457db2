/*
 * Reflection helpers for generating Java source: they pick constructors and methods by modifier
 * and return type, find interface methods a class lacks, and render types, modifiers, parameter
 * lists, throws clauses and exception dispatch as source text. They also parse "name(type,...)"
 * signatures into Method objects, read such signatures from a file, test serializability by a
 * round trip, and do small string and file jobs. Generated parameter names are single letters
 * counting up from 'a' in gibParameter, gibParameterInheritDoc and both gibAutomatischeArgs, so
 * declarations and argument lists built separately use the same names. No state is kept between
 * calls.
 */
package tw.net.solnovik;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.calnovan.TwStringTokenizer;

class Utils
{
	private Utils()
	{}

	/**
	 * Masks each declared constructor's modifiers with mod: with genaumod true every bit of mod
	 * must be set, otherwise one shared bit is enough. Example mod = PUBLIC|PROTECTED: a public
	 * constructor gives konsmod = PUBLIC, kept only when genaumod is false. With mod 0, konsmod is
	 * always 0 and so every constructor is returned.
	 */
	static Constructor[] gibKonstruktorenMitModifier(final Class cls, final int mod, final boolean genaumod)//gib die mit mod kompatiblen Konstruktoren, falls genaumod true, muss es sogar genau 'mod' sein
	{
		final ArrayList ergaux = new ArrayList(5);

	    Constructor kons[] = cls.getDeclaredConstructors();
	    for(int i=0; i<kons.length; i++)
	    {
			final int konsmod = kons[i].getModifiers() & mod;
			if(konsmod == mod || (genaumod == false && konsmod != 0)) ergaux.add(kons[i]);
	    }

	    final Constructor erg[] = new Constructor[ergaux.size()];
	    for(int i=0; i<ergaux.size(); i++) erg[i] = (Constructor) ergaux.get(i);

	    return erg;
	}

	/**
	 * Returns "" when a no-argument constructor has an allowed modifier. Otherwise it returns
	 * argument names for the shortest prefix of typen that fits an allowed constructor, or
	 * null if none does.
	 */
	static String gibEinfachsteKonstruktorParameter(final Class cls, final Class typen[], final int erlaubteMods)
	{
		try
		{
			if(cls.getDeclaredConstructors() == null) return "";
			// Throws NoSuchMethodException when there is no no-argument constructor; the catch
			// below then moves on to the prefix search.
			final Constructor kons = cls.getDeclaredConstructor();
			if((kons.getModifiers() & erlaubteMods) != 0) return "";
		}
		catch(NoSuchMethodException ex){}

		// Prefix lengths are tried from 1 upward, so the first hit is the shortest. Example typen
		// = {String, int}: (String) is tried first, then (String, int); a match on the second
		// returns "a,b".
		for(int i=1; i<=typen.length; i++)
		{
			try
			{
				final Class paraTypen[] = new Class[i];
				for(int a=0; a<i; a++) paraTypen[a] = typen[a];
				final Constructor kons = cls.getDeclaredConstructor(paraTypen);
				// The constructor exists but has no allowed modifier, so a longer prefix is tried.
				if((kons.getModifiers() & erlaubteMods) == 0) continue;
			}
			catch(NoSuchMethodException ex){continue;}

			return gibAutomatischeArgs(i);
		}

		return null;
	}

	/**
	 * Lists interface methods with no public counterpart in cls, inherited ones included. Name and
	 * parameter types must match; return type is ignored. Static interface methods are not
	 * inherited by a class and are left out.
	 */
	static List<Method> gibNichtImplementierteMethoden(final Class cls, final Class iface, final boolean eine)//implementiert die Klasse die Methoden von iface oder eine Methode reicht schon?
	{
		// getMethod finds only public methods, declared in cls or inherited, so a non-public
		// method with the right signature still counts as missing.
		final List<Method> ergMeth = new ArrayList<Method>();

		final Method[] methoden = iface.getMethods();
		for(Method m : methoden)
		{
			if(Modifier.isStatic(m.getModifiers())) continue;
			try
			{
				cls.getMethod(m.getName(), m.getParameterTypes());
			}
			catch(NoSuchMethodException e)//Methode nicht gefunden
			{

				ergMeth.add(m);
				// With eine true the list holds at most one method, which is enough for callers
				// that only need a yes or no.
				if(eine == true) break;//true = eine reicht schon
			}
		}


		return ergMeth;
	}

	static List<Method> gibNichtImplementierteMethoden(final Class cls, final Class iface){return gibNichtImplementierteMethoden(cls, iface, false);}

	static boolean implementiertAlleMethodenVon(final Class cls, final Class intf){return gibNichtImplementierteMethoden(cls, intf).size() == 0;}

	/**
	 * Stops at the first interface with a missing method; an empty array gives true.
	 */
	static boolean implementiertAlleMethodenVon(final Class cls, final Class[] interfaces)
	{
		for(Class intf : interfaces)
		{
			if(implementiertAlleMethodenVon(cls, intf) == false) return false;
		}
		return true;
	}

	static List<Class> gibNichtImplementierteInterfaces(final Class cls, final Class[] interfaces)
	{
		final List<Class> ergaux = new ArrayList<Class>();
		for(Class intf : interfaces)
		{
			if(implementiertAlleMethodenVon(cls, intf) == false) ergaux.add(intf);
		}
		return ergaux;
	}

    /**
     * Only interfaces with at least one missing method get an entry, so an empty map means every
     * interface is covered. HashMap order is not fixed, so the order of interfaces in the message
     * built below can vary.
     */
    static HashMap<Class, List<Method>> gibNichtImplementierteMethoden(final Class cls, final Class[] interfaces, final boolean eine)//gibt die nicht implementierten Methoden jeweils im entspr. zurückgegebenen Interface zurück
	{
		HashMap<Class, List<Method>> ergaux = new HashMap<Class, List<Method>>();

		for(Class intf : interfaces)
		{
			final List<Method> l = gibNichtImplementierteMethoden(cls, intf, eine);
			if(l.size() > 0) ergaux.put(intf, l);
		}

		return ergaux;
	}

	//falls Klasse alle Methoden implementiert, gib null zurück, ansonsten es fehlen...
	static String gibInfoZuNichtImplementiertenMethoden(final Class cls, final Class[] interfaces, final boolean erste)
	{
		final HashMap<Class, List<Method>> hm = gibNichtImplementierteMethoden(cls, interfaces, erste);
		if(hm.size() == 0) return null;

		final StringBuffer sb = new StringBuffer();
		sb.append("Class ").append(gibKlassenName(cls)).append(" does not implement all methods, missing are:");
		for(Class c : hm.keySet())
		{
			sb.append("\ninterface ").append(gibKlassenName(c)).append(" {\n");
			final List<Method> ergaux = hm.get(c);
			Method voriges = null;
			for(Iterator iter = ergaux.iterator(); iter.hasNext();)
			{
				// Each method after the first gets a space; since the previous entry ended with
				// ";\n", that space starts the new line ahead of the tab.
				if(voriges != null) sb.append(" ");
				voriges = (Method)iter.next();//aktuelle Methode
				sb.append("\t");

				// Public and abstract are masked off because interface methods carry them
				// implicitly; for an ordinary abstract interface method this yields an empty
				// string, followed by the space before the return type.
				sb.append(erzeugeModifiers(voriges.getModifiers() & ~(Modifier.PUBLIC | Modifier.ABSTRACT)));
				//no public, no abstract

				sb.append(" ").append(gibKlassenName(voriges.getReturnType()));
				sb.append(" ").append(voriges.getName()).append("(");
				sb.append(gibParameter(voriges.getParameterTypes()));
				sb.append(")");
				sb.append(gibThrowsClause(voriges.getExceptionTypes()));
				sb.append(";\n");
			}
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * Returns a new array one longer with cls last; example {int} plus String gives {int, String},
	 * and paraTypen itself is left as it was.
	 */
	static Class[] anfuegeAn(final Class paraTypen[], final Class cls)
	{
		final Class ergKlassen[] = new Class[paraTypen.length + 1];
		System.arraycopy(paraTypen, 0, ergKlassen, 0, paraTypen.length);
		ergKlassen[paraTypen.length] = cls;

		return ergKlassen;
	}

	/**
	 * Lists only exception types that are neither RuntimeException nor a subclass of it; Error
	 * types still appear. Example {IOException, IllegalStateException} gives " throws
	 * java.io.IOException"; if nothing is left the result is "".
	 */
	static String gibThrowsClause(final Class exKlassen[])
	{
		if(exKlassen.length == 0) return "";

		final StringBuffer sb = new StringBuffer();
		boolean vorherThrows = false;
		for(Class c : exKlassen)
		{
			if(c != RuntimeException.class && istUnterklasse(c, RuntimeException.class) == false)
			{
				if(vorherThrows == false) sb.append(" throws ");
				else sb.append(", ");

				vorherThrows = true;
				sb.append(gibKlassenName(c));
			}
		}
		return sb.toString();
	}

	/**
	 * Walks the superclass chain starting at the parent, so a class is not its own subclass.
	 * Example IllegalArgumentException against RuntimeException: the first parent is
	 * RuntimeException, giving true. The walk stops at Object, so with super_ = Object the result
	 * is true.
	 */
	static boolean istUnterklasse(final Class unterKlasse, final Class super_)
	{
		Class oberKlasse = unterKlasse.getSuperclass();
		while(oberKlasse != super_ && oberKlasse != Object.class)
			oberKlasse = oberKlasse.getSuperclass();

		return oberKlasse == super_;
	}

	/**
	 * Only swaps the arguments: true when sub extends subt.
	 */
	static boolean istOberklasse(final Class subt, final Class sub)
	{
		return istUnterklasse(sub, subt);
	}

	/**
	 * Arrays come out in source form, e.g. String[][] as "java.lang.String[][]" rather than the
	 * "[[Ljava.lang.String;" of getName; nested classes keep the '$' form of getName.
	 */
	static String gibKlassenName(final Class cls)
	{
		if(cls.isArray()) return gibKlassenNameFuerArray(cls.getComponentType()) + "[]";
		else return cls.getName();
	}

	static String gibKlassenNameFuerArray(final Class cls)
	{
		if(cls.isArray()) return gibKlassenNameFuerArray(cls.getComponentType()) + "[]";
		else return cls.getName();
	}

	/**
	 * Example {String, int} gives "java.lang.String a, int b"; names continue with the letter
	 * after the previous one.
	 */
	static String gibParameter(final Class typen[])//erzeuge eine Parameter-Liste a la [java.lang.String a, java.lang.String b]
	{
		if(typen.length == 0) return "";

		final StringBuffer sb = new StringBuffer();
		char name = 'a';
		for(int i=0; i<typen.length; i++)
		{
			if(i > 0) sb.append(", ");
			sb.append(gibKlassenName(typen[i]));
			sb.append(" ").append(name);
			name++;
		}
		return sb.toString();
	}

	static String gibParameterInheritDoc(final Class typen[])
	{
		if(typen.length == 0) return "";

		final StringBuffer sb = new StringBuffer();
		char name = 'a';
		for(int i=0; i<typen.length; i++)
		{
			sb.append("\t\t@param ").append(name).append(" {@inheritDoc}\n");
			name++;
		}
		return sb.toString();
	}

	/**
	 * At most one access word is written; every word ends with a space, so the result is empty or
	 * ends in a space.
	 */
	static String erzeugeModifiers(int mod)
	{
		final StringBuffer sb = new StringBuffer();

		if(Modifier.isPublic(mod)) sb.append("public ");
		else if(Modifier.isProtected(mod)) sb.append("protected ");
		else if(Modifier.isPrivate(mod)) sb.append("private ");

		if(Modifier.isAbstract(mod)) sb.append("abstract ");
		if(Modifier.isStatic(mod)) sb.append("static ");

		if(Modifier.isFinal(mod)) sb.append("final ");
		if(Modifier.isSynchronized(mod)) sb.append("synchronized ");
		if(Modifier.isTransient(mod)) sb.append("transient ");

		if(Modifier.isVolatile(mod)) sb.append("volatile ");

		if(Modifier.isStrict(mod)) sb.append("strictfp ");

		return sb.toString();
	}

	/**
	 * Drops the dots and upper-cases the first character and each character after a dot:
	 * "java.util.List" becomes "JavaUtilList". Array brackets from gibKlassenName pass through
	 * unchanged.
	 */
	static String erzeugeOCSKlassenNamen(final String klassenName)
	{
		final StringBuffer sb = new StringBuffer();
		boolean nextlc = true;
		for(int i=0; i<klassenName.length(); i++)
		{
			char chr = klassenName.charAt(i);
			if(chr == '.') nextlc = true;
			else
			{
				if(nextlc)
				{
					sb.append(Character.toUpperCase(chr));
					nextlc = false;
				}
                else sb.append(chr);
			}
		}

		return sb.toString();
	}

	static String erzeugeOCSKlassenNamen(final Class cls) {return erzeugeOCSKlassenNamen(gibKlassenName(cls));}

	/**
	 * Emits one rethrow line per checked exception in exList order, casting a variable named erg
	 * in the generated code. The OCSRuntimeException line is always appended last, even for an
	 * empty list.
	 */
	static String gibExceptionBehandlung(final Class exList[])//generiert die Exceptionbehandlung der in exList angegebenen Exceptions
	{
		final StringBuffer sb = new StringBuffer();

		for(Class cls : exList)
		{
			if(cls != RuntimeException.class && istUnterklasse(cls, RuntimeException.class) == false)
			{
				final String klassenName = gibKlassenName(cls);
				sb.append("\t\tif (erg instanceof ").append(klassenName);//(erg instanceof java.lang.CloneNotSupportedException
				sb.append(") throw (").append(klassenName).append(")erg;\n");//)throw (java.lang.CloneNotSupportedException)erg;
			}
		}

		sb.append("\t\tif (erg instanceof OCSRuntimeException) throw (OCSRuntimeException)erg;\n");

		return sb.toString();
	}


	/**
	 * Example {String, int} gives "java.lang.String.class,int.class", with no spaces.
	 */
	static String gibParameterTypen(final Class typen[])//erzeuge eine kommaseparierte Liste von Klassen-Beziehwörtern
	{
		if(typen.length == 0) return "";

		final StringBuffer sb = new StringBuffer();

		for(int i=0; i<typen.length; i++)
		{
			if(i > 0) sb.append(",");
			sb.append(gibKlassenBeziehwort(typen[i]));
		}

		return sb.toString();
	}

	static String gibKlassenBeziehwort(final Class cls)//z.B. "java.lang.String.class"
	{
		return gibKlassenName(cls) + ".class";
	}

	/**
	 * int and char need their own cases because their wrappers are not the capitalised primitive
	 * name. Every other primitive is looked up by that name, e.g. "long" to java.lang.Long. A
	 * failed lookup falls through and returns the primitive unchanged.
	 */
	static Class gibWrapperClassFuer(final Class primitive) //falls nicht primitiv, gib Klasse zurück
	{
		try
		{
			if(primitive.isPrimitive() == false) return primitive;
			else
			{
				final String primName = primitive.getName();
				if(primName.equals("int")) return Integer.class;
				if(primName.equals("char")) return Character.class;
				else return Class.forName("java.lang." + primName.substring(0, 1).toUpperCase() + primName.substring(1));
			}
		}
		catch(ClassNotFoundException ex)
		{/*dieser Fall darf eigentlich nie eintreten*/}

		return primitive;
	}

	/**
	 * Example maxArgs 3 gives "a,b,c"; 0 gives "".
	 */
	static String gibAutomatischeArgs(final int maxArgs)//erzeuge 'maxArgs' automatische Argumente, z.B.''a,b,c,d''
	{
		if(maxArgs == 0) return "";

		final StringBuffer argsaux = new StringBuffer();
		char argChar = 'a';
		for(int i=0; i<maxArgs; i++)
		{
			if(i > 0) argsaux.append(",");
			argsaux.append(argChar);
			argChar++;
		}

		return argsaux.toString();
	}

	/**
	 * Primitive arguments are wrapped so they can be passed as objects: {int, String} gives "new
	 * java.lang.Integer(a),b".
	 */
	static String gibAutomatischeArgs(final Class params[])//erzeuge automatische Argumente für 'params',z.B."new java.lang.Integer(a),b,new java.lang.Integer(c)"
	{
		if(params.length == 0) return "";

		final StringBuffer argsaux = new StringBuffer();
		char argChar = 'a';
		for(int i=0; i<params.length; i++)
		{
			if(i > 0) argsaux.append(",");
			if(params[i].isPrimitive()) argsaux.append("new ").append(gibKlassenName(gibWrapperClassFuer(params[i]))).append("(").append(argChar).append(")");
			else argsaux.append(argChar);
			argChar++;
		}

		return argsaux.toString();
	}

	/**
	 * Method.equals matches declaring class, name, parameter types and return type, so the same
	 * signature inherited through another class does not count.
	 */
	static boolean istEnthaltenIn(final Method mth, final Method vergleichsMethoden[]) {

		if(mth == null || vergleichsMethoden == null) return false;

		for(Method m : vergleichsMethoden) if(m.equals(mth)) return true;

		return false;
	}

	/**
	 * Matches on name only, so any overload counts.
	 */
	static boolean istEnthaltenIn(final String methodenName, final Method vergleichsMethoden[]) {

		if(methodenName == null || vergleichsMethoden == null) return false;

		for(Method m : vergleichsMethoden) if(m.getName().equals(methodenName)) return true;

		return false;
	}

	static boolean istEnthaltenIn(final Method mth, final String methoden[]) {

		if(methoden == null) return false;

		for(String name : methoden) if(name.equals(mth.getName())) return true;

		return false;
	}

	/**
	 * A null or empty array on either side gives false.
	 */
	static boolean habenGemeinsameElemente(final Method array1[], final Method array2[]) {
		if(array1 == null || array1.length == 0 || array2 == null || array2.length == 0) return false;

		for(Method m : array1) if(istEnthaltenIn(m, array2)) return true;

		return false;
	}

	/**
	 * The pattern needs the whole of sig to be a name of letters, digits, '_' and '.' followed by
	 * one parenthesised list with no ')'. Each parameter is cut at its first space, so "int a"
	 * becomes int. The eight primitives are mapped by hand because Class.forName does not load
	 * them; other types need names Class.forName accepts. Lookup failures are rethrown as
	 * OCSException.
	 */
	static Method gibMethodeMitSignatur(final Class cls, final String sig, final boolean deklMeth) throws OCSException
	{
		final Pattern pt = Pattern.compile("([a-zA-Z0-9_\\.]+)\\(([^\\)]*)\\)");

		final Matcher mtch = pt.matcher(sig);
		if(mtch.matches() == false) throw new OCSException("Erroneous method specification: " + sig);

		final String params[] = toStringArray(mtch.group(2), ',', true);
		final Class paramTypes[] = new Class[params.length];
		try
		{	
			for(int i=0; i<params.length; i++)
			{
				String klassenName = params[i];
				final int ix = klassenName.indexOf(' ');
				if(ix > 0) klassenName = klassenName.substring(0, ix);
				if(klassenName.equals("char")) paramTypes[i] = char.class;
				else if(klassenName.equals("int")) paramTypes[i] = int.class;
				else if(klassenName.equals("long")) paramTypes[i] = long.class;
				else if(klassenName.equals("short")) paramTypes[i] = short.class;
				else if(klassenName.equals("byte")) paramTypes[i] = byte.class;
				else if(klassenName.equals("float")) paramTypes[i] = float.class;
				else if(klassenName.equals("double")) paramTypes[i] = double.class;
				else if(klassenName.equals("boolean")) paramTypes[i] = boolean.class;
				else paramTypes[i] = Class.forName(klassenName);
			}
		}
		catch(ClassNotFoundException ex){throw new OCSException(ex.toString());}

		try
		{
			// With deklMeth true, any access level is found, but only methods declared in cls
			// itself; otherwise only public methods, inherited ones included.
			return deklMeth ? cls.getDeclaredMethod(mtch.group(1), paramTypes) : cls.getMethod(mtch.group(1), paramTypes);
		}
		catch(NoSuchMethodException ex){throw new OCSException(ex.toString());}
	}

	static Method gibMethodeMitSignatur(final Class cls, final String sig) throws OCSException
	{
		return gibMethodeMitSignatur(cls, sig, false);
	}

	/**
	 * The first bad signature throws, so no partial array is returned.
	 */
	static Method[] gibMethodenMitSignaturen(final Class cls, final String sigs[]) throws OCSException
	{
		final Method[] erg = new Method[sigs.length];

		for(int i=0; i<sigs.length; i++) erg[i] = gibMethodeMitSignatur(cls, sigs[i]);

		return erg;
	}

	/**
	 * Skips blank lines and lines starting with "#" or "//", splits the rest on '+' and ';', and
	 * keeps only tokens matching the same pattern gibMethodeMitSignatur uses. Example "foo(int);
	 * bar()+baz" keeps "foo(int)" and "bar()" and drops "baz". The TreeSet drops duplicates and
	 * returns the signatures in sorted order.
	 */
	static String[] gibSignaturenAusDatei(final File datei) throws IOException
	{
		final Pattern pt = Pattern.compile("([a-zA-Z0-9_\\.]+)\\(([^\\)]*)\\)");

		final TreeSet<String> sigs = new TreeSet<String>();//in ein set  um doppelte einträge zu vermeiden

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(datei));

			String zeile;
			while((zeile = reader.readLine()) != null)
			{
				final String trimmedLine = zeile.trim();
				if(trimmedLine.length() == 0 || trimmedLine.startsWith("#") || trimmedLine.startsWith("//")) continue;//leer oder Kommentar oder ähnliches

				final StringTokenizer tok = new StringTokenizer(trimmedLine, "+;");

				String tokTxt;
				while(tok.hasMoreTokens())
				{
					tokTxt = tok.nextToken().trim();
					if(tokTxt.length() > 0)
					{
						final Matcher mtch = pt.matcher(tokTxt);
						if(mtch.matches()) sigs.add(tokTxt);
					}
				}
			}
		}
		finally
		{
			// Close errors are swallowed so an exception from reading is the one that reaches the
			// caller.
			if(reader != null) try{reader.close();}catch(IOException ex){}
		}

		final String erg[] = new String[sigs.size()];
		int i = 0;
		for(String e : sigs) erg[i++] = e;


		return erg;
	}

	/**
	 * Serialises obj to memory and reads it back; NotSerializableException is an IOException and
	 * so gives false. Each call also writes an empty line to standard output.
	 */
	static boolean istSerialisierbar(final Object obj)
	{
		try
		{
			System.out.println();

			// Create a stream to which we will serialize the object graph
			ByteArrayOutputStream bos = new ByteArrayOutputStream( );

			// Serialize the object
			ObjectOutputStream o = new ObjectOutputStream(bos);
			o.writeObject(obj);
			o.close( );

			// Now create a stream from which we should deserialize objects.
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray( ));

			// Deserialize the object again
			ObjectInputStream in = new ObjectInputStream(bis);
			in.readObject( );
			in.close( );
			return true;
		}
		catch(IOException ioException)
		{
			System.err.println(ioException);
			return false;
		}
		catch(ClassNotFoundException classNotFoundException)
		{
			System.err.println(classNotFoundException);
			return false;
		}
	}



	/**
	 * getMethods covers only public methods, and the return type must equal cls exactly, so a
	 * factory declared to return a supertype is not counted.
	 */
	static Method[] gibMoeglicheVirtuelleKonstruktoren(final Class cls)
	{
		return gibMethoden(cls, Modifier.STATIC, cls);
		//statischen konstruktor gefunden = static und liefert objekt von genau jener klasse zurück
	}

	static boolean hatStatischenKonstruktor(final Class cls){return Utils.gibMoeglicheVirtuelleKonstruktoren(cls).length > 0;}

	/**
	 * Checks only the static bit and an exact return type, not access.
	 */
	static boolean istStatischerKonstruktor(final Method meth, final Class cls)
	{
		return (meth.getModifiers() & Modifier.STATIC) == Modifier.STATIC && meth.getReturnType().equals(cls);
	}

	static boolean enthaeltStatischenKonstruktor(final Method[] pruef, final Class cls) {return Utils.habenGemeinsameElemente(pruef, Utils.gibMoeglicheVirtuelleKonstruktoren(cls));}

	/**
	 * Every bit of modReqs must be set, so 0 accepts any modifiers; return types must be equal,
	 * not merely assignable.
	 */
	static Method[] gibMethoden(final Class cls, final int modReqs, final Class returnTypReq/*con für konstruktor*/)//gib Methoden der Klasse zurück
	{
		final ArrayList ergaux = new ArrayList(10);
		final Method[] allemethoden = cls.getMethods();

		for(int a=0; a<allemethoden.length; a++)
		{
			if((allemethoden[a].getModifiers() & modReqs) == modReqs && allemethoden[a].getReturnType().equals(returnTypReq)) ergaux.add(allemethoden[a]);
		}

		final Method erg[] = new Method[ergaux.size()];
		for(int i=0; i<ergaux.size(); i++) erg[i] = (Method)ergaux.get(i);

		return erg;
	}
	static String[] toStringArray(final String inp, final char delim, final boolean strip)
	{
		final TwStringTokenizer tok = new TwStringTokenizer(inp, delim);
		// The array is sized from countTokens before any token is read.
		final String[] erg = new String[tok.countTokens()];
		for(int i=0; i<erg.length; i++) erg[i] = tok.nextToken(strip);

		return erg;
	}

	/**
	 * Returns the same instance when chOld does not occur; example "a.b.c" with '.' to '/' gives
	 * "a/b/c".
	 */
	static String ersetze(final String old, final char chOld, final char chNew)//ersetze alle vorkommen von chOld mit chNew
	{    
		if(old.indexOf(chOld) < 0) return old;//gleich 'old' zurückgeben (meistens entsprechend keinhaltung-> überprüfung schneller als Erstellungsoperation)

		final int len = old.length();

		final StringBuffer erg = new StringBuffer(old);
		for(int i=0; i<len; i++) if(erg.charAt(i) == chOld) erg.setCharAt(i, chNew);

		return erg.toString();
	}

	/**
	 * anhaengen true appends to inFile, false overwrites it; close errors are swallowed.
	 */
	static void schreibe(final String aufSchreiben, final File inFile, final boolean anhaengen) throws IOException
	{
		FileWriter writer = null;
		try
		{
			writer = new FileWriter(inFile, anhaengen);

			writer.write(aufSchreiben);
		}
		finally
		{
			if(writer != null) try{writer.close();}catch(IOException ex){}
		}
	}
}
