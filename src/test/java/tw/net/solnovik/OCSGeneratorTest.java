/*
 * Checks the generated Java source for class proxies and interfaces. For a class proxy the factory
 * writes source into the temporary directory under the proxy package. The test compiles that
 * source with the system compiler and loads it through a child class loader. It then calls the
 * proxy while watching the subject that the "LOCAL" server holds for it. Further tests check that
 * bad input writes no file, how signature files are read, and what the interface source contains.
 */
package tw.net.solnovik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Source generated for class proxies (OCSClassProxyFactory) and interfaces (OCSInterfaceFactory). */
class OCSGeneratorTest {

	/**
	 * JUnit gives each test a fresh directory, so generated files and compiled classes from one
	 * test never meet another.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns the directory or jar that the class was loaded from. It is used to build the
	 * compiler classpath here and to start the child JVM in OCSTcpTest.
	 */
	static String pfad(Class c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * This is where the test expects Konto's proxy: package tw.net.solnovik.proxy, named after
	 * Konto's fully qualified name with the dots removed.
	 */
	private File proxyDatei() {
		return dir.resolve("tw/net/solnovik/proxy/TwNetSolnovikKonto.java").toFile();
	}

	@Test
	void klassenProxyUebersetztUndArbeitet() throws Exception {
		// The test reads the first array as methods to leave out, since the source must not name
		// sperre. It reads the second as cached methods, as the quadrat calls below show.
		OCSClassProxyFactory.generateProxyCodeFor(Konto.class, new String[] { "sperre()" }, new String[] { "quadrat(int)", "gross(java.lang.String)" }, dir.toString());
		String quelle = new String(Files.readAllBytes(proxyDatei().toPath()));
		assertFalse(quelle.contains("\"sperre\""));

		// The proxy source needs both the OCS classes and Konto to compile. The two locations are
		// joined with the platform's path separator.
		String cp = pfad(OCSClient.class) + File.pathSeparator + pfad(Konto.class);
		// The compiler's run returns 0 on success. Output goes to the same directory, so the class
		// file lands where the class loader below looks.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-nowarn", "-cp", cp, "-d", dir.toString(), proxyDatei().getPath()));
		// The parent is the test's own loader, so Konto and the OCS types inside the proxy are the
		// same Class objects as here. Without that, the casts to Konto and OCSClassProxy would
		// fail.
		try (URLClassLoader lader = new URLClassLoader(new java.net.URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			Class proxyKlasse = lader.loadClass("tw.net.solnovik.proxy.TwNetSolnovikKonto");
			// The int constructor yields a subject with stand 20: after einzahlen(5) both the
			// proxy and the subject report 20 + 5 = 25.
			Konto proxy = (Konto) proxyKlasse.getConstructor(int.class).newInstance(20);
			OCSClassProxy ocs = (OCSClassProxy) proxy;
			// The subject is looked up on the local server by the proxy's ID, and it is a
			// different object from the proxy.
			Konto subjekt = (Konto) OCSServer.getInstance("LOCAL").getSubject(Konto.class, ocs.ocsGetSubjectID());
			assertNotSame(proxy, subjekt);
			assertEquals(25, proxy.einzahlen(5));
			assertEquals(25, subjekt.gibStand());

			// the cached method reaches the subject once for the same argument
			assertEquals(9, proxy.quadrat(3));
			// This repeat comes from the cache. The count of 2 means einzahlen plus the first
			// quadrat(3), and gibAufrufe itself does not add to it.
			assertEquals(9, proxy.quadrat(3));
			assertEquals(2, proxy.gibAufrufe());
			// A new argument goes through to the subject, so its count reaches 3.
			assertEquals(16, proxy.quadrat(4));
			assertEquals(3, subjekt.gibAufrufe());
			// arguments with equal hash codes, and null, get their own entries
			assertEquals("AA", proxy.gross("Aa"));
			// "Aa" and "BB" both hash to 2112 (65*31+97 and 66*31+66). A cache keyed only by hash
			// code would wrongly return "AA" here.
			assertEquals("BB", proxy.gross("BB"));
			// Konto.gross turns null into "null" before upper-casing it, and the proxy passes that
			// result on.
			assertEquals("NULL", proxy.gross(null));

			// The static method is called reflectively on the proxy class. The result 4 * 2 = 8
			// shows the call reached Konto.eroeffne.
			Konto eroeffnet = (Konto) proxyKlasse.getMethod("eroeffne", int.class).invoke(null, 4);
			assertEquals(8, eroeffnet.gibStand());
			assertEquals("LOCAL", ocs.ocsGetSubjectAddress());
			ocs.ocsDetachFromSubject();
			assertNull(ocs.ocsGetSubjectID());
		}
	}

	/**
	 * A final class cannot be subclassed, so no class proxy can be made for it.
	 */
	public static final class Endgueltig {}

	@Test
	void fehlerhafteAngabenSchreibenKeineDatei() throws Exception {
		// Each call is invalid in its own way: a final class, an excluded method that does not
		// exist, a cached signature with the wrong parameter type, and one method both excluded
		// and cached.
		OCSClassProxyFactory.generateProxyCodeFor(Endgueltig.class, null, null, dir.toString());
		OCSClassProxyFactory.generateProxyCodeFor(Konto.class, new String[] { "gibtEsNicht()" }, null, dir.toString());
		OCSClassProxyFactory.generateProxyCodeFor(Konto.class, null, new String[] { "quadrat(long)" }, dir.toString());
		OCSClassProxyFactory.generateProxyCodeFor(Konto.class, new String[] { "quadrat(int)" }, new String[] { "quadrat(int)" }, dir.toString());
		// No package directory means none of the four calls wrote anything.
		assertFalse(dir.resolve("tw").toFile().exists());
	}

	@Test
	void signaturDatei() throws Exception {
		File datei = dir.resolve("sig.txt").toFile();
		// Lines starting with # or //, and blank lines, yield nothing. A + or ; splits one line
		// into several signatures, and surrounding blanks are trimmed.
		Files.write(datei.toPath(), "# Kommentar\n\n// auch nicht: x()\nquadrat(int) + gibStand();einzahlen(int betrag)\n  sperre()  \n".getBytes());
		// The expected array is in alphabetical order, not in file order.
		assertArrayEquals(new String[] { "einzahlen(int betrag)", "gibStand()", "quadrat(int)", "sperre()" }, Utils.gibSignaturenAusDatei(datei));
		// A parameter name inside a signature is allowed, and only the type counts when the method
		// is looked up.
		assertEquals(int.class, Utils.gibMethodeMitSignatur(Konto.class, "einzahlen(int betrag)").getParameterTypes()[0]);
	}

	/**
	 * The synchronized method must not reach the generated interface, while the plain one must.
	 */
	public static class Mitschnitt { public synchronized void sync() {} public int wert(String s) { return 0; } }

	@Test
	void interfaceQuelle() throws Exception {
		// With no prefix or suffix, the expected name is File's qualified name followed by IF. The
		// file goes under the package's directories, parameters are named a, b and so on, and
		// Object's wait, notify and getClass are not listed.
		OCSInterfaceFactory.generateInterfaceForClass(File.class, null, null, "gen.pak", dir.toString());
		String quelle = new String(Files.readAllBytes(dir.resolve("gen/pak/JavaIoFileIF.java")));
		assertTrue(quelle.startsWith("package gen.pak;"));
		assertTrue(quelle.contains("public interface JavaIoFileIF {"));
		assertTrue(quelle.contains("\tboolean exists();"));
		assertTrue(quelle.contains("\tjava.io.File[] listFiles(java.io.FileFilter a);"));
		assertFalse(quelle.contains(" wait(") || quelle.contains(" notify") || quelle.contains(" getClass("));

		// With a null package the file lands directly in the directory, and the nested class keeps
		// its $ in the name.
		OCSInterfaceFactory.generateInterfaceForClass(Mitschnitt.class, "I", "Ob", null, dir.toString());
		quelle = new String(Files.readAllBytes(dir.resolve("ITwNetSolnovikOCSGeneratorTest$MitschnittOb.java")));
		assertTrue(quelle.contains("\tint wert(java.lang.String a);"));
		assertFalse(quelle.contains("sync"));
	}
}
