/*
 * Splits a string at a single separator character, either one token at a time through nextToken or
 * all at once through toStringArray or toList. The read position p_ moves forward with each token,
 * while countTokens scans the whole string apart from that position. An empty string gives no
 * tokens, and the static helpers always build a tokenizer that does not merge separators.
 */
package tw.calnovan;

import java.util.ArrayList;
import java.util.List;

/*
* Ein StringTokenizer mit einem einzelnen Trennzeichen.
*
* Per Default verschwinden mehrfach aufeinanderfolgende Trenner <B>NICHT</B>,
* sondern liefern leere Tokens:
*
* Hokus##Pokus  ->  "Hokus", "", "Pokus"
*
* Mit dem optionalen boolean-Wert true werden aufeinanderfolgende Trenner
* zusammengefasst:
*
* Hokus##Pokus  ->  "Hokus", "Pokus"
*
* Ein Trenner am Ende liefert ein abschliessendes leeres Token.
* Durch <TT>reinit</TT> wird die Wiederbenutzbarkeit dieses Tokenizers
* sichergestellt.
*/
public
class TwStringTokenizer implements Cloneable {
    private String  s_;
    private int     len_;
    private char trenner_;
    /**
     * p_ is where the next token starts, and q_ is the separator that ended the last token.
     */
    private int p_=0;
    private int q_=0;
    private boolean trennerZus_=false;
    private boolean more_;

    public TwStringTokenizer(String s, char trennerZeichen) {
	    s_=s;
	    len_=s_.length();
	    trenner_=trennerZeichen;
	    // A lone ";" gives two empty tokens, but "" gives none.
	    more_ = len_>0;
    }

    public TwStringTokenizer(String s, char trennerZeichen,
        boolean aufeinanderfolgendeTrenner) {
	s_=s;
	len_=s_.length();
	trenner_= trennerZeichen;
	trennerZus_= aufeinanderfolgendeTrenner;
	more_= len_>0;
    }

    private TwStringTokenizer(String s, int len, char trenner,
				int p, int q, boolean trennerZus, boolean more) {
	s_ = s;
	len_ = len;
	trenner_ = trenner;
	p_ = p;
	q_ = q;
	trennerZus_ = trennerZus;
	more_ = more;
    }
    
    public Object clone() {
	return new TwStringTokenizer(s_,len_,trenner_,p_,q_,trennerZus_,more_);
    }

    public char gibTrenner()	{
	return trenner_;
    }	

    public boolean hasMoreTokens() {
	return more_;
    }

    public String nextToken(boolean trimmen) {
	if (!more_) return null;
	// A separator at the end leaves p_ at len_, so "a;" yields "a" and then one empty token.
	if (p_ == len_) {
	    more_ = false;
	    return new String("");
	}

	q_ = s_.indexOf(trenner_, p_);
	if (q_ < 0) {
	    more_ = false;
	    return (trimmen)?s_.substring(p_,len_).trim() :s_.substring(p_,len_);
	}
	String ergebnis = s_.substring(p_, q_);
	// bei aufeinanderfolgenden Trennern wird der Cursor so weit wie
	// nur geht geschoben.
	if (trennerZus_) {
	    // Only separators after the one found are skipped, so "Hokus##Pokus" yields "Hokus",
	    // "Pokus", but a leading separator still gives an empty first token.
	    while (q_<len_-1 && s_.charAt(q_+1)==trenner_) {
		    q_+=1;
	    }
	}
	// der ::naechste:: kann am Ende des strings stehen!
	p_ = q_ + 1;
	return (trimmen)?ergebnis.trim() :ergebnis;
    }

    public String nextToken() {
	return nextToken(false);
    }

    public int countTokens() {
	if (len_==0) return 0;
	int i=-1;
	int zaehler=1;
	// Counts separators plus one, with a merged run counting once, so "a##b" gives 3, or 2 when
	// merging.
	while ((i=s_.indexOf(trenner_,++i))>=0) {
	    if (trennerZus_) {
		while (i<len_-1 && s_.charAt(i+1)==trenner_) {
		    i+=1;
		}
	    }
	    zaehler+=1;
	}
	return zaehler;
    }

    public void reinit() {
	// This also sets more_ for an empty string, which then yields one empty token.
	q_=0;p_=0;more_=true;
    }
    
    public String [] toStringArray(boolean trimmen) {
	int anzahl = countTokens();
	// Empty input gives null here, while toList gives an empty list.
	if (anzahl==0) return null;
	String[] ergebnis=  new String[anzahl];
	for (int i=0;
		 hasMoreTokens();
		 ergebnis[i++]= nextToken(trimmen));
	return ergebnis;
    }

    public String [] toStringArray() {
	return toStringArray(false);
    }

    public static String [] toArray(String s, char trenner, boolean trimmen) {
	return new TwStringTokenizer(s,trenner).toStringArray(trimmen);
    }
    
    public static String [] toArray(String s, char trenner) {
	return new TwStringTokenizer(s,trenner).toStringArray(false);
    }

    public static List<String> toList(String s, char trenner, boolean trimmen) {
	return new TwStringTokenizer(s,trenner).toList(trimmen);
    }
    
    public static List<String> toList(String s, char trenner) {
	return new TwStringTokenizer(s,trenner).toList(false);
    }

    public List<String> toList(boolean trimmen) {
	    List<String> ergebnis = new ArrayList<String>();
	    while (hasMoreTokens()) {
		ergebnis.add(nextToken(trimmen));
	    }
	    return ergebnis;
    }

    public List<String> toList() {
	return toList(false);
    }
}
