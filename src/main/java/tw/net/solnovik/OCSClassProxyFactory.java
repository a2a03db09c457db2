/*
 * Generates the Java source of a proxy subclass for a given class and writes it to one file.
 * generateProxyCodeFor first checks the exclusion and caching choices, then appends the whole
 * source to a single StringBuffer in a fixed order: header, fields, constructors, the class's
 * virtual constructors, forwarding versions of the other public methods, the cache-key helper, the
 * OCSClassProxy accessors, and then detaching and finalize. Nearly every generated body forwards
 * its call through OCSClient.send. A failed check prints to stderr and returns before anything is
 * written. main turns command-line options into the arguments of generateProxyCodeFor.
 */
package tw.net.solnovik;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 <pre>
 Generates the source code of an <code>OCSClassProxy</code> subclass
 for a given class.

 Instances of the generated subclass (proxies) are associated with
 server-side (subject) instances of the given class. The generated class
 is a member of package tw.net.solnovik.proxy.
 </pre>

 @see tw.net.solnovik.OCSClassProxy
 */
public class OCSClassProxyFactory
{
	/**
	 <pre>
	 Generates the proxy class source code for a class and writes it to
	 "tw/net/solnovik/proxy" below the given directory.
	 </pre>

	 @param subjectClass class for which to generate a proxy class (may not be
	 declared final)
	 @param excludeSignatures signatures of methods to be excluded from the
	 generated proxy class (may be <code>null</code>)
	 @param cacheSignatures signatures of methods whose results should be cached in the proxy (may be <code>null</code>)
	 @param directory directory where to root the package path of the generated file (current directory if <code>null</code> or empty)
	 @throws java.lang.NoSuchMethodException if a specification in <code>excludeSignatures</code> or <code>cacheSignatures</code> does not match an existing method signature
	 */
	public static void generateProxyCodeFor(final Class subjectClass, final String[] excludeSignatures, final String[] cacheSignatures, final String directory) throws NoSuchMethodException
	{
		// A final class cannot be subclassed, so a generated proxy could never compile; generation
		// stops before any source is built.
		if (java.lang.reflect.Modifier.isFinal(subjectClass.getModifiers()))
		{
			System.err.println("Class "+tw.net.solnovik.Utils.gibKlassenName(subjectClass)+" is declared final, can't create proxy code!");
			return;
		}

		// Shared empty array used in place of a null signature list, so the helper always receives
		// an array.
		final String[] leer = new String[0];
		final Method[] excluded;
		final String[] cacheSignaturesT;
		try
		{
			// Only a failure to resolve the exclusion signatures reaches this catch, so its
			// message can name the exclusion list.
			excluded = tw.net.solnovik.Utils.gibMethodenMitSignaturen(subjectClass,excludeSignatures!=null?excludeSignatures:leer);
			cacheSignaturesT = cacheSignatures!=null?cacheSignatures:leer;
		}
		catch (tw.net.solnovik.OCSException e)
		{
			System.err.println("Error in declaration of methods to exclude: "+e+"\n(No proxy code created.)");
			return;
		}
		// A separate try block, so that an error here is reported against the caching list rather
		// than the exclusion list.
		final Method[] cache;
		try
		{
			cache = tw.net.solnovik.Utils.gibMethodenMitSignaturen(subjectClass,cacheSignaturesT);
		}
		catch (tw.net.solnovik.OCSException e)
		{
			System.err.println("Error in declaration of method(s) whose return value(s) should be cached: "+e+"\n(No proxy code created.)");
			return;
		}
		// An excluded method gets no generated body in which a cache lookup could live, so the two
		// lists must not overlap.
		if (tw.net.solnovik.Utils.habenGemeinsameElemente(excluded,cache))
		{
			System.err.println("Error: method(s) declared for exclusion from the proxy class cannot also be declared for result caching!\n(No proxy code created.)");
			return;
		}
		// Virtual constructors are generated by their own loop, which has no caching code; only
		// the ordinary-method loop emits getCacheKey lookups, so caching one is refused.
		if (tw.net.solnovik.Utils.enthaeltStatischenKonstruktor(cache,subjectClass))
		{
			System.err.println("Error: virtual constructors cannot be declared for result caching!(No proxy code created.)");
			return;
		}
		// Chooses the constructor branch below: an abstract subject gets only private
		// super-forwarding constructors, a concrete one gets subject-creating constructors.
		final boolean klasseIstAbstrakt = java.lang.reflect.Modifier.isAbstract(subjectClass.getModifiers());
		// All source is collected here and written once at the end, so an early return, even
		// partway through generation, leaves no partial file behind.
		final StringBuffer sb = new StringBuffer();

		// package
		sb.append("package tw.net.solnovik.proxy;\n\n");

		// import
		sb.append("import tw.net.solnovik.*;").append("\n\n");

		// Name der Proxy-Klasse
		final String klassenName = tw.net.solnovik.Utils.erzeugeOCSKlassenNamen(tw.net.solnovik.Utils.gibKlassenName(subjectClass));

		// Kommentar
		sb.append("/**\n");
		sb.append("\t<pre>\n");
		sb.append("\tOCSelot class proxy derivation of ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(".\n");
		sb.append("\n");
		sb.append("\tInstances of this (\"proxies\") are associated with server-side instances (\"subjects\")\n");
		sb.append("\tof ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(".\n");
		sb.append("\n");
		sb.append("\t................................................................\n");
		sb.append("\tDO NOT MODIFY - SEE DOCUMENTATION FOR VARIANTS OF CODE CREATION!\n");
		sb.append("\tCODE GENERATED AUTOMATICALLY BY tw.net.solnovik.OCSClassProxyFactory: ");
		sb.append(tw.torremex.Zeit.gibString()).append("\n");
		sb.append("\t").append("OCSelot").append(" ").append("1.5.1").append(" by Erik Sandvold // Software Development\n");
		sb.append("\t</pre>\n\n");
		sb.append("\t@author Erik Sandvold\n");
		sb.append("*/\n");

		// Klassenbeginn - erbt von der Originalklasse, implementiert OCSClassProxy
		sb.append("public class ").append(klassenName);
		// Extending the subject class lets a proxy be passed wherever the subject type is
		// expected.
		sb.append(" extends ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass));
		sb.append(" implements OCSClassProxy, java.io.Serializable {\n\n");

		// The instance fields subjectID_ and ocsClient_ are filled by the full constructor or by a
		// virtual constructor. staticOCSClient_ is shared by the whole proxy class and is read
		// only by static methods.
		sb.append("\tprivate static final long serialVersionUID=1;\n");
		sb.append("\tprivate String subjectID_;\n");
		sb.append("\tprivate tw.net.solnovik.OCSClient ocsClient_;\n");
		sb.append("\tprivate static tw.net.solnovik.OCSClient staticOCSClient_;\n\n");
		// The cache maps are emitted only when a method is cached; the getCacheKey helper is
		// guarded by the same condition further down, so both must stay in step.
		if (cache.length>0)
		{
			sb.append("\tprivate java.util.HashMap mrCache_ = new java.util.HashMap();\n");
			sb.append("\tprivate static java.util.HashMap mrStaticCache_ = new java.util.HashMap();\n\n");
		}

		// eindeutigen Schlüssel für von Metoden gehaltene Cache reservieren
		int mKey = 0;

		// Konstruktoren (public und protected)
		final Constructor[] konstr = tw.net.solnovik.Utils.gibKonstruktorenMitModifier(subjectClass,java.lang.reflect.Modifier.PUBLIC|java.lang.reflect.Modifier.PROTECTED,false);

		// Falls abstrakt, nur private Konstruktoren erzeugen, die den Konstruktor der Oberklasse aufrufen
		if (klasseIstAbstrakt)
		{
			// Each public or protected base constructor becomes a private proxy constructor that
			// only calls super. It does not contact a server or set subjectID_.
			for (int i=0; i<konstr.length; ++i)
			{
				final Constructor k = konstr[i];
				sb.append("\t");
				sb.append("private ");
				sb.append(klassenName).append("(");
				sb.append(tw.net.solnovik.Utils.gibParameter(k.getParameterTypes()));
				sb.append(")");
				sb.append(tw.net.solnovik.Utils.gibThrowsClause(k.getExceptionTypes()));
				sb.append(" {\n");
				sb.append("\t\tsuper(").append(tw.net.solnovik.Utils.gibAutomatischeArgs(k.getParameterTypes().length)).append(");\n");
				sb.append("\t}\n\n");
			}
		}
		// Wenn die Klasse dann jedenfalls nicht abstrakt ist ...
		else
		{
			for (int i=0; i<konstr.length; ++i)
			{
				// mögliche Parameter-Kombinationen: o=OCSClient, n=create, i=subjectID
				final String[] mk = new String[]{"oni",""};
				final Constructor k = konstr[i];

				// Alle Konstruktoren erzeugen - auch unterschiedliche Argumente
				for (int j=0; j<mk.length; ++j)
				{
					// Kombination feststellen
					final String komb = mk[j];
					boolean mitClient = komb.indexOf('o')>-1;
					boolean mitCreate = komb.indexOf('n')>-1;
					boolean mitSID = komb.indexOf('i')>-1;

					// Kommentar
					sb.append("\t/**\n");
					sb.append("\t\t<pre>\n");
					sb.append("\t\tConstructs a \"proxy\" extension of ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(", associated with a\n");
					sb.append("\t\tserver-side \"subject\" instance of its base class.\n\n");
					// Hinweis, falls OCSClient nicht als Parameter übergeben wird
					if (!mitClient)
					{
						sb.append("\t\tUses the OCSClient installed in this class, otherwise the default OCSClient.\n");
					}
					// Hinweis, falls create nicht als Parameter übergeben wird
					if (!mitCreate)
					{
						sb.append("\t\tOn the server side a new instance of class ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(" will be allocated.\n");
					}
					// Hinweis, falls subjectID weggelassen wird
					if (!mitSID)
					{
						sb.append("\t\tThe subject ID will be created automatically (or reused).\n");
					}
					// The full form prints none of the notes above, so the separating blank line
					// is needed only after the notes of the short form.
					if (j!=0)
					{
						sb.append("\n");
					}
					sb.append("\t\tParameters \"a..z\" correspond to those of the corresponding base class constructor ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append("(").append(tw.net.solnovik.Utils.gibParameter(k.getParameterTypes())).append(").\n");
					sb.append("\t\t</pre>\n\n");
					if (mitClient)
					{
						sb.append("\t\t@param ocsClient object responsible for client side communication\n");
					}
					if (mitCreate)
					{
						sb.append("\t\t@param create create new server-side subject (or attach to existing instance)?\n");
					}
					if (mitSID)
					{
						sb.append("\t\t@param subjectID ID of server-side subject\n");
					}
					sb.append("\t\t@throws java.lang.OCSRuntimeException if creation, attachment or basic operation fails\n");
					sb.append("\t*/\n");
					sb.append("\tpublic ").append(klassenName).append("(");
					boolean noch = false;
					sb.append(tw.net.solnovik.Utils.gibParameter(k.getParameterTypes()));
					// noch records whether a parameter has been written, so ", " precedes each
					// later one. A base constructor (int) yields "int a, tw.net.solnovik.OCSClient
					// ocsClient, boolean create, String subjectID".
					if (!tw.net.solnovik.Utils.gibParameter(k.getParameterTypes()).equals("")) noch = true;
					if (mitClient)
					{
						if (noch)
						{
							sb.append(", ");
						}
						noch = true;
						sb.append("tw.net.solnovik.OCSClient ocsClient");
					}
					if (mitCreate)
					{
						if (noch)
						{
							sb.append(", ");
						}
						noch = true;
						sb.append("boolean create");
					}
					if (mitSID)
					{
						if (noch)
						{
							sb.append(", ");
						}
						// noch need not be set after the subject ID, because it is always the last
						// parameter.
						sb.append("String subjectID");
					}
					sb.append(")");
					sb.append(tw.net.solnovik.Utils.gibThrowsClause(k.getExceptionTypes()));
					sb.append(" {\n");

					// Wenn es eine andere Kombination ist, rufe nur den Konstruktor mit allen Argumenten auf
					if (j>0)
					{
						sb.append("\t\tthis(");
						final String s = tw.net.solnovik.Utils.gibAutomatischeArgs(k.getParameterTypes().length);
						sb.append(s);
						// The comma after the base arguments is emitted only if there are any.
						// With a no-argument base constructor the call reads
						// "this((tw.net.solnovik.OCSClient)null,true,(String)null)".
						if (!s.equals(""))
						{
							sb.append(",");
						}
						sb.append(mitClient ? "ocsClient," : "(tw.net.solnovik.OCSClient)null,");
						sb.append(mitCreate ? "create," : "true,");
						sb.append(mitSID ? "subjectID" : "(String)null");
						sb.append(");\n");
						sb.append("\t}\n\n");
					}
					else
					{
						// The local superclass part is built from the argument text that
						// gibEinfachsteKonstruktorParameter derives from the base parameter types,
						// restricted to public and protected constructors.
						sb.append("\t\tsuper(");
						sb.append(tw.net.solnovik.Utils.gibEinfachsteKonstruktorParameter(subjectClass,k.getParameterTypes(),java.lang.reflect.Modifier.PUBLIC|java.lang.reflect.Modifier.PROTECTED));
						sb.append(");\n");
						// This emitted null check is what makes the short form's null client
						// argument work.
						sb.append("\t\tif (ocsClient==null) ocsClient=OCSClient.getStandardInstance();\n");
						sb.append("\t\tObject erg=ocsClient.send(");
						// The call kind is chosen when the proxy runs: create selects
						// SUBJEKT_ANLEGEN, otherwise AN_SUBJEKT_ANKOPPELN. The constant values are
						// inlined as text into the generated source.
						sb.append("create?").append(OCSCall.SUBJEKT_ANLEGEN).append(":").append(OCSCall.AN_SUBJEKT_ANKOPPELN).append(",");
						sb.append(tw.net.solnovik.Utils.gibKlassenBeziehwort(subjectClass)).append(",subjectID,");
						// kein Metodenname: regulärer Konstruktor
						sb.append("null");
						sb.append(",new Class[]{");
						sb.append(tw.net.solnovik.Utils.gibParameterTypen(k.getParameterTypes()));
						sb.append("},new Object[]{");
						sb.append(tw.net.solnovik.Utils.gibAutomatischeArgs(k.getParameterTypes()));
						sb.append("});\n");
						// The generated exception handling is placed right after send, before erg
						// is used as the subject ID.
						sb.append(tw.net.solnovik.Utils.gibExceptionBehandlung(k.getExceptionTypes()));
						// The full constructor treats the send result as the subject ID, keeps the
						// client for later calls and then calls disconnect on it.
						sb.append("\t\tsubjectID_=(java.lang.String)erg;\n");
						sb.append("\t\tocsClient_=ocsClient;\n");
						sb.append("\t\tocsClient_.disconnect();\n");
						sb.append("\t}\n\n");
					}
				}
			}
		}

		// Metoden -------------------------------------------------------------------------------

		final Method[] methoden = subjectClass.getMethods();

		// virtuelle Konstruktoren abbilden
		for (int i=0; i<methoden.length; ++i)
		{
			final Method m = methoden[i];

			// nur statische virtuelle Konstruktoren, die nicht ausgeschlossen sind
			if (!tw.net.solnovik.Utils.istStatischerKonstruktor(m,subjectClass)) continue;
			if (tw.net.solnovik.Utils.istEnthaltenIn(m,excluded)) continue;

			// The abstract bit is cleared because every generated method has a body; all other
			// modifiers, such as static, are kept.
			final int modifiers = m.getModifiers()&~java.lang.reflect.Modifier.ABSTRACT;

			// mögliche Parameter-Kombinationen: o=OCSClient, n=create, i=subjectID
			final String[] mk = new String[]{"oni",""};

			// Alle Konstruktoren erzeugen - auch unterschiedliche Argumente
			for (int j=0; j<mk.length; ++j)
			{
				// Kombination feststellen
				final String komb = mk[j];
				boolean mitClient = komb.indexOf('o')>-1;
				boolean mitCreate = komb.indexOf('n')>-1;
				boolean mitSID = komb.indexOf('i')>-1;

				// Kommentar
				sb.append("\t/**\n");
				sb.append("\t\t<pre>\n");
				sb.append("\t\tConstructs a \"proxy\" extension of ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(", associated with a\n");
				sb.append("\t\tserver-side \"subject\" instance of its base class.\n\n");
				// Hinweis, falls OCSClient nicht als Parameter übergeben wird
				if (!mitClient)
				{
					sb.append("\t\tUses the OCSClient installed in this class, otherwise the default OCSClient.\n");
				}
				// Hinweis, falls create nicht als Parameter übergeben wird
				if (!mitCreate)
				{
					sb.append("\t\tOn the server side a new instance of class ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(" will be allocated.\n");
				}
				// Hinweis, falls subjectID weggelassen wird
				if (!mitSID)
				{
					sb.append("\t\tThe subject ID will be created automatically (or reused).\n");
				}
				// As with constructors, a blank line is needed only after the notes that the short
				// form prints.
				if (j!=0)
				{
					sb.append("\n");
				}
				sb.append("\t\tParameters \"a..z\" correspond to those of the corresponding base class method ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append("(").append(tw.net.solnovik.Utils.gibParameter(m.getParameterTypes())).append(").\n");
				sb.append("\t\t</pre>\n\n");
				sb.append(tw.net.solnovik.Utils.gibParameterInheritDoc(m.getParameterTypes()));
				if (mitClient)
				{
					sb.append("\t\t@param ocsClient object responsible for client side communication\n");
				}
				if (mitCreate)
				{
					sb.append("\t\t@param create create a new server-side subject (or attach to existing instance)?\n");
				}
				if (mitSID)
				{
					sb.append("\t\t@param subjectID ID of the server-side subject\n");
				}
				sb.append("\t\t@return an instance of ").append(klassenName).append(" (extends ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(")\n");
				sb.append("\t\t@throws java.lang.OCSRuntimeException if creation, attachment or basic operation fails\n");
				sb.append("\t*/\n");
				// For virtual constructors the declared return type is the base method's own
				// return type, written with gibKlassenName.
				sb.append("\t").append(tw.net.solnovik.Utils.erzeugeModifiers(modifiers));
				sb.append(tw.net.solnovik.Utils.gibKlassenName(m.getReturnType()));
				sb.append(" ").append(m.getName()).append("(");
				boolean noch = false;
				sb.append(tw.net.solnovik.Utils.gibParameter(m.getParameterTypes()));
				if (!tw.net.solnovik.Utils.gibParameter(m.getParameterTypes()).equals("")) noch = true;
				if (mitClient)
				{
					if (noch)
					{
						sb.append(", ");
					}
					noch = true;
					sb.append("tw.net.solnovik.OCSClient ocsClient");
				}
				if (mitCreate)
				{
					if (noch)
					{
						sb.append(", ");
					}
					noch = true;
					sb.append("boolean create");
				}
				if (mitSID)
				{
					if (noch)
					{
						sb.append(", ");
					}
					sb.append("String subjectID");
				}
				sb.append(")");
				sb.append(tw.net.solnovik.Utils.gibThrowsClause(m.getExceptionTypes()));
				sb.append(" {\n");

				// Wenn es eine andere Kombination ist, rufe nur den Konstruktor mit allen Argumenten auf
				if (j>0)
				{
					// The short form returns the result of the full form, called with the same
					// defaults as the constructor short form: null client, create true and null
					// ID.
					sb.append("\t\treturn ").append(m.getName()).append("(");
					final String s = tw.net.solnovik.Utils.gibAutomatischeArgs(m.getParameterTypes().length);
					sb.append(s);
					if (!s.equals(""))
					{
						sb.append(",");
					}
					sb.append(mitClient ? "ocsClient," : "(tw.net.solnovik.OCSClient)null,");
					sb.append(mitCreate ? "create," : "true,");
					sb.append(mitSID ? "subjectID" : "(String)null");
					sb.append(");\n");
					sb.append("\t}\n\n");
				}
				else
				{
					// Subjekt über den statischen Konstruktor erzeugen
					sb.append("\t\tif (ocsClient==null) ocsClient=OCSClient.getStandardInstance();\n");
					sb.append("\t\tObject erg=ocsClient.send(");
					sb.append("create?").append(OCSCall.SUBJEKT_ANLEGEN).append(":").append(OCSCall.AN_SUBJEKT_ANKOPPELN).append(",");
					sb.append(tw.net.solnovik.Utils.gibKlassenBeziehwort(subjectClass)).append(",subjectID,");
					sb.append("\"").append(m.getName()).append("\"");
					sb.append(",new Class[]{");
					sb.append(tw.net.solnovik.Utils.gibParameterTypen(m.getParameterTypes()));
					sb.append("},new Object[]{");
					sb.append(tw.net.solnovik.Utils.gibAutomatischeArgs(m.getParameterTypes()));
					sb.append("});\n");
					sb.append(tw.net.solnovik.Utils.gibExceptionBehandlung(m.getExceptionTypes()));
					sb.append("\t\t").append(klassenName).append(" p = new ").append(klassenName).append("(");
					final String params = tw.net.solnovik.Utils.gibEinfachsteKonstruktorParameter(subjectClass,m.getParameterTypes(),java.lang.reflect.Modifier.PUBLIC|java.lang.reflect.Modifier.PROTECTED);
					// Without a usable regular constructor the local proxy cannot be created. The
					// whole generation is then abandoned, and since nothing has been written yet,
					// no file appears.
					if (params==null)
					{
						System.err.println("No regular constructor found for use with virtual constructor ");
						System.err.println(m.getName()+"("+tw.net.solnovik.Utils.gibParameter(m.getParameterTypes())+")!");
						return;
					}
					sb.append(params);
					sb.append(");\n");
					// Assigning the private fields of p directly is allowed because the code sits
					// inside the proxy class itself.
					sb.append("\t\tp.subjectID_=(java.lang.String)erg;\n");
					sb.append("\t\tp.ocsClient_=ocsClient;\n");
					sb.append("\t\treturn p;\n");
					sb.append("\t}\n\n");
				}
			}
		}

		// übrige Metoden
		for (int i=0; i<methoden.length; ++i)
		{
			final Method m = methoden[i];

			// keine statischen virtuellen Konstruktoren und keine ausgeschlossenen Metoden
			if (tw.net.solnovik.Utils.istStatischerKonstruktor(m,subjectClass)) continue;
			if (tw.net.solnovik.Utils.istEnthaltenIn(m,excluded)) continue;

			// As in the loop above, abstract is removed so the forwarding method with its body
			// compiles.
			final int modifiers = m.getModifiers()&~java.lang.reflect.Modifier.ABSTRACT;

			sb.append("\t/**\n");
			if (tw.net.solnovik.Utils.istEnthaltenIn(m,cache)) sb.append("\t\tThe method caches its result (another call with identical parameters will be answered without another subject invocation).\n");
			// Methods renamed with "final_" override nothing, so there is no base documentation to
			// inherit and the inherit-doc parameter lines are left out.
			if (!java.lang.reflect.Modifier.isFinal(modifiers)) sb.append(tw.net.solnovik.Utils.gibParameterInheritDoc(m.getParameterTypes()));
			sb.append("\t\t@throws java.lang.OCSRuntimeException in case of a communication error\n");
			sb.append("\t*/\n");
			sb.append("\t");

			// Modifier (ohne abstract)
			sb.append(tw.net.solnovik.Utils.erzeugeModifiers(modifiers));

			// Rückgabetyp und Name; finale Metoden erhalten das Präfix "final_"
			sb.append(tw.net.solnovik.Utils.gibKlassenName(m.getReturnType()));
			// A final method cannot be overridden, so its forwarder is emitted under a new name.
			// For example, final int size() becomes final_size(). A call to size() still runs the
			// local base method, not the remote one.
			sb.append(" ").append(java.lang.reflect.Modifier.isFinal(modifiers)?"final_":"").append(m.getName()).append("(");
			sb.append(tw.net.solnovik.Utils.gibParameter(m.getParameterTypes()));
			sb.append(")");
			sb.append(tw.net.solnovik.Utils.gibThrowsClause(m.getExceptionTypes()));
			sb.append(" {\n");

			// bei equals() Proxies über Subjekt-ID und Serveradresse vergleichen
			if (m.getName().equals("equals"))
			{
				sb.append("\t\tif (a instanceof ").append(klassenName).append(")\n");
				sb.append("\t\t\treturn ((").append(klassenName).append(")a).ocsGetSubjectID().equals(subjectID_) && ((").append(klassenName).append(")a).ocsGetSubjectAddress().equals(ocsGetSubjectAddress());\n");
			}

			// falls gecached werden soll, Cache identifizieren
			if (tw.net.solnovik.Utils.istEnthaltenIn(m,cache))
			{
				// The pre-increment numbers cached methods from 1 in the order getMethods returns
				// them. That number is part of the key, so two methods called with equal arguments
				// never share a cache entry.
				sb.append("\t\tObject ck=getCacheKey(").append(++mKey).append(",new Object[]{");
				sb.append(tw.net.solnovik.Utils.gibAutomatischeArgs(m.getParameterTypes()));
				sb.append("});\n");
				// Static methods use the class-wide cache, which all proxies share; instance
				// methods use the cache of their own proxy.
				sb.append("\t\tObject erg=").append(java.lang.reflect.Modifier.isStatic(modifiers)?"mrStaticCache_":"mrCache_").append(".get(ck);\n");
				sb.append("\t\tif (erg==null) {\n");
				if (java.lang.reflect.Modifier.isStatic(modifiers))
				{
					// The client variable is declared inside the cache-miss block because the send
					// that uses it is emitted inside that block too.
					sb.append("\t\t\tOCSClient c = staticOCSClient_!=null ? staticOCSClient_ : OCSClient.getStandardInstance();\n");
				}
				sb.append("\t\t\t");
			}
			// bei statischer Metode erst mal schauen, ob ein "spezieller" Client für statische Metoden gesetzt ist
			// wenn nicht, Standard-Client ermitteln.
			else
			{
				// Static methods prefer the client set through ocsSetClientForClassMethods and
				// otherwise take the standard instance when the call runs.
				if (java.lang.reflect.Modifier.isStatic(modifiers))
				{
					sb.append("\t\tOCSClient c = staticOCSClient_!=null ? staticOCSClient_ : OCSClient.getStandardInstance();\n");
				}
				sb.append("\t\tObject ");
			}
			sb.append("erg=");
			sb.append(java.lang.reflect.Modifier.isStatic(modifiers)?"c":"ocsClient_");
			sb.append(".send(");
			// Static calls use KLASSE_AUFRUFEN with an empty subject ID; instance calls use
			// SUBJEKT_AUFRUFEN with this proxy's subjectID_.
			sb.append(java.lang.reflect.Modifier.isStatic(modifiers)?OCSCall.KLASSE_AUFRUFEN:OCSCall.SUBJEKT_AUFRUFEN);
			sb.append(",").append(tw.net.solnovik.Utils.gibKlassenBeziehwort(subjectClass)).append(",");
			sb.append(java.lang.reflect.Modifier.isStatic(modifiers)?"\"\",":"subjectID_,");
			sb.append("\"").append(m.getName()).append("\",");
			sb.append("new Class[]{");
			sb.append(tw.net.solnovik.Utils.gibParameterTypen(m.getParameterTypes()));
			sb.append("},new Object[]{");
			sb.append(tw.net.solnovik.Utils.gibAutomatischeArgs(m.getParameterTypes()));
			sb.append("});\n");

			// falls gecached werden soll, Erg speichern
			if (tw.net.solnovik.Utils.istEnthaltenIn(m,cache))
			{
				// Stores the fetched result under its key and closes the cache-miss block opened
				// above.
				sb.append("\t\t\t").append(java.lang.reflect.Modifier.isStatic(modifiers)?"mrStaticCache_":"mrCache_").append(".put(ck,erg);\n");
				sb.append("\t\t}\n");
			}

			// Behandlung von Exceptions
			sb.append(tw.net.solnovik.Utils.gibExceptionBehandlung(m.getExceptionTypes()));
			// void methods return nothing. For a primitive return type the result is cast to its
			// wrapper class and unboxed, so an int method ends in ".intValue()". A reference type
			// gets a plain cast.
			final Class typ = m.getReturnType();
			if (!typ.equals(void.class))
			{
				if (typ.isPrimitive())
				{
					final Class wk = tw.net.solnovik.Utils.gibWrapperClassFuer(typ);
					sb.append("\t\treturn ((");
					sb.append(wk.getName());
					sb.append(")erg).").append(typ.getName()).append("Value();\n");
				}
				else
				{
					sb.append("\t\treturn (").append(tw.net.solnovik.Utils.gibKlassenName(typ)).append(")erg;\n");
				}
			}
			sb.append("\t}\n\n");
		}

		// The helper is static so that both the per-instance cache and the class-wide cache can
		// build keys with it.
		if (cache.length>0)
		{
			// Ermittlung des Cache-Keys (Metodennummer und Parameterwerte)
			sb.append("\t/**\n");
			sb.append("\t\t<pre>\n");
			sb.append("\t\tCreates a key for the cache keeping method return values.\n");
			sb.append("\t\t</pre>\n");
			sb.append("\t\t@param nr a number identifying the method\n");
			sb.append("\t\t@param prms parameter values of the method invocation\n");
			sb.append("\t\t@return a key derived from these values\n");
			sb.append("\t*/\n");
			sb.append("\tprivate static Object getCacheKey(int nr, Object[] prms) {\n");
			// The key is the list of the method number and the list of the argument values. For
			// method 2 called with ("x", 5) the key is [2, [x, 5]]. Calls share an entry only
			// when their arguments are equal, null arguments included.
			sb.append("\t\treturn java.util.Arrays.asList(new Object[]{new java.lang.Integer(nr),java.util.Arrays.asList(prms)});\n");
			sb.append("\t}\n\n");
		}

		// ocsGetSubjectID()
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tReturns the ID of a server-side ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(" instance\n");
		sb.append("\t\t</pre>\n\n");
		sb.append("\t\t@return the subject ID\n");
		sb.append("\t*/\n");
		sb.append("\tpublic String ocsGetSubjectID() {\n\t\treturn subjectID_;\n\t}\n\n");

		// ocsGetSubjectAddress()
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tReturns the server address hosting the ").append(tw.net.solnovik.Utils.gibKlassenName(subjectClass)).append(" instance\n");
		sb.append("\t\t</pre>\n\n");
		sb.append("\t\t@return the address of the server hosting the subject\n");
		sb.append("\t*/\n");
		// The address comes from the client each time it is called, and the generated equals
		// relies on this value.
		sb.append("\tpublic String ocsGetSubjectAddress() {\n\t\treturn ocsClient_.getServerAddress();\n\t}\n\n");

		// ocsGetClient()
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tReturns the OCSClient used by the proxy to forward\n");
		sb.append("\t\trequests to the subject.\n");
		sb.append("\t\t</pre>\n\n");
		sb.append("\t\t@return the associated OCSClient instance\n");
		sb.append("\t\t@since 1.3\n");
		sb.append("\t*/\n");
		sb.append("\tpublic OCSClient ocsGetClient() {\n\t\treturn ocsClient_;\n\t}\n\n");

		// ocsSetClientForClassMethods()
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tSets the OCSClient to be used in class methods.\n\n");
		sb.append("\t\tIf none is specified, all static methods use the\n");
		sb.append("\t\tcurrent standard OCSClient instance\n");
		sb.append("\t\t</pre>\n\n");
		sb.append("\t\t@param sc the OCSClient\n");
		sb.append("\t*/\n");
		// One setting serves all static methods of this proxy class, whichever proxy instance
		// exists.
		sb.append("\tpublic static void ocsSetClientForClassMethods(OCSClient sc) {\n\t\tstaticOCSClient_=sc;\n\t}\n\n");

		// ocsDetachFromSubject()
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tDetaches the proxy from its subject.\n\n");
		sb.append("\t\tAllows the remote subject to be removed from the server\n");
		sb.append("\t\tand then get garbage collected.\n");
		sb.append("\t\t</pre>\n");
		sb.append("\t\t@since 1.3\n");
		sb.append("\t*/\n");
		// After detaching, subjectID_ is null, so later forwarded instance calls send a null ID.
		sb.append("\tpublic void ocsDetachFromSubject() {\n");
		sb.append("\t\tocsClient_.detachProxy(").append(tw.net.solnovik.Utils.gibKlassenBeziehwort(subjectClass)).append(",subjectID_);\n");
		sb.append("\t\tsubjectID_=null;\n");
		sb.append("\t}\n\n");

		// finalize() -- Detachment from subject
		sb.append("\t/**\n");
		sb.append("\t\t<pre>\n");
		sb.append("\t\tFinalizes the proxy by detaching it from its subject.\n\n");
		sb.append("\t\tAllows the remote subject to be removed from the server\n");
		sb.append("\t\tand then get garbage collected.\n");
		sb.append("\t\t</pre>\n");
		sb.append("\t\t@since 1.3\n");
		sb.append("\t*/\n");
		// When the garbage collector finalizes a proxy, it detaches from its subject after the
		// superclass finalizer has run.
		sb.append("\tprotected void finalize() throws Throwable {\n");
		sb.append("\t\tsuper.finalize();\n");
		sb.append("\t\tocsClient_.detachProxy(").append(tw.net.solnovik.Utils.gibKlassenBeziehwort(subjectClass)).append(",subjectID_);\n");
		sb.append("\t}\n");

		// Ende
		sb.append("}\n\n");

		// in eine Datei pressen
		try
		{
			// A null or empty directory means the current directory; the package path is always
			// added beneath it.
			final String verzeichnis = directory!=null && directory.length()!=0 ? directory : ".";
			final File dir = new File(verzeichnis,"tw/net/solnovik/proxy");
			// Creates the package directories if they are missing; directories that already exist
			// are fine.
			dir.mkdirs();
			final File file = new File(dir,klassenName+".java");
			tw.net.solnovik.Utils.schreibe(sb.toString(),file,false);
			// Success is reported on stderr, like the errors.
			System.err.println("Generated file \""+file.getPath()+"\"");
		}
		catch (java.io.IOException e)
		{
			System.err.println(e);
		}
	}

	/**
	 * Command-line entry point: registers help text and options, checks for a class name, reads
	 * the signature lists, then generates the proxy.
	 */
	public static void main(final String argv[])
	{
		final tw.calnovan.MainArgs mainargs = new tw.calnovan.MainArgs(argv,new int[]{3,16,10},'-','+',true);

		// Hilfe
		mainargs.nimm(new tw.net.solnovik.Version().toString());
		mainargs.nimm("");
		mainargs.nimm("Generates source code for a proxy class of a given (subject) class.");
		mainargs.nimm("");
		mainargs.nimm("The generated class is a subclass of the subject class");
		mainargs.nimm("and hence can be used in the subject's place in every situation.");
		mainargs.nimm("");
		mainargs.nimm("Every proxy class is a member of package tw.net.solnovik.proxy.");
		mainargs.nimm("Accordingly, the source code will be placed in directory ");
		mainargs.nimm("\"tw/net/solnovik/proxy\". Use option \"directory\" to specify ");
		mainargs.nimm("where to root this package path. If no value is specified,");
		mainargs.nimm("the current directory is assumed.");
		mainargs.nimm("");
		mainargs.nimm("Selected methods can be made to cache their results, so that");
		mainargs.nimm("repeated executions with identical parameter values save networking.");
		mainargs.nimm("Use option \"cacheMethod\" for the purpose.");
		mainargs.nimm("");
		mainargs.nimm("Specify the methods by their signature, e.g.");
		mainargs.nimm("-cacheMethod \"method(java.lang.String,int,char)\"",1);
		mainargs.nimm("Use + to separat several signatures, e.g.");
		mainargs.nimm("-cacheMethod \"method(java.lang.String,int,char)+anotherMethod(byte)\"",1);
		mainargs.nimm("");
		mainargs.nimm("Methods may also be read from a file: Specify the path");
		mainargs.nimm("of the file prepended with an @, like ");
		mainargs.nimm("-cacheMethod @cachemethods.txt",1);
		mainargs.nimm("In the file list the method signatures one per line or like at");
		mainargs.nimm("the command-line separated with a +. Use # or // to comment out lines.");
		mainargs.nimm("");
		mainargs.nimm("Also, selected methods may be excluded from the proxy class. Use option");
		mainargs.nimm("\"excludeMethod\" for the purpose.");
		mainargs.nimm("(Specify methods in the same way as with -cacheMethod.)");
		mainargs.nimm("");
		mainargs.nimm("When specifying classes make sure to use their qualified names,");
		mainargs.nimm("like \"java.io.File\", instead of just \"File\".");
		mainargs.nimm("");
		mainargs.nimm("Usage:");
		mainargs.nimm("java tw.net.solnovik.OCSClassProxyFactory {parameters...}",1);
		mainargs.nimm("");
		mainargs.nimm("class",true,true,"Name of the (subject) class to generate a proxy for",1);
		mainargs.nimm("directory",true,false,"Directory where to root the proxy class package path",1);
		mainargs.nimm("cacheMethod",true,false,"Method whose result should be saved and reused",1);
		mainargs.nimm("excludeMethod",true,false,"Method to be excluded from the proxy class",1);

		// Help is shown for -h or -?, or when no arguments are given at all.
		if (mainargs.gib("h")!=null || mainargs.gib("?")!=null || argv.length==0)
		{
			mainargs.usage();
			return;
		}

		// Klasse
		final String klassenname = mainargs.gibS("class");
		// The class option is required; without it only the usage text is printed.
		if (klassenname==null)
		{
			mainargs.usage();
			return;
		}

		try
		{
			final String exc = mainargs.gibS("excludeMethod");
			// A value starting with "@" names a file of signatures, which is read with the "@"
			// removed. Otherwise the option's value list is used, which the help describes as
			// separated by "+". A missing option becomes null, which generateProxyCodeFor treats
			// as an empty list.
			final String[] excl = exc!=null ? (exc.startsWith("@") ? tw.net.solnovik.Utils.gibSignaturenAusDatei(new File(exc.substring(1))) : mainargs.gibSS("excludeMethod")) : null;
			final String cac = mainargs.gibS("cacheMethod");
			final String[] cach = cac!=null ? (cac.startsWith("@") ? tw.net.solnovik.Utils.gibSignaturenAusDatei(new File(cac.substring(1))) : mainargs.gibSS("cacheMethod")) : null;
			// The subject class is loaded by its qualified name, so it must be on the classpath of
			// this tool.
			generateProxyCodeFor(Class.forName(klassenname),excl,cach,mainargs.gibS("directory"));
		}
		catch (ClassNotFoundException e)
		{
			// Each failure is printed to stderr and main then returns normally.
			System.err.println(e);
		}
		catch (java.io.IOException e)
		{
			System.err.println(e);
		}
		catch (NoSuchMethodException e)
		{
			System.err.println(e);
		}
	}
}
