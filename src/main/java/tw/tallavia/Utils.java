/*
 * Derives DES or DESede keys from arbitrary keyword bytes and uses them to encrypt and decrypt
 * byte arrays, with a command-line entry that streams a file through the cipher. gibBytesFuerKey
 * stretches the keyword by repetition or folds it by XOR to exactly 8 or 24 bytes, and
 * gibSecretKeyDES chooses which length to use. Every cipher path here gets its key from
 * gibSecretKeyDES, so one keyword always yields one key. verschluessleSIM is a separate plain XOR
 * of text bytes with keyword bytes.
 */
package tw.tallavia;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tw.U;
import tw.calnovan.MainArgs;

public class Utils
{	private static byte[] gibBytesFuerKey(byte[] vor , int n)
	{	byte[] nach = new byte[n];
		int v,c;
		for (v=c=0; c<n; v++,c++)
		{ if (v==vor.length) v=0;
			nach[c] = vor[v];
		}
		// ueberzaehlige Bytes des Schluessels werden hineingeXORt
		if (v==n)
		{ for (c=0; v<vor.length; c++,v++)
			{ if (c==nach.length) c=0;
				nach[c] ^= vor[v];
			}
		}
		return nach;
	}

	private static byte[] gibBytesFuerKey(String schl , int n) { return gibBytesFuerKey(schl.getBytes() , n); }
	private static byte[] praepariereKeyFuerTripleDES(byte[] schl  ) { return gibBytesFuerKey(schl , 24); }
	private static byte[] praepariereKeyFuerDES      (byte[] schl  ) { return gibBytesFuerKey(schl , 8); }

	/**
	 * Keywords of 9 or more bytes give a 24-byte DESede key, and 1 to 8 bytes give an 8-byte DES
	 * key. Example: "geheim" has 6 bytes and becomes the DES key bytes "geheimge".
	 */
	static SecretKey gibSecretKeyDES(byte[] schl)
	{	return (schl.length > 8
					? new SecretKeySpec(praepariereKeyFuerTripleDES(schl) , "DESede")
					: new SecretKeySpec(praepariereKeyFuerDES      (schl) , "DES")
					);
	}

	/**
	 * mode chooses the direction, and a fresh Cipher is created and initialised on every call.
	 */
	private static byte[] verkrypte(byte[] plain , byte[] schl , int mode)
	throws NoSuchAlgorithmException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException,NoSuchPaddingException
	{	SecretKey k = gibSecretKeyDES(schl);
		Cipher c = Cipher.getInstance(k.getAlgorithm()); // might throw NoSuchAlgorithmException
		c.init(mode , k); // might throw InvalidKeyException
		return c.doFinal(plain); // might throw IllegalBlockSizeException or BadPaddingException
	}

	public static byte[] verschluessle(byte[] plain , String schl)
	throws NoSuchAlgorithmException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException,NoSuchPaddingException
	{	return verkrypte(plain , schl.getBytes() , Cipher.ENCRYPT_MODE);
	}

	public static byte[] verschluessle(String plain , String schl)
	throws NoSuchAlgorithmException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException,NoSuchPaddingException
	{	return verkrypte(plain.getBytes() , schl.getBytes() , Cipher.ENCRYPT_MODE); // might throw ...
	}

	public static byte[] entschluessle(byte[] cypher , String schl)
	throws NoSuchAlgorithmException,InvalidKeyException,IllegalBlockSizeException,BadPaddingException,NoSuchPaddingException
	{	return verkrypte(cypher , schl.getBytes() , Cipher.DECRYPT_MODE); // might throw ...
	}

	public static byte[] verschluessleSIM(String plain , String schl) throws Exception
	{	byte[] plainBytes = plain.getBytes();
		byte[] schlBytes = schl.getBytes();
		int pi=0;
		for (int si=0; pi<plainBytes.length; si++,pi++)
		{ if (si >= schlBytes.length) si = 0;
			plainBytes[pi] ^= schlBytes[si];
		}
		return plainBytes;
	}



	/** 1.Muster:  verschlüssele aus der Datei am Argument -in (bzw. -io) nach -out oder System.out
		@param args [-enc] & [-dec] & -key geheim & (-io datei | (-in datei & -out datei))
		*/
	public static void main(String[] args)
	{	MainArgs ma = new MainArgs(args);
		ma.nimm("tw.tallavia.Utils:");
		ma.nimm("enc" , "encrypt / verschluesseln?" , 1);
		ma.nimm("dec" , "decrypt / entschluesseln?" , 1);
		ma.nimm("key" , true,true , "das Schluesselwort" , 1);
		ma.nimm("in" , true,true , "Datei, aus der gelesen wird" , 1);
		ma.nimm("out" , true,true , "Datei, in die geschrieben wird" , 1);
		ma.nimm("io" , true,true , "Datei, aus der gelesen UND in die geschrieben wird" , 1);
		ma.nimm("h" , "Hilfe");
		ma.nimm("?" , "Hilfe");
		if (ma.gibB("h") || ma.gibB("?"))
			ma.usage();
		else
		{	String datein = ma.gibS("in");
			String dateiaus = ma.gibS("out");
			String iodatei = ma.gibS("io");
			// -io overrides both -in and -out, so input and output are one file.
			if (iodatei != null)
				datein = dateiaus = iodatei;
			String schl = ma.gibS("key");
			if (datein == null || schl == null)
				ma.usage();
			else
			{ boolean decrypt = !ma.gibB("enc");
				// The direction depends only on -enc: without it, the file is decrypted.
				SecretKey k = gibSecretKeyDES(schl.getBytes());
				try
				{ Cipher c = Cipher.getInstance(k.getAlgorithm()); // might throw NoSuchAlgorithmException
					c.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE , k); // might throw InvalidKeyException
					// The whole file is read into memory before the output stream opens, so with
					// -io the file can be overwritten after it has been read.
					byte[] datBytes = U.io.gibInhaltBinaer(new File(datein)); // might throw IOException
					// Without -out the cipher stream wraps System.out, and closing it below also
					// closes System.out.
					CipherOutputStream cos = (dateiaus != null ? new CipherOutputStream(new FileOutputStream(dateiaus) , c) // might throw FileNotFoundException
					                                           : new CipherOutputStream(System.out , c)
					                         );
					cos.write(datBytes);
					// close finishes the cipher and writes the last padded block; without it the
					// output would lack its final block.
					cos.close();
				}
				catch (Exception e)
				{ System.err.println(e);
				}
			}
		}
	}

	/** 2.Muster:  verschlüssele "Ach ja, das ist der Beispieltext."
		@param schl das Schluesselwort
		*/
	public static void test(String schl)
	{	try
		{ byte[] ver = verschluessle("Ach ja, das ist der Beispieltext." , schl);
			// The ciphertext is turned into a String only for display; decryption uses the
			// original byte array ver.
			System.out.println("verschl\u00fcsselt: " + new String(ver));
			String ent = new String(entschluessle(ver , schl));
			System.out.println("und wieder entschl\u00fcsselt: " + ent);
		}
		catch (Exception e) { System.err.println(e); }
	}

};
