package tw.obtelix;

public abstract class Arbeiter extends Thread {
	protected String name_ = "";
	protected Betrieb betrieb_ = null;
	
	public Arbeiter(String name) { name_ = name; }
	public Arbeiter() {}
	
	void notiereZugehoerigkeitZu(Betrieb b) { betrieb_ = b; }
	
	// überschreibbarer Kern der Arbeiter-Funktion: bearbeitet den übergebenen Auftrag
	protected abstract void bearbeite(Auftrag a);
	
	public void run() {
		try {
			while(true) {
				Auftrag a = null;

				synchronized(betrieb_) {
					a = betrieb_.gibAuftrag();
					
					if(a == null) {
						// keine Aufträge mehr - ggf. auch Betrieb-Ende ==> Thread beenden
						if(betrieb_.hoertAuf()) return;
						
						// (vorruebergehend) keine Aufträge mehr - warten bis neue Aufträge da sind
						try { betrieb_.wait(); } catch(InterruptedException ex) {}
						
						// ggf. auch Betrieb-Ende ==> Thread beenden
						if(betrieb_.hoertAuf()) return;
						else continue;
					}
				}
				
				if(betrieb_.verbose_) System.out.println("Arbeiter " + name_ + " bearbeitet Auftrag " + a + "!");
				
				// ggf. Betrieb bzgl. Beschäftigung aktualisieren
				betrieb_.aendereZahlUnbeschaeftigterArbeiter(-1);
				
				// konkrete Arbeit
				bearbeite(a);
				
				betrieb_.auftragErledigt(a);
				betrieb_.aendereZahlUnbeschaeftigterArbeiter(+1);
				
				// andere Threads drankommen lassen
				yield();
			}
		}
		// Thread-Tod beendet den Arbeiter ohne weitere Meldung
		catch(ThreadDeath e) {}
	}
	
	public String toString() { return "Arbeiter " + name_; }
}
