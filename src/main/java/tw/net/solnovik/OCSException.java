package tw.net.solnovik;

/**
Thrown when a proxy cannot be generated, e.g. because the subject class
does not implement all methods of the requested interfaces.
 */
public class OCSException extends Exception {
	
	private static final long serialVersionUID = 1L;

	OCSException(String msg)
	{
		super(msg);
	}
	
} // class OCSException
