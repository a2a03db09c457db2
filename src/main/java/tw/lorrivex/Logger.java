/*
 * Routes log messages through a stack of Logger instances, and the top one (cursor_) receives all
 * static logge/loggeln calls. Each Logger formats a message with an optional time stamp and id. It
 * then hands the message to each registered target whose level threshold admits it: print streams,
 * writers, Mail senders, files, or "host:port" strings that open one socket per message. A Logger
 * can also run a daemon listener that accepts such socket messages and relogs them, so one process
 * can collect the output of others. Targets that throw are dropped and the failure is logged.
 */
package tw.lorrivex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.obtelix.Utils;
import tw.calnovan.MainArgs;
import tw.torremex.Zeit;

public class Logger {
   /**
    * Pairs a target with its threshold; a message reaches it only when the message level is at
    * most level_, so the default 99 admits levels 0 to 99.
    */
   private class Ziel {
      Object ziel_;
      int level_ = 99;
      Ziel(Object o, int level) { ziel_ = o; level_ = level; }
      Ziel(Object o) { ziel_ = o; }
   }

   /**
    * Stack of pushed loggers; push and pop both leave cursor_ pointing at its last element, or
    * null when it is empty.
    */
   private static Vector logger_ = new Vector();
   private static Logger cursor_ = null;

   public static Logger gibCursor() { return cursor_; }
   private String kennung_ = "";
   private List ziele_ = new ArrayList();
   private Thread lauscher_ = null;
   private volatile ServerSocket quelle_ = null;
   private boolean nenneZeit_ = true;

   public static Logger push(Logger log) {
      // Appends and makes the logger current in one step; returning it allows push(new
      // Logger(...)).nimmZiel(...) chaining.
      logger_.addElement(cursor_ = log);
      return log;
   }

   public static void pop() {
      if(cursor_ != null) {
         // Stops the listener thread and closes its server socket so accept() ends; because the
         // socket is then closed, the listener's catch does not print the resulting IOException.
         if(cursor_.lauscher_ != null) cursor_.lauscher_.stop();
         if(cursor_.quelle_ != null) try { cursor_.quelle_.close(); } catch(IOException ex) {}
         logger_.removeElement(cursor_);
         // The previously pushed logger becomes current again, or none when the stack is empty,
         // after which static logging pushes a fresh default Logger.
         cursor_ = logger_.isEmpty() ? null : (Logger)logger_.lastElement();
      }
   }

   public static boolean istDa() { return logger_.size() > 0; }

   // Konstruktoren
   public Logger(String kennung, boolean zeit) { kennung_ = kennung; nenneZeit_ = zeit; }
   public Logger(String kennung) { kennung_ = kennung; }
   public Logger(boolean zeit) { nenneZeit_ = zeit; }
   public Logger() {}

   public void nenneZeit(boolean zeit) { nenneZeit_ = zeit; }

   /**
    * Targets are kept in the order they were added and receive each message in that order; adding
    * the same object twice delivers the message twice.
    */
   public void nimmZiel(Object o) { ziele_.add(new Ziel(o)); }
   public void nimmZiel(Object o, int level) { ziele_.add(new Ziel(o,level)); }
   /**
    * Does nothing when no logger has been pushed.
    */
   public static void nimmZielS(Object o) { if(cursor_ != null)cursor_.nimmZiel(o); }
   public void nimmKennung(String kennung) { kennung_ = kennung; }

   private synchronized void schreib(String s, PrintStream ps) { ps.print(s); }
   private synchronized void schreib(String s, PrintWriter pw) { pw.print(s); }
   private synchronized void schreib(String s, File file) { schreib(s,file.getPath()); }

   // an eine Datei anhängen (bzw. sie neu anlegen)
   private synchronized void schreib(String s, String datei) {
      FileWriter fw = null;
      try {
         File file = new File(datei);
         // The second argument appends when the file exists and otherwise creates it; each message
         // reopens and closes the file.
         fw = new FileWriter(datei,file.exists());
         fw.write(s);
      }
      catch (IOException ex) { ex.printStackTrace(); }
      finally { if(fw != null) try { fw.close(); } catch(IOException ex) { ex.printStackTrace(); } }
   }

   // an einen Log-Service (host:port) schicken
   private synchronized void schreib(String s, String host, int port) throws IOException {
      Socket socket = null;
      try {
         // Opens a fresh connection per message; closing it ends the stream, which is how the
         // listener in nimmQuelle knows the message is complete. Failures propagate so logge_
         // drops the target.
         socket = new Socket(host, port);
         OutputStreamWriter out =
            new OutputStreamWriter(
               new BufferedOutputStream(
                  socket.getOutputStream()));
         out.write(s);
         out.flush();
      }
      finally { if(socket != null) try { socket.close(); } catch(IOException ex) {} }
   }

   // Log-Service: jede eingehende Verbindung bis EOF lesen und den Inhalt loggen
   public void nimmQuelle(final int port) {
      lauscher_ = new Thread() {
         public void run() {
            try {
               // Also stored in quelle_ so pop() can close it from another thread, which is why
               // that field is volatile.
               ServerSocket ssocket = quelle_ = new ServerSocket(port);
               for(; ; ) {
                  Socket socket = ssocket.accept();
                  try {
                     InputStreamReader in = new InputStreamReader(socket.getInputStream());
                     StringBuffer msg = new StringBuffer();
                     // Reads character by character until the sender closes, so one connection
                     // yields exactly one message.
                     for(int ic; ((ic = in.read()) != -1); ) msg.append((char)ic);
                     // Relogged at level 0 without an added newline; the receiving logger adds its
                     // own time and id in front, and in main both are off, so received text is
                     // written as sent.
                     logge_(msg.toString(),0,false);
                  }
                  catch (IOException ex) { ex.printStackTrace(); }
                  finally { try { socket.close(); } catch(IOException ex) {} }
               }
            }
            catch(ThreadDeath tod) { return; }
            catch (IOException ex) { if(quelle_ == null || !quelle_.isClosed()) ex.printStackTrace(); } // nicht, wenn pop() den Socket geschlossen hat
         }
      };
      lauscher_.setPriority(Thread.NORM_PRIORITY-2);
      // As a daemon the listener alone does not keep the JVM running; main's sleep loop does that.
      lauscher_.setDaemon(true);
      lauscher_.start();
   }


   public static void logge(Object o, int level) {
      // Auto-pushes a Logger with no targets, whose level-0 output then falls back to System.err.
      if(!istDa()) push(new Logger());
      cursor_.logge_(o,level,false);
   }
   public static void logge(Object o) { logge(o,0); }

   public static void loggeln(Object o, int level) {
      if(!istDa()) push(new Logger());
      cursor_.logge_(o,level,true);
   }
   public static void loggeln(Object o) { loggeln(o,0); }

   public static void loggeln() { loggeln("",0); }

   /**
    * Matches "host:port" or "host,port" with a numeric port: "localhost,8989" gives group 1
    * "localhost" and group 2 "8989". Any other string is used as a file name.
    */
   private static final Pattern reDienst = Pattern.compile("(.+)[:,]([0-9]+)");

   private synchronized void logge_(Object o, int level, boolean newline) {
      String s = gibNachricht(o);
      if(newline) s += "\n";
      // ueber eine Kopie, denn ein Fehler wird ueber loggeln() geloggt, das wieder hierher kommen kann
      Iterator it = new ArrayList(ziele_).iterator();
      Ziel ziel = null;
      while(it.hasNext()) {
         ziel = (Ziel)it.next();
         // Skips targets whose threshold is below the level and targets removed during this loop
         // by a nested failure. Example: level 1 reaches a target with the default 99 but not one
         // added with level 0.
         if(level > ziel.level_ || !ziele_.contains(ziel)) continue;
         try {
            if(ziel.ziel_ instanceof PrintStream) schreib(s,(PrintStream)ziel.ziel_);
            else if(ziel.ziel_ instanceof PrintWriter) schreib(s,(PrintWriter)ziel.ziel_);
            else if(ziel.ziel_ instanceof Mail) ((Mail)ziel.ziel_).ab(kennung_,s);
            else if(ziel.ziel_ instanceof File) schreib(s,(File)ziel.ziel_);
            else if(ziel.ziel_ instanceof String) {
               // "host:port" bzw. "host,port" = Log-Service, sonst Dateiname
               String dienst = (String)ziel.ziel_;
               Matcher mDienst = reDienst.matcher(dienst);
               if(mDienst.matches()) {
                  System.out.println("Host==" + mDienst.group(1));
                  System.out.println("Port==" + mDienst.group(2));
                  schreib(s, mDienst.group(1), Integer.parseInt(mDienst.group(2)));
               }
               else schreib(s,dienst);
            }
         }
         catch(Exception ex) {
            // Removing the target first keeps the following loggeln, which may come back into this
            // logger, from reaching the failed target again and recursing.
            ziele_.remove(ziel);
            loggeln("Fehler bei Logging nach " + ziel.ziel_ + ": " + ex + "! (Log-Ziel wurde entfernt.)");
         }
      }
      // ziel is null only when there are no targets at all, so a level-0 message still appears on
      // System.err; if targets exist but all filter it out, it is printed nowhere.
      if(ziel == null && level == 0) schreib(s,System.err);
   }

   private String gibNachricht(Object o) {
      // Example: with time on and id "LOGGER-Kennung", the message "Test" becomes "[<time>]
      // LOGGER-Kennung: Test".
      StringBuffer s = new StringBuffer(nenneZeit_ ? "[" + Zeit.gibString() + "] " : "");
      if(!kennung_.equals("")) s.append(kennung_ + ": ");
      // Throwables are rendered with their full stack trace instead of toString().
      if(o instanceof Throwable) {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw,true);
         ((Throwable)o).printStackTrace(pw);
         s.append(sw.toString());
      }
      else s.append(o.toString());
      return s.toString();
   }

   /**
    * Mail target; logge_ calls ab with the logger's id and the formatted text, and any exception
    * from sending removes the target.
    */
   public static class Mail {
      private String from_;
      private String to_;
      public Mail(String server, String user, String pwd, String from, String to) {
         // Sets the SMTP settings through a static call, so they apply to all mail sent via
         // tw.net.Mail, not just this instance.
         tw.net.Mail.setzeSMTPHost(server,user,pwd);
         from_ = from;
         to_ = to;
      }
      public Mail(String from, String to) { from_ = from; to_ = to; }
      public void ab(String kennung, String nachricht) throws Exception {
         tw.net.Mail.sende(from_,to_,kennung,nachricht);
      }
   }

   /**
    * Without the test option, runs a log service on the port (default 8989) that writes to stderr
    * and an optional file; with it, sends two level-1 messages to such a service on localhost.
    */
   public static void main(String []argv) {
      MainArgs ma = new MainArgs(argv,new int[] { 5,12 });
      ma.nimm("Logger 1.1");
      ma.nimm("");
      ma.nimm("test", false, false, "Zum Test eine Meldung an lfd. Log-Service schicken",1);
      ma.nimm("port", true, false, "Port, des Log-Service (Default:8989",1);
      ma.nimm("datei", true, true, "Log-Datei");
      int port = ma.gibI("port",8989);
      String datei = ma.gibS("datei");
      try {
         if(!ma.gibB("test")) {
            Logger log = new Logger();
            log.nenneZeit(false);
            log.nimmQuelle(port);
            log.nimmZiel(System.err);
            if(datei != null) log.nimmZiel(datei);
            push(log);
            // Keeps the process alive, since the listener thread is a daemon.
            for(; ; ) Utils.sleep(2000);
         }
         else {
            System.out.print(".");
            Logger log = new Logger("LOGGER-Kennung");
            // The comma form matches reDienst, so messages go over a socket to the service.
            log.nimmZiel("localhost," + port);
            log.nenneZeit(true);
            push(log);
            logge("Test - test - test",1);
            logge("Und nochmal was.",1);
         }
      }
      catch(Exception ex) { logge(ex); }
   }
}
