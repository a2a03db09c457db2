/*
 * OCSInterfaceProxyFactory adds this interface to every proxy it builds.
 */
package tw.net.solnovik;

public interface OCSInterfaceProxy extends OCSProxy {
	/**
	 * Answered locally by checking the subject class against the requested interfaces.
	 */
	boolean ocsImplementsSubjectAllMethods();
}
