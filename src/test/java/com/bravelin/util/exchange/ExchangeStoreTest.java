package com.bravelin.util.exchange;

import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.daemon.WHDEmailTicketDaemon;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An incoming-mail account of the Exchange type, on its own MariaDB database: the e-mail daemon's
 * run opens the account's store as EmailUtils.mailStoreForEmailAccount does for Exchange
 * (EwsSessionProxy under an ExchangeStore), reads the Inbox of the mailbox and makes tickets. The
 * mailbox is the connector stand-in's folder of .eml files (system property jec.mailbox.dir).
 */
public class ExchangeStoreTest {

	private static final String DB_NAME = "whd_t_exch";
	private static final String DESK = "helpdesk@desk.example";

	private static GreenMail _smtp;
	private static Path _mailboxes;
	private static File _inbox;

	@BeforeClass
	public static void setUpDatabaseAndAccount() throws Throwable {
		_mailboxes = Files.createTempDirectory("whd-t-exch");
		System.setProperty("jec.mailbox.dir", _mailboxes.toString());
		// The mailbox of the account: the part of its tickets address before "@".
		_inbox = new File(new File(_mailboxes.toFile(), "helpdesk"), "Inbox");
		_inbox.mkdirs();

		// The help desk's notifications go to a real SMTP server (GreenMail), not part of this test.
		_smtp = new GreenMail(new ServerSetup(_freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_smtp.start();

		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);

		// The incoming account of the Exchange type, as the e-mail set-up screen saves one.
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			server.setHost("127.0.0.1");
			server.setPort(_smtp.getSmtp().getPort());
			server.setUseSsl(0);
			server.setAuthTypeId(SmtpServer.SMTP_ANONYMOUS);
			server.setEmailAddress(DESK);
			EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(subscriber);
			account.setMailTicketsEmail(DESK);
			account.setEmailHost("exchange.desk.example");
			account.setMailTicketsProtocol(EmailAccount.EXCHANGE);
			account.setUseSsl(1);
			account.setUserName("DESK\\helpdesk");
			account.setPasswordDES("secret");
			account.setSmtpServer(server);
			account.setEmailEnabled(1);
			Preference preference = subscriber.preference();
			preference.setRejectUnknownMail(Preference.ACCEPT_UNKNOWN_MAIL);
			preference.setTicketAttachments(1);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_smtp != null) {
				_smtp.stop();
			}
			HelpDeskDatabaseScenario.finish();
		} finally {
			System.clearProperty("jec.mailbox.dir");
			if (_mailboxes != null) {
				try (Stream<Path> paths = Files.walk(_mailboxes)) {
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
	}

	@Before
	public void emptyInbox() {
		for (File f : _inbox.listFiles()) {
			f.delete();
		}
	}

	/** A message in the Exchange mailbox becomes a ticket with its attachment, and is moved out of the Inbox. */
	@Test
	public void testDaemonMakesTicketFromExchangeMailbox() throws Exception {
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The scanner in room 4 shows error E12.", "UTF-8");
		content.addBodyPart(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setContent("E12 at 09:14", "text/plain");
		file.setFileName("scanner.log");
		file.setDisposition(MimeBodyPart.ATTACHMENT);
		content.addBodyPart(file);
		_drop("Katherine Johnson <katherine@new.example>", "Scanner error E12", content);

		new WHDEmailTicketDaemon().run();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<JobTicket> tickets = MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>("Scanner error E12", "subject"));
			Assert.assertEquals(1, tickets.count());
			JobTicket ticket = tickets.objectAtIndex(0);
			Assert.assertEquals("katherine@new.example", ticket.clientReporter().email());
			Assert.assertTrue(ticket.questionText(), ticket.questionText().startsWith("The scanner in room 4 shows error E12."));
			NSArray<TicketAttachment> attachments = ticket.ticketAttachments();
			Assert.assertEquals(1, attachments.count());
			Assert.assertEquals("scanner.log", attachments.objectAtIndex(0).fileName());
			Assert.assertEquals("E12 at 09:14", new String(attachments.objectAtIndex(0).fileData().bytes(), StandardCharsets.US_ASCII));
		} finally {
			ec.unlock();
		}
		Assert.assertEquals("the processed message left the Inbox", 0, _inbox.listFiles().length);
		Assert.assertTrue("and went to Deleted Items", new File(_inbox.getParentFile(), "Deleted Items/Scanner_error_E12.eml").isFile());
	}

	/** An HTML-only message (the proxy reports an HTML body) becomes a ticket whose text has no markup. */
	@Test
	public void testHtmlOnlyMessageBecomesPlainTicketText() throws Exception {
		_drop("Dorothy Vaughan <dorothy@new.example>", "Badge reader", "<html><body><p>The <b>badge reader</b> at door 3 is dead.</p></body></html>");

		new WHDEmailTicketDaemon().run();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<JobTicket> tickets = MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>("Badge reader", "subject"));
			Assert.assertEquals(1, tickets.count());
			Assert.assertEquals("The badge reader at door 3 is dead.", tickets.objectAtIndex(0).questionText());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * The e-mail set-up's account check opens the same store and counts the Inbox: an empty Inbox
	 * passes, messages waiting there hold the account back until the settings are confirmed.
	 */
	@Test
	public void testSetupCheckHoldsAccountBackWhenInboxIsNotEmpty() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(_subscriber(ec));
			Assert.assertNull(EmailUtils.messageForAccountValidationFailure(account));

			_drop("Mary Jackson <mary@new.example>", "First waiting", "one");
			_drop("Mary Jackson <mary@new.example>", "Second waiting", "two");
			String message = EmailUtils.messageForAccountValidationFailure(account);
			Assert.assertNotNull(message);
			Assert.assertTrue(message, message.contains("Found 2 messages"));
			Assert.assertEquals(0, account.emailEnabled().intValue());
			Assert.assertEquals("the check reads, it does not take the messages", 2, _inbox.listFiles().length);
			ec.revert();
		} finally {
			ec.unlock();
		}
	}

	/** When the mailbox cannot be reached (no mailbox folder), the set-up check explains it with the server's name. */
	@Test
	public void testUnreachableServerGetsDescriptiveMessage() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		System.clearProperty("jec.mailbox.dir");
		try {
			EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(_subscriber(ec));
			String message = EmailUtils.messageForAccountValidationFailure(account);
			Assert.assertNotNull(message);
			Assert.assertTrue(message, message.startsWith("Can't connect to: https://exchange.desk.example/"));
			Assert.assertTrue(message, message.contains("unable to establish a connection with the Exchange Server 'exchange.desk.example'"));
		} finally {
			System.setProperty("jec.mailbox.dir", _mailboxes.toString());
			ec.unlock();
		}
	}

	// ----------------------------------------------------------------------------------------

	/** Writes a message into the mailbox's Inbox as an .eml file. */
	private static void _drop(String from, String subject, Object content) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(RecipientType.TO, new InternetAddress(DESK));
		message.setSubject(subject);
		message.setSentDate(new java.util.Date());
		if (content instanceof MimeMultipart) {
			message.setContent((MimeMultipart) content);
		} else if (((String) content).startsWith("<html>")) {
			message.setContent(content, "text/html; charset=UTF-8");
		} else {
			message.setText((String) content, "UTF-8");
		}
		message.saveChanges();
		try (OutputStream out = new FileOutputStream(new File(_inbox, subject.replaceAll("\\W", "_") + ".eml"))) {
			message.writeTo(out);
		}
	}

	private static Subscriber _subscriber(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
	}

	private static int _freePort() throws Exception {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
