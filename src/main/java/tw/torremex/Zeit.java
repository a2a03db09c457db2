/*
 * Date and time helpers built around one shared static Calendar and two shared DateFormat objects,
 * set up in the static initializer with the default zone and locale. Most methods that read the
 * current date or format a timestamp first set that calendar's time and then read or format it, so
 * each result reflects whatever the last call stored there. gibLong parses day.month.year strings,
 * optionally with hours, minutes and seconds, into epoch milliseconds. The difference methods
 * subtract such a value from the current time, and gibZeitSpanne turns a count of seconds into
 * German text.
 */
package tw.torremex;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.mathe.Utils;

public class Zeit {

	/**
	 * Shared by both formatters and the year, month and day getters.
	 */
	static Calendar cal_ = null;

	static TimeZone timeZone_ = null;

	static DateFormat dfDatum_ = null;

	static DateFormat dfZeit_ = null;

	static int zeitZonenOffset_ = 0;

	static {
		timeZone_ = TimeZone.getDefault();
		cal_ = Calendar.getInstance();
		dfDatum_ = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Binding cal_ to the formatter means each format call through dfDatum_ also sets cal_ to
		// the formatted date.
		dfDatum_.setCalendar(cal_);
		dfZeit_ = DateFormat.getTimeInstance(DateFormat.SHORT);
		dfZeit_.setCalendar(cal_);
	}

	private static void test() {
		Calendar tmpCal = Calendar.getInstance();
		System.err.println(tmpCal.get(Calendar.ERA));
		System.err.println(tmpCal.get(Calendar.YEAR));
		System.err.println(tmpCal.get(Calendar.MONTH));
		System.err.println(tmpCal.get(Calendar.WEEK_OF_YEAR));
		System.out.println("Jahr==" + tmpCal.get(Calendar.YEAR));
		System.out.println("Monat==" + (tmpCal.get(Calendar.MONTH) + 1));
		System.out.println("Tag==" + tmpCal.get(Calendar.DAY_OF_MONTH));

		// 100000 is milliseconds after the epoch, so this prints roughly the days since 1970.
		double diff = Zeit.gibZeitDiffInSekundenSeit(100000);
		System.err.println("Tage-Diff==" + (diff / 86400.0));

		diff = Zeit.gibZeitDiffInSekundenSeit(Zeit.gibLong("06.03.1957"));
		System.err.println("Tage-Diff==" + (diff / 86400.0));

		diff = Zeit.gibZeitDiffInSekundenSeit(Zeit.gibLong("08.11.2004"));
		System.err.println("Tage-Diff==" + (diff / 86400.0));

		System.err.println(Zeit
				.gibZeitDiffInTagenSeit(Zeit.gibLong("08.11.2004")));
		System.err.println(Zeit
				.gibZeitDiffInTagenSeit(Zeit.gibLong("18.11.2004")));
	}

	public static void main(String[] args) {
		// Only the date part changes locale; the time part keeps the default-locale formatter
		// dfZeit_.
		Zeit.setzeDatumsFormat(DateFormat.MEDIUM, Locale.GERMAN);
		System.err.println(Zeit.gibString());

		Zeit.setzeDatumsFormat(DateFormat.MEDIUM, Locale.ENGLISH);
		System.err.println(Zeit.gibString());
	}

	public static void setzeDatumsFormat(int style, Locale locale) {
		dfDatum_ = DateFormat.getDateInstance(style, locale);
		// Rebinding to cal_ keeps gibString formatting through the shared calendar after the swap.
		dfDatum_.setCalendar(cal_);
	}

	/**
	 * Used with matches(), so the whole string must fit; "06.03.1957, 14:30" fails reDMY and
	 * matches reDMYHM.
	 */
	static Pattern reDMY = Pattern
			.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)"),
			reDMYHM = Pattern
					.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[, ]+([0-9]+):([0-9]+)"),
			reDMYHMS = Pattern
					.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[, ]+([0-9]+):([0-9]+):([0-9]+)");

	public static long gibLong() {
		cal_.setTime(new Date());
		return cal_.getTime().getTime();
	}

	public static long gibLong(String pString) {
		if (pString == null)
			return -1;
		int jahr = 0, monat = 0, tag = 0, stunde = 0, minute = 0, sekunde = 0;
		long rueck = -1;
		try {
			Matcher m;
			// Matcher creation never yields null, so each test reduces to matches().
			if ((m = reDMY.matcher(pString)) != null && m.matches()) {
				jahr = Integer.parseInt(m.group(3));
				// Calendar months are zero-based, so "06.03.1957" gives monat 2 for March.
				monat = Integer.parseInt(m.group(2)) - 1;
				tag = Integer.parseInt(m.group(1));
			} else if ((m = reDMYHM.matcher(pString)) != null && m.matches()) {
				jahr = Integer.parseInt(m.group(3));
				monat = Integer.parseInt(m.group(2)) - 1;
				tag = Integer.parseInt(m.group(1));
				stunde = Integer.parseInt(m.group(4));
				minute = Integer.parseInt(m.group(5));
			} else if ((m = reDMYHMS.matcher(pString)) != null && m.matches()) {
				jahr = Integer.parseInt(m.group(3));
				monat = Integer.parseInt(m.group(2)) - 1;
				tag = Integer.parseInt(m.group(1));
				stunde = Integer.parseInt(m.group(4));
				minute = Integer.parseInt(m.group(5));
				sekunde = Integer.parseInt(m.group(6));
			}
			// m is the last matcher tried, so a second matches() is true only when one branch
			// matched; otherwise -1 is returned.
			if (m != null && m.matches()) {
				Calendar calendar = Calendar.getInstance();
				// The calendar is lenient by default, so "32.01.2004" rolls to 1 February;
				// milliseconds are not set here and keep the value from getInstance().
				calendar.set(jahr, monat, tag, stunde, minute, sekunde);
				rueck = calendar.getTime().getTime();
			}
		} catch (NumberFormatException ex) {
			// Digit runs too long for an int land here, and the method returns -1.
			System.err.println(ex);
		}
		return rueck;
	}

	public static String gibString() {
		Date datum = new Date();
		cal_.setTime(datum);
		return dfDatum_.format(cal_.getTime()) + " "
				+ dfZeit_.format(cal_.getTime());
	}

	public static String gibString(long datum) {
		cal_.setTime(new Date(datum));
		return dfDatum_.format(cal_.getTime()) + " "
				+ dfZeit_.format(cal_.getTime());
	}

	public static String gibZeitMitSecX() {
		Calendar tmpCal = Calendar.getInstance();
		Date datum = new Date();
		tmpCal.setTime(datum);
		// Adds one hour on top of the zone offset when the default zone is in daylight time.
		if (TimeZone.getDefault().inDaylightTime(datum))
			tmpCal.add(Calendar.HOUR_OF_DAY, 1);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		df.setCalendar(tmpCal);
		return df.format(tmpCal.getTime());
	}

	public static String gibZeitMitSecX(long pDatum) {
		Calendar tmpCal = Calendar.getInstance();
		Date datum = new Date(pDatum);
		tmpCal.setTime(datum);
		if (TimeZone.getDefault().inDaylightTime(datum))
			tmpCal.add(Calendar.HOUR_OF_DAY, 1);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		df.setCalendar(tmpCal);
		return df.format(tmpCal.getTime());
	}

	public static String gibZeitMitSec() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		df.setCalendar(cal_);
		Date datum = new Date();
		cal_.setTime(datum);
		System.out.println(df.format(cal_.getTime()));
		// This hour stays in cal_ until the next call resets its time.
		if (timeZone_.inDaylightTime(datum))
			cal_.add(Calendar.HOUR_OF_DAY, 1);
		return df.format(cal_.getTime());
	}

	public static double gibZeitDiffInSekunden(long pStart, long pEnd,
			int precision) {
		// Example: pStart 0, pEnd 1500 gives 1.5 seconds before rounding.
		return Utils.runde(((pEnd - pStart) / 1000.0), precision);
	}

	public static double gibZeitDiffInSekundenSeit(long seit) {
		return gibZeitDiffInSekundenSeit(seit, 2);
	}

	public static double gibZeitDiffInSekundenSeit(long seit, int precision) {
		return Utils.runde(((gibLong() - seit) / 1000.0), precision);
	}

	public static String gibZeitDiffInSekundenSeitString(long seit) {
		return String.valueOf(((gibLong() - seit) / 1000.0)) + " Sec.";
	}

	public static String gibZeitDiffSeitString(long seit) {
		// The cast drops fractional seconds before formatting.
		return gibZeitSpanne((long) Zeit.gibZeitDiffInSekundenSeit(seit));
	}

	public static int gibZeitDiffInTagenSeit(long seit) {
		// Example: 129600 seconds is 1.5 days, floored to 1; a future date at -0.5 days floors to
		// -1.
		return (int) Math.floor(Zeit.gibZeitDiffInSekundenSeit(seit) / 86400);
	}

	public static String gibZeitSpanne(long sekunden) {
		// Example: 90061 gives sek 1, min 1, std 1, tag 1, so "1 Tag 1 Std. 1 Min. 1 Sek."; zero
		// or negative input yields an empty string because no part exceeds 0.
		long mod = 60, rest = sekunden, sek = rest % mod;
		rest = rest / mod;
		long min = rest % mod;
		rest = rest / mod;
		long std = rest % 24;
		long tag = rest / 24;
		StringBuffer sb = new StringBuffer();
		if (tag > 0)
			sb.append(String.valueOf(tag)).append(" Tag").append(
					tag == 1 ? "" : "e");
		if (std > 0)
			sb.append(sb.length() > 0 ? " " : "").append(String.valueOf(std))
					.append(" Std.");
		if (min > 0)
			sb.append(sb.length() > 0 ? " " : "").append(String.valueOf(min))
					.append(" Min.");
		if (sek > 0)
			sb.append(sb.length() > 0 ? " " : "").append(String.valueOf(sek))
					.append(" Sek.");
		return sb.toString();
	}

	public static int gibJahr() {
		Date datum = new Date();
		cal_.setTime(datum);
		return cal_.get(Calendar.YEAR);
	}

	public static int gibMonat() {
		Date datum = new Date();
		cal_.setTime(datum);
		// Converts the zero-based Calendar month to 1 to 12.
		return cal_.get(Calendar.MONTH) + 1;
	}

	public static String gibMonat(boolean zweiStellig) {
		int monat = gibMonat();
		// Pads only one-digit months, so 3 becomes "03".
		return zweiStellig && monat < 10 ? "0" + monat : String.valueOf(monat);
	}

	public static int gibTag() {
		Date datum = new Date();
		cal_.setTime(datum);
		// Calendar.DATE is the day of the month.
		return cal_.get(Calendar.DATE);
	}

	public static String gibTag(boolean zweiStellig) {
		int tag = gibTag();
		return zweiStellig && tag < 10 ? "0" + tag : String.valueOf(tag);
	}

}
