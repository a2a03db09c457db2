/*
 * Seals Serializable objects into SealedObject instances with a secret key derived once from a
 * keyword through Utils.gibSecretKeyDES, and opens them again with that same key. Two instances
 * built from the same keyword can therefore read each other's sealed objects. The key field is
 * part of this class's serialized form.
 */
package tw.tallavia;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/** Ein Siegler ist ein Security guy, der Objekte (versiegelt) versenden kann.
    Dazu hat er ein vorher vereinbartes Schluesselwort.
		*/
public class Siegler implements Serializable
{	private static final long serialVersionUID = 1;

	private SecretKey sk_;

	public Siegler(String keyword)
	{	sk_ = Utils.gibSecretKeyDES(keyword.getBytes());
	}

	public SealedObject versiegle(Serializable o)
	throws IOException,IllegalBlockSizeException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException
	{	Cipher cipher = Cipher.getInstance(sk_.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, sk_);
		return new SealedObject(o , cipher);
	}

	public Object entsiegle(SealedObject so)
	throws ClassNotFoundException,IOException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException
	{	return so.getObject(sk_);
	}

	public static void main(String[] args)
	{	for (int i=0;i<10;i++)
		try
		{	Siegler s = new Siegler("schl\u00fcsselchen");
			SealedObject so = s.versiegle("Hedda ist die Liebste!");
			System.out.println(s.entsiegle(so));
		}
		catch (Exception e) { e.printStackTrace(); }
	}

};
