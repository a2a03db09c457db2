/*
 * Subject management on a server, called through the proxy from OCSClient.getServerUserProxy. That
 * proxy is built with method checks off and a null subject ID. The factory first sends
 * AN_SUBJEKT_ANKOPPELN for class OCSServer and keeps the returned string as the subject ID for
 * every later call.
 */
package tw.net.solnovik;

import java.util.List;

public interface OCSServerUserInterface {
	String    getHostAddress         ();
	String    getHostName            ();
	int       getPort                ();

	/**
	 * With a remote server the subject travels in the serialized OCSCall, so it must be
	 * serializable; otherwise send returns an OCSRuntimeException, which the proxy throws.
	 */
	String    addSubject             (Object subject, Class interfac, String subjectname,  boolean allowSubjectDefault) throws OCSException;
	String    addSubject             (Object subject, Class interfac, String subjectname) throws OCSException;
	String    addSubject             (Object subject,         String subjectname,  boolean allowSubjectDefault) throws OCSException;
	String    addSubject             (Object subject,         String subjectname) throws OCSException;
	String    addSubject             (Object subject,                 boolean allowSubjectDefault) throws OCSException;
	String    addSubject             (Object subject) throws OCSException;

	boolean   removeSubject(Class interfac, String subjectname);
	boolean   removeSubjects(Class interfac);
	boolean   removeSubjects();

	boolean   existsSubject          (Class interfac);
	boolean   existsSubject          (Class interfac, String subjectname);
	List<String> getSubjectNames     (Class interfac);
	List<Class>  getSubjectClasses   ();

	String    getSubjectID           (Class interfac);
	Object    getSubject             (Class interfac,         String subjectname);
	/**
	 * Over a socket the returned subject arrives as a deserialized copy read by readObject.
	 */
	Object    getSubject             (Class interfac);


	boolean   isLocal();
}
