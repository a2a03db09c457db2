package tw.obtelix;

import java.util.LinkedList;
import java.util.Queue;

import tw.lorronia.IntHalter;

// Ziel: Betrieb, der (idealerweise Thread-basierte) Arbeiter einstellen kann,
//  die zudem (idealerweise Thread-basierte) Aufträge erledigen
// Ziel: Meldungen bzgl. Anstellungen, Aufträge/Auftragfortschritt erlauben

public class Betrieb {
	private String name_ = "Betrieb";
	
	private IntHalter offeneAuftraege_ = new IntHalter();
	private IntHalter unbeschaeftigteArbeiter_ = new IntHalter();
	
	private Queue<Auftrag> auftraege_ = new LinkedList<Auftrag>();
	private boolean ende_ = false;
	boolean verbose_ = false;

	// Konstruktoren
	public Betrieb(String name, boolean verbose) { name_ = name; this.verbose_ = verbose; }
	public Betrieb(String name) { name_ = name; }
	public Betrieb(boolean verbose) { this.verbose_ = verbose; }
	public Betrieb() { }
	
	
	// Verwaltung der Arbeiter
	public void nimm(Arbeiter a) {
		if(verbose_) System.err.println(name_ + " stellt Arbeiter " + a + " ein");
		a.notiereZugehoerigkeitZu(this);
		aendereZahlUnbeschaeftigterArbeiter(1); // neuer Arbeiter = zunächst unbeschäftigt
		a.start();
	}
	
	
	// Verwaltung der Aufträge
	public synchronized void nimm(Auftrag a) {
		if(verbose_) System.err.println(name_ + " erhaelt " + a);
		synchronized(offeneAuftraege_) {
			offeneAuftraege_.i_++;
			if(verbose_) System.err.println("jetzt " + offeneAuftraege_.i_ + " offene Auftraege");
		}
		auftraege_.offer(a);
		if(verbose_) System.err.println("benachrichtige wartende Arbeiter");
		notifyAll();
	}
	Auftrag gibAuftrag() { return auftraege_.poll(); }
	void auftragErledigt(Auftrag a) {
		if(verbose_) System.err.println(name_ + ": Auftrag " + a + " ist erledigt");
		synchronized(offeneAuftraege_) {
			offeneAuftraege_.i_--;
			offeneAuftraege_.notify();
		}
	}
	private void loescheAuftraege() {
		synchronized(offeneAuftraege_) {
			while(auftraege_.poll() != null) offeneAuftraege_.i_--;
		}
	}
	
	
	// Verwaltung des Beschäftigungsstandes
	public int gibZahlUnbeschaeftigterArbeiter() { synchronized(unbeschaeftigteArbeiter_) { return unbeschaeftigteArbeiter_.i_; } }
	public boolean esGibtUnbeschaeftigteArbeiter() { return gibZahlUnbeschaeftigterArbeiter() > 0; }
	int aendereZahlUnbeschaeftigterArbeiter(int deltaI) { synchronized(unbeschaeftigteArbeiter_) { return unbeschaeftigteArbeiter_.i_ += deltaI; } }
	
	
	public void warteBisErledigung() {
		// solange noch offene Aufträge vorliegen,
		// diesen Thread aussetzen (von den Arbeitern mit notify() belebt)
		synchronized(offeneAuftraege_) {		
			while(offeneAuftraege_.i_ > 0) {
				try { offeneAuftraege_.wait(); } catch(InterruptedException ex) {}
			}
		}
	}
	public void hoereAuf(boolean schnell) { 
		if(verbose_) if(schnell) System.err.println(name_ + " hoert schnell auf: nur lfd. Arbeiten werden noch zuende geführt");
		else System.err.println(name_ + " erfuellt alle noch anstehenden Auftraege und hoert dann auf");
		if(!schnell) warteBisErledigung();
		synchronized(this) {
			// diesem Betrieb wird mitgeteilt:
			//   es liegen keine Aufträge mehr vor, daher
			//   sobald keine Rest-Arbeiten zu tun sind,
			//   können die Arbeiter aufhören...
			ende_ = true;
			// ... und sollten wirklich alle Arbeiter aufhören,
			// bevor also tatsächlich alle Aufträge abgearbetet sind,
			// müssen die wartenden Arbeiter belebt werden...
			loescheAuftraege();
			notifyAll();
		}
		if(schnell) warteBisErledigung();
	}
	public void hoereAuf() { hoereAuf(false); }
	boolean hoertAuf() { return ende_; }
	
	public String toString() { return name_; }
	
	public static void main(String args[]) {
		Betrieb b = new Betrieb(true);
		
		// drei Arbeiter mit unterschiedlicher Bearbeitungsdauer
		Arbeiter a1 = new Arbeiter("Heinz") {
			protected void bearbeite(Auftrag a) {
				try { sleep(3000); } catch(InterruptedException ex) {} // 3 Sekunden
			}
		};
		Arbeiter a2 = new Arbeiter("Fritz") {
			protected void bearbeite(Auftrag a) {
				try { sleep(2000); } catch(InterruptedException ex) {} // 2 Sekunden
			}
		};
		Arbeiter a3 = new Arbeiter("Eugen") {
			protected void bearbeite(Auftrag a) {
				try { sleep(1000); } catch(InterruptedException ex) {} // 1 Sekunde
			}
		};
		
		int i = 1;
		while(i < 10) { b.nimm(new Auftrag(String.valueOf(i++)) {}); } // 9 Aufträge
		b.nimm(a1);
		b.nimm(a2);
		b.nimm(a3);
		b.warteBisErledigung();
		
		while(i < 15) { b.nimm(new Auftrag(String.valueOf(i++)) {}); } // 5 Aufträge
		b.hoereAuf();
		
		System.out.println("finito");
	}
	
}
