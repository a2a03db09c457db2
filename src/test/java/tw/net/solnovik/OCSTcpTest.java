package tw.net.solnovik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The TCP server. A request it accepts ends its JVM at the licence check, so only refused clients
 * are sent here; the start itself runs in a child JVM.
 */
class OCSTcpTest {

	private static String abgewiesen(OCSServer server) {
		OCSClient client = OCSClient.createInstance("127.0.0.1", server.getPort(), null, false);
		Object erg = client.send(OCSCall.AN_SUBJEKT_ANKOPPELN, OCSServer.class, null, null, null, null);
		assertTrue(erg instanceof OCSRuntimeException, String.valueOf(erg));
		return ((OCSRuntimeException) erg).getMessage();
	}

	@Test
	void ipRegelnUndStop() throws Exception {
		OCSServer server = OCSServer.createInstance(0, "tcp");
		server.setDaemon(true);
		server.allowClientIP("10.1");
		server.start();

		// only allowed patterns, none matches
		assertEquals("Unauthorized IP: 127.0.0.1", abgewiesen(server));
		// the more specific pattern decides
		server.allowClientIP("127");
		server.forbidClientIP("127.0.*.1");
		assertEquals("Unauthorized IP: 127.0.0.1", abgewiesen(server));
		// on a par, forbidding wins
		server.allowClientIP("127.0.0.1");
		server.forbidClientIP("127.0.0.1.");
		assertEquals("Unauthorized IP: 127.0.0.1", abgewiesen(server));

		server.pleaseStop();
		long ende = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", server.getPort())) {
				assertTrue(System.currentTimeMillis() < ende, "server still listening");
				Thread.sleep(100);
			} catch (ConnectException e) {
				break;
			}
		}
	}

	@Test
	void startEndetAnDerLizenzpruefung() throws Exception {
		String klassen = OCSGeneratorTest.pfad(OCSServer.class);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", klassen,
			"tw.net.solnovik.OCSServer", "-start", "-port", "0").redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		ByteArrayOutputStream aus = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		for (int b; (b = in.read()) != -1; ) aus.write(b);
		assertEquals(1, p.exitValue());
		assertTrue(aus.toString().contains("Fatal error, license file has been tampered with, quitting!"), aus.toString());
	}
}
