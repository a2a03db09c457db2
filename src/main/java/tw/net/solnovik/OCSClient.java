package tw.net.solnovik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.crypto.SealedObject;

import tw.tallavia.Siegler;
import tw.lorrivex.Logger;
import tw.calnovan.MainArgs;
import tw.calnovan.Passwort;

/**<pre>
 * OCSClient objects can send calls to an OCSServer, either to a local
 * server object in the same VM or over a socket to a remote server.
 * Instances are created with createInstance*.
 * Communication problems are returned as OCSRuntimeExceptions.
 * </pre>
 */
public final class OCSClient implements Serializable {

	private String        name_;
	private static HashMap<String, OCSClient> instanzen_ = new HashMap<String, OCSClient>();

	// default: server running on localhost
	// anything else: server running on different machine
	private String      host_       = null;
	private int         port_       = OCSServer.UNBOUND;

	// debugging
	private boolean     verbose_    = false;

	private transient OCSServer server_;
	private Passwort            passwort_;
	private Passwort            adminPasswort_;

	private transient Socket socket_;

	private static final long serialVersionUID = 1L;

	// standard client, global for all newly created objects
	private static OCSClient  standardInstanz_;

	/* static initializer: create standard instance */
	static
	{
		standardInstanz_ = createInstance(OCSServer.getInstance("LOCAL"), "LOCAL", true);
	}

	// security
	private Siegler siegler_;

	// monitor that serializes the socket communication of this client
	private String             sendMonitor_ = new String("SENDMONITOR");

	// so oft wird eine Verbindung zum Server versucht, bevor send() einen Fehler zurückgibt
	private static final int   VERBINDUNGSVERSUCHE = 3;

	// references to remote objects (Subjects) whose local client classes (proxies) exist
	// references will be removed by VON_SUBJEKT_ABKOPPELN when the proxy is detached (or finalize()d)
	// or VM ends => ShutdownHook
	private ArrayList<Class> refdSubjectClasses_;
	private ArrayList<String>  refdSubjectIDs_;
	
	private OCSServerAdminInterface    oCSServerAdminProxy_;
	private OCSServerUserInterface     oCSServerUserProxy_;

/* --- methods --- */

/*
 * =========================== Konstruktoren =================================
 */

	// Connects to <host:port> .
	private OCSClient(String host, int port, String name)
	{
		refdSubjectClasses_ = new ArrayList<Class >();
		refdSubjectIDs_     = new ArrayList<String  >();

		host_ = ((host == null) ? "localhost" : host);
		port_ = port;

		name_ = name; // wird nie geändert
	
		setzeShutdownHooks();
	}


	// local server
	private OCSClient(OCSServer server, String name)
	{
		refdSubjectClasses_ = new ArrayList<Class >();
		refdSubjectIDs_     = new ArrayList<String  >();

		server_ = server;
		port_   = OCSServer.LOCAL;
		
		name_   = name;

		setzeShutdownHooks();
	}

/*
 * ================== Auswahl eines Servers ========================================
*/

	/**
	 * @param host  Rechnername des Servers.
	 * @param port  Portnummer des Servers.
	 * @param name  Name der Instanz; bei null wird "host:port" verwendet.
	 * @param standard  Soll der neue Client nachher die Standard-Instanz sein?
	 */
	public static OCSClient createInstance(String host, int port, String name, boolean standard)
	{
		if(host == null) host = "localhost";

		name = erzeugeInstanzNamen(name != null ? name : host + ":" + port);
		OCSClient client= new OCSClient(host, port, name);
	    instanzen_.put(name, client);
	    if (standard)
	    	standardInstanz_= client;

	    return client;
	}

	/**
	 * Erzeugter OCSClient kommuniziert über Port 23229 (Default-Port) mit dem lokalen Rechner.
	 */
	public static OCSClient createInstance()
	{
		return OCSClient.createInstance("localhost", OCSServer.DEFAULT_PORT, null, true);
	}


	public static OCSClient createInstance(OCSServer server, String name, boolean standard)
	{
		int port= server.getPort();
		if (port != OCSServer.LOCAL)  // not a local server
		{
			return OCSClient.createInstance(server.getHostAddress(), port, name, standard);
		}

		name= erzeugeInstanzNamen(name == null ? "LOCAL" : name);
		OCSClient client= new OCSClient(server, name);
	    instanzen_.put(name, client);
	    if (standard)
	       standardInstanz_= client;

	    return client;
	}

	// macht einen Instanznamen eindeutig,
	// indem nummerisch durchgezählt wird: name/2, name/3 etc.
	private static String erzeugeInstanzNamen(String name)
	{
		// sehe nach, ob es evtl. schon so einen Instanznamen gibt
		if(getInstance(name) == null)
		    return name;

		int n   = 2;

		for(;n < Integer.MAX_VALUE;n++)
		{
		    String xname = name + "/" + n;
		    if(getInstance(xname) == null)
		        return xname;
		}

		// kein freier Name gefunden: zufällige Zahl anhängen
		return name + "/" +(int)(1000000.0 * Math.random());
	}

	/**
	 * @return the standard instance, i.e. the instance last created or set as standard.
	 */
	public static OCSClient getStandardInstance()
	{
		return standardInstanz_;
	}

	public void setAsStandardInstance()
	{
		standardInstanz_ = this;
	}

	public boolean isStandardInstance()
	{
		return standardInstanz_ == this;
	}

	public String getName() { return name_; }

	/**
	 * Sucht den Client zum übergebenen Server: bei lokalem Server über das Serverobjekt,
	 * sonst über Hostadresse und Port.
	 */
	public static OCSClient getInstance(OCSServer s)
	{
	    for (OCSClient i : instanzen_.values())
	    {
	    	if (s.isLocal()) // local server, see if there's a matching local client
	    	{
	    		if(i.server_ == s) return i;
	    	}
	    	else if(!i.isLocal() && i.port_ == s.getPort() && i.host_.equals(s.getHostAddress())) return i;
	    }

	    return null;
	}

	/**
	 * Sucht in den existierenden Instanzen nach der übergebenen Adresse (host, port).
	 */
	public static OCSClient getInstance(String host, int port)
	{
	    for (OCSClient i : instanzen_.values())
	        if(!i.isLocal() && host.equals(i.host_) && port == i.port_) return i;

	    return null;
	}

	/**
	 * Sucht in den existierenden Instanzen nach dem übergebenen Namen.
	 */
	public static OCSClient getInstance(String name)
	{
		return instanzen_.get(name);
	}

	public static Collection<OCSClient> getInstances()
	{
		return instanzen_.values();
	}

	public boolean isLocal()
	{
		return server_ != null;
	}

	/**
	 * Setzt das Benutzer-Passwort, das mit den Aufrufen dieses OCSClients
	 * an den Server übertragen wird.
	 */
	public void setUserPassword (String up)
	{
		if(up != null) passwort_ = new Passwort(up);
	}

	/**
	 * Setzt das Admin-Passwort, das bei Aufrufen von Verwaltungsmethoden
	 * der Serverklasse OCSServer übertragen wird, @see(OCSServer).
	 */
	public void setAdminPassword (String ap)
	{
		if(ap != null) adminPasswort_ = new Passwort(ap);
	}

	public void setEncryptionKey(String ek)
	{
		siegler_ = (ek != null ? new Siegler(ek) : null);
	}
/*
 * ===================== send, OCSCall =========================================
 */

	/**
	 * inaccessible from outside
	 */
	Object send(OCSCall ocscall)
	{
		if (verbose_)
		{
			Logger.loggeln("sending: " + ocscall);
		}
		// Admin-Methoden des Servers bekommen das Admin-Passwort, alles andere das Benutzer-Passwort
		if (OCSServer.istAdminAufruf(ocscall))
			ocscall.passwort_= adminPasswort_;
		else
		    ocscall.passwort_= passwort_;   // aktuelles setzen

		if(server_ != null)
		{
			return server_.process(ocscall);
		}

		synchronized(sendMonitor_)  // serializes the communication over the socket
		{
			try
			{
				int versuche = 0;
				while (true)
				{
					if (socket_ != null  &&  socket_.isConnected())
					{
						ObjectOutputStream clientSocketAusgang
							= new ObjectOutputStream(new BufferedOutputStream (socket_.getOutputStream()));

						clientSocketAusgang.writeObject (siegler_ != null ? siegler_.versiegle(ocscall) : ocscall);
						clientSocketAusgang.flush();

						ObjectInputStream clientSocketEingang
							= new ObjectInputStream(new BufferedInputStream(socket_.getInputStream()));

				        Object result = clientSocketEingang.readObject();

				        if (result != null  &&  !(result instanceof OCSRuntimeException) && siegler_ != null)
						{
							result= siegler_.entsiegle((SealedObject) result);
						}

				        if (verbose_)
			            {
				    		Logger.loggeln("received: " + result);
			            }
			        	return result;
					}

					try
					{
						socket_ = new Socket();  // wg. setReuseAddress
						socket_.setReuseAddress (true);
				   		socket_.setSoLinger (true, 3);
				   		socket_.connect (new InetSocketAddress (host_, port_));
				    }
					catch (IOException e)   // Server nicht erreichbar
					{
						socket_ = null;             // neu versuchen
						if (++versuche == VERBINDUNGSVERSUCHE) throw e;
						System.err.print(e);
						System.err.println(". Retrying...");
						try { Thread.sleep (5000); } catch (InterruptedException e2) { Thread.currentThread().interrupt(); throw e; }
					}
				}
			}
			catch(Exception e) // includes all other exceptions
			{
				// a broken or out-of-step connection is closed, the next call connects anew
				if (socket_ != null) try { socket_.close(); } catch (IOException e2) { }
				socket_ = null;
				Logger.loggeln(e);
				return new OCSRuntimeException(e.toString());
			}
		}

	}
/*
 * ================================= Subjekt-Objekte
 */
    private void noteRefdSubject(Class subjectClass, String subjectID)
    {
    	refdSubjectClasses_.add(subjectClass);
    	refdSubjectIDs_.add(subjectID);
    }

	// for transparently clearing refs to remote obj at VM shutdown
	private void detachProxies()
	{
		int size = refdSubjectClasses_.size();
		if (size == 0)
			return;

		Class[]  classes = new Class [size];
		Object[] subjIDs = new Object[size];
		for (int i = 0; i < size; i++)
		{
			classes[i] = refdSubjectClasses_.get(i);
			subjIDs[i] = refdSubjectIDs_.get(i);
			}

    	// releases all references by ONE send() of VON_SUBJEKT_ABKOPPELN
    	send(OCSCall.VON_SUBJEKT_ABKOPPELN, null, null, null, classes, subjIDs);
    	refdSubjectClasses_.clear();
    	refdSubjectIDs_.clear();
	}

	/**
	 * Detaches the reference to the subject given by the <b>parameters</b>
	 * and tells the server about it.
	 */
	public void detachProxy(Class subjectClass, String subjectID)
	{
		if (subjectID == null)
			return;  // already detached
		int    size = refdSubjectClasses_.size();
		for (int i = 0; i < size; i++)
			if (refdSubjectClasses_.get(i).equals(subjectClass))
				if (refdSubjectIDs_.get(i).equals(subjectID))
				{
					send(OCSCall.VON_SUBJEKT_ABKOPPELN, null, null, null, new Class [] { subjectClass }, new Object[] { subjectID });
					refdSubjectClasses_.remove(i);
					refdSubjectIDs_.remove (i);
					break;
				}
	}
	
	/**
	 * <pre>
	 * High-level send() with variable number of arguments.
	 * @ see(OCSCall) for other parameters.
	 * Sending actual Objects of class Long, Double, Passwort, etc. as parameter to
	 * remote objects is possible! Their type may be specified by their primitive classes:
	 * <b>Long.TYPE, Boolean.TYPE, Void.TYPE, etc.</b>
	 * </pre>
	 * @param job           the call type, e.g. OCSCall.AN_SUBJEKT_ANKOPPELN
	 * @param subjectClass  the remote object's class to send the call to, e.g. ArrayList
	 * @param subjectID     the identifier of the remote object to send the call to
	 * @param methodName    the remote object's method to call, e.g. "add"
	 * @param parameterTypes regular parameterTypes array for the parameters
	 * @param parameters    the parameters for the call.
	 *
	 * @return the result sent from the server, e.g. the value returned by the called
	 *         server-side method, or an OCSRuntimeException on communication problems.
	 *         This method does not throw any Exceptions.
	 */
	public Object send(int job, Class subjectClass, String subjectID, String methodName, Class[] parameterTypes, Object[] parameters)
	{
		if (job == OCSCall.SUBJEKT_ANLEGEN || job == OCSCall. AN_SUBJEKT_ANKOPPELN)
		{
			Object result = send(new OCSCall(job, subjectClass, subjectID, methodName, parameterTypes, parameters));
			if(result instanceof String)
    			noteRefdSubject(subjectClass, (String)result);

		    return result;
    	}
		return send(new OCSCall(job, subjectClass, subjectID, methodName, parameterTypes, parameters));

	}

	/**
	 * Closes stream to server. Doesn't change internal OCSClient state!
	 * OCSClient may be used again to create a new connection.
	 */
	public synchronized void disconnect()
	{
		if (socket_ != null && !socket_.isClosed())
		{
			this.send(new OCSCall(OCSCall.TRENNE_VERBINDUNG));	// stream am Server schließen

			try
			{
				if (socket_ != null) socket_.close();	// send() has closed a broken connection already
				socket_ = null;
			}
			catch(IOException e) { }
		}
	}


	public String toString()
	{
		return "OCSClient \"" + name_ + "\", connected to "
				+ (server_ != null ? server_.toString() : "OCSServer at host=" +  host_ + " port=" + port_);
	}

	/**
	 * @return "LOCAL" if the Object is local. "host:port" otherwise
	 */
	public String getServerAddress()
	{
		return (server_ != null ? "LOCAL" : host_ + ":" + port_);
	}

	/**
	 * @return "LOCAL" if the Object is local. "host" otherwise
	 */
	public String getServerHost()
	{
		return (server_ != null ? "LOCAL" : host_);
	}

	public int getServerPort()
	{
		return port_;  // -1 bei lokalem Server
	}
	
	public void setVerbose (boolean verbose)
	{
		verbose_ = verbose;
	}
	
	private void setzeShutdownHooks()
	{
	
	Thread detachProxies = new Thread()
	{
		public void run()
		{
			detachProxies();
			disconnect();
		}
	};
	
	Runtime.getRuntime().addShutdownHook(detachProxies);
	
	}  // setzeShutdownHooks
	
	public OCSServerAdminInterface getServerAdminProxy()
	{
		try {
			if (oCSServerAdminProxy_ == null)
				oCSServerAdminProxy_ = (OCSServerAdminInterface) OCSInterfaceProxyFactory.generateProxyFor (
					OCSServerAdminInterface.class,
					OCSServer.class,
					null, this, false);
			return oCSServerAdminProxy_;
		} catch (OCSException e) { return null; }  // will never happen
	}
	
	public OCSServerUserInterface getServerUserProxy()
	{
		try {
			if (oCSServerUserProxy_ == null)
				oCSServerUserProxy_ = (OCSServerUserInterface) OCSInterfaceProxyFactory.generateProxyFor (
					OCSServerUserInterface.class,
					OCSServer.class,
					null, this, false);
			return oCSServerUserProxy_;
		} catch (OCSException ex) { return null; }  // will never happen
	}
	
/*
 * +++++++++++++++++ main ++++++++++++++++++++++
 * Main-Methode, Aufrufe:
 * stop		beendet den Remote-Server
 * ping		prüft, ob der Server erreichbar ist
 */
	public static void main(String[] argv)
	{
		MainArgs mainArgs= new MainArgs(argv, new int[]{3, 15, 10}, '-', '+', true);
		mainArgs.nimm(new Version().toString());
		mainArgs.nimm("");
		mainArgs.nimm("Ping or stop a server.");
		mainArgs.nimm("(Requires an admin password for authorization.)");
		mainArgs.nimm("");
		mainArgs.nimm("Usage:");
		mainArgs.nimm("java tw.net.solnovik.OCSClient", 1);
		mainArgs.nimm("");
		mainArgs.nimm("ping",               "Checks the connection to a server",                    1);
		mainArgs.nimm("stop",               "Stops a server",                                       1);
		mainArgs.nimm("host",               true, true, "Host of the server (opt., default is \"localhost\")", 1);
		mainArgs.nimm("port",               true, true, "Port of the server (opt., default is 23229)", 1);
		mainArgs.nimm("adminPassword",      true, true, "Password required for admin functions",  1);
		mainArgs.nimm("encryptionKey",      true, true, "Key for encrypted data transmission",    1);
		mainArgs.nimm("version",            "Show OCSelot version info",                            1);
		mainArgs.nimm("licensee",           "Show licensee name",                                   1);

		if (mainArgs.gib("h") != null || mainArgs.gib("?") != null)
		{
			mainArgs.usage();
			return;
		}
		
		if (mainArgs.gibB("version"))
		{
			System.out.println(new Version(mainArgs.gibB("licensee")));
			return;
		}
		
		if (mainArgs.gibB("licensee"))
		{
			System.out.println(new Version(true));
			return;
		}
		
		OCSClient client= OCSClient.createInstance(
			mainArgs.gibS("host", "localhost"),
			mainArgs.gibI("port", OCSServer.DEFAULT_PORT), "", true);
				
		client.setAdminPassword(mainArgs.gibS("adminPassword"));
		client.setEncryptionKey(mainArgs.gibS("encryptionKey"));
		
		if (mainArgs.gibB("ping"))
		{
			if (client.getServerAdminProxy().ping())
				System.out.println ("OK, server is up.");
			return;
		}

		if (mainArgs.gibB("stop"))
		{
			client.getServerAdminProxy().pleaseStop();
			return;
		}
		
		mainArgs.usage();
	} // main

} // class OCSClient
