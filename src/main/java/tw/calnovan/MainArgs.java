package tw.calnovan;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import tw.io.SystemOut;

/**
* Zum Abtrennen der Optionen, ihrer Werte und der Nicht-Optionen aus einer
* Liste von Strings, wie sie als Argumenttabelle an die Methode main des zu
* startenden Programms uebergeben wird.<P>
*
* Jede Option beginnt (per Default) mit einem '-'.
* Der Wert einer Option folgt als naechstes Argument; mehrere Werte werden
* darin (per Default) durch ein Semikolon getrennt, so wie in:
*  <PRE>myjava myeklasse -opt1 A;B -opt2 C D</PRE>
*
* Die Klasse bietet eine deklarative Nutzung,
* in der fuer jede Option mit einem Aufruf ihre
* (1) Deklaration sichtlich wird
* (2) das zugehoerige Argument abgefragt wird
* Eine Erklaerung der einzelnen Optionen wird dabei ebenfalls nicht vergessen.
*/
public
class MainArgs {

    private static final int[] DEFAULT_SPALTENBREITEN= { 3,8,5 };
    private static final char  DEFAULT_OPTIONSPRAEFIX= '-';
    private static final char  DEFAULT_ATTRIBUTWERTTRENNER= ';';
    private static final boolean DEFAULT_CASEI= false;

    private	     int[]          spalten_;
    private         Vector usage_= new Vector();
    private         String[]       args_;
    private         char           optPraefix_;
    private     	Hashtable args2Werte_= new Hashtable();
    private         char           awTrenner_;
    private         boolean        casei_;
    private		StringBuffer   fehlerBuf_;

   /*
   * Erzeugt ein KommandozeilenAnalyseexemplar. Es ist legitim,
   * <CODE><pre>
   *    spaltenBreiten==null
   * </pre></CODE>
   * anzugeben, dann gelten die vom CL-Analyser angebotenen Default Werte
   * @param argv - StringArray, enthaelt die Programmargumente. Dieses
   * StringArray kann sbd. beim Aufruf eines Initiators( = Programm mit "main()")
   * uebergeben werden.
   * @param spaltenBreiten die Breite(n) fuer die 1.(mehrere : in Kaskade) Spalte(n)
   * in der Usage-Tabelle
   * @param optPraefix das Zeichen, das Optionen von (Parametern) Werten trennt.
   * @param awTrenner das Zeichen, das mehrere Werte innerhalb eines
   * Wertarguments voneinander trennt.
   * @param casei falls true, findet case-insensitives vergleichen von
   * Option-namen statt.
   */
  public
  MainArgs(String[] argv,
      int[] spaltenBreiten, char optPraefix, char awTrenner, boolean casei) {
    args_= argv;
    optPraefix_= optPraefix;
    awTrenner_= awTrenner;
    spalten_= spaltenBreiten==null ? DEFAULT_SPALTENBREITEN : spaltenBreiten;
    casei_= casei;
  }

  /**
  * Erzeugt ein KommandozeilenAnalyseexemplar mit Defaults
  * fuer die Strukturoptionen.
  * @see MainArgs#MainArgs(String[],int[],char,char,boolean)
  */
  public MainArgs(String[] argv, int[] spalten, boolean casei) {
    this(argv,spalten,DEFAULT_OPTIONSPRAEFIX,DEFAULT_ATTRIBUTWERTTRENNER,casei);
  }

  /**
  * Erzeugt ein KommandozeilenAnalyseexemplar mit Defaults
  * fuer die Strukturoptionen.
  * @see MainArgs#MainArgs(String[],int[],char,char,boolean)
  */
  public MainArgs(String[] argv, int[] spalten) {
    this(argv,spalten,DEFAULT_OPTIONSPRAEFIX,DEFAULT_ATTRIBUTWERTTRENNER,DEFAULT_CASEI);
  }

  /**
  * Erzeugt ein KommandozeilenAnalyseexemplar mit Defaults
  * fuer die Strukturoptionen.
  * @see MainArgs#MainArgs(String[],int[],char,char,boolean)
  */
  public MainArgs(String[] argv, char awTrenner) {
    this(argv,null,DEFAULT_OPTIONSPRAEFIX,awTrenner,DEFAULT_CASEI);
  }

  /**
  * Erzeugt ein KommandozeilenAnalyseexemplar mit Defaults
  * fuer die Strukturoptionen.
  * @see MainArgs#MainArgs(String[],int[],char,char,boolean)
  */
  public MainArgs(String[] argv) {
    this(argv,DEFAULT_SPALTENBREITEN,
            DEFAULT_OPTIONSPRAEFIX,DEFAULT_ATTRIBUTWERTTRENNER,DEFAULT_CASEI);
  }

  /**
  * Gibt (1) die Anzahl der Optionen und (2) die Freiargumente
  * zusammen zurueck.
  *
  * Man beachte, dass diese Methode die "--"-Konvention von "getopt(3)" NICHT
  * unterstuetzt.
  *
  * @return Anzahl der gefundenen Optionen plus Anzahl der Freiargumente.
  */
  public
  int gibAnzahl() {
    return gibAnzahlOpt()+gibAnzahlFreie();
  }

  /**
  * Gibt die Anzahl der Optionen zurueck.
  * @see MainArgs#gibAnzahl()
  */
  public
  int gibAnzahlOpt() {
    return args2Werte_.size();
  }

  /**
  * Gibt (die Anzahl) die Freiargumente zurueck.
  * @see MainArgs#gibAnzahl()
  */
  public
  int gibAnzahlFreie() {
    int n=0;
    for (int i=0; i<args_.length; i++) {
      if (args_[i]!=null && istFrei(args_[i])) n++;
    }
    return n;
  }

  /**
  * @return true, falls das Argument kein Optionsname ist, also frei; auch ein
  * leeres Argument ist frei.
  */
  private boolean istFrei(String arg) {
    return arg.length()==0 || arg.charAt(0)!=optPraefix_;
  }

  /**
  * Gibt die Options und ihre Werte in String zusammen.<BR>
  * Die Paare werden durch ein Leerzeichen getrennt.
  * @param trenn : string, welcher zwischen den Option und ihrem Wert eingefuegt wird.
  * @param sicherTrennen : falls true, werden bei Optionen ohne Wert (boolsch)
  * weder trennString noch Wert ins Ergebnis geschrieben.
  */
  public
  String gibOptionenUndWerte(String trenn, boolean sicherTrennen) {
    trenn= trenn==null ? "" : trenn;
    StringBuffer buf= new StringBuffer();
    Enumeration opws= args2Werte_.keys();
    String opt0= null;
    while (opws.hasMoreElements()) {
      if (opt0!=null) {
	buf.append(" ");
      }
      opt0= (String)opws.nextElement();
      buf.append(optPraefix_+opt0);
      Object wert= args2Werte_.get(opt0);
      if (wert!=null) {
	if(!(wert instanceof Boolean) || !sicherTrennen) {
	  buf.append(trenn).append(wert instanceof String[] ? String.join(String.valueOf(awTrenner_),(String[])wert) : wert);
	}
      }
    }
    return buf.toString();
  }

  /**
  * Siehe MainArgs.gibOptionenUndWerte(String,boolean)
  * @see MainArgs#gibOptionenUndWerte(String,boolean)
  */
  public
  String gibOptionenUndWerte(String trenn) {
    return gibOptionenUndWerte(trenn,false);
  }

  public
  void ausgibArgs() {
    System.err.println("Argumente zu main:");
    for (int i=0; i<args_.length; i++) {
      System.err.println("\t"+i+"==\""+args_[i]+"\"");
    }
  }
    
  private HashSet params_= new HashSet();

  public static String[] toStringArray(String s, char trenner, boolean mitTrim) {
    TwStringTokenizer prep= new TwStringTokenizer(s,trenner);
    String[] ergebnis=  new String[prep.countTokens()];
    for (int i=0; i<ergebnis.length; i++) {
      ergebnis[i]= prep.nextToken(mitTrim);
    }
    return ergebnis;
  }

  public static String[] toStringArray(String s, char trenner) {
    return toStringArray(s,trenner,false);
  }

  public
  static
  String gibLeerzeichen(int n) {
    StringBuffer buf= new StringBuffer();
    while (n-->0) {
      buf.append(' ');
    }
    return buf.toString();
  }

  /**
  * Sucht die Option unter den Argumenten, merkt sich ihren Wert und
  * baut bei Bedarf die zugehoerige usage()-Zeile.
  * @return true, falls die Option gefunden wurde.
  */
  public
  boolean nimm(String argName, boolean hatWert, boolean wertPflicht, char awTrenner,
      String texte, int spaltenHoehe, boolean mitUsage) {
     if (argName==null || argName.equals("")) return false;

     if (optionSchonDefiniert(argName)) {
       System.exit(1);
     }

     String arg= casei_ ? argName.toLowerCase() : argName;
     int argLen= arg.length();
     Object werte= null;
     for (int i=0; i<args_.length; i++) {
       String arg0= args_[i];
       if (arg0==null || arg0.equals("")) continue;
       if (arg0.charAt(0)==optPraefix_) {
         String arg1= arg0.substring(1);
         if (casei_) arg1= arg1.toLowerCase();
         if (arg1.equals(arg)) {
           String val=null;
           if (hatWert) {
             int i1= i+1;
             val= (i1<args_.length ? args_[i1] : null);
             if (val==null || val.length()<=0 ||
		 // TODO: kann man "-" als Wert haben?
                val.charAt(0)==optPraefix_) {
               if (!wertPflicht) {
                 werte= "";
               } else {
		 if (fehlerBuf_==null)
		   fehlerBuf_ = new StringBuffer();
		 else
		   fehlerBuf_.append("\n");
		 fehlerBuf_.append("No value for option: "+argName);
                 werte= new Boolean(false);
               }
              } else {
               if (val.indexOf(awTrenner)>=0) {
                 werte= toStringArray(val,awTrenner); //String []
               } else {
                 werte= val; // String
               }
               args_[i1]=null;
             }
           } else {
             werte= new Boolean(true);
           }
           args2Werte_.put(arg,werte);
           args_[i]= null;
           break;
         }
       }
     }

    // Alle Zootexte ignoriere, wenn jetzt(zu diesem argument) kein usage benoetigt wird.
    if (!mitUsage)
      return werte!=null;

    StringBuffer buf= new StringBuffer();
    for (int i=0; i<spaltenHoehe; i++) {
      buf.append(gibLeerzeichen(spalten_[i]));
    }
    buf.append(optPraefix_+argName);
    int lzs= spalten_[spaltenHoehe]-argLen-1;
    if (lzs>0) buf.append(gibLeerzeichen(lzs));
    else buf.append(' ');
    buf.append(texte);
    usage_.addElement(buf.toString());
    return werte!=null;
  }

  /**
  * Nimmt eine Option in die Liste zu parsender Argumente mit auf.<P>
  * Gleichzeitig wird die usage()-Zeile mitgebaut.
  * @param aw der Optionsname ohne Optionspraefix
  * @param hatWert ob der Option ein Wert folgt
  * @param wertPflicht ob der Wert obligatorisch ist
  * @param texte die Erklaerung fuer die usage()-Ausgabe
  * @param spaltenHoehe die Einrueckungsstufe in der usage()-Ausgabe
  */
  public
  void nimm(String aw, boolean hatWert, boolean wertPflicht,
      String texte, int spaltenHoehe) {
    nimm(aw,hatWert,wertPflicht,awTrenner_,
        texte,spaltenHoehe,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, boolean hatWert, String texte, int spaltenHoehe) {
    nimm(aw,hatWert,hatWert,awTrenner_,
        texte,spaltenHoehe,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, boolean hatWert, boolean wertPflicht,
      String texte) {
    nimm(aw,hatWert,wertPflicht,awTrenner_,
        texte,1,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, boolean hatWert, boolean wertPflicht,
      String texte, boolean mitUsage) {
    nimm(aw,hatWert,wertPflicht,awTrenner_,
        texte,1,mitUsage);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, boolean hatWert,
      String texte, boolean mitUsage) {
    nimm(aw,hatWert,hatWert,awTrenner_,
        texte,1,mitUsage);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, boolean hatWert,
      String texte) {
    nimm(aw,hatWert,hatWert,awTrenner_,
        texte,1,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, String texte, int spaltenHoehe) {
    nimm(aw,false,false,awTrenner_,texte,spaltenHoehe,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, String texte) {
    nimm(aw,false,false,awTrenner_,texte,1,true);
  }

  /**
  * @see #nimm(String,boolean,boolean,String,int)
  */
  public void nimm(String aw, String texte, boolean mitUsage) {
    nimm(aw,false,false,awTrenner_,texte,1,mitUsage);
  }

  /**
  * Erzeugt eine Zeile der usage()-Ausgabe OHNE Kontakt zu
  * irgendeiner der Optionen, "rueckt aber gegebenenfalls AUCH die linke Spalte..".<P>
  * @param tag der Text der Zeile
  * @param spaltenHoehe 0 entspricht Kontakt zur 1.Spalte,
  * 1 zur 2.Spalte, 2 zur 3. und so weiter.
  */
  public void nimm(String tag, int spaltenHoehe, boolean mitUsage) {
    // Alle Zootexte ignoriere, wenn jetzt(zum augenblicklich zu betrachtenden
    // argument) kein usage benoetigt wird.
    if (!mitUsage) return;
    StringBuffer buf= new StringBuffer();
    if (spaltenHoehe>0) {
      for (int i=0; i<spaltenHoehe; i++) {
	  buf.append(gibLeerzeichen(spalten_[i]));
      }
    }
    usage_.addElement(buf.toString()+tag);
  }

  /**
  * @see #nimm(String,int,boolean)
  */
  public void nimm(String tag, int spaltenHoehe) {
    nimm(tag,spaltenHoehe,true);
  }

  /**
  * @see #nimm(String,int,boolean)
  */
  public void nimm(String tag) {
    nimm(tag,0,true);
  }

  private Object gibWertFuerArg(String opt) {
      if (pruefeAufUnbekannteOptionen()) {
	usage();
	System.exit(1);
      }
      return args2Werte_.get(casei_ ? opt.toLowerCase() : opt);
  }
  
  /**
  * Gibt das i-te freie Argument (kein Optionsname) zurueck.
  * @param i Index unter den freien Argumenten, beginnend bei 0.
  * @return null, falls es weniger freie Argumente gibt.
  */
  public String gib(int i) {
    for (int j=0; j<args_.length; j++) {
      if (args_[j]!=null && istFrei(args_[j])) {
         if (i--==0) return args_[j];
      }
    }
    return null;
  }

  /**
  * @param arg name der i-ten Option.
  * @return der Wert der i-ten Option, ohne dass etwas zu vermuten waere, OB er
  * optional ist.
  */
  public Object gib(String arg) {
    return gibWertFuerArg(arg);
  }

    /**
    * @param defa - ein Defaultwert, der zurueckgegeben wird,
    * falls die Option nicht gefunden wurde.
    * @param arg name der i-ten Option.
    * @return der Wert der i-ten Option, ohne dass etwas zu vermuten waere, OB er
    * optional ist.
    */
    public Object gib(String arg, Object defa) {
      Object ergebnis= gibWertFuerArg(arg);

      if (ergebnis!=null) return ergebnis; else return defa;
    }

  /**
   * Fuer optionale wie obligatorische, wertlose wie wertbehaftete Optionen.
   */
  public String gibS(String arg, String defa) {
	  Object ergebnis= gibWertFuerArg(arg);
	  if (ergebnis instanceof String)
		  return (String)ergebnis;
	  else if (ergebnis instanceof String[])
		  return ((String[])ergebnis)[0];
	  else
		  return defa;
  }

  public String gibS(String option) {
	  return gibS(option,null);
  }

  public Integer gibI(String arg) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? null : ergebnis.equals("")?new Integer(0) : Integer.valueOf(ergebnis);
  }

  public Integer gibI(String arg, Integer defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?new Integer(0) : Integer.valueOf(ergebnis);
  }

  public int gibI(String arg, int defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?0 : Integer.parseInt(ergebnis);
  }

  public Double gibD(String arg) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? null : ergebnis.equals("")?new Double(0.) : Double.valueOf(ergebnis);
  }

  public Double gibD(String arg, Double defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?new Double(0.) : Double.valueOf(ergebnis);
  }

  public double gibD(String arg, double defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?0. : Double.parseDouble(ergebnis);
  }

  public Float gibF(String arg) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? null : ergebnis.equals("")?new Float(0.f) : Float.valueOf(ergebnis);
  }

  public Float gibF(String arg, Float defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?new Float(0.f) : Float.valueOf(ergebnis);
  }

  public float gibF(String arg, float defa) {
	  String ergebnis= gibS(arg,null);
	  return ergebnis==null ? defa : ergebnis.equals("")?0.f : Float.parseFloat(ergebnis);
  }

  public String[] gibSS(String arg, String[] defa) {
	  Object ergebnis= gibWertFuerArg(arg);
	  if (ergebnis instanceof String[])
		  return (String[]) ergebnis;
	  else if (ergebnis instanceof String ) {
		  return new String[] {(String)ergebnis};
	  } else
		  return defa;
	  }

  public String[] gibSS(String option) {
	  return gibSS(option,null);
  }

  /**
  * @param arg name der i-ten Option.
  * @return true gdw. der Wert der i-ten Option existiert und dabei kein
  * String ist. Ist sie nicht vorhanden, darf nicht auf den Wert geschlossen
  * werden.
  */
  public boolean gibB(String arg) {
      return gibWertFuerArg(arg) instanceof Boolean;
  }

  /**
  * @return true gdw. Argument (String-Schluessel) auf irgendeinen Wert (boolsch
  * oder String-)abgebildet wird.
  */
  public boolean esGibt(String arg) {
    return gibWertFuerArg(arg)!=null;
  }
  
  /**
  * @return true gdw. es ueberhaupt Optionen gibt.
  */
  public boolean esGibtWas() {
    return args2Werte_.size()>0;
  }
  
  public void usage() {
    Enumeration elems= usage_.elements();
    while (elems.hasMoreElements()) {
      SystemOut.println(elems.nextElement());
    }
  }

  public void usage(PrintStream stream) {
    Enumeration elems= usage_.elements();
    while (elems.hasMoreElements()) {
      stream.println(elems.nextElement());
    }
  }

  /**
  * @return true: wenn main()-args_ nicht zum Muster passen. Dann
  * also hat der User derartige Argumente uebergeben, denen kein auf der
  * kommandozeile verwendungswert zugewiesen wurde.<BR>
  *
  */
  private boolean pruefeAufUnbekannteOptionen() {
    boolean mankoo= false;
    for (int i=0; i<args_.length; i++) {
      String arg1= args_[i];
      if (arg1==null || istFrei(arg1)) continue;
      if (args2Werte_.get(arg1.substring(1))!=null) {
	  System.err.println("Duplicate option: "+arg1);
      } else {
	  System.err.println("Unknown option: "+arg1);
      }
      mankoo=true;
    }
    if (fehlerBuf_!=null) {
      System.err.println(fehlerBuf_.toString());
      mankoo= true;
    }
    return mankoo;
  }

  /**
   * Erkenne doppelte Deklaration der gleichen Option.
   * 
   * @param argName
   * @return true wenn Option mehrfach deklariert wurde.
   */
  private boolean optionSchonDefiniert(String argName) {
    String arg= casei_ ? argName.toLowerCase() : argName;
    if (params_.contains(arg)) {
      System.err.println("Duplicate definition of option: "+argName+".");
      return true;
    }
    params_.add(arg);
    return false;
  }

  public static
  void main(String[] argv) {
    MainArgs c= new MainArgs(argv,new int[]{5,12},true);
    c.nimm("MainArgs-main(), ein paar Pruefungen");
    c.nimm("");
    c.nimm("Die Optionen:");
    c.nimm("aow",true,true,"Attribut mit obligatorischem Wert",1);
    c.nimm("aw",true,false,"Attribut mit optionalem Wert",1);
    c.nimm("ab","Boolsches Attribut",1);
    c.gib("aow");
    c.gib("aw");
    c.gib("ab");
  }

  /**
   * @param assoz Array mit den Kommandozeilenargumenten
   * @param praef Array mit den Argumentpraefixen. Im Erfolgsfall steht hier nachher
   *        das zugehoerige Argument(nachgestellt).
   */
  public static int erkenneArgs(String[] assoz, String[] praef) {
      int erg= 0;
      for (int i= praef.length;i-->0;) {
	  int j;
	  for (j=0; j<assoz.length; j++) {
	      if (assoz[j].indexOf(praef[i]) == 0) {
		  praef[i]= assoz[j].substring(praef[i].length());
		  erg++;
		  break;
	      }
	  }
	  if (j == assoz.length) {
	      praef[i] = null;
	  }
      }
      return erg;
    }
}
