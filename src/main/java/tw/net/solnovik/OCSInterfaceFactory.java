/*
 * Generates Java source for an interface that mirrors the public methods of a class found by
 * reflection, and writes it to a .java file under a package directory. main parses command-line
 * options, loads the named class and passes everything to the five-argument generator; the
 * one-argument overload supplies defaults. The generator builds the whole source text in a buffer
 * first (package line, doc comment with a timestamp, one declaration per accepted method) and only
 * then creates directories and writes the file. Failures in loading the class or writing the file
 * are printed to standard error, not thrown.
 */
package tw.net.solnovik;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import tw.calnovan.MainArgs;
import tw.torremex.Zeit;

/**
Generates an OCS interface for an arbitrary class.
The interface contains all the methods of the class' public interface.
*/
public class OCSInterfaceFactory {

   /**
    * Only static members exist, so instantiation is blocked.
    */
   private OCSInterfaceFactory()  {  }


   /**
    * Null or empty prefix, postfix and directory fall back to defaults; a null packageName means
    * no package line and no package subdirectory.
    */
   public static void generateInterfaceForClass(Class c, String prefix, String postfix, 
                                         String packageName, String directory) 
   {
      // Nulls become empty strings so the length checks and concatenation below work.
      if (prefix==null)  prefix = "";
      if (postfix==null)  postfix = "";
      
      // ggf. Standard-Postfix "IF":
      if (prefix.length()==0 && postfix.length()==0)   postfix = "IF";
      
      // The interface name doubles as the file name, so it must be a valid Java identifier for the
      // result to compile.
      String interfaceName = prefix + Utils.erzeugeOCSKlassenNamen(Utils.gibKlassenName(c)) + postfix;
      
      StringBuffer buf = new StringBuffer();
      // Without a package the generated interface lands in the default package.
      if (packageName != null)   buf.append("package ").append(packageName).append(";\n\n");
      buf.append("/**\n");
      buf.append("\t<pre>\n");
      buf.append("\tInterface, derived from class ").append(Utils.gibKlassenName(c)).append(".\n\n");
      buf.append("\tCode generated automatically by tw.net.solnovik.OCSInterfaceProxyFactory: ");
      buf.append(Zeit.gibString()).append("\n");
      buf.append("\t</pre>\n\n");
      buf.append("\t@author Max Mustermann\n");
      buf.append("*/\n");
      buf.append("public interface ").append(interfaceName);
      buf.append(" {\n");
      
         // Alle Methoden der Klasse durchgehen:
         String[] objektMethoden = { "wait", "notify", "notifyAll", "getClass" };
         // getMethods returns public methods including inherited ones, so members from Object such
         // as toString and equals also appear unless filtered below.
         Method[] methoden = c.getMethods();
         for (int i=0; i<methoden.length; i++)
         {             
            int m = methoden[i].getModifiers();
             
            // Object-Methoden und synchronisierte Methoden auslassen:
            boolean filter = tw.lorronia.Utils.enthaelt(objektMethoden, methoden[i].getName());
            // A method is skipped if its name is in objektMethoden or it is synchronized;
            // overloads share the name test.
            filter = filter || Modifier.isSynchronized(m);        
            if (!filter)
            {
               // public, static und final nicht in die Interface-Deklaration uebernehmen:
               int entfernen = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
               // Example: a public static method has PUBLIC|STATIC = 1|8 = 9; masking clears both,
               // leaving 0, so no modifier words are emitted for it.
               m = m & ~entfernen;
               
               buf.append("\t");
               buf.append(Utils.erzeugeModifiers(m));
               
               buf.append(Utils.gibKlassenName(methoden[i].getReturnType()));
               
               buf.append(" ").append(methoden[i].getName()).append("(");
               buf.append(Utils.gibParameter(methoden[i].getParameterTypes()));
               buf.append(")");
               buf.append(Utils.gibThrowsClause(methoden[i].getExceptionTypes()));
               buf.append(";\n");
            }
         }   
            
      buf.append("}\n");
      
      try
      {
         // Verzeichnis:
         if (directory==null || directory.length()==0)   directory = ".";
         File verzeichnis;
         // Dots in the package name become path separators, e.g. package a.b with directory out
         // gives out/a/b.
         if (packageName!=null)
            verzeichnis = new File(directory, Utils.ersetze(packageName, '.', '/'));
         else
            verzeichnis = new File(directory);
            
         // Creates every missing parent directory; the file write below relies on the directory
         // existing.
         verzeichnis.mkdirs();
         
         // Datei:
         File interfaceQuelltextDatei = new File(verzeichnis, interfaceName+".java");
         // The file is named after the interface so the generated public interface matches its
         // file name.
         Utils.schreibe(buf.toString(), interfaceQuelltextDatei, false);
         System.err.println("Generated interface " + interfaceName + 
                            " in file \"" + interfaceQuelltextDatei.getPath() + "\"");               
      }
      catch (IOException e)
      {
         // Write errors are only printed; the caller gets no signal that generation failed.
         System.err.println(e);
      }
        
   }
   
   
   /**
    * Uses the default IF postfix, no package and the current directory.
    */
   public static void generateInterfaceForClass(Class c)   {
      generateInterfaceForClass(c, null, null, null, ".");
   }



   /**
    * Registers the help text and the five options, then either prints usage or generates one
    * interface.
    */
   public static void main(String[] args)  {

      // Kommandozeile:
      int[] bloecke = { 3, 12, 10 };
      MainArgs mainArgs = new MainArgs(args, bloecke, '-', '+', true);

      mainArgs.nimm(new Version().toString());
      mainArgs.nimm("");
      mainArgs.nimm("Generates the source code for a new interface which declares");
      mainArgs.nimm("all the public methods of an existing class.");
      mainArgs.nimm("");
      mainArgs.nimm("The name of the interface is derived from the qualified");
      mainArgs.nimm("name of the class, like this:");
      mainArgs.nimm("   the package directory names are capitalized,");
      mainArgs.nimm("   the dots are removed, and");
      mainArgs.nimm("   if nothing else is specified \"IF\" is appended to the name.");
      mainArgs.nimm("If, e.g., the class is \"java.io.File\" the generated interface");
      mainArgs.nimm("will be named \"JavaIoFileIF\".");
      mainArgs.nimm("");
      mainArgs.nimm("Optionally a prefix and or a postfix can be specified for the name,");
      mainArgs.nimm("overriding the default \"IF\"-postfix.");
      mainArgs.nimm("");
      mainArgs.nimm("Use parameter \"package\" to specify the package which");
      mainArgs.nimm("the interface should be placed in.");
      mainArgs.nimm("");
      mainArgs.nimm("Use parameter \"directory\" to specify the directory relative to which");
      mainArgs.nimm("the package will be placed in your file system. If no directory is");
      mainArgs.nimm("specified, the current directory is assumed.");
      mainArgs.nimm("");
      mainArgs.nimm("Usage:");
      mainArgs.nimm("java tw.net.solnovik.OCSInterfaceProxyFactory -class {parameters...}", 1);
      mainArgs.nimm("");
      mainArgs.nimm("class", true, true, "Qualified name of a class, e.g. java.io.File", 1);
      mainArgs.nimm("prefix", true, false, "Prepend this to the new interface's name", 1);
      mainArgs.nimm("postfix", true, false, "Append this to the new interface's name", 1);
      mainArgs.nimm("package", true, false, "Put the interface into this package", 1);
      mainArgs.nimm("directory", true, false, "Put the interface file (its package path, i.e.) here", 1);
      
      // No arguments, or an h or ? option, only prints the usage text.
      if (args.length==0 || mainArgs.gib("h")!=null || mainArgs.gib("?")!=null)   {
         mainArgs.usage();
      }
      else   {
          String klasse = mainArgs.gibS("class");
          // class is the one required option; without it usage is shown and nothing is generated.
          if (klasse==null)   { mainArgs.usage(); return; }
          
            try
            {
               // The class must be loadable from this program's classpath, otherwise the exception
               // is printed and no file is written.
               Class c = Class.forName(klasse);
               generateInterfaceForClass(c, mainArgs.gibS("prefix"), mainArgs.gibS("postfix"),
                                            mainArgs.gibS("package"), mainArgs.gibS("directory") );
            }
            catch (ClassNotFoundException e)
            {
               System.err.println(e);
            }
      }
   }
         
   
}
