/*
 * Keeps a synchronized list of Passwort objects and answers whether a given Passwort matches one
 * of them. While no password is stored, the list is null, and istBerechtigt then returns the
 * caller's default instead of refusing.
 */
package tw.calnovan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Liste von Passworten.
 */
public class PasswortBestand {

    private List<Passwort> passwoerter_ = null;

    /**
     * Setzt das gegebene Passwort
     */
    public synchronized void setzePasswort(String passwort) {
	if (passwoerter_==null) 
	    passwoerter_ = new ArrayList<Passwort>();
	// Duplicates are kept, and each call to entfernePasswort removes only one match.
	passwoerter_.add(new Passwort(passwort));
    }

    /**
     * Ueberprueft, ob das gegebene Passwort bekannt ist.
     */
    public synchronized boolean istBerechtigt(Passwort pw, boolean defaultBerechtigung) {
	// With no stored passwords the default decides, even for a null pw.
	if (passwoerter_==null)
	    return defaultBerechtigung;
	if (pw==null)
	    return false;
	for (Passwort bekanntesPw : passwoerter_) {
	    if (bekanntesPw.equals(pw))
		return true;
	}
	return false;
    }

    /**
     * Entferne das Passwort
     */
    public synchronized boolean entfernePasswort(Passwort pw) {
	if (passwoerter_==null || pw == null)
	    return false;
	for (Iterator it= passwoerter_.iterator(); it.hasNext();) {
	    if (((Passwort) it.next()).equals(pw)) {
		it.remove();
		// Setting the emptied list back to null makes istBerechtigt fall back to the default
		// again.
		if(passwoerter_.size()==0)
		    passwoerter_= null;
		return true;
	    }
	}
	return false;
    }

    /**
     * Entferne das Passwort(Klartext)
     */
    public synchronized boolean entfernePasswort(String pw) {
	return entfernePasswort(new Passwort(pw));
    }

    /**
     * Entferne alle Passworte.
     */
    public synchronized void entfernePasswoerter() {
	passwoerter_ = null;
    }
}
