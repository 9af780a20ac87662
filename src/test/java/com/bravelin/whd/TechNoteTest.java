package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.HelpdeskEmailFactory;
import com.bravelin.whd.util.TechUpdateEmailMessageDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;


import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BBCode in a tech note, as the ticket screens and the notification e-mails show it: the note is
 * saved on a ticket of its own MariaDB database, fetched back, and formatted through the
 * application's own formatters (the application's bbCodeFormatter and bbCodeTextFormatter, read
 * from the real bb_config.xml and bb_config_text.xml) followed by the FAQ link formatter.
 */
public class TechNoteTest {

	private static final String DB_NAME = "whd_t_bbnote";


	@BeforeClass
	public static void setUpDatabase() throws Throwable {
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			HelpDeskDatabaseScenario.finish();
		} finally {
		}
	}

	/** Tags, a link with a query and a list come out as HTML for the screens and as plain text for text mail. */
	@Test
	public void testNoteRendersAsHtmlAndAsPlainText() {
		String note = "[b]Toner[/b] replaced, see [url=https://kb.desk.example/doc?id=7&lang=en]the guide[/url] and [faq id=12].\n"
				+ "[list][*]open tray[*]pull tab[/list]";
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			TechNote saved = _fetchedNote(ec, note);

			String html = saved.faqFormattedNoteTextForHtml();
			Assert.assertTrue(html, html.startsWith("<b>Toner</b> replaced, see <a href=\"https://kb.desk.example/doc?id=7&amp;lang=en\" target=\"_blank\" rel=\"nofollow\">the guide</a> and <a href=\""));
			Assert.assertTrue(html, html.contains("FaqActions/view?faqId=12\">FAQ 12</a>.<br>"));
			Assert.assertTrue(html, html.endsWith("<ul><li>open tray</li><li>pull tab</li></ul>"));

			String text = saved.faqFormattedNoteTextForPlainText();
			Assert.assertTrue(text, text.startsWith("Toner replaced, see the guide (https://kb.desk.example/doc?id=7&lang=en) and FAQ 12 [ http"));
			Assert.assertTrue(text, text.endsWith("\n * open tray * pull tab"));
			Assert.assertFalse(text, text.contains("[b]") || text.contains("[/"));
		} finally {
			ec.unlock();
		}
	}

	/** Markup typed into a note is shown as text, and a [url] or [img] with a javascript: address makes no link or image. */
	@Test
	public void testScriptInNoteIsNotMadeMarkup() {
		String note = "<script>alert(1)</script> [url=javascript:alert(2)]click[/url] [url]javascript:alert(3)[/url] [img]javascript:alert(4)[/img]";
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			String html = _fetchedNote(ec, note).faqFormattedNoteTextForHtml();
			Assert.assertTrue(html, html.startsWith("&lt;script&gt;alert(1)&lt;/script&gt; "));
			Assert.assertFalse(html, html.contains("<script"));
			Assert.assertFalse(html, html.contains("<a "));
			Assert.assertFalse(html, html.contains("<img"));
			Assert.assertTrue(html, html.contains("[url=javascript:alert(2)]click[/url]"));
		} finally {
			ec.unlock();
		}
	}

	/**
	 * The client's update e-mail for the note, built by the application's mail factory from the
	 * ticket templates: its HTML part shows the tags as HTML, its text part as plain text.
	 */
	@Test
	public void testUpdateMailShowsNoteAsHtmlAndText() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			TechNote note = _fetchedNote(ec, "Please [b]restart[/b] the [i]print spooler[/i].");
			JobTicket ticket = note.jobticket();
			Subscriber subscriber = ticket.subscriber();
			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Ada");
			client.setLastName("Lovelace");
			client.setEmail("ada@known.example");
			client.setUserName("ada");
			client.setDeleted(0);
			client.setUseHTMLEmail(1);
			ticket.setClientReporter(client);
			ticket.setSendClientEmail(1);
			ticket.setSendTechEmail(0);
			ec.saveChanges();

			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			server.setEmailAddress("helpdesk@desk.example");
			ec.saveChanges();
			NSArray<javax.mail.Message> messages = new HelpdeskEmailFactory(Session.getInstance(new Properties()), server)
					.createMessages(new TechUpdateEmailMessageDescriptor(ticket, note.clientTech(), null), new EmailResults(), false);
			Assert.assertEquals(1, messages.count());
			MimeMessage mail = (MimeMessage) messages.objectAtIndex(0);
			String text = _part(mail, "text/plain");
			String html = _part(mail, "text/html");
			Assert.assertTrue(text, text.contains("Please restart the print spooler."));
			Assert.assertFalse(text, text.contains("[b]") || text.contains("<b>"));
			Assert.assertTrue(html, html.contains("Please <b>restart</b> the <i>print spooler</i>."));
		} finally {
			ec.unlock();
		}
	}

	// ----------------------------------------------------------------------------------------

	/** The content of the first part of the given type. */
	private static String _part(Part part, String mimeType) throws Exception {
		if (part.isMimeType(mimeType)) {
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String found = _part(multipart.getBodyPart(i), mimeType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Saves a ticket with a tech note of the given text and returns the note as the refreshed ticket holds it. */
	private static TechNote _fetchedNote(EOEditingContext ec, String noteText) {
		Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
		JobTicket ticket = new JobTicket();
		ec.insertObject(ticket);
		ticket.setDeleted(0);
		ticket.setSubscriber(subscriber);
		ticket.setSubscriberId(subscriber.id());
		ticket.setSubject("Printer");
		ticket.setStatustype(subscriber.preference().statusTypeOpen());
		ticket.setReportDate(new NSTimestamp());
		TechNote techNote = new TechNote();
		ec.insertObject(techNote);
		techNote.setNoteText(noteText);
		techNote.setDate(new NSTimestamp());
		techNote.setHidden(0);
		techNote.setClientTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
		techNote.addObjectToBothSidesOfRelationshipWithKey(ticket, "jobticket");
		ec.saveChanges();
		int ticketId = ticket.jobTicketId().intValue();

		JobTicket fetched = JobTicket.refreshedJobTicketForId(ec, ticketId);
		Assert.assertEquals(1, fetched.technotes().count());
		return (TechNote) fetched.technotes().objectAtIndex(0);
	}

}
