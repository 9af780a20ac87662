package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MD5;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The technicians' ticket jobs over HTTP against the running web application (started once,
 * GreenMail as the SMTP server): creating a ticket from the Tickets tab (required fields, the
 * ticket row, its note and history, the notification mail), opening a ticket from a home tab and
 * adding a hidden tech note (a visible one mailed to the client), reassigning a ticket (the edit
 * lock, its warning to another tech and its release on leaving), the basic and advanced search
 * with the TSV export, the group tickets pick, and the further jobs: ticket type, attachment,
 * print view, asset, part, bulk action and delete; the saved and shared queries of the condition
 * builder with the list sorted by a column, a column set, an incident linked to a problem and
 * unlinked, the billing totals with tax and the invoice PDF, a file attached to a tech note, and
 * the escalation of a ticket, the found tickets printed and as a PDF, tickets imported with their notes
 * from a TSV file and an FAQ made of a ticket; a bulk action and an attachment on the mobile ticket screen,
 * a problem's linked incident removed, a task run's tickets and the month calendar's tabs; a new
 * ticket's location, room and required custom field, and a ticket's open date and e-mail recipients; a new
 * client made on the ticket, a client note edited, a note's attachment link and FAQ link, a query of two
 * conditions, the further columns of a column set, a part's DOA count and the month calendar from My Tickets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TicketJobsTest {
	private static RunningHelpDesk _app;
	private static GreenMail _greenMail;

	@BeforeClass
	public static void startApplication() throws Exception {
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app = new RunningHelpDesk("tickets");
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		_app.update("UPDATE CLIENT SET EMAIL = 'client@example.com'");
		_app.update("UPDATE TECH SET EMAIL = 'admin@example.com'");
		// A second tech to reassign tickets to.
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (2, 'sam', 'sam@example.com', 'sam', 'Sam', 'Second', 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		// An asset of the demo client.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, NETWORK_NAME, DELETED, SUBSCRIBER_ID, CLIENT_ID) VALUES (1, 'A-100', 'SN42', 'pc-42', 0, 1, 1)");
		_app.update("INSERT INTO ASSET_CLIENT (ASSET_ID, CLIENT_ID) VALUES (1, 1)");
		// Billing on, with a part in stock (5) at the sample location.
		_app.update("UPDATE PREFERENCE SET BILLING_ENABLED = 1");
		_app.update("INSERT INTO PART (ID, NUMBER, PART_DESCRIPTION, CUSTOMER_COST, OUR_COST, DELETED, SUBSCRIBER_ID) VALUES (1, 'T-1', 'Toner cartridge', 40, 25, 0, 1)");
		_app.update("INSERT INTO PART_LOCATION_PART (ID, COUNT, PART_ID, PART_LOCATION_ID) VALUES (1, 5, 1, 1)");
		// The sample tech group gets a manager (the admin) to escalate to.
		_app.update("UPDATE TECH_GROUP SET MANAGER_ID = 1");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		try {
			if (_app != null) {
				_app.finish();
			}
		} finally {
			if (_greenMail != null) {
				_greenMail.stop();
			}
		}
	}

	/** Job 5: an asset added to a saved ticket on its asset tab, then removed there; each saved with the ticket. */
	@Test
	public void test7bAssetAddedToASavedTicketThenRemoved() throws Exception {
		_newTicket("Toner low", "0", "Save");
		String id = _ticketId("Toner low");
		String assets = _app.submit(_app.page(_linkWithText(_openTicket(id), "Asset Info")), "Select");
		_app.submit(_app.page(_linkWithText(assets, "Ticket Details")), "Save");
		assertEquals("1", _app.value("SELECT ASSET_ID FROM JOB_TICKET_ASSET WHERE JOB_TICKET_ID = " + id));
		assets = _app.submit(_app.page(_linkWithText(_openTicket(id), "Asset Info")), "Remove");
		assertFalse(assets, assets.contains("<tr class=\"ticketAsset\">"));
		_app.submit(_app.page(_linkWithText(assets, "Ticket Details")), "Save");
		assertNull(_app.value("SELECT ASSET_ID FROM JOB_TICKET_ASSET WHERE JOB_TICKET_ID = " + id));
	}

	/** Job 5 in the client portal: an asset added to a help request by its number, removed, added again and sent with it. */
	@Test
	public void test7cHelpRequestTakesAnAssetByItsNumber() throws Exception {
		_app.update("UPDATE PREFERENCE SET CLIENT_ASSET_NUMBER = 1");
		_app.newCaller();
		String request = _app.logIn("client@example.com", "client");
		request = _app.submit(request.contains("class=\"requestHelpLink\"") ? _app.follow(request, "requestHelpLink") : request, "Add", "assetNumber", "A-100");
		assertTrue(request, request.contains("clientTicketAssetNumber\">A-100<"));
		request = _app.submit(request, "Remove");
		assertFalse(request, request.contains("clientTicketAssetNumber"));
		request = _app.submit(request, "Add", "assetNumber", "A-100");
		Matcher type = Pattern.compile("<select[^>]*name=\"(ChildPopup\\d+)\"").matcher(request);
		assertTrue(request, type.find());
		_app.submit(request, "Submit", type.group(1), "0", "location", "0", "subject", "Screen cracked", "detail", "Since Monday");
		_app.update("UPDATE PREFERENCE SET CLIENT_ASSET_NUMBER = 0");
		assertEquals("1", _app.value("SELECT a.ASSET_ID FROM JOB_TICKET_ASSET a JOIN JOB_TICKET t ON t.JOB_TICKET_ID = a.JOB_TICKET_ID WHERE t.SUBJECT = 'Screen cracked'"));
	}

	/** The Client Info tab lists the client's tickets (five a page, in database order: this test runs first) and opens one picked there. */
	@Test
	public void test0ClientTabListsTheClientsTicketsAndOpensOne() throws Exception {
		_newTicket("Router blinks", "0", "Save");
		_newTicket("Router resets", "0", "Save");
		String first = _ticketId("Router blinks");
		String client = _app.page(_linkWithText(_openTicket(_ticketId("Router resets")), "Client Info"));
		assertTrue(client, client.contains("Router resets"));
		Matcher open = Pattern.compile("<a class=\"selectClientTicketLink\" href=\"([^\"]+)\">" + first + "</a>").matcher(client);
		assertTrue(client, open.find());
		String picked = _app.page(open.group(1));
		assertTrue(picked, picked.contains("class=\"ticketNumber\">" + first + "<"));
	}

	/** The href of the link whose text ends with that label (menu bar buttons, tabs). */
	private static String _linkWithText(String page, String label) {
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(label) + "</a>", Pattern.DOTALL).matcher(page);
		assertTrue("no link " + label + " in " + page, m.find());
		return m.group(1);
	}

	/** A new ticket for the demo client, from the Tickets tab, saved with that button; returns the page after the save. */
	private static String _newTicket(String subject, String tech, String button) throws Exception {
		_app.newCaller();
		String tickets = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets"));
		String ticket = _app.follow(tickets, "newTicketLink");
		ticket = _app.submit(ticket, "Search", "clientLastName", "Client");
		assertTrue(ticket, ticket.contains("Demo Client"));
		ticket = _app.page(_linkWithText(ticket, "Ticket Details"));
		return _app.submit(ticket, button, "requestTypePopup", "0", "subjectField", subject, "requestText", subject + " in detail",
				"techPopup", tech, "priorityPopup", "0", "statusPopup", "0", "initialNoteText", "First look", "initialNoteMinutes", "15");
	}

	/** The text of a mail's parts. */
	private static String _text(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < ((Multipart) content).getCount(); i++) {
				text.append(_text(((Multipart) content).getBodyPart(i)));
			}
			return text.toString();
		}
		return String.valueOf(content);
	}

	private static String _ticketId(String subject) throws Exception {
		return _app.value("SELECT JOB_TICKET_ID FROM JOB_TICKET WHERE SUBJECT = '" + subject + "'");
	}

	/** Job 1: a ticket made on the Tickets tab; a missing request type is refused with the code's message, then saved and mailed. */
	@Test
	public void test1CreateTicketFromTicketsTab() throws Exception {
		_app.newCaller();
		String tickets = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets"));
		String ticket = _app.follow(tickets, "newTicketLink");
		ticket = _app.submit(ticket, "Search", "clientLastName", "Client");
		assertTrue(ticket, ticket.contains("client@example.com"));
		ticket = _app.page(_linkWithText(ticket, "Ticket Details"));
		String refused = _app.submit(ticket, "Save", "subjectField", "Printer jams", "requestText", "The printer jams on every page.",
				"techPopup", "0", "priorityPopup", "0", "statusPopup", "0");
		assertTrue(refused, refused.contains("You must assign a Request Type."));
		assertNull(_ticketId("Printer jams"));

		String saved = _app.submit(refused, "Save and E-Mail", "requestTypePopup", "0", "subjectField", "Printer jams",
				"requestText", "The printer jams on every page.", "techPopup", "0", "priorityPopup", "0", "statusPopup", "0",
				"initialNoteText", "Checked the paper tray", "initialNoteMinutes", "15");
		String id = _ticketId("Printer jams");
		assertNotNull(saved, id);
		assertTrue(saved, saved.contains("Ticket " + id + " was saved successfully."));
		// The saved ticket's heartbeat names it, so its edit lock is kept alive.
		assertTrue(saved, Pattern.compile("var heartbeatUrl = '[^']*ticketId=" + id + "\\b").matcher(saved).find());
		assertEquals("1", _app.value("SELECT CLIENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertEquals("1", _app.value("SELECT ASSIGNED_TECH_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertEquals("15", _app.value("SELECT BILLING_MINUTES FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Checked the paper tray'"));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id));
		assertTrue(_greenMail.waitForIncomingEmail(20000, 1));
		boolean toClient = false;
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			toClient |= m.getRecipients(Message.RecipientType.TO) != null && m.getRecipients(Message.RecipientType.TO)[0].toString().contains("client@example.com")
					&& m.getSubject().contains(id);
		}
		assertTrue("no mail about ticket " + id + " to the client", toClient);
	}

	/** Job 1: a client made with New Client on the new ticket's client tab is assigned to the ticket and saved with it. */
	@Test
	public void test1bNewClientFromTheTicket() throws Exception {
		_app.newCaller();
		String ticket = _app.follow(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "newTicketLink");
		String form = _app.submit(ticket, "New Client");
		form = _app.submit(form, "Select Room", "newClientLocation", _optionValue(form, "Sample Location"));
		form = _app.submit(form, "Add Client", "newClientFirstName", "Nina", "newClientLastName", "Newcomer", "newClientEmail", "client@example.com");
		assertTrue(form, form.contains("This e-mail address is already in use by another account."));
		String assigned = _app.submit(form, "Add Client", "newClientFirstName", "Nina", "newClientLastName", "Newcomer",
				"newClientEmail", "nina@example.com", "newClientUserName", "nina", "newClientPhone", "555-0101");
		assertTrue(assigned, assigned.contains("class=\"clientName\">Nina Newcomer<"));
		_app.submit(_app.page(_linkWithText(assigned, "Ticket Details")), "Save", "requestTypePopup", "0", "subjectField", "Nina's laptop",
				"requestText", "No power", "techPopup", "0", "priorityPopup", "0", "statusPopup", "0");
		assertEquals("nina@example.com|nina|555-0101|1", _app.value("SELECT CONCAT_WS('|', c.EMAIL, c.USER_NAME, c.PHONE, c.LOCATION_ID) FROM JOB_TICKET t "
				+ "JOIN CLIENT c ON c.ID = t.CLIENT_ID WHERE t.SUBJECT = 'Nina''s laptop'"));
		// Her password comes from the Password Reset Value setting (random here), not from her e-mail address.
		assertFalse(MD5.encrypt("nina@example.com").equals(_app.value("SELECT PASSWORD FROM CLIENT WHERE EMAIL = 'nina@example.com'")));
		_app.newCaller();
		String refused = _app.logIn("nina@example.com", "nina@example.com");
		assertTrue(refused, refused.contains("Incorrect e-mail or password."));
	}

	/**
	 * Job 2: a ticket opened from the My Tickets home tab (listed under Recent Tickets too) gets a hidden tech note with time worked and a new status;
	 * a note saved in the note editor is listed at once, New Note after a note's Edit opens a new note, an empty one is dropped, and no editing context is used without a lock.
	 */
	@Test
	public void test2EditTicketAddHiddenTechNote() throws Exception {
		long logStart = _log().length();
		_newTicket("Monitor flickers", "0", "Save");
		String id = _ticketId("Monitor flickers");
		// Opened from My Tickets, the ticket shows in place of the list (a segment cookie written without a choice is ignored).
		_app.addCookie("MyTicketsSegmentFilter", "null");
		String mine = _app.page(_linkWithText(_app.logIn("admin", "admin"), "My Tickets"));
		Matcher open = Pattern.compile("<a class=\"editTicketLink\" href=\"([^\"]+)\">" + id + "</a>").matcher(mine);
		assertTrue(mine, open.find());
		String ticket = _app.page(open.group(1));
		assertFalse(ticket, ticket.contains("class=\"ticketList\""));
		String editor = _app.submit(ticket, "New Note");
		assertTrue(editor, editor.contains("name=\"noteText\""));
		String saved = _app.submit(editor, "Save", "noteText", "Replaced the cable", "billingMinutes", "30", "hiddenNote", "1", "statusPopup", "1");
		assertTrue(saved, saved.contains("Replaced the cable"));
		assertEquals("30", _app.value("SELECT BILLING_MINUTES FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Replaced the cable'"));
		assertEquals("1", _app.value("SELECT HIDDEN FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Replaced the cable'"));
		assertEquals("Pending", _app.value("SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + id));
		String recent = _app.page(_linkWithText(saved, "Recent Tickets"));
		assertTrue(recent, recent.contains("Monitor flickers"));

		// Saved in the note editor's own editing context, a note is listed on the ticket at once; an empty one is dropped.
		String noted = _app.submit(_app.submit(_openTicket(id), "New Note"), "Save Note", "noteText", "Cable tested", "billingMinutes", "0");
		assertTrue(noted, noted.contains("<td class=\"noteText\">Cable tested</td>"));
		// New Note after a note's Edit and Cancel opens a new note, so the empty one leaves the edited note as it was.
		noted = _app.submit(_app.submitForm(noted, "TicketForm", _nameOfClass(_noteRow(noted, "Cable tested"), "editNoteButton"), "Edit"), "Cancel");
		_app.submit(_app.submit(noted, "New Note"), "Save Note", "noteText", "", "billingMinutes", "0");
		assertEquals("3", _app.value("SELECT COUNT(*) FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id));
		assertEquals("0", _app.value("SELECT BILLING_MINUTES FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Cable tested'"));
		// The editing contexts of the requests of these saves were locked for them.
		assertFalse(_log().substring((int) logStart).contains("Editing context used without a lock"));
		// Cancelled, the ticket gets a close date, which a later save with the status unchanged keeps.
		editor = _app.submit(_openTicket(id), "New Note");
		_app.submit(editor, "Save", "noteText", "Not needed", "billingMinutes", "0", "statusPopup", _optionValue(editor, "Cancelled"));
		String closed = _app.value("SELECT CLOSE_DATE FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id);
		assertNotNull(closed);
		editor = _app.submit(_openTicket(id), "New Note");
		_app.submit(editor, "Save", "noteText", "Still not needed", "billingMinutes", "0", "statusPopup", _optionValue(editor, "Cancelled"));
		assertEquals(closed, _app.value("SELECT CLOSE_DATE FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
	}

	/** The application's log so far. */
	private static String _log() throws Exception {
		return new String(Files.readAllBytes(new File(_app.workDir(), "app.log").toPath()), StandardCharsets.UTF_8);
	}

	/** Job 2: a visible tech note saved and e-mailed from the note editor reaches the client. */
	@Test
	public void test2bEmailVisibleTechNote() throws Exception {
		_newTicket("Scanner offline", "0", "Save");
		String id = _ticketId("Scanner offline");
		String editor = _app.submit(_openTicket(id), "New Note");
		int before = _greenMail.getReceivedMessages().length;
		String mailedPage = _app.submit(editor, "Save Note and E-Mail", "noteText", "Scanner driver reinstalled", "billingMinutes", "10");
		assertNotNull(_app.value("SELECT TECH_NOTE_ID FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Scanner driver reinstalled'"));
		assertTrue(mailedPage, _greenMail.waitForIncomingEmail(20000, before + 1));
		boolean mailed = false;
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			mailed |= m.getSubject().contains(id) && m.getRecipients(Message.RecipientType.TO) != null
					&& m.getRecipients(Message.RecipientType.TO)[0].toString().contains("client@example.com")
					&& _text(m).contains("Scanner driver reinstalled");
		}
		assertTrue("the note was not mailed to the client", mailed);
	}

	/** Job 3: an open ticket (no location: every priority type without locations offered) is locked for the session (another tech opening it is warned); reassigned and left with Done, the lock is released. */
	@Test
	public void test3ReassignTicketReleasesLock() throws Exception {
		_newTicket("Keyboard sticky", "0", "Save");
		String id = _ticketId("Keyboard sticky");
		String ticket = _openTicket(id);
		// The editor's ticket and the session's tech list live in different editing contexts: the assigned tech is still the one shown.
		assertTrue(ticket, ticket.contains("<option selected value=\"0\">Joe Admin</option>"));
		// Without a location, it is offered every priority type that has no locations: the four seeded ones.
		assertNull(_app.value("SELECT LOCATION_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertTrue(ticket, Pattern.compile("name=\"priorityPopup\">\\s*<option[^>]*>Urgent</option>\\s*<option[^>]*>High</option>\\s*<option[^>]*>Medium</option>\\s*<option[^>]*>Low</option>").matcher(ticket).find());
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION_JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		// Another tech opening it meanwhile is warned (the default locking preference) and leaves it again.
		_app.newCaller();
		String other = _openTicket("sam", id);
		assertTrue(other, other.contains("Ticket " + id + " is currently being edited by Joe Admin."));
		_app.submit(other, "Cancel");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION_JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		String done = _app.submit(ticket, "Done", "techPopup", "1");
		assertTrue(done, done.contains("editTicketLink"));
		assertEquals("2", _app.value("SELECT ASSIGNED_TECH_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT LIKE '%Sam Second%'"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION_JOB_TICKET WHERE JOB_TICKET_ID = " + id));
	}

	/** Job 4: the basic search finds a ticket by its request text (the list exported as TSV), the advanced one by request and tech note words; an unassigned ticket of the group is picked from Group Tickets. */
	@Test
	public void test4SearchAndPickGroupTicket() throws Exception {
		_newTicket("Wireless mouse dead", "WONoSelectionString", "Save");
		String id = _ticketId("Wireless mouse dead");
		_app.update("UPDATE JOB_TICKET SET ASSIGNED_TECH_ID = NULL WHERE JOB_TICKET_ID = " + id);
		String home = _app.logIn("admin", "admin");
		String found = _app.submit(_app.page(_linkWithText(home, "Tickets")), "Search", "requestTextField", "wireless");
		assertTrue(found, found.contains("Wireless mouse dead"));
		assertFalse(found, found.contains("Keyboard sticky"));
		HttpResponse<byte[]> tsv = HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create("http://" + _app.host() + RunningHelpDesk.link(found, "exportTsvLink"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertTrue(tsv.headers().firstValue("content-disposition").orElse("").contains("WHD_Tickets.tsv"));
		String tsvText = new String(tsv.body(), StandardCharsets.UTF_16LE);
		assertTrue(tsvText, tsvText.contains(id + "\t") && tsvText.contains("\"Wireless mouse dead\""));
		String advanced = _app.submit(_app.page(_linkWithText(found, "Advanced Search")), "Search", "techNoteTextField", "First look", "requestTextField", "wireless");
		assertTrue(advanced, advanced.contains("class=\"advancedTicketSearch\"") && advanced.contains("Wireless mouse dead"));
		assertFalse(advanced, advanced.contains("Keyboard sticky"));

		String group = _app.page(_linkWithText(_app.page(_linkWithText(found, "Home")), "Group Tickets"));
		assertTrue(group, group.contains("Wireless mouse dead"));
		String assignedEntries = "SELECT COUNT(*) FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT LIKE 'Assigned to Joe Admin%'";
		int before = Integer.parseInt(_app.value(assignedEntries));
		_app.follow(group, "pickTicketLink");
		assertEquals("1", _app.value("SELECT ASSIGNED_TECH_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertEquals(before + 1, Integer.parseInt(_app.value(assignedEntries)));
	}

	/** The ticket page of that ticket, opened from the Tickets tab's search by number (as admin). */
	private static String _openTicket(String id) throws Exception {
		return _openTicket("admin", id);
	}

	private static String _openTicket(String user, String id) throws Exception {
		String found = _app.submit(_app.page(_linkWithText(_app.logIn(user, user), "Tickets")), "Search", "ticketNumberField", id);
		Matcher open = Pattern.compile("<a class=\"editTicketLink\" href=\"([^\"]+)\">" + id + "</a>").matcher(found);
		assertTrue(found, open.find());
		return _app.page(open.group(1));
	}

	/**
	 * Job 5: a ticket made a problem ticket, a file attached in the attachment window and saved with it, the attachment
	 * downloaded from its link in the attachment list, the ticket printed.
	 */
	@Test
	public void test5TicketTypeAttachmentAndPrint() throws Exception {
		_newTicket("Mail server down", "0", "Save");
		String id = _ticketId("Mail server down");
		String ticket = _app.submit(_openTicket(id), "Problem");
		assertTrue(ticket, ticket.contains("class=\"toggleButtonDown\" name=\"problemButton\""));

		String uploaded = _app.upload(_app.follow(ticket, "attachFileLink"), "Upload", "error.log", "disk full".getBytes(StandardCharsets.UTF_8));
		assertTrue(uploaded, uploaded.contains("uploadComplete"));

		String saved = _app.submit(ticket, "Save");
		assertEquals("1", _app.value("SELECT IS_HOT FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Ticket Type changed to Problem'"));
		assertEquals("error.log", _app.value("SELECT FILE_NAME FROM TICKET_ATTACHMENT WHERE JOB_TICKET_ID = " + id));
		assertTrue(saved, saved.contains(">error.log</a>"));
		URI download = URI.create(RunningHelpDesk.link(saved, "downloadAttachmentLink"));
		assertTrue(download.getPath(), download.getPath().endsWith("/wa/CommonActions/download"));
		assertEquals("disk full", _app.page(download.getRawPath() + "?" + download.getRawQuery()));

		String print = _app.follow(saved, "printViewLink");
		assertTrue(print, print.contains("class=\"printView\"") && print.contains("Mail server down") && print.contains("First look"));
	}

	/** Job 5: an asset of the ticket's client attached to a new ticket on its asset tab. */
	@Test
	public void test7AttachClientAssetToNewTicket() throws Exception {
		_app.newCaller();
		String ticket = _app.follow(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "newTicketLink");
		ticket = _app.submit(ticket, "Search", "clientLastName", "Client");
		String assets = _app.page(_linkWithText(ticket, "Asset Info"));
		assertTrue(assets, assets.contains("A-100"));
		assets = _app.submit(assets, "Select");
		assertTrue(assets, assets.contains("<tr class=\"ticketAsset\"><td>A-100</td>"));
		String details = _app.page(_linkWithText(assets, "Ticket Details"));
		_app.submit(details, "Save", "requestTypePopup", "0", "subjectField", "PC slow", "requestText", "The PC is slow.",
				"techPopup", "0", "priorityPopup", "0", "statusPopup", "0");
		String id = _ticketId("PC slow");
		assertNotNull(id);
		assertEquals("1", _app.value("SELECT ASSET_ID FROM JOB_TICKET_ASSET WHERE JOB_TICKET_ID = " + id));
	}

	/** Job 5: a part found on the parts and billing tab added to a ticket: the part row, the job cost and the location's stock. */
	@Test
	public void test8AddPartToTicket() throws Exception {
		_newTicket("Toner empty", "0", "Save");
		String id = _ticketId("Toner empty");
		String parts = _app.page(_linkWithText(_openTicket(id), "Parts and Billing"));
		parts = _app.submit(parts, "Search", "partNumber", "T-1");
		assertTrue(parts, parts.contains("Sample Location: 5"));
		parts = _app.submit(parts, "Add");
		assertTrue(parts, parts.contains("<span class=\"jobCost\">40.00</span>"));
		_app.submit(parts, "Save");
		assertEquals("1", _app.value("SELECT ITEM_COUNT FROM JOB_TICKET_PART WHERE PART_ID = 1 AND JOB_TICKET_ID = " + id));
		assertEquals("4", _app.value("SELECT COUNT FROM PART_LOCATION_PART WHERE ID = 1"));
		// The part was dead on arrival: its DOA count is saved, left out of the totals and listed by the billing report's DOA parts.
		parts = _app.page(_linkWithText(_openTicket(id), "Parts and Billing"));
		parts = _app.submit(parts, "Save", _nameOfClass(parts, "doaCountField"), "1");
		assertEquals("1", _app.value("SELECT DOA_COUNT FROM JOB_TICKET_PART WHERE PART_ID = 1 AND JOB_TICKET_ID = " + id));
		assertTrue(parts, parts.contains("class=\"doaCountField\"") && parts.contains("value=\"1\"") && parts.contains("<td class=\"grandTotal\">0.00</td>"));
		String reports = _app.page(_linkWithText(parts, "Reports"));
		Matcher row = Pattern.compile("<tr class=\"reportListRow\">(?:(?!</tr>).)*>Billing report by technician<(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(reports);
		assertTrue(reports, row.find());
		String tsv = _app.get(RunningHelpDesk.link(_app.page(RunningHelpDesk.link(row.group(), "runReportLink")), "doaPartsTsvLink")).body().replace("\0", "");
		assertTrue(tsv, tsv.contains("T-1\tToner cartridge\t1\t"));
	}

	/** Job 5: a new bulk action for the checked ticket of the search list closes it and adds its tech note. */
	@Test
	public void test9BulkActionOnCheckedTicket() throws Exception {
		_newTicket("Projector bulb", "0", "Save");
		String id = _ticketId("Projector bulb");
		String found = _app.submit(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Search", "ticketNumberField", id);
		Matcher box = Pattern.compile("<input[^>]*class=\"bulkCheckBox\"[^>]*>").matcher(found);
		assertTrue(found, box.find());
		Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(box.group()), value = Pattern.compile("value=\"([^\"]+)\"").matcher(box.group());
		assertTrue(box.group(), name.find() && value.find());
		String editor = _app.submit(found, "New", name.group(1), value.group(1));
		assertTrue(editor, editor.contains("1 ticket"));
		_app.submit(editor, "Apply", "bulkStatusPopup", "2", "bulkNoteText", "Bulb replaced in bulk");
		assertEquals("Closed", _app.value("SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT TECH_NOTE_ID FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Bulb replaced in bulk'"));
	}

	/** The value of the option with that text in a page (popups number their options). */
	private static String _optionValue(String page, String text) {
		Matcher m = Pattern.compile("<option[^>]*value=\"([^\"]+)\"[^>]*>" + Pattern.quote(text) + "</option>").matcher(page);
		assertTrue("no option " + text + " in " + page, m.find());
		return m.group(1);
	}

	/** The name of the first element of that class in a page. */
	private static String _nameOfClass(String page, String cssClass) {
		Matcher m = Pattern.compile("class=\"" + Pattern.quote(cssClass) + "\"[^>]*name=\"([^\"]+)\"").matcher(page);
		assertTrue("no " + cssClass + " in " + page, m.find());
		return m.group(1);
	}

	/**
	 * Job 6: on Query Tickets a condition (request contains a word) finds its tickets and is saved as a shared query;
	 * the list is sorted by a column header; another tech runs the query but may not delete it; its creator runs it
	 * again and deletes it.
	 */
	@Test
	public void test10SavedSharedTicketQuery() throws Exception {
		_newTicket("Laser printer jams", "0", "Save");
		_newTicket("Laser printer offline", "0", "Save");
		_newTicket("Inkjet printer streaks", "0", "Save");
		String query = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Query Tickets"));
		// Choosing the field submits the form (onchange): Run with no saved query chosen stands for it.
		query = _app.submit(query, "Run", _nameOfClass(query, "conditionArgPopup"), _optionValue(query, "Request"));
		String found = _app.submit(query, "Search", _nameOfClass(query, "conditionArgText"), "laser");
		assertTrue(found, found.contains("Laser printer jams") && found.contains("Laser printer offline"));
		assertFalse(found, found.contains("Inkjet printer streaks"));
		// The list sorted by its Subject header, then (again) the other way.
		String sorted = _app.page(_linkWithText(found, "Subject"));
		assertTrue(sorted, sorted.indexOf("Laser printer jams") < sorted.indexOf("Laser printer offline"));
		assertTrue(sorted, sorted.contains("class=\"columnDown\" title=\"sortAscending\""));
		sorted = _app.page(_linkWithText(sorted, "Subject"));
		assertTrue(sorted, sorted.indexOf("Laser printer offline") < sorted.indexOf("Laser printer jams"));
		found = sorted;
		String saved = _app.submit(found, "Save Query", "queryNameField", "Laser tickets", "sharedQuery", "1");
		assertTrue(saved, saved.contains(">Laser tickets</option>"));
		assertEquals("1", _app.value("SELECT SHARED FROM QUALIFIER WHERE NAME = 'Laser tickets'"));
		assertEquals("laser", _app.value("SELECT a.TEXT_VALUE FROM CONDITION_ARG a JOIN QUALIFIER_CONDITION c ON c.ID = a.CONDITION_ID "
				+ "JOIN QUALIFIER q ON q.ID = c.AND_QUALIFIER_ID WHERE q.NAME = 'Laser tickets' AND a.DISPLAY_INDEX = 2"));

		// Another tech runs the shared query; not an admin, he is offered no Delete.
		_app.newCaller();
		String other = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("sam", "sam"), "Tickets")), "Query Tickets"));
		other = _app.submit(other, "Run", "savedQueryPopup", _optionValue(other, "Laser tickets"));
		assertTrue(other, other.contains("Laser printer offline") && !other.contains("Inkjet printer streaks"));
		assertFalse(other, other.contains("name=\"deleteQueryButton\""));

		_app.newCaller();
		String mine = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Query Tickets"));
		mine = _app.submit(mine, "Run", "savedQueryPopup", _optionValue(mine, "Laser tickets"));
		assertTrue(mine, mine.contains("Laser printer jams"));
		String deleted = _app.submit(mine, "Delete");
		assertFalse(deleted, deleted.contains("Laser tickets"));
		assertNull(_app.value("SELECT ID FROM QUALIFIER WHERE NAME = 'Laser tickets'"));
	}

	/**
	 * Job 6: Query Tickets takes a second condition ("+": work time at least 30 minutes, its operators shown as
	 * characters) and finds the tickets matching both; without it ("-") the first condition alone counts.
	 */
	@Test
	public void test10bQueryWithTwoConditions() throws Exception {
		_newTicket("Duplex unit noisy", "0", "Save");
		_newTicket("Duplex unit stuck", "0", "Save");
		String stuck = _ticketId("Duplex unit stuck");
		_app.submit(_app.submit(_openTicket(stuck), "New Note"), "Save Note", "noteText", "Gears replaced", "billingMinutes", "30");
		String query = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Query Tickets"));
		// Choosing a field submits the form (onchange).
		query = _app.submitForm(query, "QueryForm", _nameOfClass(query, "conditionArgPopup"), _optionValue(query, "Request"));
		query = _app.submit(query, "+", _nameOfClass(query, "conditionArgText"), "duplex");
		Matcher fields = Pattern.compile("<select class=\"conditionArgPopup\"[^>]*name=\"([^\"]+)\"[^>]*>(?:(?!</select>).)*>Work Time</option>", Pattern.DOTALL).matcher(query);
		assertTrue(query, fields.find() && fields.find());
		query = _app.submitForm(query, "QueryForm", fields.group(1), _optionValue(query.substring(fields.start()), "Work Time"));
		assertTrue(query, query.contains(">&#8805;</option>") && !query.contains("&amp;#8805;"));
		Matcher operator = Pattern.compile("<select class=\"conditionArgPopup\"[^>]*name=\"([^\"]+)\"[^>]*>(?:(?!</select>).)*>&#8805;</option>", Pattern.DOTALL).matcher(query);
		assertTrue(query, operator.find());
		String found = _app.submit(query, "Search", operator.group(1), _optionValue(query, "&#8805;"), _nameOfClass(query, "conditionArgNumber"), "30");
		assertTrue(found, found.contains("Duplex unit stuck") && !found.contains("Duplex unit noisy"));
		Matcher remove = Pattern.compile("name=\"([^\"]+)\" value=\"-\"").matcher(found);
		assertTrue(found, remove.find() && remove.find());
		String one = _app.submitForm(found, "QueryForm", remove.group(1), "-");
		assertEquals(1, one.split("class=\"qualifierCondition\"", -1).length - 1);
		found = _app.submit(one, "Search");
		assertTrue(found, found.contains("Duplex unit stuck") && found.contains("Duplex unit noisy"));
	}

	/**
	 * Job 7: an incident linked to a problem ticket found by its number (saved with the incident: parent, history on both),
	 * listed under the problem's linked incidents, and unlinked again from the incident (saved with it, history on both).
	 */
	@Test
	public void test11LinkIncidentToProblem() throws Exception {
		_newTicket("VPN outage", "0", "Save");
		_newTicket("VPN slow at home", "0", "Save");
		String problemId = _ticketId("VPN outage"), incidentId = _ticketId("VPN slow at home");
		_app.submit(_app.submit(_openTicket(problemId), "Problem"), "Save");
		String incident = _app.submit(_openTicket(incidentId), "Incident");
		String problems = _app.submit(incident, "Search", "problemTicketNumber", problemId);
		assertTrue(problems, problems.contains("<tr class=\"problemTicketRow\"><td>" + problemId + "</td><td>VPN outage</td>"));
		String linked = _app.follow(problems, "linkProblemLink");
		assertTrue(linked, linked.contains("Linked Problem " + problemId + ", but not been saved."));
		assertNull(_app.value("SELECT PARENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + incidentId));
		String saved = _app.submit(linked, "Save");
		assertEquals(problemId, _app.value("SELECT PARENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + incidentId));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + problemId + " AND ENTRY_TEXT = 'Linked Incident " + incidentId + "'"));
		assertTrue(saved, saved.contains("class=\"unlinkParentLink\"") && !saved.contains("class=\"hotTicket\""));
		String problem = _openTicket(problemId);
		assertTrue(problem, Pattern.compile("<a class=\"viewLinkedTicketLink\"[^>]*>" + incidentId + "</a></td><td>VPN slow at home</td>").matcher(problem).find());
		_app.newCaller();
		_app.submit(_app.follow(_openTicket(incidentId), "unlinkParentLink"), "Save");
		assertNull(_app.value("SELECT PARENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + incidentId));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + problemId + " AND ENTRY_TEXT = 'Unlinked Incident " + incidentId + "'"));
	}

	/** Job 8: the parts and billing tab totals a part with the default tax rate (10 % on parts), and its invoice is a PDF; a labor note's cost. */
	@Test
	public void test9bInvoiceTotalsWithTax() throws Exception {
		_app.update("INSERT INTO TAX_RATE (ID, NAME, RATE, APPLY_TO_PARTS, APPLY_TO_LABOR, APPLY_TO_SHIPPING, IS_DEFAULT, DELETED, SUBSCRIBER_ID, DISPLAY_ORDER) "
				+ "VALUES (1, 'State tax', 10, 1, 0, 0, 1, 0, 1, 1)");
		_newTicket("Drum worn", "0", "Save");
		String id = _ticketId("Drum worn");
		String parts = _app.page(_linkWithText(_openTicket(id), "Parts and Billing"));
		parts = _app.submit(_app.submit(parts, "Search", "partNumber", "T-1"), "Add");
		assertTrue(parts, parts.contains("<th>State tax</th>")
				&& parts.contains("<td class=\"taxTotal\">4.00</td><td class=\"grandTotal\">44.00</td>"));
		HttpResponse<String> invoice = _app.get(RunningHelpDesk.link(parts, "invoicePdfLink"));
		assertTrue(invoice.headers().firstValue("content-type").orElse("").startsWith("application/pdf"));
		assertTrue(invoice.headers().firstValue("content-disposition").orElse(""), invoice.headers().firstValue("content-disposition").orElse("").contains("_" + id));
		assertTrue(invoice.body().startsWith("%PDF"));

		// A labor note of 9 minutes (0.15 h) at 45.10 an hour costs 6.765, rounded half up to 6.77, on the note and on its invoice line.
		_app.update("INSERT INTO BILLING_RATE (ID, RATE_NAME, RATE_VALUE, IS_TRAVEL, DELETED, SUBSCRIBER_ID, DISPLAY_ORDER) VALUES (1, 'Labor', 45.10, 0, 0, 1, 1)");
		_app.newCaller();
		String editor = _app.submit(_openTicket(id), "New Note");
		Matcher rate = Pattern.compile("<option[^>]*value=\"([^\"]+)\"[^>]*>Labor - ").matcher(editor);
		assertTrue(editor, rate.find());
		_app.submit(editor, "Save Note", "noteText", "Drum swapped", "billingMinutes", "9", "billingRate", rate.group(1));
		assertEquals("6.77", _app.value("SELECT CAST(NOTE_COST AS DECIMAL(10,2)) FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Drum swapped'"));
		parts = _app.page(_linkWithText(_openTicket(id), "Parts and Billing"));
		assertTrue(parts, parts.contains("<tr class=\"invoiceLineItem\"><td>Labor</td><td>0.15</td><td>6.77</td>"));
	}

	/** Job 9: a file attached in the note editor's attachment window belongs to the note saved with it, and is listed with it. */
	@Test
	public void test2cAttachFileToTechNote() throws Exception {
		_newTicket("Fax garbled", "0", "Save");
		String id = _ticketId("Fax garbled");
		String editor = _app.submit(_openTicket(id), "New Note");
		String uploaded = _app.upload(_app.follow(editor, "noteAttachFileLink"), "Upload", "fax.log", "line noise".getBytes(StandardCharsets.UTF_8));
		assertTrue(uploaded, uploaded.contains("uploadComplete"));
		String saved = _app.submit(editor, "Save", "noteText", "Fax log attached", "billingMinutes", "5");
		String noteId = _app.value("SELECT TECH_NOTE_ID FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Fax log attached'");
		assertNotNull(saved, noteId);
		assertEquals(noteId, _app.value("SELECT TECH_NOTE_ID FROM TICKET_ATTACHMENT WHERE JOB_TICKET_ID = " + id + " AND FILE_NAME = 'fax.log'"));
		assertFalse(saved, saved.contains(">fax.log</a></li>"));
		// The note's row offers the file for download, and the note opened again lists it with its link.
		String row = _noteRow(saved, "Fax log attached");
		assertEquals("line noise", _app.page(URI.create(RunningHelpDesk.link(row, "downloadAttachmentLink")).getRawPath() + "?"
				+ URI.create(RunningHelpDesk.link(row, "downloadAttachmentLink")).getRawQuery()));
		String reopened = _app.submitForm(saved, "TicketForm", _nameOfClass(row, "editNoteButton"), "Edit");
		assertTrue(reopened, Pattern.compile("<span class=\"noteAttachment\"><a class=\"downloadAttachmentLink\"[^>]*>fax.log</a>").matcher(reopened).find());
	}

	/** The row of the ticket's note list that holds that text. */
	private static String _noteRow(String page, String text) {
		Matcher m = Pattern.compile("<tr class=\"ticketNote\">(?:(?!</tr>).)*" + Pattern.quote(text) + "(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(page);
		assertTrue("no note " + text + " in " + page, m.find());
		return m.group();
	}

	/** Job 2: a client note of the ticket opened with its Edit is changed in the client note editor (no new tech note), with a history entry. */
	@Test
	public void test2dEditClientNote() throws Exception {
		_newTicket("Headset crackles", "0", "Save");
		String id = _ticketId("Headset crackles");
		_app.update("INSERT INTO CLIENT_NOTE (ID, JOB_TICKET_ID, CLIENT_ID, NOTE_TEXT, DATE) VALUES (950, " + id + ", 1, 'Please call me', NOW())");
		String ticket = _openTicket(id);
		String editor = _app.submitForm(ticket, "TicketForm", _nameOfClass(_noteRow(ticket, "Please call me"), "editNoteButton"), "Edit");
		assertTrue(editor, editor.contains("class=\"clientNoteEditor\"") && editor.contains(">Please call me</textarea>"));
		String saved = _app.submit(editor, "Save Note", "noteText", "Please call me after 3");
		assertTrue(saved, _noteRow(saved, "Please call me after 3").contains("Demo Client"));
		assertEquals("Please call me after 3", _app.value("SELECT NOTE_TEXT FROM CLIENT_NOTE WHERE ID = 950"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Client Note #950 created by Demo Client was edited by Joe Admin'"));
	}

	/** Job 2: a note's FAQ reference shows as the FAQ's link in the ticket's note list and in the client's view of the ticket. */
	@Test
	public void test2eFaqReferenceInNoteIsALink() throws Exception {
		_newTicket("Wi-Fi drops", "0", "Save");
		String id = _ticketId("Wi-Fi drops");
		String saved = _app.submit(_app.submit(_openTicket(id), "New Note"), "Save", "noteText", "Follow [faq id=7] first", "billingMinutes", "5");
		Pattern link = Pattern.compile("Follow <a href=\"[^\"]*/wa/FaqActions/view\\?faqId=7\"[^>]*>FAQ 7</a> first");
		String row = _noteRow(saved, "first");
		assertTrue(row, link.matcher(row).find() && !row.contains("[faq id=7]"));
		_app.newCaller();
		String found = _app.submit(_app.follow(_app.logIn("client@example.com", "client"), "historyLink"), "Search", "ticketNumber", id);
		String view = _app.follow(found, "viewTicketLink");
		assertTrue(view, link.matcher(view).find() && !view.contains("[faq id=7]"));
	}

	/** Job 10: a ticket at the top level of its request type's tech group escalated from the escalation widget moves to the group manager's level. */
	@Test
	public void test12EscalateTicket() throws Exception {
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PROBLEM_TYPE_NAME, SUBSCRIBER_ID, GROUP_ID, LEAD_TECH_ID) VALUES (2, 'Zz servers', 1, 1, 1)");
		_newTicket("Server fan loud", "0", "Save");
		String id = _ticketId("Server fan loud");
		_app.update("UPDATE JOB_TICKET SET PROBLEM_TYPE_ID = 2, TECH_GROUP_LEVEL_ID = 1 WHERE JOB_TICKET_ID = " + id);
		String ticket = _openTicket(id);
		assertTrue(ticket, ticket.contains("<span class=\"escalation_1_middle\">Admin Group&nbsp;&nbsp;Level 1</span>"));
		String escalated = _app.follow(ticket, "escalateTicketLink");
		assertTrue(escalated, escalated.contains("Admin Group&nbsp;&nbsp;Group Manager"));
		_app.submit(escalated, "Save");
		assertEquals("2", _app.value("SELECT TECH_GROUP_LEVEL_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Escalated to Joe Admin'"));
	}

	/** Job 6: a column set made in the column set window without the Priority column, applied to the Tickets tab's list. */
	@Test
	public void test13TicketListColumnSet() throws Exception {
		_newTicket("Column test ticket", "0", "Save");
		String tickets = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets"));
		String found = _app.submit(tickets, "Search", "requestTextField", "column test");
		assertTrue(found, found.contains(">Priority</a>") && found.contains("Column test ticket"));
		String editor = _app.follow(found, "columnSetEditorLink");
		Matcher priority = Pattern.compile("name=\"([^\"]+)\"[^>]*> Priority\\s*</label>").matcher(editor);
		assertTrue(editor, priority.find());
		Matcher workTime = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]+)\"[^>]*> Work Time\\s*</label>").matcher(editor);
		Matcher cost = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]+)\"[^>]*> Cost\\s*</label>").matcher(editor);
		assertTrue(editor, workTime.find() && cost.find());
		String saved = _app.submit(editor, "Save", "columnSetName", "Without priority", priority.group(1), "", workTime.group(1), workTime.group(2), cost.group(1), cost.group(2));
		assertTrue(saved, saved.contains("class=\"columnSetSaved\""));
		String setId = _app.value("SELECT ID FROM COLUMN_SET WHERE COLUMN_SET_NAME = 'Without priority'");
		assertEquals(setId, _app.value("SELECT TICKET_COLUMN_SET_ID FROM TECH WHERE ID = 1"));
		// The opener reloads, the set is chosen and applied, and the list shows its columns.
		tickets = _app.page(_linkWithText(_app.page(_linkWithText(found, "Home")), "Tickets"));
		String applied = _app.submit(tickets, "Apply", "columnSetPopup", _optionValue(tickets, "Without priority"), "columnSetAction", "updateColumnSet");
		found = _app.submit(applied, "Search", "requestTextField", "column test");
		assertTrue(found, found.contains("Column test ticket") && found.contains(">Status</a>") && !found.contains(">Priority</a>"));
		// Request Detail (on by default), Work Time (the initial note's 15 minutes) and Cost are drawn.
		assertTrue(found, found.contains("<th>Request Detail</th>") && found.contains("<th>Work Time</th>") && found.contains("<th>Cost</th>"));
		assertTrue(found, found.contains("<td class=\"columnRequestDetail\">Column test ticket in detail</td>")
				&& found.contains("<td class=\"columnWorkTime\">15</td>") && found.contains("<td class=\"columnCost\">0.00</td>"));
	}

	/** Job 5: a ticket deleted from its details is flagged deleted, with a history entry, and leaves the editor. */
	@Test
	public void test6DeleteTicket() throws Exception {
		_newTicket("Old request", "0", "Save");
		String id = _ticketId("Old request");
		String list = _app.submit(_openTicket(id), "Delete");
		assertTrue(list, list.contains("The ticket was deleted successfully."));
		assertFalse(list, list.contains("class=\"jobDetails\""));
		assertEquals("1", _app.value("SELECT DELETED FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Deleted by Joe Admin'"));
	}

	/** Job 11: the found tickets as a printable list, and as a PDF with a page per ticket. */
	@Test
	public void testX1PrintableListAndPdfOfFoundTickets() throws Exception {
		_newTicket("Kiosk scanner offline", "0", "Save");
		_newTicket("Kiosk badge reader dead", "0", "Save");
		_app.newCaller();
		String found = _app.submit(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Search", "requestTextField", "Kiosk");
		String print = _app.follow(found, "printListLink");
		assertTrue(print, print.contains("<td>Kiosk scanner offline</td>") && print.contains("<td>Kiosk badge reader dead</td>") && !print.contains("name=\"ticketNumberField\""));
		HttpResponse<String> pdf = _app.get(RunningHelpDesk.link(found, "exportPdfLink"));
		assertTrue(pdf.headers().firstValue("content-type").orElse("").startsWith("application/pdf"));
		assertTrue(pdf.body().startsWith("%PDF"));
		assertEquals(2, pdf.body().split("/Type /Page[^s]", -1).length - 1);
	}

	/** Posts that TSV file with the importer form of the page (its other fields as they are); returns the page after the import. */
	private static String _importTickets(String page, String tsv) throws Exception {
		return _app.upload(page, "Import", "tickets.txt", tsv.getBytes(StandardCharsets.UTF_8), "separator", "0", "charset", _optionValue(page, "UTF-8"),
				"ignoreBlankFields", _nameValue(page, "ignoreBlankFields"), "errIfRelationshipNotFound", _nameValue(page, "errIfRelationshipNotFound"));
	}

	/** The value of the checkbox of that name. */
	private static String _nameValue(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Job 12: tickets with their client, tech and hidden notes imported from a TSV file on the Import Tickets tab; a row without its request detail is refused. */
	@Test
	public void testX2ImportTicketsWithNotesFromTsv() throws Exception {
		String header = "Ticket Number\tOpen Date\t1st Response Date\tDue Date\tClose Date\tStatus Type\tClient (e-mail)\tLocation\tRoom\tDepartment\t"
				+ "Request Type (semicolon delimited)\tPriority Type\tSubject\tRequest Detail\tTech Username\tAsset Numbers\tNotes\tDelete? (Y/N)\n";
		_app.newCaller();
		String tab = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "Import Tickets"));
		String refused = _importTickets(tab, header + "\t12/03/2026\t\t\t\tOpen\t\t\t\t\tSample Problem\tHigh\tMouse dead\t\tadmin\t\t\t\n");
		assertTrue(refused, refused.contains("Line 2: Request Detail is a required attribute for new records."));
		assertNull(_ticketId("Mouse dead"));
		String done = _importTickets(refused, header
				+ "\t12/01/2026\t\t\t\tOpen\t\t\t\t\tSample Problem\tHigh\tFan noise\tThe fan is loud\tadmin\t\t<note type=\"client\" author=\"client@example.com\">It hums</note>"
				+ "<note type=\"tech\" time=\"20\">Cleaned the fan</note><note type=\"hidden\">Order a new fan</note>\t\n"
				+ "\t12/02/2026\t\t\t\tPending\t\t\t\t\tSample Problem\tLow\tWebcam frozen\tKeys stick\t\t\t\t\n");
		assertTrue(done, done.contains("Import completed successfully."));
		String fan = _ticketId("Fan noise");
		assertEquals("The fan is loud|High|admin|2026-12-01", _app.value("SELECT CONCAT_WS('|', t.QUESTION_TEXT, p.PRIORITY_TYPE_NAME, c.USER_NAME, DATE(t.REPORT_DATE)) FROM JOB_TICKET t "
				+ "JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = t.PRIORITY_TYPE_ID JOIN TECH c ON c.ID = t.ASSIGNED_TECH_ID WHERE t.JOB_TICKET_ID = " + fan));
		assertEquals("Cleaned the fan|0|20;Order a new fan|1|0", _app.value("SELECT GROUP_CONCAT(CONCAT_WS('|', NOTE_TEXT, HIDDEN, IFNULL(BILLING_MINUTES, 0)) ORDER BY NOTE_TEXT SEPARATOR ';') FROM TECH_NOTE WHERE JOB_TICKET_ID = " + fan));
		assertEquals("It hums", _app.value("SELECT NOTE_TEXT FROM CLIENT_NOTE WHERE JOB_TICKET_ID = " + fan));
		assertEquals("Pending|Low", _app.value("SELECT CONCAT_WS('|', s.STATUS_TYPE_NAME, p.PRIORITY_TYPE_NAME) FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID "
				+ "JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = t.PRIORITY_TYPE_ID WHERE t.SUBJECT = 'Webcam frozen'"));
		// Synced on the ticket number (option 0), a row whose number is not a number is reported; the rows after it are still imported.
		String mixed = _app.upload(done, "Import", "tickets.txt", (header + "12a\t12/04/2026\t\t\t\tOpen\t\t\t\t\tSample Problem\tHigh\tLamp dead\tNo light\tadmin\t\t\t\n"
				+ "\t12/04/2026\t\t\t\tOpen\t\t\t\t\tSample Problem\tHigh\tLamp flickers\tIt flickers\tadmin\t\t\t\n").getBytes(StandardCharsets.UTF_8),
				"separator", "0", "charset", _optionValue(done, "UTF-8"), "ignoreBlankFields", _nameValue(done, "ignoreBlankFields"),
				"errIfRelationshipNotFound", _nameValue(done, "errIfRelationshipNotFound"), "syncKeyIndex", "0");
		assertTrue(mixed, mixed.contains("Invalid number format: \"12a\""));
		assertNotNull(_ticketId("Lamp flickers"));
	}

	/** Job 14: Create FAQ in the note editor makes an FAQ of the ticket's request and the note (awaiting approval) and saves the note; a request type hidden from FAQs refuses it. */
	@Test
	public void testX3TurnTicketIntoFaq() throws Exception {
		_newTicket("Paper jams daily", "0", "Save");
		String id = _ticketId("Paper jams daily");
		_app.update("UPDATE PROBLEM_TYPE SET HIDE_FROM_FAQS = 1");
		try {
			String refused = _app.submit(_app.submit(_openTicket(id), "New Note"), "Create FAQ", "noteText", "Swap the tray");
			assertTrue(refused, refused.contains("The ticket's request type cannot be used in a FAQ."));
			assertNull(_app.value("SELECT TECH_NOTE_ID FROM TECH_NOTE WHERE NOTE_TEXT = 'Swap the tray'"));
		} finally {
			_app.update("UPDATE PROBLEM_TYPE SET HIDE_FROM_FAQS = 0");
		}
		String made = _app.submit(_app.submit(_openTicket(id), "New Note"), "Create FAQ", "noteText", "Clear the paper path");
		assertTrue(made, made.contains("The FAQ was created successfully -- Administrator approval is required before the FAQ is visible to Clients."));
		assertEquals("Paper jams daily in detail|0|Sample Problem", _app.value("SELECT CONCAT_WS('|', f.QUESTION, f.APPROVED, p.PROBLEM_TYPE_NAME) FROM FAQ f "
				+ "JOIN PROBLEM_TYPE p ON p.ID = f.PROBLEM_TYPE_ID WHERE f.ANSWER = 'Clear the paper path'"));
		assertNotNull(_app.value("SELECT TECH_NOTE_ID FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Clear the paper path'"));
	}

	/** Job 15: a ticket's approval on the ticket screen: its steps shown, no deletion while its process covers the request type, an admin overrides the pending step (the ticket approved); an approval whose process no longer covers the request type deleted. */
	@Test
	public void testY1TicketApprovalOverrideAndDelete() throws Exception {
		_app.update("INSERT INTO STATUS_TYPE (STATUS_TYPE_ID, STATUS_TYPE_NAME, DELETED, DISPLAY_ORDER, SUBSCRIBER_ID) VALUES (16, 'Needs Approval', 0, 16, 1), (17, 'Approved', 0, 17, 1)");
		_app.update("UPDATE PREFERENCE SET STATUS_TYPE_NEEDS_APPROVAL_ID = 16, STATUS_TYPE_APPROVED_ID = 17");
		_app.update("INSERT INTO APPROVAL_PROCESS (ID, NAME, DELETED, SUBSCRIBER_ID) VALUES (1, 'Purchases', 0, 1)");
		_app.update("INSERT INTO APPROVAL_PROCESS_STEP (ID, NAME, STEP_NUMBER, APPROVER_TYPE, DELETED, APPROVAL_PROCESS_ID, CLIENT_ID) VALUES (1, 'Manager', 1, 1, 0, 1, 1)");
		_app.update("UPDATE PROBLEM_TYPE SET APPROVAL_PROCESS_ID = 1");
		String laptop;
		String steps;
		try {
			_newTicket("New laptop", "0", "Save");
			_newTicket("New phone", "0", "Save");
			laptop = _ticketId("New laptop");
			steps = _app.follow(_openTicket(laptop), "toggleApprovalSteps");
		} finally {
			_app.update("UPDATE PROBLEM_TYPE SET APPROVAL_PROCESS_ID = NULL");
		}
		assertTrue(steps, steps.contains("class=\"yellowAlertTokenMiddle\">Purchases") && steps.contains("Demo Client: "));
		assertFalse(steps, steps.contains("deleteTicketApproval"));
		String overridden = _app.follow(steps, "overrideApprovalStep");
		assertTrue(overridden, overridden.contains("Overridden by"));
		assertEquals("2|1", _app.value("SELECT CONCAT(s.STATUS, '|', s.OVERRIDE_TECH_ID) FROM TICKET_APPROVAL_STEP s JOIN TICKET_APPROVAL a ON a.ID = s.TICKET_APPROVAL_ID WHERE a.JOB_TICKET_ID = " + laptop));
		assertEquals("17", _app.value("SELECT STATUS_TYPE_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + laptop));

		String phone = _ticketId("New phone");
		_app.submit(_app.follow(_openTicket(phone), "deleteTicketApproval"), "Save");
		assertEquals("1", _app.value("SELECT DELETED FROM TICKET_APPROVAL WHERE JOB_TICKET_ID = " + phone));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + phone + " AND ENTRY_TEXT = 'Deleted Approval: Purchases'"));
	}

	/** Job 16: the ticket's notification e-mails previewed: the tech's mail and the client's, with the ticket's link. */
	@Test
	public void testY2PreviewNotificationEmails() throws Exception {
		_newTicket("Scanner offline", "0", "Save");
		String id = _ticketId("Scanner offline");
		String preview = _app.follow(_openTicket(id), "emailPreviewLink");
		assertTrue(preview, Pattern.compile("class=\"techUpdatePreview\">[^<]*Ticket " + id + ": Scanner offline[^<]*Scanner offline in detail").matcher(preview).find());
		assertTrue(preview, Pattern.compile("class=\"clientUpdatePreview\">[^<]*/wa/ticket\\?ticketId=" + id).matcher(preview).find());
	}

	/** Job 17: a ticket attachment made private (techs only), then public again, each saved with the ticket. */
	@Test
	public void testY3AttachmentPrivateAndPublic() throws Exception {
		_newTicket("Router logs", "0", "Save");
		String id = _ticketId("Router logs");
		_app.update("INSERT INTO TICKET_ATTACHMENT (ID, FILE_NAME, FILE_DATA, CONTENT_TYPE, TECH_ONLY, JOB_TICKET_ID, UPLOAD_DATE) VALUES (901, 'router.log', 'up', 'text/plain', 0, " + id + ", NOW())");
		String ticket = _app.follow(_openTicket(id), "makeAttachmentPrivateLink");
		assertTrue(ticket, ticket.contains("class=\"attachmentPrivate\""));
		_app.submit(ticket, "Save");
		assertEquals("1", _app.value("SELECT TECH_ONLY FROM TICKET_ATTACHMENT WHERE ID = 901"));
		_app.submit(_app.follow(_openTicket(id), "makeAttachmentPublicLink"), "Save");
		assertEquals("0", _app.value("SELECT TECH_ONLY FROM TICKET_ATTACHMENT WHERE ID = 901"));
	}

	/** Job 18: a quick ticket defined and saved from a ticket's screen, then applied to the ticket (the progress page, the ticket changed). */
	@Test
	public void testY4QuickTicketDefineSaveApply() throws Exception {
		_newTicket("Fax broken", "0", "Save");
		String id = _ticketId("Fax broken");
		String editor = _app.submit(_openTicket(id), "New");
		assertTrue(editor, editor.contains("Quick Ticket: 1 ticket"));
		_app.submit(editor, "Save Quick Ticket As", "bulkActionName", "Make low", "bulkPriorityPopup", "3");
		assertEquals("1|Low", _app.value("SELECT CONCAT(b.IS_QUICK_TICKET, '|', p.PRIORITY_TYPE_NAME) FROM TICKET_BULK_ACTION b "
				+ "JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = b.PRIORITY_TYPE_ID WHERE b.NAME = 'Make low'"));

		String ticket = _openTicket(id);
		Matcher option = Pattern.compile("<option[^>]*value=\"([^\"]+)\">Make low</option>").matcher(ticket);
		assertTrue(ticket, option.find());
		_app.submit(ticket, "Run", "bulkActionPopup", option.group(1));
		assertEquals("Low", _app.value("SELECT p.PRIORITY_TYPE_NAME FROM JOB_TICKET t JOIN PRIORITY_TYPE p ON p.PRIORITY_TYPE_ID = t.PRIORITY_TYPE_ID WHERE t.JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Applied Quick Ticket Make low'"));
		// applied unsaved: stored for one-time use
		_app.submit(_app.submit(_openTicket(id), "New"), "Apply", "bulkPriorityPopup", "2");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TICKET_BULK_ACTION WHERE IS_QUICK_TICKET = 1 AND IS_FOR_ONE_TIME_USE = 1"));
	}

	/**
	 * Job 19: a bulk action run on the ticket opened on the mobile interface after its confirmation (listing its changes);
	 * Run with no action chosen changes nothing.
	 */
	@Test
	public void testY5MobileBulkActionOnTicket() throws Exception {
		_newTicket("Tablet cracked", "0", "Save");
		String id = _ticketId("Tablet cracked");
		_app.update("INSERT INTO TICKET_BULK_ACTION (ID, NAME, BULK_ACTION_CREATOR_ID, SUBSCRIBER_ID, PRIORITY_TYPE_ID, ROOM, IS_QUICK_TICKET, IS_FOR_ONE_TIME_USE, ALL_TECHS) "
				+ "VALUES (51, 'Lower priority', 1, 1, 4, 'Nurse''s office', 0, 0, 0)");
		_app.newCaller();
		String search = _app.follow(_app.page("/wa/login?username=admin&password=admin&embedded=1"), "searchTicketsLink");
		String ticket = _app.follow(_app.submit(search, "Search", "searchType", "1", "mobileSearchText", id), "editTicketLink");
		assertFalse(ticket, ticket.contains("function mobileBulkActionConfirm"));
		ticket = _app.submit(ticket, "Run");
		assertNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT LIKE 'Applied Bulk Action%'"));
		ticket = _app.submit(ticket, "Run", "mobileBulkActionPopup", _optionValue(ticket, "Lower priority"));
		// The confirmation lists the changes, a quote in them escaped for the script.
		assertTrue(ticket, ticket.contains("return confirm('Perform Bulk Action Lower priority on this item?\\n") && ticket.contains("Room: Nurse\\'s office"));
		assertEquals("4", _app.value("SELECT PRIORITY_TYPE_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT = 'Applied Bulk Action Lower priority'"));
	}

	/** Job 20: a problem's linked incident removed from the problem's list of linked incidents, saved with it (history on both). */
	@Test
	public void testY6RemoveLinkedIncidentFromProblem() throws Exception {
		_newTicket("Switch dead", "0", "Save");
		_newTicket("No network in room 4", "0", "Save");
		String problemId = _ticketId("Switch dead"), incidentId = _ticketId("No network in room 4");
		_app.update("UPDATE JOB_TICKET SET IS_HOT = 1 WHERE JOB_TICKET_ID = " + problemId);
		_app.update("UPDATE JOB_TICKET SET IS_HOT = 2, PARENT_ID = " + problemId + " WHERE JOB_TICKET_ID = " + incidentId);
		String problem = _app.follow(_openTicket(problemId), "removeChildLink");
		assertFalse(problem, problem.contains("viewLinkedTicketLink"));
		_app.submit(problem, "Save");
		assertNull(_app.value("SELECT PARENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + incidentId));
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + incidentId + " AND ENTRY_TEXT = 'Unlinked Problem " + problemId + "'"));
		// A linked incident made a problem itself keeps no parent.
		_app.update("UPDATE JOB_TICKET SET IS_HOT = 2, PARENT_ID = " + problemId + " WHERE JOB_TICKET_ID = " + incidentId);
		_app.submit(_app.submit(_openTicket(incidentId), "Problem"), "Save");
		assertNull(_app.value("SELECT PARENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = " + incidentId));
	}

	/** Job 21: a ticket made by a task run lists the run's other tickets (not the deleted ones) and opens one of them. */
	@Test
	public void testY7TaskRunTicketsList() throws Exception {
		_newTicket("Desk for new hire", "0", "Save");
		_newTicket("Laptop for new hire", "0", "Save");
		_newTicket("Phone for new hire", "0", "Save");
		String desk = _ticketId("Desk for new hire"), laptop = _ticketId("Laptop for new hire"), phone = _ticketId("Phone for new hire");
		_app.update("INSERT INTO TASK (ID, NAME, SUBSCRIBER_ID, TECH_ID, DELETED) VALUES (71, 'Onboarding', 1, 1, 0)");
		_app.update("INSERT INTO TASK_RUN (ID, TASK_ID, CREATION_DATE, ELEMENT_COUNT, IS_COMPLETE) VALUES (71, 71, NOW(), 3, 0)");
		_app.update("UPDATE JOB_TICKET SET TASK_RUN_ID = 71 WHERE JOB_TICKET_ID IN (" + desk + ", " + laptop + ", " + phone + ")");
		_app.update("UPDATE JOB_TICKET SET DELETED = 1 WHERE JOB_TICKET_ID = " + phone);
		String ticket = _openTicket(desk);
		assertTrue(ticket, ticket.contains("<b class=\"thisTaskTicket\">" + desk + "</b>") && ticket.contains("Laptop for new hire") && !ticket.contains("Phone for new hire"));
		String other = _app.follow(ticket, "viewTaskTicketLink");
		assertTrue(other, other.contains("<b class=\"thisTaskTicket\">" + laptop + "</b>") && other.contains("value=\"Laptop for new hire\""));
	}

	/**
	 * Job 22: the month calendar, opened from My Tickets (with the tech's iCalendar feed beside it): its Tech Groups tab shows a
	 * tech group's calendar; a tech in no group has only the Techs tab.
	 */
	@Test
	public void testY8CalendarSubMenuTabs() throws Exception {
		_app.newCaller();
		_app.logIn("sam", "sam");
		String calendar = _app.page("/wa/CalendarActions/htmlCalendar?id=2&calendarType=0&subscriberId=1");
		assertTrue(calendar, calendar.contains("name=\"calendarTechPopup\"") && !calendar.contains("Tech Groups"));
		// The tech's month calendar is reached from My Tickets, beside the subscription to his iCalendar.
		_app.newCaller();
		String mine = _app.page(_linkWithText(_app.logIn("admin", "admin"), "My Tickets"));
		URI feed = URI.create(RunningHelpDesk.link(mine, "iCalendarButton"));
		assertTrue(feed.toString(), feed.getScheme().equals("webcal") && _app.page(feed.getRawPath() + "?" + feed.getRawQuery()).startsWith("BEGIN:VCALENDAR"));
		calendar = _app.follow(mine, "htmlCalendarLink");
		assertTrue(calendar, calendar.contains("class=\"calendarGrid\""));
		String groups = _app.page(_linkWithText(calendar, "Tech Groups"));
		assertTrue(groups, groups.contains("name=\"calendarTechGroupPopup\"") && groups.contains("class=\"calendarGrid\"") && !groups.contains("calendarTechPopup"));
	}

	/** Job 23: a ticket's attachment listed on the mobile ticket screen and downloaded from there. */
	@Test
	public void testY9MobileAttachmentDownload() throws Exception {
		_newTicket("Badge printer", "0", "Save");
		String id = _ticketId("Badge printer");
		_app.update("INSERT INTO TICKET_ATTACHMENT (ID, FILE_NAME, FILE_DATA, CONTENT_TYPE, TECH_ONLY, JOB_TICKET_ID, UPLOAD_DATE) VALUES (902, 'badge.txt', 'ribbon torn', 'text/plain', 0, " + id + ", NOW())");
		_app.newCaller();
		String search = _app.follow(_app.page("/wa/login?username=admin&password=admin&embedded=1"), "searchTicketsLink");
		String ticket = _app.follow(_app.submit(search, "Search", "searchType", "1", "mobileSearchText", id), "editTicketLink");
		assertTrue(ticket, ticket.contains(">badge.txt</a></li>"));
		assertEquals("ribbon torn", _app.follow(ticket, "mobileDownloadAttachmentLink"));
	}

	/**
	 * Job 1: a new ticket gets another location and one of its rooms (Select Room, which the popups click) and,
	 * for a request type that asks for it, the required custom field: refused without it with the code's message.
	 * The data is made with the application stopped (it reads the custom fields once), so no other job sees it.
	 */
	@Test
	public void testZ1NewTicketLocationRoomAndCustomField() throws Exception {
		_app.stop();
		_app.update("INSERT INTO LOCATION (ID, LOCATION_NAME, DELETED, SUBSCRIBER_ID, GROUP_ID, SEND_SUPERVISOR_TKT_UPDATES) VALUES (2, 'North Office', 0, 1, 1, 0)");
		_app.update("INSERT INTO ROOM (ID, ROOM_NAME, DELETED, SUBSCRIBER_ID, LOCATION_ID) VALUES (1, 'N-201', 0, 1, 2), (2, 'N-202', 0, 1, 2)");
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PROBLEM_TYPE_NAME, SUBSCRIBER_ID, LEAD_TECH_ID, DELETED, LOCKED, SHOW_CLIENT, SPECIFIC_CUSTOM_FIELDS) VALUES (3, 'Zz projectors', 1, 1, 0, 0, 1, 1)");
		_app.update("INSERT INTO CUSTOM_FIELD_DEFINITION (ID, LABEL, TYPE, TECH_VISIBILITY, CLIENT_VISIBILITY, DELETED, DISPLAY_ORDER, PREFERENCE_ID) VALUES (1, 'Cost Center', 4, 3, 1, 0, 1, 1)");
		_app.update("INSERT INTO PROBLEM_TYPE_CUSTOM_FIELD_DEFINITIONS (PROBLEM_TYPE_ID, CUSTOM_FIELD_DEFINITION_ID) VALUES (3, 1)");
		_app.start();
		_app.newCaller();
		String ticket = _app.follow(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Tickets")), "newTicketLink");
		ticket = _app.page(_linkWithText(_app.submit(ticket, "Search", "clientLastName", "Client"), "Ticket Details"));
		ticket = _app.submit(ticket, "Select Room", "requestTypePopup", _optionValue(ticket, "Zz projectors"), "locationPopup", _optionValue(ticket, "North Office"));
		ticket = _app.submit(ticket, "Select Room", "roomPopup", _optionValue(ticket, "N-202"), "subjectField", "Projector dark", "requestText", "No picture.");
		String refused = _app.submit(ticket, "Save");
		assertTrue(refused, refused.contains("Cost Center is required."));
		assertNull(_ticketId("Projector dark"));
		Matcher field = Pattern.compile("class=\"customFieldValue\" name=\"([^\"]+)\"|name=\"([^\"]+)\"[^>]*class=\"customFieldValue\"").matcher(refused);
		assertTrue(refused, field.find());
		String saved = _app.submit(refused, "Save", field.group(1) != null ? field.group(1) : field.group(2), "CC-42");
		String id = _ticketId("Projector dark");
		assertNotNull(saved, id);
		assertEquals("2|N-202", _app.value("SELECT CONCAT_WS('|', LOCATION_ID, ROOM) FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertEquals("CC-42", _app.value("SELECT STRING_VALUE FROM TICKET_CUSTOM_FIELD WHERE DEFINITION_ID = 1 AND HANDLER_ENTITY_ID = " + id));
		// A room renamed in the set-up: the ticket opened and saved keeps the room it has.
		_app.update("UPDATE ROOM SET ROOM_NAME = 'N-202 East' WHERE ID = 2");
		_app.submit(_openTicket(id), "Save");
		assertEquals("N-202", _app.value("SELECT ROOM FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
	}

	/**
	 * Job 2: an admin edits a ticket's open date and its recipients (no client, the tech) and saves with e-mail:
	 * the mail goes to the tech alone, and the history tells of it.
	 */
	@Test
	public void testZ2OpenDateAndRecipientsOfTicket() throws Exception {
		_newTicket("Beamer hums", "0", "Save");
		String id = _ticketId("Beamer hums");
		String editing = _app.submit(_openTicket(id), "Edit");
		assertTrue(editing, editing.contains("name=\"openDateField\""));
		Matcher tech = Pattern.compile("name=\"sendTechEmail\" value=\"([^\"]+)\"|value=\"([^\"]+)\"[^>]*name=\"sendTechEmail\"").matcher(editing);
		assertTrue(editing, tech.find());
		int before = _greenMail.getReceivedMessages().length;
		String saved = _app.submit(editing, "Save and E-Mail", "openDateField", "12/01/2026 09:30", "sendClientEmail", null,
				"sendTechEmail", tech.group(1) != null ? tech.group(1) : tech.group(2));
		assertTrue(saved, saved.contains("was saved successfully"));
		assertEquals("2026-12-01 09:30:00|0|1", _app.value("SELECT CONCAT_WS('|', REPORT_DATE, SEND_CLIENT_EMAIL, SEND_TECH_EMAIL) FROM JOB_TICKET WHERE JOB_TICKET_ID = " + id));
		assertTrue(_greenMail.waitForIncomingEmail(20000, before + 1));
		boolean toTech = false;
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			String to = m.getSubject().contains("Ticket " + id + " ") ? m.getRecipients(Message.RecipientType.TO)[0].toString() : "";
			assertFalse(m.getSubject(), to.contains("client@example.com") && m.getSubject().contains("updated"));
			toTech |= to.contains("admin@example.com") && m.getSubject().contains("updated");
		}
		assertTrue("no update mail to the tech", toTech);
		assertNotNull(_app.value("SELECT ID FROM HISTORY_ENTRY WHERE JOB_TICKET_ID = " + id + " AND ENTRY_TEXT LIKE 'Updated-Ticket E-Mail sent to%'"));
	}

	/** A ticket mail draws the parts of its recipient's E-Mail Options layout in that order, plain text and HTML alike; a hidden ticket info keeps its attachment, last. */
	@Test
	public void testZ3TicketMailsFollowTheEmailOptionsLayout() throws Exception {
		_app.newCaller();
		String options = _app.follow(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Setup")), "EmailPref");
		// Client: Recipients first (the first choice), then Notes hidden (the last); tech: Ticket Info hidden.
		options = _app.submit(_app.submit(options, "Update Order", "clientRecipientsOrder", "0"), "Update Order", "clientNotesOrder", "4");
		_app.submit(_app.submit(options, "Update Order", "techTicketInfoOrder", "4"), "Save");
		_newTicket("Plotter stalls", "0", "Save");
		String id = _ticketId("Plotter stalls");
		String ticket = _openTicket(id);
		_app.upload(_app.follow(ticket, "attachFileLink"), "Upload", "plot.log", "jam".getBytes(StandardCharsets.UTF_8));
		int before = _greenMail.getReceivedMessages().length;
		_app.submit(ticket, "Save and E-Mail");
		assertTrue(_greenMail.waitForIncomingEmail(20000, before + 2));
		String client = "", tech = "";
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			String to = m.getSubject().contains("Ticket " + id + " ") ? m.getRecipients(Message.RecipientType.TO)[0].toString() : "";
			client += to.contains("client@example.com") ? _text(m) : "";
			tech += to.contains("admin@example.com") ? _text(m) : "";
		}
		// Each twice, in the text part and in the HTML part.
		assertTrue(client, Pattern.compile("(?s)(Recipients:.*Client: .*Ticket " + id + ": .*plot\\.log.*){2}").matcher(client).find() && !client.contains("First look"));
		assertTrue(tech, Pattern.compile("(?s)(Client: .*First look.*Recipients:.*plot\\.log.*){2}").matcher(tech).find() && !tech.contains("Plotter stalls in detail"));
	}
}
