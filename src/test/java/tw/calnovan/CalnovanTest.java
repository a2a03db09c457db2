/*
 * Checks three helpers by their results alone. MainArgs turns an argument array into typed option
 * values, free arguments and usage text. TwStringTokenizer splits on one delimiter, with or
 * without merging empty tokens. PasswortBestand grants or refuses access depending on its stored
 * passwords.
 */
package tw.calnovan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CalnovanTest {

	@Test
	void mainArgs() {
		// With the final true, lookups ignore case, so -Port is found as port and -name as NAME.
		// The usage line expected below fits {3, 10}: three spaces of indent, then "-port" padded
		// to ten characters.
		MainArgs ma = new MainArgs(new String[] { "-Port", "8080", "frei", "-liste", "a+b+c", "-Flag", "-name", "x" },
			new int[] { 3, 10 }, '-', '+', true);
		ma.nimm("Kopfzeile");
		ma.nimm("port", true, true, "Portnummer", 1);
		ma.nimm("liste", true, "mehrere Werte");
		ma.nimm("flag", "ein Schalter");
		ma.nimm("name", true, false, "ein Name", 1);
		// fehlt and aus are declared but absent from the arguments, for the default cases below.
		ma.nimm("fehlt", true, true, "nicht angegeben", 1);
		ma.nimm("aus", "nicht angegeben");

		assertEquals(8080, ma.gibI("port", 1));
		assertArrayEquals(new String[] { "a", "b", "c" }, ma.gibSS("liste"));
		// On a list option, gibS yields only the first element.
		assertEquals("a", ma.gibS("liste"));
		assertTrue(ma.gibB("flag"));
		assertFalse(ma.gibB("aus"));
		assertEquals("x", ma.gibS("NAME"));
		// For a missing option the default-taking getters return the default, while one-argument
		// gibI returns null.
		assertEquals(42, ma.gibI("fehlt", 42));
		assertNull(ma.gibI("fehlt"));
		assertEquals("vorgabe", ma.gibS("fehlt", "vorgabe"));
		// Only "frei" is left as a free argument, since 8080, a+b+c and x are taken as option
		// values.
		assertEquals("frei", ma.gib(0));
		assertNull(ma.gib(1));
		assertEquals(1, ma.gibAnzahlFreie());
		assertTrue(ma.gibOptionenUndWerte(" ").contains("-liste a+b+c"), ma.gibOptionenUndWerte(" "));

		ByteArrayOutputStream aus = new ByteArrayOutputStream();
		ma.usage(new PrintStream(aus, true));
		// \R matches any line break, so the split does not depend on the platform separator.
		String[] zeilen = aus.toString().split("\\R");
		assertEquals("Kopfzeile", zeilen[0]);
		assertEquals("   -port     Portnummer", zeilen[1]);
		// One header line plus one line for each of the six declared options gives 7.
		assertEquals(7, zeilen.length);
	}

	@Test
	void mainArgsCaseSensitivUndOhneWert() {
		// The false makes -Wert and -wert separate options.
		MainArgs ma = new MainArgs(new String[] { "-Wert", "-wert", "-leer" }, null, '-', ';', false);
		ma.nimm("Wert", "gross");
		ma.nimm("wert", true, false, "klein");
		ma.nimm("leer", true, false, "ohne Wert");
		assertTrue(ma.gibB("Wert"));
		// wert is followed by another option and leer by nothing. The test expects "" for wert and
		// 0 for leer, not the default 5.
		assertEquals("", ma.gibS("wert"));
		assertEquals(0, ma.gibI("leer", 5));

		// an empty argument is no option
		ma = new MainArgs(new String[] { "", "-port", "80" });
		ma.nimm("port", true, "Portnummer");
		assertEquals(80, ma.gibI("port", 1));
	}

	@Test
	void tokenizer() {
		// Each delimiter ends a token, so "##" and the trailing "#" yield empty tokens: four in
		// all. With true, runs merge and only two remain.
		assertArrayEquals(new String[] { "Hokus", "", "Pokus", "" }, new TwStringTokenizer("Hokus##Pokus#", '#').toStringArray());
		TwStringTokenizer zus = new TwStringTokenizer("Hokus##Pokus", '#', true);
		assertEquals(2, zus.countTokens());
		assertArrayEquals(new String[] { "Hokus", "Pokus" }, zus.toStringArray());
		// With strip set, blanks around each token are removed.
		assertArrayEquals(new String[] { "a", "b" }, MainArgs.toStringArray(" a ; b", ';', true));
		assertEquals(0, new TwStringTokenizer("", '#').countTokens());
	}

	@Test
	void passwoerter() {
		assertEquals(new Passwort("geheim"), new Passwort("geheim"));
		assertNotEquals(new Passwort("geheim"), new Passwort("bekannt"));

		PasswortBestand bestand = new PasswortBestand();
		// With no passwords stored, even a null password is accepted.
		assertTrue(bestand.istBerechtigt(null, true));
		bestand.setzePasswort("a");
		bestand.setzePasswort("b");
		assertTrue(bestand.istBerechtigt(new Passwort("b"), false));
		assertFalse(bestand.istBerechtigt(new Passwort("c"), true));
		assertFalse(bestand.istBerechtigt(null, true));
		// Removing an unknown password reports false and changes nothing.
		assertFalse(bestand.entfernePasswort("c"));
		assertTrue(bestand.entfernePasswort("a"));
		assertFalse(bestand.istBerechtigt(null, true));
		assertTrue(bestand.entfernePasswort("b"));
		// Once the last password is removed, null is accepted again.
		assertTrue(bestand.istBerechtigt(null, true));
	}
}
