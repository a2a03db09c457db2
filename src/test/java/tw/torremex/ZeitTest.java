/*
 * Checks that date strings are parsed into local-time milliseconds, with -1 for an unknown format
 * or null. It also checks spans of seconds in words, and time differences rounded to a given
 * number of decimals.
 */
package tw.torremex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class ZeitTest {

	/**
	 * clear() zeroes every field, milliseconds included, and the month is shifted from 1-based to
	 * Calendar's 0-based numbering.
	 */
	private static long ms(int j, int m, int t, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(j, m - 1, t, h, min, s);
		return c.getTimeInMillis();
	}

	@Test
	void gibLong() {
		// the result carries the current millisecond
		assertEquals(ms(1957, 3, 6, 0, 0, 0), Zeit.gibLong("06.03.1957"), 999);
		assertEquals(ms(2004, 11, 8, 10, 30, 0), Zeit.gibLong("8.11.2004 10:30"), 999);
		assertEquals(ms(2004, 11, 8, 10, 30, 15), Zeit.gibLong("8.11.2004, 10:30:15"), 999);
		// An ISO date or an hour without minutes is not accepted.
		assertEquals(-1, Zeit.gibLong("2004-11-08"));
		assertEquals(-1, Zeit.gibLong("8.11.2004 10"));
		assertEquals(-1, Zeit.gibLong((String) null));
	}

	@Test
	void spannenUndDifferenzen() {
		// 90061 = 86400 + 3600 + 60 + 1, one of each unit. Units that are zero are left out, and
		// the plural is Tage.
		assertEquals("1 Tag 1 Std. 1 Min. 1 Sek.", Zeit.gibZeitSpanne(90061));
		assertEquals("2 Tage 5 Sek.", Zeit.gibZeitSpanne(2 * 86400 + 5));
		assertEquals("", Zeit.gibZeitSpanne(0));
		// (1500 - 0) / 1000 = 1.5 at one decimal, and 1236 ms gives 1.236, rounded to 1.24.
		assertEquals(1.5, Zeit.gibZeitDiffInSekunden(0, 1500, 1));
		assertEquals(1.24, Zeit.gibZeitDiffInSekunden(1000, 2236, 2));
		// 1.499 at zero decimals rounds down to 1.0.
		assertEquals(1.0, Zeit.gibZeitDiffInSekunden(0, 1499, 0));
		// The start is two seconds before now, and the few milliseconds the call takes vanish at
		// zero decimals.
		assertEquals(2.0, Zeit.gibZeitDiffInSekundenSeit(Zeit.gibLong() - 2000, 0));
	}
}
