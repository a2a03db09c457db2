/*
 * Encrypts a file through Utils.main with -enc and decrypts it without that flag, using the same
 * key. The bytes that come back must match the original, including the UTF-8 umlauts. Siegler
 * seals an object with a key string, and only a Siegler made from the same string opens it.
 */
package tw.tallavia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.SealedObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerschluesselungTest {

	@TempDir
	Path dir;

	@Test
	void dateiVerUndEntschluesseln() throws Exception {
		byte[] inhalt = "Ach ja, das ist der Beispieltext.\n\u00e4\u00f6\u00fc".getBytes("UTF-8");
		File klar = dir.resolve("klar.txt").toFile(), geheim = dir.resolve("geheim.bin").toFile(), zurueck = dir.resolve("zurueck.txt").toFile();
		Files.write(klar.toPath(), inhalt);

		Utils.main(new String[] { "-enc", "-key", "schluesselchen", "-in", klar.getPath(), "-out", geheim.getPath() });
		// The encrypted file must not contain the plain text in readable form.
		assertFalse(new String(Files.readAllBytes(geheim.toPath()), "UTF-8").contains("Beispieltext"));
		// Without -enc the same options decrypt.
		Utils.main(new String[] { "-key", "schluesselchen", "-in", geheim.getPath(), "-out", zurueck.getPath() });
		assertArrayEquals(inhalt, Files.readAllBytes(zurueck.toPath()));
	}

	@Test
	void sieglerVersiegeltUndEntsiegelt() throws Exception {
		SealedObject so = new Siegler("geheim").versiegle("Hedda");
		assertEquals("Hedda", new Siegler("geheim").entsiegle(so));
		// A different key string must fail with some exception, not return a wrong value.
		assertThrows(Exception.class, () -> new Siegler("anderes").entsiegle(so));
	}
}
