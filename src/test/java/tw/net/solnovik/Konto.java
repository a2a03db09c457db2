package tw.net.solnovik;

/** Test subject: a plain public class for the class proxies and the in-process calls. */
public class Konto {
	private int stand;
	private int aufrufe;

	public Konto() {}
	public Konto(int stand) { this.stand = stand; }

	public static Konto eroeffne(int stand) { return new Konto(stand * 2); }
	public static int zinsen(int betrag) { return betrag / 10; }

	public int einzahlen(int betrag) { aufrufe++; return stand += betrag; }
	public int gibStand() { return stand; }
	public int quadrat(int x) { aufrufe++; return x * x; }
	public int gibAufrufe() { return aufrufe; }
	public String gross(String s) { return String.valueOf(s).toUpperCase(); }
	public void sperre() { throw new IllegalStateException("gesperrt"); }
}
