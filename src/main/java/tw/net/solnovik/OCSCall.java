package tw.net.solnovik;

import java.io.Serializable;

import tw.calnovan.Passwort;

class OCSCall implements Serializable {

	int                 art_;
	static final int    KLASSE_AUFRUFEN      = 0;	//- find class, give subjectID back
	static final int    SUBJEKT_ANLEGEN      = 1;	//- create subject object, give subjectID back
	static final int    AN_SUBJEKT_ANKOPPELN = 2;	//- reference to Subject object
	static final int    SUBJEKT_AUFRUFEN     = 3;	//- method call on referenced Subject
	static final int    TRENNE_VERBINDUNG    = 5;	//- disconnect from OCSServer
	static final int    VON_SUBJEKT_ABKOPPELN= 6;	//- dereference a Subject object

	Class               klasse_              = null;
	String              subjektID_           = null;

	String              methode_             = null;
	Class []            parameterTypen_;
	Object []           parameter_;

	Passwort            passwort_;       // attached by OCSClient before sending

	OCSCall(int job, Class c, String id, String methode, Class[] parameterTypen, Object[] parameter) {
		art_              = job;
		klasse_           = c;
		subjektID_        = id;
		methode_          = methode;
		parameterTypen_   = parameterTypen;
		parameter_        = parameter;
	}
	
	// L zur Benutzung von "TRENNE_VERBINDUNG" etc.
	OCSCall(int job)
	{
		art_   = job;
		klasse_ = OCSCall.class;
	}
	
	public String toString()
	{
		return "job=" + art_ + " class=" + klasse_
		+ " subjectID=" + subjektID_ + " method=" + methode_;
	}
	
	private static final long serialVersionUID = 1L;

} // class OCSCall
