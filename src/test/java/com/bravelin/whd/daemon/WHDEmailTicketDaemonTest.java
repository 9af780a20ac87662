package com.bravelin.whd.daemon;

import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.InvalidEmailReceipt;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.TicketAttachment;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;


import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The e-mail daemon against a real mail server (GreenMail: SMTP, POP3 and IMAP on free ports of
 * 127.0.0.1) and its own MariaDB database: the SMTP server and incoming account records are filled
 * in as the set-up screens save them, mail is sent to the help desk's address, and the daemon's
 * run (WHDEmailTicketDaemon.run, as its timer calls it) reads the mailbox and writes tickets,
 * clients, notes and attachments, and sends its notifications over SMTP.
 */
public class WHDEmailTicketDaemonTest {

	private static final String DB_NAME = "whd_t_mail";
	private static final String DESK = "helpdesk@desk.example";
	private static final String ADMIN = "admin@desk.example";

	private static GreenMail _greenMail;
	private static ServerSetup _smtp;
	private static int _pop3Port;
	private static int _imapPort;

	@BeforeClass
	public static void setUpServers() throws Throwable {
		_smtp = new ServerSetup(_freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		_pop3Port = _freePort();
		_imapPort = _freePort();
		_greenMail = new GreenMail(new ServerSetup[] { _smtp, new ServerSetup(_pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(_imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		_greenMail.start();
		_greenMail.setUser(DESK, "helpdesk", "secret");

		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);

		// The outgoing server and the incoming account, as the e-mail set-up screens save them.
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			server.setHost("127.0.0.1");
			server.setPort(_smtp.getPort());
			server.setUseSsl(0);
			server.setAuthTypeId(SmtpServer.SMTP_ANONYMOUS);
			server.setEmailAddress(DESK);
			EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(subscriber);
			account.setMailTicketsEmail(DESK);
			account.setEmailHost("127.0.0.1");
			account.setMailTicketsProtocol(EmailAccount.MailProtocol.POP3.id);
			account.setPort(_pop3Port);
			account.setUseSsl(0);
			account.setUserName("helpdesk");
			account.setPasswordDES("secret");
			account.setSmtpServer(server);
			account.setEmailEnabled(1);
			Preference preference = subscriber.preference();
			preference.setRejectUnknownMail(Preference.ACCEPT_UNKNOWN_MAIL);
			preference.setTicketAttachments(1);
			preference.setAllowTicketReplies(1);
			Tech.defaultAdministratorForSubscriber(ec, subscriber).setEmail(ADMIN);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
		// The monitor is one per process and may remember another test class's database: one
		// check here takes this database's count, as a daemon's first run does.
		try {
			DaemonMonitor.monitor().performDaemonSingletonCheck();
		} catch (DaemonMonitor.MultipleDaemonsException e) {
			// expected once when an earlier test class ran a daemon
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_greenMail != null) {
				_greenMail.stop();
			}
			HelpDeskDatabaseScenario.finish();
		} finally {
		}
	}

	/** A mail from an unknown sender (unknown senders accepted) becomes a ticket of a new client, with its attachment. */
	@Test
	public void testNewMailBecomesTicketOfNewClientWithAttachment() throws Exception {
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The printer on floor 2 is jammed.\nPlease help.", "UTF-8");
		content.addBodyPart(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setContent("paper jam in tray 2", "text/plain");
		file.setFileName("printer.log");
		file.setDisposition(MimeBodyPart.ATTACHMENT);
		content.addBodyPart(file);
		_send("Grace Hopper <grace@new.example>", "Printer jammed", content);

		_runDaemon();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = _onlyTicketWithSubject(ec, "Printer jammed");
			Client client = ticket.clientReporter();
			Assert.assertEquals("grace@new.example", client.email());
			Assert.assertEquals("Hopper", client.lastName());
			Assert.assertTrue(ticket.questionText(), ticket.questionText().startsWith("The printer on floor 2 is jammed."));
			Assert.assertEquals(ticket.subscriber().preference().statusTypeOpen(), ticket.statustype());
			NSArray<TicketAttachment> attachments = ticket.ticketAttachments();
			Assert.assertEquals(1, attachments.count());
			Assert.assertEquals("printer.log", attachments.objectAtIndex(0).fileName());
			Assert.assertEquals("paper jam in tray 2", new String(attachments.objectAtIndex(0).fileData().bytes(), StandardCharsets.US_ASCII));
		} finally {
			ec.unlock();
		}
		Assert.assertEquals("the daemon empties the mailbox", 0, _greenMail.getManagers().getImapHostManager()
				.getInbox(_greenMail.getManagers().getUserManager().getUser("helpdesk")).getMessageCount());
	}

	/**
	 * An attachment over the size limit (Preference maxAttachmentSize, 1 MB) is left out with a
	 * history entry and stored nowhere, the other attachment is kept. The data (1.2 MB, sent
	 * 7bit) passes the first estimate from the encoded size, so the limit is found on the data.
	 */
	@Test
	public void testOversizedAttachmentIsLeftOut() throws Exception {
		StringBuilder log = new StringBuilder();
		while (log.length() < 1200000) {
			log.append("one line of a long log file\n");
		}
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Logs attached.", "UTF-8");
		content.addBodyPart(text);
		MimeBodyPart big = new MimeBodyPart();
		big.setText(log.toString(), "us-ascii");
		big.setHeader("Content-Transfer-Encoding", "7bit");
		big.setFileName("big.log");
		big.setDisposition(MimeBodyPart.ATTACHMENT);
		content.addBodyPart(big);
		MimeBodyPart small = new MimeBodyPart();
		small.setContent("small log", "text/plain");
		small.setFileName("small.log");
		small.setDisposition(MimeBodyPart.ATTACHMENT);
		content.addBodyPart(small);
		_send("Grace Hopper <grace@new.example>", "Server logs", content);

		_runDaemon();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = _onlyTicketWithSubject(ec, "Server logs");
			Assert.assertEquals(new NSArray<String>("small.log"), ticket.ticketAttachments().valueForKey("fileName"));
			Assert.assertEquals("no attachment row without its ticket", 0,
					MDSDatabaseUtils.objectsMatchingValues(ec, TicketAttachment.class, new NSDictionary<String, Object>("big.log", "fileName")).count());
			String history = ticket.historyentries().valueForKey("entryText").toString();
			Assert.assertTrue(history, history.matches("(?s).*'big\\.log \\(1\\.\\d+ MB\\)' rejected because it exceeded the size limit of 1 MB.*"));
		} finally {
			ec.unlock();
		}
	}

	/** A known client's mail becomes a ticket, and the client's notification goes out over SMTP with the ticket and reply markers. */
	@Test
	public void testNewTicketNotificationReachesClientOverSmtp() throws Exception {
		_newClient("ada@known.example", "Ada", "Lovelace");

		_send("Ada Lovelace <ada@known.example>", "VPN refuses my password", "Since this morning the VPN refuses my password.");
		_runDaemon();

		int ticketId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = _onlyTicketWithSubject(ec, "VPN refuses my password");
			Assert.assertEquals("Lovelace", ticket.clientReporter().lastName());
			ticketId = ticket.jobTicketId().intValue();
		} finally {
			ec.unlock();
		}
		List<MimeMessage> mails = _receivedBy("ada@known.example", 1);
		Assert.assertEquals(1, mails.size());
		MimeMessage mail = mails.get(0);
		Assert.assertTrue(mail.getSubject(), mail.getSubject().contains("Ticket " + ticketId));
		Assert.assertEquals(DESK, ((InternetAddress) mail.getFrom()[0]).getAddress());
		String body = _text(mail);
		Assert.assertTrue(body, body.contains("Since this morning the VPN refuses my password."));
		Assert.assertTrue(body, body.contains("TlCKET " + ticketId));
	}

	/** With the outgoing server down the ticket is still made from the mail; only the notification is missing. */
	@Test
	public void testTicketIsKeptWhenSmtpServerIsDown() throws Exception {
		_setSmtpPort(_freePort());
		try {
			_send("Ada Lovelace <ada@smtpdown.example>", "Scanner offline", "The scanner is offline.");
			_runDaemon();
		} finally {
			_setSmtpPort(_smtp.getPort());
		}

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = _onlyTicketWithSubject(ec, "Scanner offline");
			Assert.assertEquals("ada@smtpdown.example", ticket.clientReporter().email());
		} finally {
			ec.unlock();
		}
		Assert.assertEquals(0, _receivedBy("ada@smtpdown.example", 0).size());
	}

	/** A reply read over IMAP, its subject naming the ticket, becomes a client note without the quoted earlier mail. */
	@Test
	public void testReplyOverImapBecomesNoteOnItsTicket() throws Exception {
		int ticketId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Client client = _newClient("alan@known.example", "Alan", "Turing");
			JobTicket ticket = _newTicket(ec, MDSUtils.localInstanceOfObject(ec, client), "Monitor flickers");
			ec.saveChanges();
			ticketId = ticket.jobTicketId().intValue();
		} finally {
			ec.unlock();
		}

		_setAccountProtocol(EmailAccount.MailProtocol.IMAP, _imapPort);
		try {
			_send("Alan Turing <alan@known.example>", "Re: Ticket " + ticketId + " Monitor flickers",
					"A new cable fixed it.\n\nOn Monday the help desk wrote:\n> TlCKET " + ticketId + "\n> Monitor flickers\n> TlCKET\n");
			_runDaemon();
		} finally {
			_setAccountProtocol(EmailAccount.MailProtocol.POP3, _pop3Port);
		}

		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec2, ticketId);
			NSArray<ClientNote> notes = ticket.clientnotes();
			Assert.assertEquals(1, notes.count());
			Assert.assertEquals("A new cable fixed it.", notes.objectAtIndex(0).noteText());
			Assert.assertEquals("Turing", notes.objectAtIndex(0).client().lastName());
			Assert.assertEquals("no new ticket for the reply", 0,
					MDSDatabaseUtils.objectsMatchingValues(ec2, JobTicket.class, new NSDictionary<String, Object>("Re: Ticket " + ticketId + " Monitor flickers", "subject")).count());
		} finally {
			ec2.unlock();
		}
	}

	/** A tech's action mail (TechUpdate with status and minutes worked) closes the ticket with a billed tech note and tells the client. */
	@Test
	public void testTechUpdateByMailClosesTicketWithBilledNote() throws Exception {
		Client client = _newClient("barbara@known.example", "Barbara", "Liskov");
		int ticketId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			JobTicket ticket = _newTicket(ec, MDSUtils.localInstanceOfObject(ec, client), "Laptop battery swollen");
			ticket.setClientTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			ec.saveChanges();
			ticketId = ticket.jobTicketId().intValue();
		} finally {
			ec.unlock();
		}

		_send("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechUpdate Status=Closed MinutesWorked=45", "Replaced the battery.");
		_runDaemon();

		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec2, ticketId);
			Assert.assertEquals("Closed", ticket.statustype().statusTypeName());
			NSArray<TechNote> notes = ticket.technotes();
			Assert.assertEquals(1, notes.count());
			Assert.assertEquals("Replaced the battery.", notes.objectAtIndex(0).noteText());
			Assert.assertEquals(45, notes.objectAtIndex(0).billingMinutes().intValue());
		} finally {
			ec2.unlock();
		}
		List<MimeMessage> mails = _receivedBy("barbara@known.example", 1);
		Assert.assertEquals(1, mails.size());
		Assert.assertTrue(mails.get(0).getSubject(), mails.get(0).getSubject().contains("Ticket " + ticketId));
	}

	/**
	 * A tech's hidden update by mail (Hidden=Yes, EmailClient=No) becomes a hidden note and no
	 * mail to the client; his TechDelete mail then deletes the ticket.
	 */
	@Test
	public void testTechHiddenUpdateAndDeleteByMail() throws Exception {
		Client client = _newClient("edsger@known.example", "Edsger", "Dijkstra");
		int ticketId = _savedTicket(client, "Goto considered harmful", null);

		_send("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechUpdate Hidden=Yes EmailClient=No", "Asked the vendor for a patch.");
		_runDaemon();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			Assert.assertEquals(1, ticket.technotes().count());
			TechNote note = (TechNote) ticket.technotes().objectAtIndex(0);
			Assert.assertEquals("Asked the vendor for a patch.", note.noteText());
			Assert.assertTrue(note.isHidden());
			Assert.assertEquals(0, ticket.deleted().intValue());
		} finally {
			ec.unlock();
		}
		Assert.assertEquals(0, _receivedBy("edsger@known.example", 0).size());

		_send("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechDelete", "");
		_runDaemon();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Assert.assertEquals(1, JobTicket.refreshedJobTicketForId(ec, ticketId).deleted().intValue());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * A tech's update mail that reassigns the ticket to an address no tech has is refused as a
	 * whole: he is told why, and the ticket keeps its status and gets no note, also when the next
	 * mail of the same run (a new ticket) is saved after it.
	 */
	@Test
	public void testTechUpdateReassigningToUnknownTechIsRefused() throws Exception {
		Client client = _newClient("fran.a@known.example", "Fran", "Allen");
		int ticketId = _savedTicket(client, "Optimizer too slow", null);

		_send("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechUpdate Status=Closed Reassign=nobody@desk.example", "Handing this over.");
		_send("Fran Allen <fran.a@known.example>", "Keyboard missing keys", "Two keys are missing.");
		_runDaemon();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			Assert.assertEquals(ticket.subscriber().preference().statusTypeOpen(), ticket.statustype());
			Assert.assertEquals(0, ticket.technotes().count());
		} finally {
			ec.unlock();
		}
		MimeMessage reply = null;
		for (MimeMessage m : _receivedBy(ADMIN, 1)) {
			if (("ERROR: Unable to update Ticket " + ticketId).equals(m.getSubject())) {
				reply = m;
			}
		}
		Assert.assertNotNull("no error reply", reply);
		Assert.assertTrue(_text(reply), _text(reply).contains("\"nobody@desk.example\" could not be found in the tech database"));
	}

	/**
	 * The addresses a tech copies on his update mail join the ticket's tech cc list (which then
	 * gets the update), also when they are copied at once (Preference immediatelyCopyNewEmailCcs);
	 * the client's cc list is left as it was.
	 */
	@Test
	public void testCcOfTechUpdateMailJoinsTechCcList() throws Exception {
		Client client = _newClient("john.b@known.example", "John", "Backus");
		int ticketId = _savedTicket(client, "Fortran compiler license", null);
		_setImmediatelyCopyCcs(1);
		try {
			MimeMessage message = _message("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechUpdate", "Renewal ordered.");
			message.setRecipient(RecipientType.CC, new InternetAddress("purchasing@known.example"));
			Transport.send(message);
			_runDaemon();
		} finally {
			_setImmediatelyCopyCcs(0);
		}

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			Assert.assertEquals("Renewal ordered.", ((TechNote) ticket.technotes().objectAtIndex(0)).noteText());
			Assert.assertEquals("purchasing@known.example", ticket.ccAddressesForTech());
			Assert.assertNull(ticket.ccAddressesForClient());
		} finally {
			ec.unlock();
		}
		Assert.assertEquals(1, _receivedBy("purchasing@known.example", 2).stream().filter(m -> {
			try {
				return m.getSubject().contains("Ticket " + ticketId);
			} catch (Exception e) {
				return false;
			}
		}).count());
	}

	/**
	 * The client's notification of a tech's update offers the e-mail action links (Preference
	 * emailActionLinks): a mail as its "Add Note" mailto link addresses it (to the help desk,
	 * with the link's subject), the client's text in place of the template, makes his note.
	 */
	@Test
	public void testClientFollowsAddNoteLinkOfNotification() throws Exception {
		Client client = _newClient("ken.i@known.example", "Kenneth", "Iverson");
		int ticketId = _savedTicket(client, "APL keyboard", null);
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			_subscriber(ec).preference().setEmailActionLinks(1);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}

		_send("Admin <" + ADMIN + ">", "Ticket=" + ticketId + " Action=TechUpdate", "Please try the spare keyboard.");
		_runDaemon();
		List<MimeMessage> notifications = _receivedBy("ken.i@known.example", 1);
		Assert.assertEquals(1, notifications.size());
		String html = _part(notifications.get(0), "text/html");
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a class=\"addClientNote\" href=\"mailto:([^\"?]+)\\?subject=([^\"&]+)&").matcher(html);
		Assert.assertTrue(html, link.find());
		Assert.assertEquals(DESK, link.group(1));
		String subject = java.net.URLDecoder.decode(link.group(2).replace("+", "%2B"), "UTF-8");
		Assert.assertEquals("Ticket:" + ticketId + " Action:Update", subject);

		_send("Kenneth Iverson <ken.i@known.example>", subject, "The spare keyboard works.");
		_runDaemon();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<ClientNote> notes = JobTicket.refreshedJobTicketForId(ec, ticketId).clientnotes();
			Assert.assertEquals(1, notes.count());
			Assert.assertEquals("The spare keyboard works.", notes.objectAtIndex(0).noteText());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * A client acts on his tickets by mail: rejecting a resolution adds his note, confirming it
	 * closes the ticket; cancelling (allowed by the preference) cancels his other ticket.
	 */
	@Test
	public void testClientRejectsConfirmsAndCancelsByMail() throws Exception {
		Client client = _newClient("niklaus@known.example", "Niklaus", "Wirth");
		int resolvedId = _savedTicket(client, "Compiler crashes", "resolved");
		int otherId = _savedTicket(client, "Keyboard sticky", null);
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			_subscriber(ec).preference().setEnableTktCancellationByClient(0);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}

		_send("Niklaus Wirth <niklaus@known.example>", "Ticket=" + resolvedId + " Action=RejectResolution", "It still crashes on Pascal input.");
		_send("Niklaus Wirth <niklaus@known.example>", "Ticket=" + otherId + " Action=Cancel", "");
		_runDaemon();
		_send("Niklaus Wirth <niklaus@known.example>", "Ticket=" + resolvedId + " Action=ConfirmResolution", "");
		_runDaemon();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket resolved = JobTicket.refreshedJobTicketForId(ec, resolvedId);
			Assert.assertEquals(new NSArray<String>("It still crashes on Pascal input."), resolved.clientnotes().valueForKey("noteText"));
			Assert.assertTrue(resolved.statustype().statusTypeName(), resolved.statustype().isClosedStatusType());
			Assert.assertNotNull(resolved.closeDate());
			JobTicket other = JobTicket.refreshedJobTicketForId(ec, otherId);
			Assert.assertEquals(_subscriber(ec).preference().statusTypeCancelled(), other.statustype());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * A client's update by mail (Action=Update) becomes his note; the copy for the ticket's client
	 * cc list is the cc message (whose ticket it is, and the note), and the assigned tech, who
	 * asked for client updates with SMS on for the ticket's priority, also gets the short SMS
	 * text at his SMS address.
	 */
	@Test
	public void testClientUpdateByMailReachesCcListAndTechSms() throws Exception {
		Client client = _newClient("grace.m@known.example", "Grace", "Murray");
		int ticketId = _savedTicket(client, "Printer queue stuck", null);
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			ticket.setPrioritytype(ticket.subscriber().preference().defaultPriority());
			ticket.preference().setClientCCEnabled(1);
			ticket.setCcAddressesForClient("boss.m@known.example");
			ticket.setSendToClientCcList(1);
			Tech admin = ticket.clientTech();
			admin.setEmailOnTicketUpdate(1);
			admin.setSmsEnabled(1);
			admin.setSmsEmail("5550100@sms.example");
			admin.setSmsThresholdPriority(ticket.prioritytype());
			ec.saveChanges();
		} finally {
			ec.unlock();
		}

		_send("Grace Murray <grace.m@known.example>", "Ticket=" + ticketId + " Action=Update", "The queue is stuck again since 9:00.");
		_runDaemon();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			Assert.assertEquals(new NSArray<String>("The queue is stuck again since 9:00."), ticket.clientnotes().valueForKey("noteText"));
			Tech admin = ticket.clientTech();
			admin.setEmailOnTicketUpdate(0);
			admin.setSmsEnabled(0);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
		List<MimeMessage> copies = _receivedBy("boss.m@known.example", 1);
		Assert.assertEquals(1, copies.size());
		String copy = _text(copies.get(0));
		Assert.assertTrue(copy, copy.contains("Client: Grace Murray"));
		Assert.assertTrue(copy, copy.contains("The queue is stuck again since 9:00."));
		List<MimeMessage> sms = _receivedBy("5550100@sms.example", 1);
		Assert.assertEquals(1, sms.size());
		String smsText = _text(sms.get(0)).trim();
		Assert.assertTrue(smsText, smsText.length() > 0 && smsText.length() < 400 && !smsText.contains("<"));
	}

	/**
	 * An approver's vote arrives by mail as the approval request's mailto link writes it
	 * (Action:ApproveTicket VisibleToRequester:YES VoteID:n): the vote and its explanation are
	 * stored, the explanation becomes a note the requester sees, and the one-step approval is
	 * granted and mailed to the requester.
	 */
	@Test
	public void testApprovalVoteByMail() throws Exception {
		Client requester = _newClient("barbara.r@known.example", "Barbara", "Ryder");
		Client approver = _newClient("fran@known.example", "Frances", "Allen");
		int ticketId = _savedTicket(requester, "New laptop", null);
		Number voteId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			ApprovalProcess process = new ApprovalProcess();
			ec.insertObject(process);
			process.setSubscriber(ticket.subscriber());
			process.setSubscriberId(ticket.subscriberId());
			process.setName("Hardware");
			process.setDeleted(0);
			process.setEmailClientOnApproval(1);
			ProblemType purchase = new ProblemType();
			ec.insertObject(purchase);
			purchase.setSubscriber(ticket.subscriber());
			purchase.setSubscriberId(ticket.subscriberId());
			purchase.setProblemTypeName("Purchase");
			purchase.setDeleted(0);
			purchase.setApprovalProcess(process);
			ticket.setProblemtype(purchase);
			ApprovalProcessStep processStep = new ApprovalProcessStep();
			ec.insertObject(processStep);
			process.addObjectToBothSidesOfRelationshipWithKey(processStep, "approvalProcessSteps");
			processStep.setName("Manager");
			processStep.setStepNumber(1);
			processStep.setDeleted(0);
			processStep.setClient(MDSUtils.localInstanceOfObject(ec, approver));
			TicketApproval approval = new TicketApproval();
			ec.insertObject(approval);
			approval.setJobTicket(ticket);
			approval.setApprovalProcess(process);
			approval.setCreationDate(new NSTimestamp());
			approval.setDeleted(0);
			TicketApprovalStep step = new TicketApprovalStep();
			ec.insertObject(step);
			approval.addObjectToBothSidesOfRelationshipWithKey(step, "ticketApprovalSteps");
			step.setApprovalProcessStep(processStep);
			step.setCreationDate(new NSTimestamp());
			TicketApprovalStepClientVote vote = new TicketApprovalStepClientVote();
			ec.insertObject(vote);
			step.addObjectToBothSidesOfRelationshipWithKey(vote, "ticketApprovalStepClientVotes");
			vote.setClient(MDSUtils.localInstanceOfObject(ec, approver));
			ec.saveChanges();
			voteId = vote.id();
		} finally {
			ec.unlock();
		}

		_send("Frances Allen <fran@known.example>", "Ticket:" + ticketId + " Action:ApproveTicket VisibleToRequester:YES VoteID:" + voteId, "Approved, within budget.");
		_runDaemon();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			TicketApprovalStepClientVote vote = MDSDatabaseUtils.objectsMatchingValues(ec, TicketApprovalStepClientVote.class,
					new NSDictionary<String, Object>(voteId, "id")).objectAtIndex(0);
			Assert.assertEquals(1, vote.vote().intValue());
			Assert.assertEquals("Approved, within budget.", vote.explanation());
			Assert.assertTrue(vote.ticketApprovalStep().isApproved());
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec, ticketId);
			Assert.assertEquals(new NSArray<String>("Approved, within budget."), ticket.clientnotes().valueForKey("noteText"));
		} finally {
			ec.unlock();
		}
		List<MimeMessage> mails = _receivedBy("barbara.r@known.example", 1);
		Assert.assertEquals(1, mails.size());
		Assert.assertTrue(mails.get(0).getSubject(), mails.get(0).getSubject().startsWith("Ticket " + ticketId + " approved"));
	}

	/**
	 * "finger nm_notifyuser" on the finger port (WHDFingerPort) runs the e-mail check at once: the
	 * waiting mail is a ticket by the time the finger answer ends.
	 */
	@Test
	public void testFingerNotifyUserTriggersMailCheck() throws Exception {
		int port = _freePort();
		System.setProperty("WHDFingerPort", String.valueOf(port));
		new FingerServer(new WHDEmailTicketDaemon(), null);
		_send("Ada Lovelace <ada@finger.example>", "Projector bulb dead", "The projector bulb in room 4 is dead.");

		String answer;
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			socket.getOutputStream().write("nm_notifyuser\r\n".getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		}
		Assert.assertFalse(answer, answer.contains("Use 'finger nm_notifyuser'"));

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Assert.assertEquals("ada@finger.example", _onlyTicketWithSubject(ec, "Projector bulb dead").clientReporter().email());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * With unknown senders rejected, a stranger's mail makes no ticket and no client; he gets the
	 * refusal reply once, a second mail within ten minutes gets none (InvalidEmailReceipt). With
	 * unknown senders accepted from an accepted domain only, a stranger of a location's domain
	 * becomes a client of that location with his ticket, one of another domain is refused.
	 */
	@Test
	public void testUnknownSenderIsRefusedWithOneReply() throws Exception {
		_setRejectUnknownMail(Preference.REJECT_UNKNOWN_MAIL);
		try {
			_send("Eve <eve@stranger.example>", "Free offer", "Buy now.");
			_send("Eve <eve@stranger.example>", "Free offer again", "Buy now, really.");
			_runDaemon();
		} finally {
			_setRejectUnknownMail(Preference.ACCEPT_UNKNOWN_MAIL);
		}

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec, Client.class, new NSDictionary<String, Object>("eve@stranger.example", "email")).count());
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>("Free offer", "subject")).count());
			NSArray<InvalidEmailReceipt> receipts = MDSDatabaseUtils.objectsMatchingValues(ec, InvalidEmailReceipt.class, new NSDictionary<String, Object>("eve@stranger.example", "email"));
			Assert.assertEquals(1, receipts.count());
		} finally {
			ec.unlock();
		}
		List<MimeMessage> replies = _receivedBy("eve@stranger.example", 1);
		Assert.assertEquals(1, replies.size());
		Assert.assertEquals("ERROR: Your support request could not be processed", replies.get(0).getSubject());
		String body = _text(replies.get(0));
		Assert.assertTrue(body, body.contains("Buy now."));

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Location branch = new Location();
			ec.insertObject(branch);
			branch.setSubscriber(_subscriber(ec));
			branch.setLocationName("Branch");
			branch.setDomainName("branch.example");
			branch.setDeleted(0);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
		_setRejectUnknownMail(Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH);
		try {
			_send("Ada Lovelace <ada@branch.example>", "Branch printer", "Out of toner.");
			_send("Mallory <mallory@elsewhere.example>", "Branch offer", "Buy now.");
			_runDaemon();
		} finally {
			_setRejectUnknownMail(Preference.ACCEPT_UNKNOWN_MAIL);
		}
		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Client ada = _onlyTicketWithSubject(ec, "Branch printer").clientReporter();
			Assert.assertEquals("ada@branch.example", ada.email());
			Assert.assertEquals("Branch", ada.location().locationName());
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>("Branch offer", "subject")).count());
		} finally {
			ec.unlock();
		}
		Assert.assertEquals(1, _receivedBy("mallory@elsewhere.example", 1).size());
	}

	/** An automatic mail (Auto-Submitted, e.g. an out-of-office answer) is dropped: no ticket, no answer, so no mail loop. */
	@Test
	public void testAutoSubmittedMailIsIgnored() throws Exception {
		MimeMessage message = _message("Mailer <auto@loop.example>", "Out of office", "I am away until Monday.");
		message.setHeader("Auto-Submitted", "auto-replied");
		Transport.send(message);
		_runDaemon();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>("Out of office", "subject")).count());
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec, Client.class, new NSDictionary<String, Object>("auto@loop.example", "email")).count());
		} finally {
			ec.unlock();
		}
		Assert.assertEquals(0, _receivedBy("auto@loop.example", 0).size());
	}

	/** An unreachable mail server sets the account's back-off counter and raises the admin message. */
	@Test
	public void testUnreachableMailServerSetsTimeoutAndAdminMessage() throws Exception {
		int closedPort = _freePort();
		_setAccountProtocol(EmailAccount.MailProtocol.POP3, closedPort);
		try {
			_runDaemon();
			EOEditingContext ec = MDSEditingContext.newEditingContext();
			ec.lock();
			try {
				EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(_subscriber(ec));
				Assert.assertEquals(5, account.emailDaemonTimeoutCounter().intValue());
				NSArray<Message> messages = MDSDatabaseUtils.objectsMatchingValues(ec, Message.class,
						new NSDictionary<String, Object>(Message.TYPE_DAEMON_EMAIL_CONNECTION_FAILURE, "messageType"));
				Assert.assertEquals(1, messages.count());
				// The next run does not try the server again, it counts down.
				account.setPort(_pop3Port);
				ec.saveChanges();
			} finally {
				ec.unlock();
			}
			_runDaemon();
			ec = MDSEditingContext.newEditingContext();
			ec.lock();
			try {
				EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(_subscriber(ec));
				Assert.assertEquals(4, account.emailDaemonTimeoutCounter().intValue());
				account.setEmailDaemonTimeoutCounter(0);
				ec.saveChanges();
			} finally {
				ec.unlock();
			}
		} finally {
			_setAccountProtocol(EmailAccount.MailProtocol.POP3, _pop3Port);
		}
	}

	// ----------------------------------------------------------------------------------------

	/** One run of the daemon as its timer starts it. */
	private static void _runDaemon() {
		new WHDEmailTicketDaemon().run();
	}

	private static void _send(String from, String subject, Object content) throws Exception {
		Transport.send(_message(from, subject, content));
	}

	/** A mail to the help desk's address, to go out through GreenMail's SMTP. */
	private static MimeMessage _message(String from, String subject, Object content) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", String.valueOf(_smtp.getPort()));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(RecipientType.TO, new InternetAddress(DESK));
		message.setSubject(subject);
		if (content instanceof MimeMultipart) {
			message.setContent((MimeMultipart) content);
		} else {
			message.setText((String) content, "UTF-8");
		}
		return message;
	}

	/** The messages GreenMail received for the address (first To or Cc), waiting up to five seconds for the expected number. */
	private static List<MimeMessage> _receivedBy(String address, int expected) throws Exception {
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		for (int i = 0; i < 50; i++) {
			found.clear();
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				javax.mail.Address[] to = m.getRecipients(RecipientType.TO);
				javax.mail.Address[] cc = m.getRecipients(RecipientType.CC);
				if (to != null && ((InternetAddress) to[0]).getAddress().equalsIgnoreCase(address)
						|| cc != null && ((InternetAddress) cc[0]).getAddress().equalsIgnoreCase(address)) {
					found.add(m);
				}
			}
			if (found.size() >= expected) {
				break;
			}
			Thread.sleep(100);
		}
		return found;
	}

	/** The part of the message of the MIME type, decoded. */
	private static String _part(Part part, String mimeType) throws Exception {
		if (part.isMimeType(mimeType)) {
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = _part(multipart.getBodyPart(i), mimeType);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** The plain text of a message: its text/plain part, decoded. */
	private static String _text(Part part) throws Exception {
		if (part.isMimeType("text/plain")) {
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = _text(multipart.getBodyPart(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	private static JobTicket _onlyTicketWithSubject(EOEditingContext ec, String subject) {
		NSArray<JobTicket> tickets = MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>(subject, "subject"));
		Assert.assertEquals("tickets with subject " + subject, 1, tickets.count());
		return tickets.objectAtIndex(0);
	}

	/** An open ticket of the client (as the ticket screen saves one), not yet saved. */
	private static JobTicket _newTicket(EOEditingContext ec, Client client, String subject) {
		Subscriber subscriber = _subscriber(ec);
		JobTicket ticket = new JobTicket();
		ec.insertObject(ticket);
		ticket.setDeleted(0);
		ticket.setSubscriber(subscriber);
		ticket.setSubscriberId(subscriber.id());
		ticket.setSubject(subject);
		ticket.setClientReporter(client);
		ticket.setStatustype(subscriber.preference().statusTypeOpen());
		ticket.setReportDate(new NSTimestamp());
		return ticket;
	}

	/** A saved ticket of the client, of the first request type, assigned to the administrator, open or resolved. */
	private static int _savedTicket(Client client, String subject, String statusName) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			JobTicket ticket = _newTicket(ec, MDSUtils.localInstanceOfObject(ec, client), subject);
			Subscriber subscriber = _subscriber(ec);
			ticket.setClientTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			ticket.setProblemtype(MDSDatabaseUtils.objectsForEntityNamed(ec, ProblemType.class).objectAtIndex(0));
			if ("resolved".equals(statusName)) {
				ticket.setStatustype(subscriber.preference().statusTypeResolved());
			}
			ec.saveChanges();
			return ticket.jobTicketId().intValue();
		} finally {
			ec.unlock();
		}
	}

	private static Subscriber _subscriber(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
	}

	/** A saved client who may send tickets by e-mail (as the client screen saves one). */
	private static Client _newClient(String email, String firstName, String lastName) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName(firstName);
			client.setLastName(lastName);
			client.setEmail(email);
			client.setUserName(email);
			client.setDeleted(0);
			ec.saveChanges();
			return client;
		} finally {
			ec.unlock();
		}
	}

	private static void _setAccountProtocol(EmailAccount.MailProtocol protocol, int port) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			EmailAccount account = EmailAccount.defaultEmailAccountForSubscriber(_subscriber(ec));
			account.setMailTicketsProtocol(protocol.id);
			account.setPort(port);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	private static void _setSmtpPort(int port) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			SmtpServer.defaultSmtpServerForSubscriber(_subscriber(ec)).setPort(port);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	private static void _setImmediatelyCopyCcs(int value) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			_subscriber(ec).preference().setCcForNewEmailTickets(value);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	private static void _setRejectUnknownMail(Integer value) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			_subscriber(ec).preference().setRejectUnknownMail(value);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	private static int _freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
