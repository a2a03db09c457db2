package tw.net.solnovik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.crypto.SealedObject;

import tw.lorronia.IntHalter;
import tw.tallavia.Siegler;
import tw.net.Server;
import tw.lorrivex.Logger;
import tw.calnovan.MainArgs;
import tw.calnovan.PasswortBestand;
import tw.torremex.Zeit;

/**
 * On an OCS (object call service) server objects provided as services
 * to clients (as subjects) are created and executed.
 *
 * <p>Any public classes you want to deploy must be in the CLASSPATH  
 * of the server. Otherwise the server is not able to create subjects 
 * of these classes!</p>
 * 
 * <p>Before the server is started (via {@link #start()}) it can be configured:</p>
 * <ul> 
 *   <li>Set security level (encryption key, allowed client IPs, passwords)</li>
 *   <li>Set up logging ({@link #setLogfile(String)}, 
 *       {@link #setVerbose(boolean)})</li>
 *   <li>Set up subjects and subject creation  
 *     <ul>
 *       <li>{@link #addSubject(Object) Add subject}(s)</li> 
 *       <li>{@link #forbidSubjectClass(Class) forbid}
 *         or {@link #allowSubjectClass(Class) allow} subject classes</li>
 *     </ul>
 *   </li>
 *   <li>Wait for clients to connect, authenticate, and call object methods.</li> 
 * </ul>
 */
final public class OCSServer extends Server implements 
        OCSServerUserInterface, OCSServerAdminInterface {

    static {
        Logger.push(new Logger("OCSelot", true)).nimmZiel(System.out);
    } 

    /** Name of this server instance to be used for identification by the 
     * administrating client. */
    private String name_ = "OCSServer";

    /** The server instances, mapped by their names. */
    private static HashMap<String, OCSServer> instanzen_;
    
    /** Maps subject classes to subjects. */
    private HashMap<Class, HashMap<String, RefSubject>> klasse2Subjekte_ = new HashMap<Class, HashMap<String, RefSubject>>();
    
    /** Monitor to synchronize subject handling operations of this server. */
    private String SUBJEKT_MONITOR = new String("SUBJEKT_MONITOR");

    private List<Class> allowedSubjectClasses_;
    private List<Class> forbiddenSubjectClasses_;
    
    /** Password storage of passwords an administering client must provide */
    private PasswortBestand adminPasswortBestand_ = new PasswortBestand();

    /** Password storage of passwords an ordinary client must provide */
    private PasswortBestand userPasswortBestand_ = new PasswortBestand();
    
    /** Obey what clients wishes, encrypted or not. */
    private boolean encryptAccordingToClient_ = true;
    
    /** If not null then this is the server in encrypting mode. 
     * This also determines the encryption method for method call results. */
    private Siegler siegler_;
    
    /** Counts requests from remote places */
    private IntHalter eveZaehler_ = null;

    /** The time in milliseconds when eveZaehler_ has been initialized. */
    private long eveStart_ = 0;

    // Monitor for the remote request counter
    private String MONEVE = "MONEVE";  
    static private byte [] eveK_;
    static private byte [] eveA_;
    static private byte [] eveB_;
    private static String evePartA() { return "lo"; }
    private static String evePartB() { return "ca"; } 
    private static String evePartC() { return "lho"; }
    private static String evePartD() { return "st"; }
    private static String evePartE() { return "12"; }
    private static String evePartF() { return "7."; }
    private static String evePartG() { return "0.0"; }
    private static String evePartH() { return ".1"; }
    
    static {
      instanzen_ = new HashMap<String, OCSServer>();

      createInstance(LOCAL, "LOCAL");

      // Placeholder key for encrypting the local host names
      eveK_ = new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y' };
      try {
        eveA_ = tw.tallavia.Utils.verschluessleSIM(evePartA() + evePartB() +
                evePartC() + evePartD(), new String(eveK_));
        eveB_ = tw.tallavia.Utils.verschluessleSIM(evePartE() + evePartF() +
                evePartG() + evePartH(), new String(eveK_));
      } catch (Exception ex) {
        System.err.println(ex);
        System.exit(2);
      }
    }
 
  /** Add a password for access to user functions. */
  public void addUserPassword(String passwort) {
    if (passwort != null)
      userPasswortBestand_.setzePasswort(passwort);
  }

  /** Add passwords for access to user functions. */
  public void addUserPasswords(String[] passwoerter) {
    if (passwoerter != null) {
      for (String passwort : passwoerter)
        addUserPassword(passwort);
    }
  }

  /** Remove a single password from allowed user passwords. */
  public boolean removeUserPassword(String passwort) {
    return userPasswortBestand_.entfernePasswort(passwort);
  }

  /** Remove all passwords for access to user functions. */
  public void removeUserPasswords() {
    userPasswortBestand_.entfernePasswoerter();
  }
  
  /** Add a password for access to administrative functions. */
  public void addAdminPassword(String passwort) {
    if (passwort != null)
      adminPasswortBestand_.setzePasswort(passwort);
  }

  /** Add passwords for access to administrative functions. */
  public void addAdminPasswords(String[] passwoerter) {
    if (passwoerter != null) {
      for (String passwort : passwoerter)
        addAdminPassword(passwort);
    }
  }

  /** Remove a single password from allowed admin passwords. */
  public boolean removeAdminPassword(String passwort) {
    return adminPasswortBestand_.entfernePasswort(passwort);
  }

  /** Remove all passwords for access to administrative functions. */
  public void removeAdminPasswords() {
    adminPasswortBestand_.entfernePasswoerter();
  }

  /** Determines if the server is locally accessible or listens to a port. */
  public boolean isLocal() {
    return port_ == LOCAL;
  }

    /** Create a server listening to a port (-1 for a local server). 
     * 
     * @param name Name of the server. If null, "LOCAL" is used for a local
     *             server, or the port number otherwise. If the name is
     *             already held by another OCSServer instance, a suffix is 
     *             added, separated by a slash. */ 
    private OCSServer(int port, String name) {
        super(port);
        
        name_ = erzeugeInstanzNamen(
                name != null ? name : 
                    (port_ == LOCAL ? "LOCAL" : String.valueOf(port_)));
        
        instanzen_.put(name_, this);

        // Allow clients to administrate this very server instance
        try {
            addSubject(this, "this");
        } catch (OCSException ex) {
        }
    }

    public static OCSServer createInstance(int port, String name) {
        return new OCSServer(port, name);
    }
    
    /** Create a server on default port 23229.
     * Invoking this method twice results in two instances of this class. */
    public static OCSServer createInstance() {
        return new OCSServer(DEFAULT_PORT, null);
    }

    /** Get the server instance with the given name. */  
    public static OCSServer getInstance(String name) {
        return instanzen_.get(name);
    }    
    
    /** Get a server instance bound to the given port. */  
    public static OCSServer getInstance(int port) {
        for (OCSServer instanz : instanzen_.values()) {
            if (instanz.port_ == port)
                return instanz;
        }
        return null;
    }    

    /** Call this method only from the constructor! 
     * Create a name (an ID) that can be given to a new instance.
     * 
     * @return <tt>name</tt>, or <tt>name</tt> extended by a slash and a 
     *         number that produces a unique name */
    private static String erzeugeInstanzNamen(String name) {
        if (getInstance(name) == null)
            return name;
        
        String eindeutigerName;
        
        int i = 2;
        for (; i < Integer.MAX_VALUE; i++) {
            eindeutigerName = name + "/" + i;
            if (getInstance(eindeutigerName) == null) {
                return eindeutigerName;
            }
        }

        return name + "~" + ((int)(Math.random() * 1000000));
    }
    
    /**
     * Determines whether a call is admitted. 
     * 
     * @return true if
     *   <ul>
     *     <li>the call is not for administrative access and the password 
     *     supplied to the given call matches the server's
     *     {@link #userPasswortBestand_},</li>
     *     <li>if admin access is requested and provided.</li>
     *   </ul> 
     */
    private boolean istBerechtigt(OCSCall ocsCall) { 
      
      if (istAdminAufruf(ocsCall)) {
       return adminPasswortBestand_.istBerechtigt(ocsCall.passwort_, false); 
      }
     
      return userPasswortBestand_.istBerechtigt(ocsCall.passwort_, true); 
    }

    /**
     * Determines whether a call is for one of the administrative methods of
     * the server. Such a call needs the admin password, which OCSClient
     * sends for exactly these calls.
     */
    static boolean istAdminAufruf(OCSCall ocsCall) {
      return ocsCall.klasse_ != null && ocsCall.klasse_.equals(OCSServer.class) &&
        Utils.istEnthaltenIn(ocsCall.methode_, 
          OCSServerAdminInterface.class.getMethods());
    }
    
    /**
     * Determine the type of {@link OCSCall} and act accordingly: create 
     * a new subject, find a subject, invoke a subject's method, 
     * invoke a static method, or detach proxies.
     * 
     * If invoking a subject's method is requested for a non existing subject 
     * the request fails.
     * 
     * @param ocsCall Call object coming from the client
     * 
     * @return
     *     <ul>
     *       <li>result of the method call, or</li>
     *       <li>OCSRuntimeException if something goes wrong.</li>
     *     </ul>
     */
    Object process(OCSCall ocsCall) {
      try {

        if (! istBerechtigt(ocsCall)) {
          Logger.loggeln("OCSServer: attempt at unauthorized access (wrong or missing password).");
          return new OCSRuntimeException(
                  "Unauthorized access (wrong or missing password)!");
        }
        
        Class  klasse = ocsCall.klasse_;
        Object subjekt;

        // A new subject is to be created and hosted at this server
        if (ocsCall.art_ == OCSCall.SUBJEKT_ANLEGEN) {
          synchronized(SUBJEKT_MONITOR) {
            
            // If subject exists already then return its ID
            if (existsSubject(klasse, ocsCall.subjektID_)) {
              
              if (verbose_)
                Logger.loggeln("Subject '" + ocsCall.subjektID_ + 
                  "' exists already, attaching.");
              
              // Counter of the proxies referencing the subject
              getRefSubject(klasse, ocsCall.subjektID_).references_++;
              
              return ocsCall.subjektID_;
            }
            
            // Subjects of that class must not be created, abort
            if (! isAllowedSubjectClass(klasse)) {
              Logger.loggeln("Client attempts to create instance of forbidden class " +
                             Utils.gibKlassenName(klasse));
              
              return new OCSRuntimeException("Subjects of type " +
                      Utils.gibKlassenName(klasse) +
                      " must not be created!");
            }

            // Reference counting starts with one referencing proxy;
            // the subject is removed when no proxy references it anymore.
            subjekt = addSubject(
              erzeugeSubjekt(klasse, ocsCall), klasse, 
              ocsCall.subjektID_,
              true, true);
        }
          
        if (verbose_) 
          Logger.loggeln("Created subject of class " + 
          Utils.gibKlassenName(klasse) +
          " with ID \"" + subjekt + "\".");
        
        return subjekt;
      }
        
      // A subject is to be attached to or built and hosted at this server
      else if (ocsCall.art_ == OCSCall.AN_SUBJEKT_ANKOPPELN) { 
        String subjektID;        

        // Exclude creation of new subjects while searching for existing ones
        synchronized(SUBJEKT_MONITOR) {
          
          /* First choice: attach to requested subject, if existing */
        
          // A subject ID was given:
          // Search for the subject.
          // If we find it then return its ID
          if (ocsCall.subjektID_ != null) {
          
            if (existsSubject(klasse, ocsCall.subjektID_)) {
                if (verbose_)
                  Logger.loggeln("Attaching to requested subject \"" + 
                                 ocsCall.subjektID_ + "\" of class " +
                                 Utils.gibKlassenName(klasse) + ".");
                
                // Counter of the proxies referencing the subject
                getRefSubject(klasse, ocsCall.subjektID_).references_++;
                
                return ocsCall.subjektID_;
            }
          }
          
          // No subject ID was given:
          // Search for the subject.
          // If we find any of the class then return its ID
          else {
            subjektID = getSubjectID(klasse);
            if (subjektID != null) {
                if (verbose_)
                  Logger.loggeln("Attaching to arbitrary subject \"" + 
                                 subjektID + "\" of class " +
                                 Utils.gibKlassenName(klasse) + ".");
                
                // Counter of the proxies referencing the subject
                getRefSubject(klasse, subjektID).references_++;
                
                return subjektID;
            }
          }
            
          /* Second choice: create a new subject, if allowed */

          // Creation impossible,
          // we may only attach to an existing subject or get an exception
          if (
            (Modifier.isAbstract(klasse.getModifiers()) &&
             ocsCall.methode_ == null) ||
             ocsCall.parameterTypen_ == null ||
             ocsCall.parameter_ == null) {
            if (ocsCall.subjektID_ != null) {
              String fehler = "Subject \"" + ocsCall.subjektID_ +
                 "\", requested for attachment, does not exist " +
                 "and creation of new subject is impossible!";
              if (verbose_)
                Logger.loggeln(fehler);
              return new OCSRuntimeException(fehler);
            } else {
              String fehler = "No subject of class " + ocsCall.klasse_ +
                 " is available and creation of new instance is impossible!";
              if (verbose_)
                Logger.loggeln(fehler);
              return new OCSRuntimeException(fehler);
            }
          }

          // Subjects of that class must not be created, abort
          if (! isAllowedSubjectClass(klasse)) {
            Logger.loggeln("Client attempted to attach to non-existent subject" +
                           (ocsCall.subjektID_ != null ?
                            " \"" + ocsCall.subjektID_ + "\"" : "") +
                           "), and instances of class " +
                           Utils.gibKlassenName(klasse) + " are forbidden to create.");
            
            return new OCSRuntimeException("Attachment impossible" +
                   " (due to lack of subject" +
                   (ocsCall.subjektID_ != null ?
                    " \"" + ocsCall.subjektID_ + "\"" : "") +
                    "), and new subject instances of class " +
                     Utils.gibKlassenName(klasse) + " must not be created)!");
          }
          
          if (verbose_)
            Logger.loggeln("Attachment impossible (due to lack of subject" +
                           (ocsCall.subjektID_ != null ?
                            " \"" + ocsCall.subjektID_ + "\")" : "") + 
                           "), creating new subject");

          // Reference counting starts with one referencing proxy;
          // the subject is removed when no proxy references it anymore.
          subjekt = addSubject(
            erzeugeSubjekt(klasse, ocsCall), klasse, 
            ocsCall.subjektID_,
            true, true);
        } // synchronized
          
        if (verbose_) 
          Logger.loggeln("Created subject of class " + 
                         Utils.gibKlassenName(klasse) +
                         " with ID \"" + subjekt + "\".");
        
        return subjekt;
      }  
      
      // A call is to be executed on a subject hosted by this server 
      else if (ocsCall.art_ == OCSCall.SUBJEKT_AUFRUFEN) {
        
        // Subject ID must be non-null !
        if (ocsCall.subjektID_ != null) {
          synchronized(SUBJEKT_MONITOR) {
            subjekt = getSubject(klasse, ocsCall.subjektID_);
          }
            

          // Subject does not exist 
          if (subjekt == null) {
            if (verbose_)
              Logger.loggeln("Access failed: Requested subject \"" + 
                             ocsCall.subjektID_ + "\" of class " +
                             Utils.gibKlassenName(ocsCall.klasse_) +
                             " does not exist!");
            
            return new OCSRuntimeException(
              "Access failed: Requested subject \"" +
              ocsCall.subjektID_ + "\" of class " +
              Utils.gibKlassenName(ocsCall.klasse_) +
              " does not exist!");
          }
          
          return klasse.getMethod(ocsCall.methode_, ocsCall.parameterTypen_)
                       .invoke(subjekt, ocsCall.parameter_);
        }
        
        return new OCSRuntimeException(
                "Unable to call instance method: no subject ID specified!");
      }
      
      // A static method on a class shall be executed, if subjects of that
      // class are allowed
      else if (ocsCall.art_ == OCSCall.KLASSE_AUFRUFEN) {
        if (! isAllowedSubjectClass(klasse)) {
          Logger.loggeln("Client attempts to call class method of forbidden class " +
                         Utils.gibKlassenName(klasse));
          return new OCSRuntimeException("Class methods of type " +
                  Utils.gibKlassenName(klasse) +
                  " must not be called!");
        }
        return klasse.getMethod(ocsCall.methode_, ocsCall.parameterTypen_)
                     .invoke(null, ocsCall.parameter_);
      }
        
      // A sign off is to be processed 
      else if (ocsCall.art_ == OCSCall.VON_SUBJEKT_ABKOPPELN) {
        synchronized(SUBJEKT_MONITOR) {
          proxiesDetach(ocsCall.parameterTypen_, ocsCall.parameter_);
        }

        return null;
      }
        
      // An undefined call is to be processed 
      else {
        Logger.loggeln("Unknown request type: " + ocsCall.art_ + "!");
        return new OCSRuntimeException(
                "Unknown request type: " + ocsCall.art_ + "!");
      }
    }
    catch(Exception e) {
      Logger.loggeln(e);
      
      if (e.getCause() != null) {
        Throwable t = e.getCause();

        if (t instanceof OCSRuntimeException) 
          return t;
        else 
          return new OCSRuntimeException(t.toString());
      } 
      
      return new OCSRuntimeException(e.toString());
    }
  }

  /**
   * Specify a class of which an instance is not allowed to be hosted by this 
   * server. 
   * This decision takes precedence over 'allowed' ones, see 
   * {@link #allowSubjectClass(Class)}.
   * 
   * @param klasse The class of which instances are not to be granted space
   *               on this server; subclasses of this class are forbidden too.
   */
  public void forbidSubjectClass(Class klasse) {
    synchronized(SUBJEKT_MONITOR) {
      if (forbiddenSubjectClasses_ == null) 
        forbiddenSubjectClasses_ = new ArrayList<Class>();
      forbiddenSubjectClasses_.add(klasse);
    }
  }

  /**
   * Specify certain classes of which instances are not allowed to be hosted by
   * this server. 
   * 
   * @see #forbidSubjectClass(Class)
   * @see #allowSubjectClasses(String[])
   */
  public void forbidSubjectClasses(String [] className) 
          throws ClassNotFoundException {
    if (className != null) {
      for (String name : className)
        forbidSubjectClass(Class.forName(name));
    }
  }

  /**
   * Specify a class of which an instance is allowed to be hosted by this 
   * server. Only evaluated if no class is forbidden, see 
   * {@link #forbidSubjectClass(Class)}.
   * 
   * @param klasse The class of which instances are to be allowed
   */
  public void allowSubjectClass(Class klasse) {
    synchronized(SUBJEKT_MONITOR) {
      if (allowedSubjectClasses_ == null) 
        allowedSubjectClasses_ = new ArrayList<Class>();
      allowedSubjectClasses_.add(klasse);
    }
  }

  /**
   * Specify certain classes of which instances are allowed to be hosted by
   * this server. 
   * 
   * @see #allowSubjectClass(Class)
   * @see #forbidSubjectClasses(String[])
   */
  public void allowSubjectClasses(String [] className) 
          throws ClassNotFoundException {
    if (className != null) {
      for (String name : className)
        allowSubjectClass(Class.forName(name));
    }
  }

  /**
   * Determine if an instance of the given class is allowed to be hosted
   * by this server according to the server's settings concerning subject 
   * class constraints. The rules are: 
   * <ul>
   *   <li>If classes are registered as forbidden, deny if <i>klasse</i> 
   *       matches any of them or is a subclass of one, and allow otherwise.</li>
   *   <li>If no class is registered as forbidden but classes are registered
   *       as allowed, allow if <i>klasse</i> matches any of them or
   *       {@link Utils#istOberklasse} holds, and deny otherwise.</li>
   *   <li>If neither forbidden nor allowed classes are registered, 
   *       allow anything.</li>
   * </ul>
   * 
   * @see #allowSubjectClass(Class)
   * @see #forbidSubjectClass(Class)
   */
  private boolean isAllowedSubjectClass(Class klasse) {
    
    // Are subjects forbidden of the given class?
    if (forbiddenSubjectClasses_ != null) {
      for (Class clazz : forbiddenSubjectClasses_) {
        if (clazz.equals(klasse) ||
            Utils.istUnterklasse(klasse, clazz))
          return false;
      } 
      return true;
    }
    
    // If constraints are setup so that certain subjects are allowed
    if (allowedSubjectClasses_ != null) {
      for (Class klass : allowedSubjectClasses_) {
        if (klass.equals(klasse) ||
            Utils.istOberklasse(klasse, klass))
          return true;
      }
      return false;
    }

    return true;
  }
  
  /** Create an object. Depending on the values in {@code call}
   * use a constructor or a class method of the class. 
   * 
   * @param klasse The class of which an instance is to be created. 
   */
  private Object erzeugeSubjekt(Class klasse, OCSCall call) 
          throws
            InstantiationException, InvocationTargetException, 
            IllegalAccessException, NoSuchMethodException {
    
    Object subjekt;
    
    if (call.methode_ != null) {
      if (verbose_)
        Logger.loggeln("Creating instance of '" + call.klasse_ + 
                       "' with class method (virtual constructor): '" +  
                       call.methode_ + "'.");
      
      subjekt = klasse.getMethod(call.methode_, call.parameterTypen_)
                      .invoke(null, call.parameter_); 
    }
    else {
      if (verbose_)
        Logger.loggeln("Creating instance of '" + call.klasse_ + 
                       "' with constructor.");
      
      subjekt = klasse.getConstructor(call.parameterTypen_)
                      .newInstance(call.parameter_); 
    }

    return subjekt;
  }  
  
  /**
   * Find an instance of the referenced class with the referenced ID.
   * 
   * @return The reference subject, or null if the subject ID is null
   *         or no such subject exists.
   */
  private RefSubject getRefSubject(Class klasse, String subjektID) {

    // If no ID specified
    if (subjektID == null)
      return null;
    
    // Get the subject class' map of IDs-subjects
    HashMap<String, RefSubject> id2Subject = klasse2Subjekte_.get(klasse);
    if (id2Subject == null)
      return null;

    // Find the subject belonging to the subject ID
    return id2Subject.get(subjektID);
  }
  
  /**
   * Find any instance of the referenced class.
   * 
   * @return The reference subject or null if no subjects exist
   *          for that class.
   */
  private RefSubject getRefSubject(Class klasse) {

    // Get the subject class' map of IDs-subjects
    HashMap<String, RefSubject> id2Subject = klasse2Subjekte_.get(klasse);
    if (id2Subject == null)
      return null;

    // Return any subject belonging to that class
    return id2Subject.values().iterator().next();
  }
  
  /**
   * A subject proxy signs off.
   */
  private void proxyDetach(Class klasse, String subjektID) {
    // Subject not found
    RefSubject refSubject = getRefSubject(klasse, subjektID);
    if (refSubject == null)
      return;

    // One proxy less references the subject
    refSubject.references_--;
    
    if (refSubject.references_ == 0 && 
        refSubject.gc_)
      removeSubject(klasse, subjektID);
  }  

  /**
   * Proxies sign off.
   */
  private void proxiesDetach(Class[] subject_class, Object[] subject_id) {
    for (int i = 0; i < subject_class.length; i++)
      proxyDetach(subject_class[i], (String) subject_id[i]);
  }  
  
    /**
     * Retrieve a given subject of the given class from this server.
     * @return The subject belonging to the given class, or
     *         null if no such subject is existing. 
     */
    public Object getSubject(Class klasse, String subjektID) {
        RefSubject refSubject = getRefSubject(klasse, subjektID);
        return refSubject != null ? refSubject.subject_ : null;
    }
    
    /**
     * Retrieve any subject of the given class from this server.
     * @return any subject belonging to the given class, or
     *         null if no such object is existing. 
     */
    public Object getSubject(Class klasse) {
        RefSubject refSubject = getRefSubject(klasse);
        return refSubject != null ? refSubject.subject_ : null;
    }

    
    /**
     * Retrieve the names of subjects existing for the given subject class,
     * or for all classes if the class is null.
     */
    public List<String> getSubjectNames(Class subjektKlasse) {
        List<String> ids = new ArrayList<String>();
        
      synchronized(SUBJEKT_MONITOR) {
        for (Class klasse : klasse2Subjekte_.keySet()) {
          if (subjektKlasse != null && ! 
              klasse.equals(subjektKlasse))
            continue;
            
          ids.addAll(klasse2Subjekte_.get(klasse).keySet());
        }
      }
        return ids;
    }
    

    /**
     * Retrieve the classes of subjects existing on this server.
     */
    public List<Class> getSubjectClasses() {
      synchronized(SUBJEKT_MONITOR) {
        return new ArrayList<Class>(klasse2Subjekte_.keySet());
      } 
    }
    

    /**
     * Retrieve the name (ID) of <b>any</b> subject belonging to
     * the given class. <br>
     * External classes should use {@link #getSubject(Class)}.
     */
    public String getSubjectID(Class klasse) {
      HashMap<String, RefSubject> subjekte = klasse2Subjekte_.get(klasse);

      if (subjekte == null || subjekte.size() == 0)
        return null;

      return subjekte.keySet().iterator().next();
    }

    
    /** 
     * Does a subject exist for the given class and the given ID?
     */
    public boolean existsSubject(Class klasse, String subjektID) {
      return getSubject(klasse, subjektID) != null;
    }


    /** 
     * Does any subject exist for the given class?
     */
    public boolean existsSubject(Class klasse) {
      return getSubject(klasse) != null;
    }


    /**
     * Remove the subject with the given ID from this server.
     * 
     * @return <code>true</code> if subjects of the given class existed, 
     *         <code>false</code> otherwise.
     */
    public boolean removeSubject(Class klasse, String subjektID) {
      HashMap<String, RefSubject> subjekte = klasse2Subjekte_.get(klasse);

      if (subjekte == null || subjekte.size() == 0)
        return false;
      
      subjekte.remove(subjektID);

      if (subjekte.size() == 0)
        klasse2Subjekte_.remove(klasse);

      return true;
    }


    /**
     * Remove <b>all</b> subjects of the given class from this server.
     * 
     * @return <code>true</code> if a subject was removed, 
     *         <code>false</code> otherwise.
     */
    public boolean removeSubjects(Class klasse) {
      if (! existsSubject(klasse))
        return false;
      
      klasse2Subjekte_.remove(klasse);
      
      return true;
    }


    /**
     * Remove <b>all</b> subjects from this server.
     * 
     * @return <code>true</code> if a subject was removed, 
     *         <code>false</code> otherwise.
     */
    public boolean removeSubjects() {
      if (klasse2Subjekte_.size() == 0)
        return false;

      klasse2Subjekte_.clear();
      
      return true;
    }
  
    /**
     * Add a subject to this server. <br>
     * All public {@link #addSubject(Object)} methods are mere wrappers for 
     * this method.
     */
    private String addSubject(
        Object    subject, 
        Class     subjektKlasse, 
        String    subjektID, 
        boolean   startReferenceCount, 
        boolean   gcOnRemove) 
    throws OCSException {

        HashMap<String, RefSubject> id2Subject;

        Class klasse = subject.getClass();
        
        // Not an instance of the class required 
        if (! (klasse.equals(subjektKlasse)) && 
            ! Utils.istUnterklasse(klasse, subjektKlasse)) {
        	
      	  throw new OCSException("The subject to be added is not an instance" +
              " of class " + Utils.gibKlassenName(subjektKlasse) +
              " or one of its subclasses!");
        }

        // Subject must not be created?  
        if (! isAllowedSubjectClass(subjektKlasse)) {
      	  throw new OCSException("The subject to be added is an instance" +
              " of a class not allowed on this server!");
        }
        
        // Create unique ID if not given
        subjektID = erzeugeSubjektID(subjektKlasse, subjektID);
        
        // Create HashMap for the given subject class if missing
        if ((id2Subject = klasse2Subjekte_.get(subjektKlasse)) == null) {
          id2Subject = new HashMap<String, RefSubject>();
          klasse2Subjekte_.put(subjektKlasse, id2Subject);
        }

        id2Subject.put(subjektID, 
          new RefSubject(
            subject, 
            startReferenceCount ? 1 : 0,
            gcOnRemove));

        return subjektID;
    }
    

    /**
     * List the subjects the server hosts, categorized by classes.
     */
    private void listSubjects() {
      
      System.out.println("Subjects by class:");
      for (Class klasse : getSubjectClasses()) {
        
        System.out.println("\t" + klasse);

        for (String subjektName : getSubjectNames(klasse)) 
          System.out.println("\t\t" + subjektName);
      }
    }


  /**
   * Add a subject to this server. <br>
   * If <code>gc</code> is true, the subject is removed from the server
   * once the last proxy referencing it signs off.
   * 
   * @return The calculated subject ID, which differs from the given one 
   *         if that is already taken.
   */
  public String addSubject(
      Object  subject, 
      Class   subjektKlasse, 
      String  subjektID, 
      boolean gc) throws OCSException {

    return addSubject(
        subject, subjektKlasse, subjektID, 
        false, gc);
  }


  /**
   * Add a subject to this server. Do not set any garbage collection marker,
   * hence the subject stays on the server until it is removed explicitly.
   */
  public String addSubject(Object subject, Class klasse, String subjektID)
  throws OCSException {
    return addSubject(subject, klasse, subjektID, false, false);
  }


  /**
   * Add a subject to this server, using the subject's class.
   * 
   * @see #addSubject(Object, Class, String, boolean)
   */
  public String addSubject(Object subject, String subjektID, boolean gc)
  throws OCSException {
    return addSubject(subject, subject.getClass(), subjektID, false, gc);
  }


  /**
   * Add a subject to this server. Do not set any garbage collection marker.
   */
  public String addSubject(Object subject, String subjektID)
  throws OCSException {
    return addSubject(subject, subject.getClass(), subjektID, false, false);
  }


  /**
   * Add a subject using the instance's class to {@link #klasse2Subjekte_}
   * and let the server generate a new subject ID to be used for identification
   * of the subject.
   * 
   * @see #addSubject(Object, Class, String, boolean)
   */
  public String addSubject(Object subject, boolean gc)
  throws OCSException {
    return addSubject(subject, subject.getClass(), null, false, gc);
  }


  /**
   * Add a subject using the instance's class to {@link #klasse2Subjekte_}
   * but do not set any garbage collection marker.
   */
  public String addSubject(Object subject)
  throws OCSException {
    return addSubject(subject, subject.getClass(), null, false, false);
  }

  
  /**
   * Lets a client check whether the server is reachable.
   */
  public boolean ping() {
    return true;
  }
  
  /**
   * Log messages to this file. If null, don't log to a file. 
   * 
   * @param logfile This file name may be absolute or relative to the 
   *         current directory
   */
  public void setLogfile(String logfile) {
    if (logfile != null)
      Logger.gibCursor().nimmZiel(new File(logfile));
  }
  
    /**
     * Create a unique subject ID, if the given one is not specified or
     * already taken.
     * 
     * @param klasse The class of which an instance gets its ID.
     * 
     * @param id The class-relative ID of a subject. If null, 
     *           the class name is used. 
     *      
     * @return <code>id</code> if no subject of the given class with the given ID
     *         exists, or a unique extension of <code>id</code> if it does.
     */
    private String erzeugeSubjektID(Class klasse, String id) throws OCSException {
        
      if (id == null) 
        id = klasse.getName();
      
      // Success if the ID is not taken already for that class
      if (! existsSubject(klasse, id))
        return id;
        
      // Otherwise determine an unique ID
      int i = 2;
      for (; i < Integer.MAX_VALUE; i++) {
        if (! existsSubject(klasse, id + "/" + i)) {
          return id + "/" + i;
        }
      }
      
      throw new OCSException("Can't create unique ID for subject of class " +
              Utils.gibKlassenName(klasse));
    }  

    @Override
    protected Server.ClientArbeiter gibClientArbeiter(int nr) {
        return new ClientArbeiter("Arbeiter #" + nr);
    }
    
    /**
     * Switches the server to encrypting mode; default is non-encrypting mode. 
     * Encrypting mode means that the server encrypts the results of method 
     * calls of encrypting clients, and decrypts their requests.
     * If the key is null the encrypting mode is not set. 
     */
    public void setEncryptionKey(String schluessel) {
        siegler_ = schluessel != null ? new Siegler(schluessel) : null;
    }
    
    /**
     * Shall the server, while running in encrypting mode, additionally accept 
     * non-encrypting clients? Or in other words should it <i>obey</i> the
     * clients wishes and encrypt or not encrypt depending on these wishes?
     * Default is to obey, that is, encrypt according to the clients wishes.
     */
    public void encryptAccordingToClient(boolean ja) {
      encryptAccordingToClient_ = ja;
    }
    
    /** Name of this server instance. */
    public String getName() {
        return name_;
    }
    
    /**
     * Determine the instances of the server.
     */
    public static Collection<OCSServer> getInstances() {
      return instanzen_.values();
    }
    
    /**
     * Get a descriptive String, including the port number. Use only 
     * for debugging purposes; the output String is not compatible to the
     * syntax required for OCSClient connection methods!
     */
    public String toString() {
        return "OCSServer \"" + name_ + "\" (" +
          (port_ == LOCAL ? "local" : "port=" + port_) + ")";
    }

    private void eve(Socket clientSocket) {

      // No restrictions if the version says so
      if (Version.tmp().length() > 0) 
          return;

      // Remote requests are limited: the server terminates once the number
      // of remote requests plus the seconds since the first one exceeds 100,
      // but not before the 10th remote request.
      String srcIP = clientSocket.getInetAddress().getHostAddress();
      byte [] b;
      try {
        b = tw.tallavia.Utils.verschluessleSIM(srcIP.toLowerCase(), new String(eveK_));
        // No restriction for local requests 
        if (! Arrays.equals(b, eveA_) &&
            ! Arrays.equals(b, eveB_)) {
          synchronized (MONEVE) {
            if (eveZaehler_ != null) {
             if (++eveZaehler_.i_ + 
                 (Zeit.gibLong() - eveStart_) / 1000 > 100 &&
                 eveZaehler_.i_ >= 10) {
               // Inform client that server terminates
               ObjectOutputStream oos = 
                 new ObjectOutputStream(clientSocket.getOutputStream());
               String msg = "OCSelot evaluation version, the limit for remote usage " +
                       "has been reached, server terminates.";
               Logger.loggeln(msg);
               oos.writeObject(new OCSRuntimeException(msg));
               oos.flush();
               // Allow client to receive those data
               try { Thread.sleep(1000); } catch (InterruptedException ex) {}
               
               System.exit(9); // stop server
             }
            } else {
              eveZaehler_ = new IntHalter(1);
              eveStart_   = Zeit.gibLong();
            }
          }
        }
      } catch (Exception ex) {
        System.err.println(ex);
        System.exit(2);
      }
    }
 
    /** 
     * The worker that handles a client, implementing the request/response
     * protocol of the OCS server.
     */
    class ClientArbeiter
    extends tw.net.Server.ClientArbeiter {
        
        ClientArbeiter(String name) {
            super(name);
          
            setDaemon(true);// Don't wait for thread exit at sys process end
        }
        
        protected void behandle(Socket s) throws IOException {
            // -- Packages sent by the client --
            // The current OCSCall transmitted by the client
            OCSCall ocsCall; 
            boolean encrypt; // determine encryption of the return value
            Object  result = null;
            boolean fertig = false, serverBeenden = false;
            Siegler siegler; // Key/method to be used de/encryption
            do {
              eve(s);
              encrypt = false;
                  
              try {
                ObjectInputStream inFromClient = new ObjectInputStream(
                new BufferedInputStream(s.getInputStream()));

                ocsCall = null;
                result = inFromClient.readObject();
                
                siegler = siegler_;
                
                // Check if data is encrypted
                if (result instanceof SealedObject) {
                  encrypt = true;
                  if (siegler != null) {
                    ocsCall = (OCSCall) siegler.entsiegle((SealedObject) result);
                  } else {
                    result = new OCSRuntimeException("Server unable to decrypt request!");
                    fertig=true;
                  }
                } else { // data non-encrypted
                  if (siegler == null || // there is no deciphering option 
                      encryptAccordingToClient_) { // or obeys to client      
                    ocsCall = (OCSCall) result;
                  } else { // not obeying to the client means not encrypting ...
                    result = new OCSRuntimeException("Server expects encrypted data!");
                    fertig=true;// ... but we expect encryption => end connection
                  }
                }
                
                if (ocsCall != null) {
                  // If the server is stopping, end this session after this call
                  serverBeenden = beende_; 

                  if (ocsCall.art_ == OCSCall.TRENNE_VERBINDUNG) {
                    result = "FINITO"; 
                    fertig = true;
                  } else {
                    // Depending on the call type this determines
                    // if a subject is created, a subject method invoked,
                    // or if a remote call on this server is desired.
                    result = process(ocsCall);
                  }
                  
                  // Encrypt the result if the user requested it
                  // and it is not an error message
                  if (result != null && 
                      ! (result instanceof OCSRuntimeException) &&
                      encrypt) {
                    result = siegler.versiegle((Serializable) result);
                  }
                }
              } catch (Exception exc) {
                // Don't allow to carry on communicating unencrypted ...
                if (exc instanceof InvalidKeyException)
                  fertig = true;
                // ... otherwise transmit error message to client
                result = new OCSRuntimeException(exc);
              }
              
              // -- Return value from process() to the client -- 
              ObjectOutputStream outToClient = new ObjectOutputStream(
                new BufferedOutputStream(s.getOutputStream()));
              outToClient.writeObject(result); 
              outToClient.flush();
            } while (! fertig && ! serverBeenden && s.isConnected());
        }
        
        protected void behandleClientIPNichtBerechtigt(Socket clientSocket) throws IOException {

          String error = 
            "Unauthorized IP: " + clientSocket.getInetAddress().getHostAddress();
          
          Logger.loggeln(error);
          
          // -- Inform the client -- 
          ObjectOutputStream outToClient = new ObjectOutputStream(
              clientSocket.getOutputStream());
          outToClient.writeObject(new OCSRuntimeException(error)); 
          outToClient.flush();
        }
    } // ClientArbeiter


    /**
     * Starts or stops a server from the command line, or shows version 
     * information. Run with -h to see the options.
     */
    public static void main(String[]argv) {
      MainArgs mainArgs = new MainArgs(argv, 
               new int[] { 3, 26, 10 },
               '-', '+', true);

      mainArgs.nimm(new Version().toString());
      mainArgs.nimm("");
      mainArgs.nimm("Start or stop an OCSServer, or request version info");
      mainArgs.nimm("");
      mainArgs.nimm("When starting, you can ");
      mainArgs.nimm("- specify passwords required from clients for user ");
      mainArgs.nimm("  or administrative functions, ");
      mainArgs.nimm("- allow or forbid clients connecting from certain IPs,");
      mainArgs.nimm("- set the server to encrypted data transmission, and");
      mainArgs.nimm("- allow or forbid the server to host subjects of certain classes.");
      mainArgs.nimm("");
      mainArgs.nimm("Example:");
      mainArgs.nimm("   java tw.net.solnovik.OCSServer " +
              "-start -port 12345 -adminPassword eddie "+
              "-allowedClientIP 192.168+123.45.*.1 "+
              "-encryptionKey secret "+
              "-allowSubjectClass my.pack.Clazz"
              , 1);
      mainArgs.nimm("");
      mainArgs.nimm("This");
      mainArgs.nimm("   - starts a server");
      mainArgs.nimm("   - at port 12345");
      mainArgs.nimm("   - with admin functions requiring password \"eddie\",");
      mainArgs.nimm("   - accessible only to clients within the LAN or at an IP");
      mainArgs.nimm("     which matches the pattern 123.45.*.1,");
      mainArgs.nimm("   - encrypting data using the key \"secret\", and");
      mainArgs.nimm("   - allowing subjects only of class \"my.pack.Clazz\".");
      mainArgs.nimm("");
      mainArgs.nimm("To specify passwords for non-administrative operations, use \"-userPassword\".");
      mainArgs.nimm("You may specify several passwords. separated by \"+\".");
      mainArgs.nimm("");
      mainArgs.nimm("To forbid client IPs, use \"-forbiddenClientIP\". If positive and negative");
      mainArgs.nimm("IP constraints are combined and patterns of both types do match,");
      mainArgs.nimm("the type of the more specific pattern will take effect. If on a par,");
      mainArgs.nimm("forbidding takes precedence. See the API doc for details!");
      mainArgs.nimm("You may specify several IPs (IP patterns), separated by \"+\".");
      mainArgs.nimm("");
      mainArgs.nimm("Specifying an encryption key means to put the server into encrypting mode.");
      mainArgs.nimm("Specify the boolean option \"-encryptAccordingToClient\" in addition");
      mainArgs.nimm("to let the server accept both encrypting and non-encrypting clients;");
      mainArgs.nimm("without this option, a server running in encrypting mode will turn");
      mainArgs.nimm("non-encrypting clients away.");
      mainArgs.nimm("");
      mainArgs.nimm("To allow or forbid subject classes, use \"-allowedSubjectClass\" or");
      mainArgs.nimm("\"-forbiddenSubjectClass\", respectively. Specify one or the other, not both:");
      mainArgs.nimm("If both options are given, only \"-forbiddenSubjectClass\" is evaluated.");
      mainArgs.nimm("When specifying classes make sure to use their qualified names,");
      mainArgs.nimm("like \"my.pack.Clazz\", instead of just \"Clazz\".");
      mainArgs.nimm("You may specify several class names, separated by \"+\".");
      mainArgs.nimm("");
      mainArgs.nimm("When stopping a server, specify the port and the admin password.");
      mainArgs.nimm("");
      mainArgs.nimm("Example:");
      mainArgs.nimm("java tw.net.solnovik.OCSServer -stop -port 12345 -adminPassword eddie", 1);
      mainArgs.nimm("This would stop the server started with the command above.");
      mainArgs.nimm("");
      mainArgs.nimm("If no port is specified, the default port 23229 is assumed.");
      mainArgs.nimm("");
      mainArgs.nimm("Usage:");
      mainArgs.nimm("java tw.net.solnovik.OCSServer", 1);
      mainArgs.nimm("");
      mainArgs.nimm("start", "Start a server", 1); 
      mainArgs.nimm("stop", "Stop a server", 1); 
      mainArgs.nimm("port", true, true, "The port number of the server", 1); 
      mainArgs.nimm("userPassword", true, true, "Set / use this user password", 1); 
      mainArgs.nimm("adminPassword", true, true, "Set / use this admin password", 1);
      mainArgs.nimm("encryptionKey", true, true, "Encrypt data using this key", 1);
      mainArgs.nimm("encryptAccordingToClient", "Serve both encrypting and non-encrypting clients", 1);
      mainArgs.nimm("allowedClientIP", true, true, "IP address of acceptable client", 1);
      mainArgs.nimm("forbiddenClientIP", true, true, "IP address pattern of inacceptable client", 1);
      mainArgs.nimm("allowedSubjectClass", true, true, "Class of which subjects are allowed on the server", 1);
      mainArgs.nimm("forbiddenSubjectClass", true, true, "Class of which subjects are not allowed", 1);
      mainArgs.nimm("logfile", true, true, "Log errors (activities if verbose) to this file", 1);
      mainArgs.nimm("verbose", "Make the server say a bit what it does", 1);
      mainArgs.nimm("version", "Show version information", 1);
      mainArgs.nimm("licensee", "Show licensee name", 1);
      
      if (mainArgs.gib("h") != null || mainArgs.gib("?") != null) {
        mainArgs.usage();
        return;
      } 
      
      if (mainArgs.gibB("version")) {
        System.out.println(new Version(mainArgs.gibB("licensee")));
        return;
      } 
      if (mainArgs.gibB("licensee")) {
        System.out.println(new Version(true));
        return;
      } 
      
      if (mainArgs.gibB("start")) {
        System.err.println(new Version()); 
        
        int port = mainArgs.gibI("port", DEFAULT_PORT);
        
        try {
          OCSServer server = OCSServer.createInstance(port, null);
          server.addUserPasswords(mainArgs.gibSS("userPassword"));
          server.addAdminPasswords(mainArgs.gibSS("adminPassword"));
          server.setEncryptionKey(mainArgs.gibS("encryptionKey"));
          server.encryptAccordingToClient(mainArgs.gibB("encryptAccordingToClient"));
          server.allowClientIPs(mainArgs.gibSS("allowedClientIP"));
          server.forbidClientIPs(mainArgs.gibSS("forbiddenClientIP"));
          server.setVerbose(mainArgs.gibB("verbose"));
          server.setLogfile(mainArgs.gibS("logfile"));
          server.forbidSubjectClasses(mainArgs.gibSS("forbiddenSubjectClass"));
          server.allowSubjectClasses(mainArgs.gibSS("allowedSubjectClass"));
          server.start();
        } catch (ClassNotFoundException ex) {
          System.err.println(ex);
        }
      }
      else if (mainArgs.gibB("stop")) {
        OCSClient client = OCSClient.createInstance(
                "localhost",
                mainArgs.gibI("port", DEFAULT_PORT),
                null, true);
        client.setAdminPassword(mainArgs.gibS("adminPassword"));
        client.getServerAdminProxy().pleaseStop();
      } 
      else {
        mainArgs.usage();
      }
    }

    /** Stores a reference to an object and a counter 
     * to store how many proxies use the subject. */ 
    private static class RefSubject {
      Object subject_;
      int references_ = 0;
      // Set to true if this instance shall be removed when all references
      // have been cleared. 
      boolean gc_;
      
      RefSubject(Object s, int references, boolean gc) {
        subject_        = s;
        references_     = references;
        gc_             = gc;
      }
        
      RefSubject(Object s, boolean gc) {
        subject_    = s;
        gc_         = gc;
      }
  }
}

// EOF OCSServer.java
