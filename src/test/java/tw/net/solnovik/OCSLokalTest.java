/*
 * Exercises the in-process service through OCSClient.send, runtime-generated interface proxies,
 * and password and class rules. Errors come back from send as returned OCSRuntimeException objects
 * rather than thrown ones. The standard client and the "LOCAL" server are obtained, not created,
 * so the tests share them and each test uses its own subject IDs. The password and class-rule
 * tests create named servers with matching clients, so their settings stay apart from the shared
 * ones.
 */
package tw.net.solnovik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The in-process service, the interface proxies and the access rules, through the local server. */
class OCSLokalTest {

	public interface KontoIF { int einzahlen(int betrag); int gibStand(); void sperre(); }
	/**
	 * schliessen has no counterpart in Konto, which makes the strict check in interfaceProxy fail.
	 */
	public interface MehrIF extends KontoIF { void schliessen(); }
	public interface StatischIF { int gibStand(); static int eins() { return 1; } }

	/**
	 * In these tests the proxies made with this client report "LOCAL" as their address.
	 */
	private final OCSClient client = OCSClient.getStandardInstance();
	private final OCSServer lokal = OCSServer.getInstance("LOCAL");

	/**
	 * Sends a request about Konto, which every caller here uses as its subject class.
	 */
	private Object sende(int art, String id, String methode, Class[] typen, Object[] werte) {
		return client.send(art, Konto.class, id, methode, typen, werte);
	}

	/**
	 * The second argument of each assertion puts the actual value or message into the failure
	 * report.
	 */
	private static void fehler(Object erg, String text) {
		assertTrue(erg instanceof OCSRuntimeException, String.valueOf(erg));
		assertTrue(((OCSRuntimeException) erg).getMessage().contains(text), ((OCSRuntimeException) erg).getMessage());
	}

	@Test
	void anlegenAnkoppelnAufrufenAbkoppeln() throws Exception {
		Class[] intTyp = { int.class };
		// A null method name makes the subject with the constructor Konto(5). A static method name
		// uses that factory instead, so lk2 starts at 7 * 2 = 14.
		assertEquals("lk1", sende(OCSCall.SUBJEKT_ANLEGEN, "lk1", null, intTyp, new Object[] { 5 }));
		assertEquals("lk2", sende(OCSCall.SUBJEKT_ANLEGEN, "lk2", "eroeffne", intTyp, new Object[] { 7 }));
		// 5 + 3 = 8.
		assertEquals(8, sende(OCSCall.SUBJEKT_AUFRUFEN, "lk1", "einzahlen", intTyp, new Object[] { 3 }));
		assertEquals(14, sende(OCSCall.SUBJEKT_AUFRUFEN, "lk2", "gibStand", new Class[0], new Object[0]));
		// A class call needs no subject ID: 40 / 10 = 4.
		assertEquals(4, sende(OCSCall.KLASSE_AUFRUFEN, null, "zinsen", intTyp, new Object[] { 40 }));

		assertEquals("lk1", sende(OCSCall.AN_SUBJEKT_ANKOPPELN, "lk1", null, null, null));
		// With a null ID, attaching still answers with a non-null value, unlike an unknown ID in
		// the next test.
		assertNotNull(sende(OCSCall.AN_SUBJEKT_ANKOPPELN, null, null, null, null));

		// lk1 was created and attached once: it goes with the second proxy that leaves
		client.detachProxy(Konto.class, "lk1");
		assertTrue(lokal.existsSubject(Konto.class, "lk1"));
		client.detachProxy(Konto.class, "lk1");
		assertFalse(lokal.existsSubject(Konto.class, "lk1"));

		// added without the marker, it stays when its proxy leaves
		lokal.addSubject(new Konto(1), "lk3");
		assertEquals("lk3", sende(OCSCall.AN_SUBJEKT_ANKOPPELN, "lk3", null, null, null));
		client.detachProxy(Konto.class, "lk3");
		assertTrue(lokal.existsSubject(Konto.class, "lk3"));
	}

	@Test
	void fehlerKommenAlsOCSRuntimeException() {
		fehler(sende(OCSCall.SUBJEKT_AUFRUFEN, "fehltNoch", "gibStand", new Class[0], new Object[0]), "does not exist");
		fehler(sende(OCSCall.AN_SUBJEKT_ANKOPPELN, "fehltNoch", null, null, null), "creation of new subject is impossible");
		// 9 is not one of the request types.
		fehler(sende(9, null, null, null, null), "Unknown request type: 9");
		// lk4 is made with the no-argument constructor, and Konto's own exception message then
		// comes back inside the error.
		sende(OCSCall.SUBJEKT_ANLEGEN, "lk4", null, new Class[0], new Object[0]);
		fehler(sende(OCSCall.SUBJEKT_AUFRUFEN, "lk4", "sperre", new Class[0], new Object[0]), "gesperrt");
	}

	@Test
	void interfaceProxy() throws Exception {
		lokal.addSubject(new Konto(10), "ip1");
		// The final true asks that Konto provide every interface method, which the MehrIF calls
		// below test.
		KontoIF konto = (KontoIF) OCSInterfaceProxyFactory.generateProxyFor(KontoIF.class, Konto.class, "ip1", client, true);
		// The subject started at 10, so 10 + 5 = 15, and the subject object itself shows the same
		// stand.
		assertEquals(15, konto.einzahlen(5));
		assertEquals(15, ((Konto) lokal.getSubject(Konto.class, "ip1")).gibStand());
		// Through an interface proxy the subject's exception is thrown rather than returned, and
		// it keeps the subject's message.
		OCSRuntimeException e = assertThrows(OCSRuntimeException.class, konto::sperre);
		assertTrue(e.getMessage().contains("gesperrt"));

		OCSInterfaceProxy proxy = (OCSInterfaceProxy) konto;
		assertEquals("ip1", proxy.ocsGetSubjectID());
		assertEquals("LOCAL", proxy.ocsGetSubjectAddress());
		assertSame(client, proxy.ocsGetClient());
		assertTrue(proxy.ocsImplementsSubjectAllMethods());
		proxy.ocsDetachFromSubject();
		assertNull(proxy.ocsGetSubjectID());

		OCSException fehlt = assertThrows(OCSException.class,
			() -> OCSInterfaceProxyFactory.generateProxyFor(MehrIF.class, Konto.class, "ip1", client, true));
		assertTrue(fehlt.getMessage().contains("schliessen"));
		assertNotNull(OCSInterfaceProxyFactory.generateProxyFor(MehrIF.class, Konto.class, "ip1", client, false));
		// a static interface method is not the class' to implement
		assertEquals(15, ((StatischIF) OCSInterfaceProxyFactory.generateProxyFor(StatischIF.class, Konto.class, "ip1", client, true)).gibStand());
	}

	@Test
	void passwoerter() {
		// Each named server gets its own client, so passwords set here do not reach the shared
		// local server.
		OCSServer server = OCSServer.createInstance(-1, "passwoerter");
		OCSClient c = OCSClient.createInstance(server, "passwoerter", false);
		// With no password registered every client gets in, and attaching to OCSServer answers
		// "this".
		assertEquals("this", c.send(OCSCall.AN_SUBJEKT_ANKOPPELN, OCSServer.class, null, null, null, null));

		// From the first user password on, a client with none or a wrong one is refused.
		server.addUserPassword("nutzer");
		fehler(c.send(OCSCall.AN_SUBJEKT_ANKOPPELN, OCSServer.class, null, null, null, null), "wrong or missing password");
		c.setUserPassword("falsch");
		fehler(c.send(OCSCall.AN_SUBJEKT_ANKOPPELN, OCSServer.class, null, null, null, null), "wrong or missing password");
		c.setUserPassword("nutzer");
		// Once the password matches, the user proxy works and reports the server's own port.
		assertEquals(server.getPort(), c.getServerUserProxy().getPort());

		// admin functions need the admin password, without one none is let in
		OCSServerAdminInterface admin = c.getServerAdminProxy();
		// No admin password is registered yet, and this ping is refused.
		assertThrows(OCSRuntimeException.class, admin::ping);
		server.addAdminPassword("chef");
		c.setAdminPassword("nutzer");
		// A user password does not count as an admin password.
		assertThrows(OCSRuntimeException.class, admin::ping);
		c.setAdminPassword("chef");
		assertTrue(admin.ping());
	}

	public static class Unter extends Konto {}
	public static class Fremd {}

	/**
	 * A created subject comes back as its ID string, and a refusal as an OCSRuntimeException.
	 */
	private static boolean anlegbar(OCSClient c, Class klasse) {
		return c.send(OCSCall.SUBJEKT_ANLEGEN, klasse, null, null, new Class[0], new Object[0]) instanceof String;
	}

	@Test
	void erlaubteUndVerboteneKlassen() {
		OCSServer verbot = OCSServer.createInstance(-1, "verbot");
		OCSClient c = OCSClient.createInstance(verbot, "verbot", false);
		verbot.forbidSubjectClass(Konto.class);
		verbot.allowSubjectClass(Fremd.class);
		assertFalse(anlegbar(c, Konto.class));
		// Forbidding Konto also covers its subclass Unter.
		assertFalse(anlegbar(c, Unter.class));
		// with forbidden classes the allowed ones are not looked at
		assertTrue(anlegbar(c, java.util.ArrayList.class));
		fehler(c.send(OCSCall.SUBJEKT_ANLEGEN, Unter.class, null, null, new Class[0], new Object[0]), "must not be created");
		// The forbidden-class rule also covers static class calls, not only creation.
		fehler(c.send(OCSCall.KLASSE_AUFRUFEN, Konto.class, null, "zinsen", new Class[] { int.class }, new Object[] { 40 }), "must not be called");

		OCSServer erlaubt = OCSServer.createInstance(-1, "erlaubt");
		OCSClient e = OCSClient.createInstance(erlaubt, "erlaubt", false);
		// Only Unter is allowed here, yet Konto, its superclass, may be created too, while the
		// unrelated Fremd may not.
		erlaubt.allowSubjectClass(Unter.class);
		assertTrue(anlegbar(e, Unter.class));
		assertTrue(anlegbar(e, Konto.class));
		assertFalse(anlegbar(e, Fremd.class));
	}
}
