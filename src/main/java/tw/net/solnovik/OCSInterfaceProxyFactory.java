package tw.net.solnovik;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * <pre>
 * OCSInterfaceProxyFactory creates dynamic proxies (java.lang.reflect.Proxy)
 * for one or more interfaces whose calls are forwarded to a subject object
 * on an OCSServer.
 * The proxy uses the client set by init() if <b>client</b> is null, otherwise
 * the standard client, @see(OCSClient, getStandardInstance).
 * Communication problems are thrown as OCSRuntimeException.
 * </pre>
 */
public class OCSInterfaceProxyFactory
{
	private static OCSClient  staticOCSClient_ = null; // only for custom client

	// not to be instantiated

	private OCSInterfaceProxyFactory() {}

	/**
	 * Only call this, if you want a custom standard client for the proxies (e.g.
	 * pointing to an own server, non-default port).
	 */
	public static void init(OCSClient client)
	{
		staticOCSClient_ = client;
	}
	
	
	/**
	@return a dynamic interface proxy for one or more given interfaces (java.lang.reflect.Proxy).
	 */
	public static Object generateProxyFor(
			final Class[]   interfaces,
			final Class subjectClass,
			String    subjectID,	// Server-side object ID
			OCSClient       client,
			boolean         checkMethods) throws OCSException
	{
		if (checkMethods)
		{
			String warning = Utils.gibInfoZuNichtImplementiertenMethoden(subjectClass, interfaces, false);
			if (warning != null) throw new OCSException(warning);
		}
		
		if (client == null  &&  (client = staticOCSClient_) == null)
			client = OCSClient.getStandardInstance();

		Class[] ifcs = Utils.anfuegeAn(interfaces, OCSInterfaceProxy.class);

		Object result= client.send(OCSCall.AN_SUBJEKT_ANKOPPELN, subjectClass, subjectID, null, null, null);

		client.disconnect(); // reduce ports used

		if (result instanceof OCSRuntimeException)
			throw (OCSRuntimeException) result;
		subjectID = (String)result;

		return Proxy.newProxyInstance (
					ClassLoader.getSystemClassLoader(),
					ifcs,
					new SIH (client, subjectID) {
						public static final long serialVersionUID = 1L;

						public Object invoke (Object proxy, Method method, Object [] args)
						{
							if (method.getName().equals ("ocsGetSubjectID"))
								return subjectID_;

							if (method.getName().equals ("ocsGetSubjectAddress"))
								return client_.getServerAddress();

							if (method.getName().equals ("ocsGetClient"))
								return client_;

							if (method.getName().equals ("ocsDetachFromSubject"))
							{
								client_.detachProxy(subjectClass, subjectID_);
								subjectID_ = null;
								return null;
							}

							if (method.getName().equals ("finalize"))
							{
								client_.detachProxy(subjectClass, subjectID_);
								subjectID_ = null;
								return null;
							}

							if (method.getName().equals ("ocsImplementsSubjectAllMethods"))
							{
								return new Boolean(Utils.implementiertAlleMethodenVon(subjectClass, interfaces));
							}

							OCSCall ocsCall
								= new OCSCall (OCSCall.SUBJEKT_AUFRUFEN, subjectClass, subjectID_, method.getName(), method.getParameterTypes(), args);
							Object result = client_.send(ocsCall);

							if (result instanceof OCSRuntimeException)
								throw (OCSRuntimeException) result;

							return result;
						}
					}
	        );
	}  // generateProxyFor


	/**
	@return a dynamic interface proxy for one or more given interfaces (java.lang.reflect.Proxy).
	 */
	public static Object generateProxyFor(
			final Class[]   interfaces,
			final Class subjectClass,
			String    subjectID) throws OCSException  // Server-side object ID
	{
		return generateProxyFor (interfaces, subjectClass, subjectID, null, true);
	}


	/**
	@return a dynamic interface proxy for the given interface (java.lang.reflect.Proxy).
	 */  
	public static Object generateProxyFor(final Class subjectInterface, final Class subjectClass, String subjectID, OCSClient client, boolean checkMethods) throws OCSException // Server-side object ID
	{
		return generateProxyFor(new Class[]{subjectInterface}, subjectClass, subjectID, client, checkMethods);
	}


	/**
	@return a dynamic interface proxy for the given interface (java.lang.reflect.Proxy).
	 */  
	public static Object generateProxyFor(final Class subjectInterface, final Class subjectClass, String subjectID) throws OCSException // Server-side object ID
	{
		return generateProxyFor (new Class[]{subjectInterface}, subjectClass, subjectID, null, true);
	}
	
	
	static class SIH implements InvocationHandler, Serializable {
		OCSClient        client_;
		String           subjectID_;

		private static final long serialVersionUID = 1L;

		SIH(OCSClient client, String subjectID) {
			client_     = client;
			subjectID_  = subjectID;
		}

		public Object    invoke(Object proxy, Method method, Object [] args) { return null; }
	} // class SIH

} // class OCSInterfaceProxyFactory
