/*
 * Runs a TCP server template. The constructor binds a ServerSocket to the requested port, falls
 * back to a system-chosen port, or binds nothing for LOCAL. start launches an accept thread that
 * wraps each connection in a ClientAuftrag and gives it to a Betrieb pool of workers made by the
 * subclass's gibClientArbeiter. Each worker checks the client's dotted address against the allow
 * and forbid patterns, calls behandle or behandleClientIPNichtBerechtigt, and closes the socket.
 * pleaseStop sets beende_ and connects to its own port so that the blocked accept returns; the
 * thread then calls hoereAuf on the pool and closes the server socket.
 */
package tw.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import tw.obtelix.Arbeiter;
import tw.obtelix.Auftrag;
import tw.obtelix.Betrieb;
import tw.lorrivex.Logger;

/** Class Server provides a comprehensive/handy template for server processes,
    utilizing some features of great classes from package tw.obtelix.

    @see tw.obtelix.Arbeiter
    @see tw.obtelix.Betrieb
		*/
public abstract class Server
{	private ServerSocket serverSocket_; // null
	public static final int DEFAULT_PORT = 23229;
	/**
	 * With LOCAL no socket is bound and port_ stays -1, so start never runs the thread.
	 */
	public static final int LOCAL   = -1; // no real bind to a port
	/**
	 * UNBOUND is the initial port_ and remains if both bind attempts fail; start ignores it
	 * because it is not positive.
	 */
	public static final int UNBOUND = -2; // don't even listen locally

	/** (write-once)
			*/
	protected int port_ = UNBOUND;

	/** (read-once)
			*/
	protected boolean verbose_ = false;

	/** (write-once)
			*/
	protected static String hostName_, hostAdresse_;

	/** (read-only)
			*/
	private boolean ssl_ = false;

	/** (read-only)
			*/
	private Betrieb clientBetrieb_;

	/** (read-once)
			*/
	protected volatile boolean beende_ = false;

	/**
	 * Each entry is one pattern split at its dots, for example "203.0.113" becomes
	 * {"203","0","113"}. Each list stays null until its first allow or forbid call, and null means
	 * there are no rules of that kind.
	 */
	private List<String[]> forbiddenClientIPs_;
	private List<String[]> allowedClientIPs_;
	/**
	 * Because the literal is interned, every Server instance locks on this same object.
	 */
	private static final String ECIP = "ECIP";

	private Thread thread_ = new Thread()
	{	public void run()
		{ if (serverSocket_ == null)
			{	Logger.loggeln("Server socket not bound, cannot start! (port number: " + port_ + ")");
				return;
			}
			// Reset in case pleaseStop was called before the thread ran.
			beende_ = false;
			clientBetrieb_ = new Betrieb();
			// Three workers, numbered 1 to 3, exist from the start; arbNr carries the numbering on
			// from 4.
			for (int i=0;i<3;i++)
			 clientBetrieb_.nimm(gibClientArbeiter(i+1));
			int arbNr = 3;
			try
			{ while (true)
				{ Socket s = serverSocket_.accept();
					// Once pleaseStop has set beende_, the next connection (normally its own
					// wake-up connection) is closed unserved and the loop ends.
					if (beende_)
					{	s.close();
						break;
					}
					else
					{ if (!clientBetrieb_.esGibtUnbeschaeftigteArbeiter())
							clientBetrieb_.nimm(gibClientArbeiter(++arbNr));
						clientBetrieb_.nimm(new ClientAuftrag(s));
					}
				}
			}
			catch (InterruptedIOException iioe)
			{	Logger.loggeln(iioe);
			}
			catch (IOException ioe)
			{	Logger.loggeln(ioe);
			}
			finally
			{ try
				{ if (clientBetrieb_ != null)
						clientBetrieb_.hoereAuf();
					if (serverSocket_ != null && !serverSocket_.isClosed())
					{	serverSocket_.close();
						serverSocket_ = null;
					}
				}
				catch (IOException ioe) {}
			}
		}
	};

	protected Server() { this(DEFAULT_PORT); }

	/** Binds to the given port, falling back to an anonymous port if that fails.
			@see #LOCAL
			*/
	protected Server(int port)
	{	if (port == LOCAL)
			port_ = LOCAL;
		else
			try { serverSocket_ = new ServerSocket(port); port_ = serverSocket_.getLocalPort(); } // might throw IOException
			catch (IOException ioe)
			{ if (port != 0)
				{ Logger.loggeln("Can't bind to port " + port + ", trying another...");
					// Port 0 lets the system pick any free port, and getLocalPort reports which
					// one was chosen.
					try { serverSocket_ = new ServerSocket(0); port_ = serverSocket_.getLocalPort(); Logger.loggeln("OK, bound to port " + port_); } // might throw IOException
					catch (IOException ioe2) { Logger.loggeln("Can't bind socket!"); }
				}
				else
					Logger.loggeln("Can't bind socket!");
			}
		if (port_ != LOCAL || verbose_)
			System.out.println(getHostAddress() + ":" + port_);
		if (verbose_)
		{ System.out.println("port_==" + port_);
			System.out.println("host name==" + getHostName());
			System.out.println("host address==" + getHostAddress());
		}
	}

	/** Make instances run.
			*/
	public void start() { if (port_ > 0) thread_.start(); }

	/** Handy and standard.
			*/
	public void setDaemon(boolean d) { thread_.setDaemon(d); }

	/** Handy and standard.
			*/
	public boolean isDaemon() { return thread_.isDaemon(); }

	/** Handy and standard.
			*/
	public void setPriority(int i) { thread_.setPriority(i); }

	/** Handy and standard.
			*/
	public int getPriority() { return thread_.getPriority(); }

	/**
	 * Both host values come from the static block and are null if the local host lookup failed.
	 */
	public String getHostName() { return hostName_; }
	public String getHostAddress() { return hostAdresse_; }

	/** Wenn es sich um einen anonymous port handelte, findet sich hier die zugeordnete Nummer.
			*/
	public int getPort() { return port_; }

	/**
			@param ip 203.0.113.4 or 203.0.113
			*/
	public void allowClientIP(String ip)
	{	synchronized (ECIP)
		{
			while (ip.endsWith(".")) ip = ip.substring(0 , ip.length()-1);
			// Trailing dots were stripped just above, so "203.0.113." also yields three parts.
			if (this.allowedClientIPs_ == null) this.allowedClientIPs_ = new ArrayList<String[]>();
			this.allowedClientIPs_.add(ip.split("\\."));
		}
	}

	public void allowClientIPs(String[] ips)
	{	if (ips != null)
			for (int i=0;i<ips.length;i++)
				allowClientIP(ips[i]);
	}

	/**
			@param ip 203.0.113.4 or 203.0.113
			*/
	public void forbidClientIP(String ip)
	{	synchronized (ECIP)
		{
			while (ip.endsWith(".")) ip = ip.substring(0 , ip.length()-1);
			if (this.forbiddenClientIPs_ == null) this.forbiddenClientIPs_ = new ArrayList<String[]>();
			this.forbiddenClientIPs_.add(ip.split("\\."));
		}
	}

	public void forbidClientIPs(String[] ips)
	{	if (ips != null)
			for (int i=0;i<ips.length;i++)
				forbidClientIP(ips[i]);
	}

	private boolean istBerechtigt(Socket s)
	{	if (forbiddenClientIPs_ == null && allowedClientIPs_ == null)
			return true;
		String cip = s.getInetAddress().getHostAddress();
		String[] cips = cip.split("\\.");
		int bestForb = gibBestenIPMusterMatch(forbiddenClientIPs_ , cips);
		int bestAllo = gibBestenIPMusterMatch(allowedClientIPs_   , cips);
		if (bestForb > bestAllo)
			return false;
		else if (bestAllo > bestForb)
			return true;
		else if (bestForb > -1)
			return false;
		else if (forbiddenClientIPs_ != null) // unmatched clients are allowed when forbidden patterns exist
			return true;
		// Reached only when an allow list alone exists and nothing in it matches, so an allow list
		// by itself admits only the listed clients.
		return false;
	}
	private int gibBestenIPMusterMatch(List<String[]> forbAllLists , String[] cips)
	{	if (forbAllLists == null)
			return -1;
		int bestSpec = -1;
		List_INN: for (String[] ipParts : forbAllLists)
		{	int spec = 0;
			for (int i=0,specFactor=8; i<ipParts.length; i++,specFactor/=2)
			{	if (ipParts[i].equals(cips[i]))
				 spec += specFactor;
				else if (!ipParts[i].equals("*"))
				 continue List_INN;
			}
			if (spec > bestSpec)
			{ bestSpec = spec; // spec 15 is absolute top
				// 15 is possible only when all four parts match literally, and no score can be
				// higher, so the search stops there.
				if (bestSpec == 15)
					break;
			}
		}
		return bestSpec;
	}

	/** Split here into receiver threads, then serve each request
		*/
	protected abstract class ClientArbeiter extends Arbeiter
	{	protected ClientArbeiter(String name) { super(name); }
		/**
				@param sock the socket to serve
				@exception IOException
				*/
		protected abstract void behandle(Socket sock) throws IOException;
		/**
		 * Called instead of behandle for refused clients; bearbeite closes the socket afterwards
		 * either way.
		 */
		protected abstract void behandleClientIPNichtBerechtigt(Socket sock) throws IOException;
		protected void bearbeite(Auftrag auftrag)
		{	Socket sock = ((ClientAuftrag)auftrag).client_;
			try
			{ if (!istBerechtigt(sock))
					behandleClientIPNichtBerechtigt(sock);
				else
					behandle(sock);
			}
			catch (Exception e) { Logger.loggeln(e); }
			finally
			{	try { if (sock != null) sock.close(); }
				catch (IOException ioe) {}
			}
		}
	};

	/**
	 * count is the worker's 1-based number, as assigned in the accept thread.
	 */
	protected abstract ClientArbeiter gibClientArbeiter(int count);

	class ClientAuftrag extends Auftrag
	{	Socket client_;
		ClientAuftrag(Socket client) { client_ = client; }
	};

	public void pleaseStop()
	{	beende_= true;
		if (serverSocket_ != null && !serverSocket_.isClosed())
		{ try
			{ Socket sock = new Socket("localhost" , port_);
				OutputStream os = sock.getOutputStream();
				os.write(new byte[] { 0 });
				os.flush();
				sock.close();
			}
			catch (IOException ioe)
			{}
		}
	}

	public void setVerbose(boolean verbose) { verbose_ = verbose; }

	public static void main(String[] sa) {}

	/**
	 * The host name and address are resolved once per class load. On UnknownHostException both
	 * stay null, and the constructor then prints "null:" before the port.
	 */
	static
	{	try
		{ hostName_ = InetAddress.getLocalHost().getHostName();
			hostAdresse_ = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException uhe)
		{ Logger.loggeln(uhe);
		}
	}

};
