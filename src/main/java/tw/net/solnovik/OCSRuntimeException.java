package tw.net.solnovik;

/**
<pre>
 * Notifies the client of problems with the communication, e.g. returned by
 * OCSClient.send() and thrown by the interface proxies.
 * </pre>
 */
public class OCSRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	OCSRuntimeException(String msg)
	{
		super ( msg );
	}

	OCSRuntimeException(Exception e)
	{
		super ( e );  // causing Exception instead of message
	}
	
} // class OCSRuntimeException
