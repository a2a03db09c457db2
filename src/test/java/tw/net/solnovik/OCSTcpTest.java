package tw.net.solnovik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The TCP server. A request it accepts ends its JVM at the licence check, so only refused clients
 * are sent here; the start itself runs in a child JVM. The client's connection handling runs
 * against a peer that answers as the server does.
 */
class OCSTcpTest {

	/**
	 * A peer on a new port that answers every call with the called method's name. With
	 * ersteAbbrechen it drops the first connection after reading its call.
	 */
	private static int gegenstelle(boolean ersteAbbrechen) throws Exception {
		ServerSocket ss = new ServerSocket(0);
		Thread annahme = new Thread(() -> {
			try {
				for (int n = 0; ; n++) {
					Socket s = ss.accept();
					boolean abbrechen = ersteAbbrechen && n == 0;
					Thread t = new Thread(() -> {
						try (Socket c = s) {
							while (true) {
								OCSCall call = (OCSCall) new ObjectInputStream(c.getInputStream()).readObject();
								if (abbrechen) return;
								ObjectOutputStream aus = new ObjectOutputStream(c.getOutputStream());
								aus.writeObject(call.methode_);
								aus.flush();
							}
						} catch (Exception e) {}
					});
					t.setDaemon(true);
					t.start();
				}
			} catch (Exception e) {}
		});
		annahme.setDaemon(true);
		annahme.start();
		return ss.getLocalPort();
	}

	private static Object aufruf(OCSClient client) {
		return client.send(OCSCall.SUBJEKT_AUFRUFEN, Konto.class, "k", "gibStand", new Class[0], new Object[0]);
	}

	@Test
	void abgebrocheneVerbindungWirdNeuAufgebaut() throws Exception {
		OCSClient client = OCSClient.createInstance("127.0.0.1", gegenstelle(true), null, false);
		assertTrue(aufruf(client) instanceof OCSRuntimeException);
		assertEquals("gibStand", aufruf(client));
		// connected, the client can still be serialized
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(client);
	}

	@Test
	void unerreichbarerServer() throws Exception {
		int tot;
		try (ServerSocket s = new ServerSocket(0)) { tot = s.getLocalPort(); }
		OCSClient weg = OCSClient.createInstance("127.0.0.1", tot, null, false);
		Object[] erg = new Object[1];
		Thread t = new Thread(() -> erg[0] = aufruf(weg));
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);

		// while that client waits to try again, another one is not held up
		OCSClient client = OCSClient.createInstance("127.0.0.1", gegenstelle(false), null, false);
		long start = System.currentTimeMillis();
		assertEquals("gibStand", aufruf(client));
		assertTrue(System.currentTimeMillis() - start < 3000);

		// after its last attempt the error comes back
		t.join(30000);
		assertTrue(erg[0] instanceof OCSRuntimeException, String.valueOf(erg[0]));
	}

	@Test
	void clientZumServerNachHostUndPort() throws Exception {
		OCSServer server = OCSServer.createInstance(0, "suche");
		OCSClient.createInstance("anderer.host", server.getPort(), null, false);
		assertNull(OCSClient.getInstance(server));
		OCSClient eigener = OCSClient.createInstance(server, null, false);
		assertSame(eigener, OCSClient.getInstance(server));
	}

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
