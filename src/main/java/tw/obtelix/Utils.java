package tw.obtelix;

public class Utils {
	// den laufenden Thread schlafen legen, eine Unterbrechung beendet nur das Warten
	public static void sleep(long ms) {
		try { Thread.sleep(ms); } catch(InterruptedException ex) {}
	}
}
