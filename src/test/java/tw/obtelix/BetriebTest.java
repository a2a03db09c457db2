/*
 * Three workers handle 30 orders, each counting what it handles. The test waits for all of them,
 * checks that the workers are idle again, and then queues 5 more before stopping. The count is
 * already 35 right after hoereAuf returns, so stopping lets the queued orders finish, and
 * afterwards every worker thread ends.
 */
package tw.obtelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BetriebTest {

	@Test
	void arbeiterErledigenAlleAuftraege() throws Exception {
		final AtomicInteger erledigt = new AtomicInteger();
		Betrieb betrieb = new Betrieb("Test");
		Arbeiter[] arbeiter = new Arbeiter[3];
		for (int i = 0; i < arbeiter.length; i++) {
			// The short sleep keeps each order busy long enough for the workers to share the load.
			arbeiter[i] = new Arbeiter("A" + i) {
				protected void bearbeite(Auftrag a) {
					try { sleep(5); } catch (InterruptedException ex) {}
					erledigt.incrementAndGet();
				}
			};
			betrieb.nimm(arbeiter[i]);
		}
		for (int i = 0; i < 30; i++) betrieb.nimm(new Auftrag("a" + i));
		betrieb.warteBisErledigung();
		assertEquals(30, erledigt.get());
		// a worker reports its order done just before it counts itself idle again
		for (int i = 0; betrieb.gibZahlUnbeschaeftigterArbeiter() < 3 && i < 100; i++) Thread.sleep(10);
		assertEquals(3, betrieb.gibZahlUnbeschaeftigterArbeiter());

		for (int i = 0; i < 5; i++) betrieb.nimm(new Auftrag("b" + i));
		betrieb.hoereAuf();
		assertEquals(35, erledigt.get());
		for (Arbeiter a : arbeiter) {
			// The join has a limit, so a worker that never ends fails the assertion instead of
			// hanging the test.
			a.join(5000);
			assertFalse(a.isAlive());
		}
	}
}
