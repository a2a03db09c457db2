/*
 * Runs Logger end to end through three cases. In the first, a logger listening on a local port
 * prints lines that a second logger sends over a socket. In the second, one logger writes to a
 * file, to streams and to unreachable hosts, and a stream with a level limit receives only some of
 * the messages. In the third, a mail target delivers a log line to an in-process GreenMail SMTP
 * server. Each log call goes through logge.
 */
package tw.lorrivex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class LoggerTest {

	@TempDir
	Path dir;

	private static int freierPort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed at once, so nothing
		// listens there until a test binds it.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Logs o through the static interface with log as the current logger. */
	private static void logge(Logger log, Object o, int level) {
		Logger.push(log);
		// pop runs in finally, so a failing log call still leaves the logger stack as it was.
		try { Logger.loggeln(o, level); } finally { Logger.pop(); }
	}

	@Test
	void logServiceNimmtNachrichtenAnderer() throws Exception {
		int port = freierPort();
		ByteArrayOutputStream puffer = new ByteArrayOutputStream();
		Logger dienst = new Logger("Dienst", false);
		dienst.nimmZiel(new PrintStream(puffer, true));
		dienst.nimmQuelle(port);
		// The loop retries the connection every 50 ms, at most 100 times, until the service
		// accepts it; only then is anything sent.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) { break; }
			catch (java.net.ConnectException e) { assertTrue(i < 100); Thread.sleep(50); }
		}

		Logger sender = new Logger("Sender", false);
		sender.nimmZiel("localhost," + port);
		logge(sender, "Test - test", 1);

		// Delivery over the socket is awaited the same way: up to 100 polls, 50 ms apart, for the
		// line "Sender: Test - test".
		for (int i = 0; !puffer.toString().contains("Sender: Test - test"); i++) {
			assertTrue(i < 100, puffer.toString());
			Thread.sleep(50);
		}
	}

	@Test
	void zieleDateiFehlerUndLevel() throws Exception {
		File datei = dir.resolve("log.txt").toFile();
		// The old content "alt" must survive, which shows that the file target appends.
		Files.write(datei.toPath(), "alt\n".getBytes());
		ByteArrayOutputStream alles = new ByteArrayOutputStream(), wenig = new ByteArrayOutputStream();
		Logger log = new Logger("L", false);
		// Nothing listens on ports from freierPort, so these two targets fail.
		log.nimmZiel("localhost," + freierPort());
		log.nimmZiel(datei);
		log.nimmZiel("localhost," + freierPort());
		log.nimmZiel(new PrintStream(alles, true));
		// With limit 1 this stream is expected to get "eins" (level 0) but not "zwei" (level 2).
		log.nimmZiel(new PrintStream(wenig, true), 1);

		logge(log, "eins", 0);
		logge(log, "zwei", 2);

		// Error lines are stripped by the regex before the file content is compared.
		assertEquals("alt\nL: eins\nL: zwei\n", new String(Files.readAllBytes(datei.toPath())).replaceAll("L: Fehler.*\n", ""));
		String s = alles.toString();
		assertTrue(s.contains("L: Fehler bei Logging nach localhost,"), s);
		// two failing targets, each reported once
		assertEquals(3, s.split("L: Fehler").length, s);
		// Nothing comes between eins and zwei, so the error reports all come before the messages.
		assertTrue(s.endsWith("L: eins\nL: zwei\n"), s);
		assertFalse(wenig.toString().contains("zwei"));
		assertTrue(wenig.toString().contains("eins"));
	}

	@Test
	void mailZielVerschicktLogZeile() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			// Mail takes its port from this system property. It is cleared in finally so that
			// later tests are not affected.
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			Logger log = new Logger("MailLog", false);
			// User and password are null, so the mail is sent without SMTP login.
			log.nimmZiel(new Logger.Mail("127.0.0.1", null, null, "log@example.org", "admin@example.org"));
			logge(log, "Platte voll", 0);

			// Waits up to 5000 ms for exactly one incoming mail.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			// The subject is the logger name, and the body holds the "Name: message" line.
			assertEquals("MailLog", mail.getSubject());
			assertEquals("admin@example.org", mail.getAllRecipients()[0].toString());
			assertTrue(((String) mail.getContent()).contains("MailLog: Platte voll"));
		} finally {
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
