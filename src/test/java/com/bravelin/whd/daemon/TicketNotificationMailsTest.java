/*
 * Tests notification mails end to end against a GreenMail SMTP server on a free local port and a
 * MariaDB help desk database. setUp starts both, points the subscriber's default SMTP server at
 * GreenMail and gives the default administrator an address and reassignment notices. Each test
 * drives the application's own save, escalation or compose code. It then reads what GreenMail
 * received through _onlyMailTo, which polls for exactly one message per address, and through _text
 * and _leaves, which walk multipart content recursively. tearDown stops GreenMail before finishing
 * the database scenario.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TicketEscalationHandler;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAttachment;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The notification e-mails not covered by the job tests, sent over GreenMail's SMTP server from a
 * MariaDB database of this class: a ticket saved through the ticket screen's save path
 * (TicketModificationHandler) after a reassignment, an escalation (TicketEscalationHandler) and
 * closing; and a generic e-mail (the path of scheduled reports and the account mails) carrying an
 * embedded image and an attachment.
 */
public class TicketNotificationMailsTest {

	private static final String DB_NAME = "whd_t_notifymail";
	/**
	 * Sender address of the SMTP server; the other constants are recipient addresses that the
	 * tests look up in GreenMail.
	 */
	private static final String DESK = "helpdesk@desk.example";
	private static final String ADMIN = "admin@desk.example";
	private static final String SAM = "sam@desk.example";
	private static final String CLIENT = "ada@known.example";

	/**
	 * Shared by both tests. It stays null if setUp fails before it is assigned, which tearDown
	 * checks before stopping it.
	 */
	private static GreenMail _greenMail;

	@BeforeClass
	public static void setUp() throws Throwable {
		int port;
		// The socket is closed before GreenMail binds the port, so the port is only likely, not
		// certain, to still be free.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			server.setHost("127.0.0.1");
			server.setPort(port);
			server.setUseSsl(0);
			// No SSL and anonymous authentication, to match the plain SMTP ServerSetup GreenMail
			// was started with.
			server.setAuthTypeId(SmtpServer.SMTP_ANONYMOUS);
			server.setEmailAddress(DESK);
			Tech admin = Tech.defaultAdministratorForSubscriber(ec, subscriber);
			admin.setEmail(ADMIN);
			// Without this flag the test's expected mail to ADMIN after the reassignment would not
			// be sent.
			admin.setEmailOnTicketReassignment(1);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_greenMail != null) {
				_greenMail.stop();
			}
		} finally {
			HelpDeskDatabaseScenario.finish();
		}
	}

	/**
	 * A ticket of the tech group's first level, assigned to the admin: reassigned to Sam, both
	 * are told (Sam of the assignment, the admin as he asked to be told of reassignments);
	 * escalated to the group manager, the manager gets the escalation mail; closed, the client
	 * gets the closing mail.
	 */
	@Test(timeout = 120000)
	public void testReassignedEscalatedAndClosedTicketMails() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = _subscriber(ec);
			Preference preference = subscriber.preference();
			Tech admin = Tech.defaultAdministratorForSubscriber(ec, subscriber);
			Tech sam = _tech(ec, subscriber, "sam", SAM, "Sam", "Second");
			Tech grace = _tech(ec, subscriber, "grace", "grace@desk.example", "Grace", "Manager");

			TechGroup group = new TechGroup();
			ec.insertObject(group);
			group.setSubscriber(subscriber);
			group.setName("Service Desk");
			group.setManager(grace);
			// _level takes (level, manager level, lead tech level): a first level holding the
			// admin and the second tech, then a manager level and a lead tech level. The
			// escalation below is expected to move the ticket to the group's manager.
			TechGroupLevel levelOne = _level(ec, group, 1, null, null);
			levelOne.setTechs(new NSArray<Tech>(new Tech[] { admin, sam }));
			_level(ec, group, null, 1, null);
			_level(ec, group, null, null, 1);
			ProblemType problemType = MDSDatabaseUtils.objectsForEntityNamed(ec, ProblemType.class).objectAtIndex(0);
			// The ticket below uses this problem type, which ties it to the new group.
			problemType.setTechgroup(group);

			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Ada");
			client.setLastName("Lovelace");
			client.setEmail(CLIENT);
			client.setUserName(CLIENT);
			client.setDeleted(0);
			ec.saveChanges();

			// Created as the ticket screen creates it, without mail.
			JobTicket ticket = new JobTicket();
			ec.insertObject(ticket);
			ticket.setDeleted(0);
			ticket.setUserLoggedBy(admin);
			ticket.setStatustype(preference.statusTypeOpen());
			ticket.setMailPref((Integer) preference.defaultMailOption());
			ticket.setSubscriber(subscriber);
			ticket.setSubscriberId(subscriber.id());
			ticket.setPrioritytype(preference.defaultPriority());
			ticket.setProblemtype(problemType);
			ticket.setClientReporter(client);
			ticket.setReportDate(new NSTimestamp());
			ticket.setSubject("Plotter jams");
			ticket.setQuestionText("Paper stuck.");
			ticket.setTechGroupLevel(levelOne);
			ticket.setClientTech(admin);
			// updatePrevValuesDict records the ticket's current values before the first save, and
			// later saves through the same handler are compared against them.
			TicketModificationHandler handler = new TicketModificationHandler(ec, ticket, admin);
			handler.updatePrevValuesDict();
			// First save as a new ticket with sendEmail false. The jobTicketId read next is only
			// available afterwards and appears in every expected subject.
			_save(handler, false, true);
			Number id = ticket.jobTicketId();

			ticket.setClientTech(sam);
			// sendEmail is false here, yet the assertions expect the assignment mails, so these
			// notices do not depend on that flag.
			_save(handler, false, false);
			// Subject format: "Ticket <id> assigned to you - <subject>: <question text>".
			Assert.assertEquals("Ticket " + id + " assigned to you - Plotter jams: Paper stuck.", _onlyMailTo(SAM).getSubject());
			// The HTML part names the client with his mailto link.
			String html = _text(_onlyMailTo(SAM), "text/html");
			// The client's address must appear as a live mailto link between escaped angle
			// brackets, and the link's own tag must not be escaped.
			Assert.assertTrue(html, html.contains("Ada Lovelace &lt;<a href=\"mailto:" + CLIENT + "\">" + CLIENT + "</a>&gt;") && !html.contains("&lt;a href"));
			Assert.assertEquals("Ticket " + id + " assigned to you - Plotter jams: Paper stuck.", _onlyMailTo(ADMIN).getSubject());

			// Escalation sets the new tech on the ticket before the save. The save then sends the
			// escalation mail, and isEscalated is expected false afterwards.
			new TicketEscalationHandler(ec, ticket, admin).escalateTicket();
			Assert.assertEquals(grace, ticket.clientTech());
			_save(handler, false, false);
			Assert.assertEquals("Ticket " + id + " escalated from Sam Second to Grace Manager", _onlyMailTo("grace@desk.example").getSubject());
			Assert.assertFalse(ticket.isEscalated());

			ticket.setStatustype(preference.statusTypeClosed());
			// Only this save passes sendEmail true; it sends the closing mail to the client and
			// sets closeDate.
			_save(handler, true, false);
			MimeMessage toClient = _onlyMailTo(CLIENT);
			Assert.assertTrue(toClient.getSubject(), toClient.getSubject().contains(String.valueOf(id)));
			Assert.assertTrue(_text(toClient), _text(toClient).contains("Closed"));
			Assert.assertNotNull(ticket.closeDate());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * A generic e-mail with an inline image and a file attachment: the image goes as an inline
	 * part of the message, the file as an attachment with its name and bytes.
	 */
	@Test
	public void testGenericMailCarriesEmbeddedImageAndAttachment() throws Exception {
		// Arbitrary bytes used as file contents; the test only compares them byte for byte after
		// the mail round trip.
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0 };
		byte[] pdf = "%PDF-1.4 numbers".getBytes("US-ASCII");
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(_subscriber(ec));
			// In each EmailAttachment the third argument true is expected to produce an inline
			// part and false an attachment, as the disposition checks below require.
			EmailResults results = EmailMessageController.composeGenericEmail(server.emailAddress(), server.friendlyName(),
					new NSArray<String>("boss@desk.example"), null, null, "Weekly numbers", "The numbers are attached.",
					new NSArray<EmailAttachment>(new EmailAttachment[] { new EmailAttachment(new NSData(png), "logo.png", true),
							new EmailAttachment(new NSData(pdf), "numbers.pdf", false) }),
					server.preference().charset(), server, false);
			Assert.assertFalse(results.toString(), results.encounteredErrors());
		} finally {
			ec.unlock();
		}
		MimeMessage mail = _onlyMailTo("boss@desk.example");
		Assert.assertEquals("Weekly numbers", mail.getSubject());
		Assert.assertTrue(_text(mail), _text(mail).contains("The numbers are attached."));
		List<Part> parts = new ArrayList<Part>();
		_leaves(mail, parts);
		Part image = null;
		Part file = null;
		for (Part part : parts) {
			// Parts are matched by file name only, however deeply they are nested in the multipart
			// tree.
			if ("logo.png".equals(part.getFileName())) {
				image = part;
			} else if ("numbers.pdf".equals(part.getFileName())) {
				file = part;
			}
		}
		Assert.assertNotNull("image part", image);
		Assert.assertNotNull("attachment part", file);
		Assert.assertEquals(Part.INLINE, image.getDisposition());
		Assert.assertEquals(Part.ATTACHMENT, file.getDisposition());
		Assert.assertArrayEquals(pdf, file.getInputStream().readAllBytes());
		Assert.assertArrayEquals(png, image.getInputStream().readAllBytes());
	}

	// ----------------------------------------------------------------------------------------

	private static void _save(TicketModificationHandler handler, boolean sendEmail, boolean isNew) throws Exception {
		DialogMessage dialog = new DialogMessage();
		// The pre-save step returns an array that saveChanges needs, so the two calls must run in
		// this order on the same DialogMessage.
		NSArray closed = handler.performPreSaveTicketUpdating(null, dialog, isNew);
		handler.saveChanges(dialog, sendEmail, isNew, closed);
	}

	private static Subscriber _subscriber(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
	}

	private static Tech _tech(EOEditingContext ec, Subscriber subscriber, String userName, String email, String first, String last) {
		Tech tech = new Tech();
		ec.insertObject(tech);
		tech.setClientTypeId(Integer.valueOf(1));
		tech.setSubscriber(subscriber);
		tech.setEmail(email);
		tech.setUserName(userName);
		tech.setFirstName(first);
		tech.setLastName(last);
		tech.setOnVacation(0);
		tech.setLocked(0);
		tech.setDeleted(0);
		tech.setSmsEnabled(0);
		// Needed for the second tech to receive the "assigned to you" mail.
		tech.setEmailOnTicketAssignment(1);
		return tech;
	}

	private static TechGroupLevel _level(EOEditingContext ec, TechGroup group, Integer level, Integer manager, Integer lead) {
		TechGroupLevel groupLevel = new TechGroupLevel();
		ec.insertObject(groupLevel);
		groupLevel.setLevel(level);
		groupLevel.setManagerLevel(manager);
		groupLevel.setLeadTechLevel(lead);
		// Setting both sides of the relationship makes the new level visible from the group
		// without a save or refetch.
		groupLevel.addObjectToBothSidesOfRelationshipWithKey(group, "techGroup");
		return groupLevel;
	}

	/** The one message GreenMail received for the address since the last call, waiting up to ten seconds. */
	private static MimeMessage _onlyMailTo(String address) throws Exception {
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		// Polls up to 100 times at 100 ms, about ten seconds, and stops at the first poll that
		// finds a match. A second mail arriving after that poll is not counted.
		for (int i = 0; i < 100 && found.isEmpty(); i++) {
			Thread.sleep(100);
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				javax.mail.Address[] to = m.getRecipients(RecipientType.TO);
				// Only the first To recipient is compared, ignoring case; messages with no To
				// header are skipped.
				if (to != null && ((InternetAddress) to[0]).getAddress().equalsIgnoreCase(address)) {
					found.add(m);
				}
			}
		}
		Assert.assertEquals("mails to " + address, 1, found.size());
		return found.get(0);
	}

	private static String _text(Part part) throws Exception {
		return _text(part, "text/plain");
	}

	/** The first part of that type. */
	private static String _text(Part part, String mimeType) throws Exception {
		if (part.isMimeType(mimeType)) {
			// For a text part, getContent returns the decoded string.
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = _text(multipart.getBodyPart(i), mimeType);
				if (text != null) {
					return text;
				}
			}
		}
		// Null when no part of the requested type exists anywhere in the tree.
		return null;
	}

	private static void _leaves(Part part, List<Part> leaves) throws Exception {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart body = multipart.getBodyPart(i);
				_leaves(body, leaves);
			}
		} else {
			leaves.add(part);
		}
	}
}
