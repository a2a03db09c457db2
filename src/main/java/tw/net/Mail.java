/*
 * Sends plain text mails over SMTP through javax.mail. setzeSMTPHost stores server and login in
 * static fields that every later sende call reads, so call it first. sende then builds a fresh
 * session for each mail from those fields and the system properties.
 */
package tw.net;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Verschickt einfache Text-Mails per SMTP (javax.mail).
		Der Port ist JavaMails eigene System-Property mail.smtp.port.
		*/
public class Mail
{	private static String host_, user_, pwd_;

	/** SMTP-Server fuer alle folgenden Mails; mit user wird angemeldet
			*/
	public static void setzeSMTPHost(String server , String user , String pwd)
	{	host_ = server;
		user_ = user;
		pwd_ = pwd;
	}

	public static void sende(String from , String to , String subject , String text) throws Exception
	{	Properties props = new Properties(System.getProperties());
		if (host_ != null) props.setProperty("mail.smtp.host" , host_);
		// A set user turns on SMTP AUTH, and the login is handed to Transport.send below. Without
		// a user the mail goes out unauthenticated.
		if (user_ != null) props.setProperty("mail.smtp.auth" , "true");
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(from));
		// InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
		msg.setRecipients(Message.RecipientType.TO , InternetAddress.parse(to));
		msg.setSubject(subject);
		msg.setText(text);
		if (user_ != null)
			Transport.send(msg , user_ , pwd_);
		else
			Transport.send(msg);
	}

};
