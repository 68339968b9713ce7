/*
 * Sends an HTML email over SMTP with settings loaded from logsender.properties in the
 * KONY_CONFIG_HOME directory. Mail goes to the given recipients, or to the configured list when
 * null is passed, as the two-argument overload does. It returns true once sent and false when the
 * settings file can't be read or a MessagingException is thrown.
 */
package welterio.kony.mw;

import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public abstract class MailManager {

	private static final Logger LOG = Logger.getLogger(MailManager.class);

	public static Boolean sendMail(String subject, String body) {
		return sendMail(subject, body, null);
	}
	
	public static Boolean sendMail(String subject, String body, String mailto) {
		Properties mailProps = new Properties();
		try {
			Debug.log("Loading mail connection properties");
			FileInputStream fis = new FileInputStream(System.getenv("KONY_CONFIG_HOME") + "/logsender.properties");
			try {
				mailProps.load(fis);
			} finally {
				fis.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Failure is only seen through the false return and the stack trace.
			return false;
		}
		// mailto is a comma-separated address list that InternetAddress.parse turns into TO
		// recipients below.
		String recipients=mailto != null ? mailto : mailProps.getProperty("mail.smtp.recipients");
		String from=mailProps.getProperty("mail.smtp.from");
		
		try {
			Debug.log("setting mail properties");
			// Create a mail session
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.host", mailProps.getProperty("mail.smtp.host"));
			if (mailProps.getProperty("mail.smtp.auth") != null)
				props.put("mail.smtp.auth", false);
			// Without a configured port, JavaMail falls back to its default SMTP port.
			if (mailProps.getProperty("mail.smtp.port") != null)
				props.put("mail.smtp.port", mailProps.getProperty("mail.smtp.port"));

			Session mailSession = Session.getInstance(props);

			// Construct the mail message
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			message.setFrom(new InternetAddress(from));
	
			message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));

			// A mixed multipart holding one text/html part carries the body.
			Multipart multipart = new MimeMultipart("mixed");
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(body,"text/html");
			multipart.addBodyPart(messageBodyPart);
			 
			// Add the multipart to the message
			message.setContent(multipart);
			// Updates the message headers to match the content before sending.
			message.saveChanges();

			Transport transport = mailSession.getTransport("smtp");
			
			// Credentials are passed only when mail.smtp.auth equals true, ignoring case; any
			// other value connects without login to the session's host.
			if ("true".equalsIgnoreCase(mailProps.getProperty("mail.smtp.auth")))
				transport.connect(mailProps.getProperty("mail.smtp.host"), mailProps.getProperty("mail.smtp.user"),
						mailProps.getProperty("mail.smtp.pwd"));
			else
				transport.connect();
			
			System.out.println("Sending SMTP feedback message...");
			
			try {
				// Closing in finally releases the SMTP connection even when sending fails.
				transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
			} finally {
				transport.close();
			}
			
			return true;

		} catch (MessagingException mex) {
			Debug.log("Exception occurred sending mail: " + mex.getMessage());
			mex.printStackTrace();

			return false;
		}
	}
}
