/*
 * Builds the version banner: product name, number, release date and an author line, followed by a
 * licence line. tmp() reads the bytes of a class resource, decrypts them with a key built from
 * three class names, takes the text between the first and second four-space separators as the
 * licensee, and caches it in the static tmp_. A missing licensee adds an evaluation note; a
 * licensee is shown only when the object was made with true.
 */
package tw.net.solnovik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Version
{
    private boolean showLicensee_ = false;
    static final String name_ = "OCSelot";
    static final String nr_ = "1.5.1";
    static final String zeit_ = "Jun 10, 2006";

    private java.lang.StringBuffer buf_ = new java.lang.StringBuffer();

    static private String tmp_ = null;

    Version(boolean showLicensee)
    {
        showLicensee_ = showLicensee;
    }
    Version()
    {

    }

    @Override
    public String toString()
    {
        final String verInfo;
        // buf_ is reused by every call on this instance, so the lock keeps concurrent calls from
        // mixing their text.
        synchronized(buf_)
        {
            buf_.setLength(0);
            buf_.append(Version.name_).append(" ");
            buf_.append(Version.nr_).append(" (");
            buf_.append(Version.zeit_).append(") - Erik Beispiel // Software-Development");

            final String pw = tmp();

            if(pw == null || pw.equals("")) buf_.append("\nEvaluation version (limited remote use)");
            else if(showLicensee_) buf_.append("\nLicensed for " + pw);

            verInfo = buf_.toString();
        }
        return verInfo;
    }

    /**
     * The result is cached in tmp_, including "" when no separator is found, so the resource is
     * read and decrypted at most once after a successful pass.
     */
    static String tmp()
    {
        if(tmp_ == null)
        {
            InputStream inp = null;
            try
            {
                inp = Version.class.getResourceAsStream("OCSServer$1.class");

                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int size;
                while((size = inp.read(buffer)) != -1) output.write(buffer, 0, size);

                // The key is the toString of three classes, e.g. "class
                // tw.net.solnovik.OCSClassProxy...". Renaming or moving any of them changes the key.
                final String schluessel = OCSClassProxy.class.toString() + OCSInterfaceProxy.class.toString() + OCSCall.class.toString();//3 Klassen werden verknüpft, diese Kombination sollte immer gleichbleiben

                final String orig = new String(tw.tallavia.Utils.entschluessle(output.toByteArray(), schluessel));

                final String ende = "    ";

                // Example "xx    Name    yy": the text after the first separator is trimmed to
                // "Name    yy", and the part before the next separator gives "Name".
                int ix = orig.indexOf(ende);
                if(ix < 0)
                {
                    tmp_ = "";
                    return "";
                }

                final String rest = orig.substring(ix + ende.length()).trim();//alles bis zum ersten Trenner wird ignoriert

                ix = rest.indexOf(ende);

                if(ix < 0)
                {
                    tmp_ = "";
                    return "";
                }

                tmp_ = rest.substring(0, ix).trim();
            }
            catch(Exception e)
            {
                // Any exception here, including a missing resource, ends the whole JVM with status
                // 1.
                System.err.println("Fatal error, license file has been tampered with, quitting!");
                System.exit(1);
            }
            finally
            {
                if(inp != null) try{inp.close();}catch(IOException ex){}
            }

        }
        return tmp_;
    }
}
