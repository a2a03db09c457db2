/*
 * Administration calls on the server, made through the proxy from OCSClient.getServerAdminProxy
 * for class OCSServer. Each call becomes a SUBJEKT_AUFRUFEN with method name, parameter types and
 * arguments; OCSClient.send attaches the admin password when OCSServer.istAdminAufruf accepts the
 * call.
 */
package tw.net.solnovik;

public interface OCSServerAdminInterface {
	void      allowClientIP          (String clientAddress);
	void      allowClientIPs         (String[] clientAddresses);
	void      forbidClientIP         (String clientAddress);
	void      forbidClientIPs        (String[] clientAddresses);

	void      addUserPassword        (String password);
	void      addUserPasswords       (String[] passwords);
	boolean   removeUserPassword     (String password);
	void      removeUserPasswords    ();

	void      addAdminPassword       (String password);
	void      addAdminPasswords      (String[] passwords);
	boolean   removeAdminPassword    (String password);
	void      removeAdminPasswords   ();

	void      setEncryptionKey       (String k);
	void      encryptAccordingToClient (boolean on);

	void      allowSubjectClass      (Class c);
	void      allowSubjectClasses    (String[] classNames) throws ClassNotFoundException;
	void      forbidSubjectClass     (Class c);
	void      forbidSubjectClasses   (String[] classNames) throws ClassNotFoundException;

	/**
	 * main prints its success line only when this returns true; a communication failure is thrown
	 * by the proxy as OCSRuntimeException.
	 */
	boolean   ping                   ();
	void      pleaseStop             ();

	void      setVerbose             (boolean on);
	void      setDaemon              (boolean on);
	boolean   isDaemon               ();
	void      setPriority            (int threadPrio);
	int       getPriority            ();
	/**
	 * The proxy's handler forwards hashCode and toString to the server like any other method.
	 */
	int       hashCode               ();
	String    toString               ();
}
