/*
 * Proxy methods answered locally, never forwarded to the server.
 */
package tw.net.solnovik;

public interface OCSProxy {
	String      ocsGetSubjectID();
	String      ocsGetSubjectAddress();
	OCSClient   ocsGetClient();
	void        ocsDetachFromSubject();
}
