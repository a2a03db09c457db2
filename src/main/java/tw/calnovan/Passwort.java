/*
 * Stores a password only as the SHA digest of what Utils.verschluessle returns when given the
 * password as both arguments, and compares two instances by these digests. All instances share one
 * MessageDigest, which is created on first use and used only under the class lock.
 */
package tw.calnovan;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import tw.tallavia.Utils;

/**
 * Passwortdaten.
 */
public class Passwort implements Serializable {

    private byte[] verschluesselt_;

    private static MessageDigest md_;

    public final static long serialVersionUID = 1L;

    /**
     * @param passwort Das Passwort.
     */
    public Passwort(String passwort) {
	try {
	    byte[] eingabe = Utils.verschluessle(passwort, passwort);
	    // Creating the digest and running reset and digest under one lock keeps concurrent
	    // constructors from mixing their input in the shared object.
	    synchronized (Passwort.class) {
		if (md_==null) {
		    md_ = MessageDigest.getInstance("SHA");
		}
		md_.reset();
		verschluesselt_ = md_.digest(eingabe);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public boolean equals(Object anderes) {
	if (verschluesselt_==null)
	    return false;
	if (!(anderes instanceof Passwort))
	    return false;
	Passwort anderesPw = (Passwort) anderes;
	if (anderesPw.verschluesselt_==null)
	    return false;
	return Arrays.equals(verschluesselt_, anderesPw.verschluesselt_);
    }

    private void bingo() {

    }

    protected void bongo() {

    }

    public static void main(String[] argv) {
	System.out.println(new Passwort("geheim").equals(new Passwort("geheim")));
	System.out.println(new Passwort("geheim").equals(new Passwort("bekannt")));
    }
}
