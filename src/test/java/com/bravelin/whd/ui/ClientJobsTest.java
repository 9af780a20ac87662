/*
 * Drives the help desk's client features end to end through RunningHelpDesk: each test seeds rows
 * with update, walks the pages with follow, submit and upload, then checks both the returned HTML
 * and the database through value. GreenMail receives the application's outgoing mail so tests can
 * look for a message by recipient and text. One application, database and mail server serve the
 * whole class, and the tests run in name order, so later tests lean on rows left by earlier ones,
 * such as the assets of ib_ that ic_ and id_ use. The private helpers pull hrefs, select names,
 * option values and attributes out of page HTML with regular expressions, and the helpers that log
 * in first open a new session with newCaller.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client jobs over HTTP against the running web application (started once, GreenMail as the
 * SMTP server): the technicians' Clients tab (search, create with its required fields and the
 * duplicate e-mail check, edit with custom fields and attachments, delete, export), the set-up's
 * companies, client import (TSV and CSV files posted as the browser does), SQL console and merge of
 * duplicate clients, and the client portal
 * (a help request with its confirmation and e-mail, the ticket history with the invoice, a client
 * note, cancelling the request, asset reservations through the date pop-up, a client admin's request for another client).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {
	/**
	 * The one application shared by every test; it is set up and started in startApplication and
	 * shut down in stopApplication, so data written by one test stays visible to the tests that
	 * follow it.
	 */
	private static RunningHelpDesk _app;
	/**
	 * The SMTP server that receives every mail the application sends during the run; the tests
	 * read its received messages to check recipients and content.
	 */
	private static GreenMail _greenMail;

	/**
	 * Runs once before all tests, so the configuration rows written here hold for the whole class.
	 */
	@BeforeClass
	public static void startApplication() throws Exception {
		int smtpPort;
		// Port 0 makes the system pick a free port; the socket is closed at the end of the block,
		// which releases that port for GreenMail to bind right after.
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		// GreenMail listens only on the loopback address and speaks only SMTP, which matches the
		// host and port written into SMTP_SERVER below.
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		// The argument names this application instance; the database changes that follow go to it
		// before start is called.
		_app = new RunningHelpDesk("clients");
		// Points the application's mail sending at the GreenMail port chosen above, so mails can
		// be checked without any outside server.
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		// Gives every existing client the same address, which the portal log-ins and the mail
		// checks below use; zz5 also depends on the demo client holding this address.
		_app.update("UPDATE CLIENT SET EMAIL = 'client@example.com'");
		_app.update("UPDATE TECH SET EMAIL = 'admin@example.com'");
		// Turns on the asset, company and room features that the asset, company and bulk room
		// tests need.
		_app.update("UPDATE PREFERENCE SET CLIENT_ASSET_SEARCH_ENABLED = 1, USE_ASSETS = 1, USE_COMPANIES = 1, USE_ROOMS = 1");
		// Two rooms at location 1; ea_ picks Room 101 as a client's room and Room 202 as a
		// secondary room.
		_app.update("INSERT INTO ROOM (ID, ROOM_NAME, LOCATION_ID, SUBSCRIBER_ID, DELETED) VALUES (1, 'Room 101', 1, 1, 0), (2, 'Room 202', 1, 1, 0)");
		// Records 2 as the highest ROOM key handed out so far, so rooms created later through this
		// table get keys above the two rows inserted by hand.
		_app.update("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES ('ROOM', 2)");
		// a client custom field (text, editable by techs) for the client editor
		_app.update("INSERT INTO CUSTOM_FIELD_DEFINITION (ID, TYPE, LABEL, STORED_DISPLAY_STYLE, DELETED, DISPLAY_ORDER, PREFERENCE_ID, TEXT_FIELD_WIDTH, "
				+ "TEXT_FIELD_HEIGHT, CLIENT_VISIBILITY, TECH_VISIBILITY) VALUES (100, 2, 'Badge Number', 0, 0, 1, 1, 20, 1, 1, 1)");
		// Started only after all the settings above are written.
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		// The finally block stops GreenMail even when finish throws; the null checks cover a
		// startApplication that failed before one of the two objects was made.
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

	/** A client with assets picks one from My Assets on the help request; the ticket is saved with it. */
	@Test
	public void fb_helpRequestAssignsAnAssetFromMyAssets() throws Exception {
		// Asset 41 is tied to the demo client through ASSET_CLIENT, which is what puts it in that
		// client's My Assets list on the request form.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, DELETED, MODEL_ID, RESERVABLE, SUBSCRIBER_ID) VALUES (41, 'M-410', 'SN-41', 0, 1, 0, 1)");
		_app.update("INSERT INTO ASSET_CLIENT (ASSET_ID, CLIENT_ID) VALUES (41, 1)");
		// _requestForm logs the demo client in afresh, so the form shows the asset inserted just
		// above.
		String request = _requestForm();
		assertTrue(request, request.contains("class=\"myAssetNumber\">M-410<"));
		// Assign is pressed with no other fields, and the returned page carries the chosen asset;
		// the later submit of that page shows the asset survives as page state.
		String assigned = _app.submit(request, "Assign");
		assertTrue(assigned, assigned.contains("class=\"clientTicketAssetNumber\">M-410<"));
		// Picks option 0 in the numbered request type popup and in the location popup, the same
		// choices _helpRequest makes.
		_app.submit(assigned, "Submit", _selectName(assigned, "ChildPopup"), "0", "location", "0", "subject", "Mouse broken", "detail", "Left button");
		// The asset counts as saved only if JOB_TICKET_ASSET links it to the new ticket, which is
		// found by its subject.
		assertEquals("41", _app.value("SELECT a.ASSET_ID FROM JOB_TICKET_ASSET a JOIN JOB_TICKET t ON t.JOB_TICKET_ID = a.JOB_TICKET_ID WHERE t.SUBJECT = 'Mouse broken'"));
	}

	/** The client's view of a ticket in its history lists the ticket's assets. */
	@Test
	public void gb_historyTicketListsItsAssets() throws Exception {
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, DELETED, MODEL_ID, RESERVABLE, SUBSCRIBER_ID) VALUES (42, 'M-420', 'SN-42', 0, 1, 0, 1)");
		String confirmation = _helpRequest("Dock loose", "It wobbles");
		// MAX returns one id even when the same subject turns up in more than one ticket.
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Dock loose'");
		// The link is written after the ticket exists, so the history page has to read it from the
		// database rather than from the form.
		_app.update("INSERT INTO JOB_TICKET_ASSET (JOB_TICKET_ID, ASSET_ID) VALUES (" + ticketId + ", 42)");
		// The history is searched by ticket number so that viewTicketLink, the first such link on
		// the page, opens this ticket.
		String found = _app.submit(_app.follow(confirmation, "historyLink"), "Search", "ticketNumber", ticketId);
		String ticket = _app.follow(found, "viewTicketLink");
		assertTrue(ticket, ticket.contains("class=\"ticketAssetNumber\">M-420<"));
	}

	/** With showReferenceableUrlIcons on, the history links each ticket to its own address, which opens it after the log-in. */
	@Test
	public void gc_historyLinksATicketToItsOwnAddressWhenThePreferenceSaysSo() throws Exception {
		// The ticket is made while the preference is still off, so the first check shows the link
		// missing under the default setting.
		String confirmation = _helpRequest("Badge reader", "It beeps twice");
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Badge reader'");
		String path = "/wa/ticket?ticketId=" + ticketId;
		// The same search as in the try block, but run with the preference off: the page must
		// carry no referenceableUrlLink.
		assertFalse(_app.submit(_app.follow(confirmation, "historyLink"), "Search", "ticketNumber", ticketId).contains("referenceableUrlLink"));
		// Changed in the database, so a fresh session is started next before the history is looked
		// at again.
		_app.update("UPDATE PREFERENCE SET SHOW_REFERENCEABLE_URL_ICONS = 1");
		try {
			// A new session and a fresh log-in, so the history is rendered after the preference
			// change.
			_app.newCaller();
			String found = _app.submit(_app.follow(_app.logIn("client@example.com", "client"), "historyLink"), "Search", "ticketNumber", ticketId);
			// Only the end of the href is compared, so whatever host or prefix comes before the
			// path does not matter.
			assertTrue(found, RunningHelpDesk.link(found, "referenceableUrlLink").endsWith(path));
			_app.newCaller();
			// The ticket address is opened in another new session with no log-in, the log-in form
			// it returns is submitted, and the ticket's detail text must appear afterwards.
			String ticket = _app.submit(_app.page(path), "Log In", "userName", "client@example.com", "password", "client");
			assertTrue(ticket, ticket.contains("It beeps twice"));
		} finally {
			// Resets the preference even when an assertion fails, so the tests that follow see the
			// links switched off.
			_app.update("UPDATE PREFERENCE SET SHOW_REFERENCEABLE_URL_ICONS = 0");
		}
	}

	/**
	 * A client made the location's admin contact who may report for others (in the location's client permissions pop-up)
	 * sends a help request for another client of the location, looked up below the form.
	 */
	@Test
	public void zz6_clientAdminRequestsHelpForAnotherClient() throws Exception {
		// Olga is a second client at location 1, the one the demo client reports for.
		_app.update("INSERT INTO CLIENT (ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, LOCATION_ID, SUBSCRIBER_ID, DELETED, LOCKED) VALUES (60, 'Olga', 'Other', 'olga@example.com', 'olga', 1, 1, 0, 0)");
		// A client-visible request type of its own, so its option can be found by the text
		// Monitors.
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PROBLEM_TYPE_NAME, SHOW_CLIENT, DELETED, LOCKED, SUBSCRIBER_ID, LEAD_TECH_ID, SPECIFIC_LOCATIONS, "
				+ "SPECIFIC_CUSTOM_FIELDS, MODEL_REQUIRED) VALUES (60, 'Monitors', 1, 0, 0, 1, 1, 0, 2, 0)");
		_app.newCaller();
		// The tech admin opens the Locations menu and then the link whose text ends with Sample
		// Location.
		String location = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Locations")), "Sample Location"));
		// The demo client (last name Client) is looked up in the location editor and added as an
		// admin contact.
		String added = _app.follow(_app.submit(_app.submit(location, "Edit"), "Find Clients", "clientLookupLastName", "Client"), "addClientLink");
		// Saving the permissions pop-up with adminReportForOthers set; the location itself is only
		// stored by the next line's Save.
		_app.submit(_app.follow(added, "clientAdminPermissionLink"), "Save", "adminReportForOthers", "1");
		_app.submit(added, "Save");
		// The permission row for location 1 and client 1 must hold the flag once the location is
		// saved.
		assertEquals("1", _app.value("SELECT ADMIN_REPORT_FOR_OTHERS FROM CLIENT_ADMIN_PERMISSION WHERE LOCATION_ID = 1 AND CLIENT_ID = 1"));
		String request = _requestForm();
		assertTrue(request, request.contains("class=\"reportForOthersRow\""));
		// Someone Else submits the form (its onclick); the client is looked up below it.
		String lookup = _app.submitForm(request, "helpRequestForm", "createTicketFor", "0");
		// The lookup of other clients sits under the form, and addClientLink makes the found
		// client the one the ticket is for.
		String chosen = _app.follow(_app.submit(lookup, "Find Clients", "clientLookupLastName", "Other"), "addClientLink");
		assertTrue(chosen, chosen.contains("class=\"otherClientName\">Olga Other<"));
		// The request type select is found on the page returned after the lookup, as its numbered
		// name is read from the page each time.
		String type = _selectName(chosen, "ChildPopup");
		// _optionValue gives the numeric value of the Monitors option, so the test does not depend
		// on where that option falls in the list.
		_app.submit(chosen, "Submit", type, _optionValue(chosen, type, "Monitors"), "subject", "Olga's monitor", "detail", "Dark");
		// The doubled quote is SQL's way of writing one apostrophe; the ticket must belong to Olga
		// (60), not to the submitter.
		assertEquals("60", _app.value("SELECT CLIENT_ID FROM JOB_TICKET WHERE SUBJECT = 'Olga''s monitor'"));
		// In the history the own ticket opens for editing; another client's ticket opened next (no edit permission) does not.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBJECT, QUESTION_TEXT, CLIENT_ID, LOCATION_ID, PRIORITY_TYPE_ID, PROBLEM_TYPE_ID, STATUS_TYPE_ID, "
				+ "SUBSCRIBER_ID, DELETED, REPORT_DATE, LAST_UPDATED) VALUES (9061, 'Own lamp', 'Dim', 1, 1, 1, 1, 1, 1, 0, NOW(), NOW()), (9062, 'Olga lamp', 'Dim', 60, 1, 1, 1, 1, 1, 0, NOW(), NOW())");
		// The history is searched for one ticket number at a time, so viewTicketLink always opens
		// the ticket wanted.
		String own = _app.follow(_app.submit(_app.follow(_requestForm(), "historyLink"), "Search", "ticketNumber", "9061"), "viewTicketLink");
		assertTrue(own, own.contains("name=\"saveButton\""));
		// Back returns to the history, where a second search opens Olga's ticket.
		String other = _app.follow(_app.submit(_app.submit(own, "Back"), "Search", "ticketNumber", "9062"), "viewTicketLink");
		assertTrue(other, other.contains("Olga lamp") && !other.contains("name=\"saveButton\""));
	}

	/** The href of the link whose text ends with that label (menu bar buttons). */
	private static String _linkWithText(String page, String label) {
		// The tempered part (?:(?!</a>).)*? keeps the match inside one anchor, and the label must
		// come right before its </a>, so for an anchor with href x whose content is an icon
		// followed by Clients, a label of Clients returns x. DOTALL lets an anchor span lines, and
		// the first match in the page wins.
		Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]+)\"[^>]*>(?:(?!</a>).)*?" + Pattern.quote(label) + "</a>", Pattern.DOTALL).matcher(page);
		// The whole page goes into the failure message so a missing link can be seen in the test
		// report.
		assertTrue("no link " + label + " in " + page, m.find());
		return m.group(1);
	}

	/** The decoded text of a mail (its first part when it has several). */
	private static String _text(Part part) throws Exception {
		// For JavaMail, a text part usually gives its decoded text here and a multipart message
		// gives a Multipart.
		Object content = part.getContent();
		// Recursion follows the first body part, however deep the nesting, until a non-multipart
		// part is reached; String.valueOf turns any other content into its string form.
		return content instanceof Multipart ? _text(((Multipart) content).getBodyPart(0)) : String.valueOf(content);
	}

	/** The admin's Clients tab (Basic Search), in a new session. */
	private static String _clientsTab() throws Exception {
		// Each call starts a fresh session and logs in as the tech admin, so no state from the
		// previous page flow carries over.
		_app.newCaller();
		return _app.page(_linkWithText(_app.logIn("admin", "admin"), "Clients"));
	}

	/** The client list after a basic search by last name. */
	private static String _search(String lastName) throws Exception {
		return _app.submit(_clientsTab(), "Search", "lastName", lastName);
	}

	/** The name of the select element whose name starts with that prefix (the request type popups carry a number). */
	private static String _selectName(String page, String prefix) {
		// The prefix has to be followed by at least one digit: for a select named ChildPopup3, the
		// prefix ChildPopup returns ChildPopup3. Only the first such select on the page is
		// returned.
		Matcher m = Pattern.compile("<select[^>]*name=\"(" + Pattern.quote(prefix) + "\\d+)\"").matcher(page);
		assertTrue("no select " + prefix + " in " + page, m.find());
		return m.group(1);
	}

	/** The client portal's help request form, in a new session (the portal opens on it unless new messages wait). */
	private static String _requestForm() throws Exception {
		_app.newCaller();
		String portal = _app.logIn("client@example.com", "client");
		// After log-in the portal may open on another page, such as waiting messages; in that case
		// its requestHelpLink is followed to reach the form.
		return portal.contains("class=\"requestHelpLink\"") ? _app.follow(portal, "requestHelpLink") : portal;
	}

	/** The client portal's help request, sent with the request type and location picked; returns the page after it. */
	private static String _helpRequest(String subject, String detail) throws Exception {
		String request = _requestForm();
		// Option 0 of the request type and location popups picks the first choice in each; the
		// subject and detail later let the tests find the ticket by SQL.
		return _app.submit(request, "Submit", _selectName(request, "ChildPopup"), "0", "location", "0", "subject", subject, "detail", detail);
	}

	@Test
	public void a_searchListsTheMatchingClients() throws Exception {
		// Berta gets a user name so the Advanced Search below can find her by it; the demo client
		// must be left out of that search.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, SUBSCRIBER_ID, DELETED) VALUES (50, NULL, 'Berta', 'Searchable', 'berta@example.com', 'bsearch', 1, 0)");
		// A prefix of the last name is enough for the basic search to list her.
		String list = _search("Searchab");
		assertTrue(list, list.contains("Berta Searchable"));
		// The list holds only matching clients, so the demo client, whose last name is Client, is
		// missing.
		assertFalse(list, list.contains("Demo Client"));
		assertTrue(list, _search("Client").contains("Demo Client"));
		// the Advanced Search tab's own fields
		String advanced = _app.submit(_app.page(_linkWithText(_clientsTab(), "Advanced Search")), "Search", "userName", "bsearch");
		assertTrue(advanced, advanced.contains("Berta Searchable"));
		assertFalse(advanced, advanced.contains("Demo Client"));
	}

	@Test
	public void b_createRequiresTheNamesAndAUniqueEmail() throws Exception {
		// The blank editor is saved once with no names, to check that the required-field message
		// comes first.
		String details = _app.follow(_clientsTab(), "newClientLink");
		// Pressing Save with no fields filled gives back the editor with the error, and the next
		// submit reuses that page.
		String refused = _app.submit(details, "Save");
		assertTrue(refused, refused.contains("A first and last name are required."));
		String saved = _app.submit(refused, "Save", "firstName", "Ann", "lastName", "Newcomer", "email", "ann@example.com");
		assertTrue(saved, saved.contains("The client was added successfully"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM CLIENT WHERE LAST_NAME = 'Newcomer' AND EMAIL = 'ann@example.com' AND DELETED = 0"));

		// Another new client is given the address already saved above, which the duplicate e-mail
		// check must reject.
		String twin = _app.submit(_app.follow(_clientsTab(), "newClientLink"), "Save", "firstName", "Anna", "lastName", "Twin", "email", "ann@example.com");
		assertTrue(twin, twin.contains("This e-mail address is already in use by another account."));
		// A refused save writes no row at all, deleted or not.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM CLIENT WHERE LAST_NAME = 'Twin'"));
	}

	@Test
	public void c_editSavesTheChangedContactData() throws Exception {
		// Carl is inserted straight into the database, so the search below is the only way the UI
		// learns of him.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (51, NULL, 'Carl', 'Editable', 'carl@example.com', 1, 0)");
		String details = _app.follow(_search("Editable"), "editClientLink");
		String form = _app.follow(details, "editClientDetailsLink");
		// Only the phone field is sent; every other field keeps the value the form already shows.
		String saved = _app.submit(form, "Save", "phone", "555-0101");
		assertTrue(saved, saved.contains("The record was updated successfully."));
		// The new phone must be the stored one, not just the one shown on the page.
		assertEquals("555-0101", _app.value("SELECT PHONE FROM CLIENT WHERE ID = 51"));
	}

	@Test
	public void ca_editorSavesCustomFieldsAndAttachments() throws Exception {
		// A client of its own, so the custom field check does not mix with values written by other
		// tests.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (57, NULL, 'Cora', 'Customised', 'cora@example.com', 1, 0)");
		String form = _app.follow(_app.follow(_search("Customised"), "editClientLink"), "editClientDetailsLink");
		assertTrue(form, form.contains("Badge Number"));
		// Finds the first custom field input on the form; its generated name is read from the tag
		// rather than written out.
		Matcher field = Pattern.compile("<input[^>]*class=\"customFieldValue\"[^>]*>").matcher(form);
		assertTrue(form, field.find());
		// Fills that input by its own name with B-77.
		String saved = _app.submit(form, "Save", _attribute(field.group(), "name"), "B-77");
		assertTrue(saved, saved.contains("The record was updated successfully."));
		// The value is stored in CLIENT_CUSTOM_FIELD under definition 100 from startApplication,
		// keyed by the client's id as HANDLER_ENTITY_ID.
		assertEquals("B-77", _app.value("SELECT STRING_VALUE FROM CLIENT_CUSTOM_FIELD WHERE DEFINITION_ID = 100 AND HANDLER_ENTITY_ID = 57"));

		// The file is posted through the attachment pop-up; the page sent back must offer the
		// refresh link that the next step follows.
		String uploaded = _app.upload(_app.follow(saved, "attachClientFileLink"), "Upload", "badge.txt", "badge scan".getBytes(StandardCharsets.UTF_8));
		assertTrue(uploaded, uploaded.contains("refreshClientAttachmentsLink"));
		// The refresh link is taken from the saved editor page, not from the upload page, as the
		// browser's opener would do.
		String listed = _app.follow(saved, "refreshClientAttachmentsLink");
		assertTrue(listed, listed.contains("<span class=\"clientAttachment\">badge.txt</span>"));
		// The attachment only shows up in GENERIC_ATTACHMENT once the client editor is saved
		// again.
		_app.submit(listed, "Save");
		assertEquals("badge.txt", _app.value("SELECT FILE_NAME FROM GENERIC_ATTACHMENT WHERE CLIENT_ID = 57"));
	}

	@Test
	public void d_deleteFlagsTheClientAndDropsItFromTheSearch() throws Exception {
		// Dora exists only to be deleted.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (52, NULL, 'Dora', 'Deletable', 'dora@example.com', 1, 0)");
		String details = _app.follow(_search("Deletable"), "editClientLink");
		// Following the delete link is enough, with no confirmation step.
		_app.follow(details, "deleteClientLink");
		assertEquals("1", _app.value("SELECT DELETED FROM CLIENT WHERE ID = 52"));
		// Deletion sets the DELETED flag instead of removing the row, and the search leaves
		// flagged clients out.
		assertFalse(_search("Deletable").contains("Dora Deletable"));
	}

	@Test
	public void d_passwordResetStoresItEncryptedAndMailsIt() throws Exception {
		// Rita has an address of her own, so the mail check below finds only her reset mail.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (53, NULL, 'Rita', 'Resettable', 'rita@example.com', 1, 0)");
		String details = _app.follow(_search("Resettable"), "editClientLink");
		Matcher box = Pattern.compile("<input type=\"checkbox\"[^>]*value=\"([^\"]+)\"[^>]*name=\"sendPasswordResetEmail\"|<input type=\"checkbox\"[^>]*name=\"sendPasswordResetEmail\"[^>]*value=\"([^\"]+)\"").matcher(details);
		assertTrue(details, box.find());
		// The box is sent with its own value so that the reset mails the new password.
		String reset = _app.submit(details, "Reset Password", "sendPasswordResetEmail", box.group(1) != null ? box.group(1) : box.group(2));
		// The password may be shown between escaped &quot; entities or between plain quotes; [^&]
		// and [^"] stop at the closing quote of each form.
		Matcher password = Pattern.compile("password has been reset to &quot;([^&]+)&quot;|password has been reset to \"([^\"]+)\"").matcher(reset);
		assertTrue(reset, password.find());
		String newPassword = password.group(1) != null ? password.group(1) : password.group(2);
		assertTrue(reset, reset.contains("New login information has been sent to rita@example.com."));
		// The stored password carries the {MD5} prefix, so the plain text shown on the page is not
		// what is saved.
		assertTrue(_app.value("SELECT PASSWORD FROM CLIENT WHERE ID = 53").startsWith("{MD5}"));
		boolean mailed = false;
		// Mail sending may lag behind the page, so the inbox is polled for up to twenty seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!mailed && System.currentTimeMillis() < end) {
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				// Only the first recipient is checked; mails from other tests stay in the inbox,
				// so both the address and the password are needed to spot this one.
				mailed |= m.getAllRecipients()[0].toString().contains("rita@example.com") && _text(m).contains(newPassword);
			}
			// The 200 ms pause keeps the loop from spinning while waiting for the mail.
			Thread.sleep(200);
		}
		assertTrue("no mail with the new password to the client", mailed);
	}

	@Test
	public void e_exportGivesTheListAsTsv() throws Exception {
		// The export link lists the clients of the last search, here those named Client, among
		// them the demo client with the address set at start-up.
		String tsv = _app.follow(_search("Client"), "exportClientsLink");
		assertTrue(tsv, tsv.contains("client@example.com"));
	}

	@Test
	public void ea_bulkActionIsSavedAndChangesTheCheckedClients() throws Exception {
		// Three clients with the same last name: the action is applied to the first two and later
		// run on the third alone.
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (54, NULL, 'Bea', 'Bulky', 'bea@example.com', 1, 0), "
				+ "(55, NULL, 'Cid', 'Bulky', 'cid@example.com', 1, 0), (56, NULL, 'Dan', 'Bulky', 'dan@example.com', 1, 0)");
		String list = _search("Bulky");
		// the first two rows checked
		Matcher box = Pattern.compile("<input type=\"checkbox\" class=\"bulkCheckBox\"[^>]*>").matcher(list);
		// Four cells hold two name/value pairs, one pair for each ticked checkbox.
		String[] fields = new String[4];
		// The step of 2 fills fields 0 and 1 from the first box and fields 2 and 3 from the
		// second, so exactly the first two rows are ticked.
		for (int i = 0; i < 4; i += 2) {
			assertTrue(list, box.find());
			fields[i] = _attribute(box.group(), "name");
			fields[i + 1] = _attribute(box.group(), "value");
		}
		// New opens the bulk action editor for the ticked clients, and its page must count 2 of
		// them.
		String editor = _app.submit(list, "New", fields);
		assertTrue(editor, editor.contains("2 clients"));
		// the location's rooms: Room 101 as the room, Room 202 as a secondary one; the address; the custom field
		editor = _app.submit(_app.submit(editor, "Add a Secondary Room", "location", "0"), "Update", "secondaryRoomLocation", "0");
		// Room option 1 on the secondary room popup gives Room 202; toggleAddressLink then shows
		// the address fields that the Save below fills.
		editor = _app.follow(_app.submit(editor, "Add", "secondaryRoom", "1"), "toggleAddressLink");
		assertTrue(editor, editor.contains("class=\"secondaryRoom\">Room 202<"));
		// The custom field input of the bulk editor is found the same way as in the client editor.
		Matcher field = Pattern.compile("<input[^>]*class=\"customFieldValue\"[^>]*>").matcher(editor);
		assertTrue(editor, field.find());
		// A save without an action name is refused, and its page is reused for the next save.
		String refused = _app.submit(editor, "Save", "phone", "555-7777");
		assertTrue(refused, refused.contains("You must enter a name for this bulk action."));
		// Room option 0 is Room 101; the city and the custom field are set together with the
		// phone.
		String saved = _app.submit(refused, "Save", "bulkActionName", "Phone fix", "phone", "555-7777", "room", "0", "city", "Springfield",
				_attribute(field.group(), "name"), "B-77");
		assertTrue(saved, saved.contains("Bulk action was saved successfully."));
		// Apply runs the saved action on the two checked clients.
		String applied = _app.submit(saved, "Apply");
		assertTrue(applied, applied.contains("Clients saved successfully"));
		// GROUP_CONCAT ordered by ID lists the phones of 54, 55 and 56; the null for 56 shows the
		// unticked client was left alone.
		assertEquals("555-7777|555-7777|null", _app.value("SELECT GROUP_CONCAT(IFNULL(PHONE, 'null') ORDER BY ID SEPARATOR '|') FROM CLIENT WHERE LAST_NAME = 'Bulky'"));
		assertEquals("0", _app.value("SELECT IS_FOR_ONE_TIME_USE FROM CLIENT_BULK_ACTION WHERE NAME = 'Phone fix'"));
		// For each changed client: id, room 1 (Room 101), city, secondary room 2 (Room 202), badge
		// B-77; only 54 and 55 have rows in ROOM_CLIENT and CLIENT_CUSTOM_FIELD, so 56 is missing
		// from the joins.
		assertEquals("54 1 Springfield 2 B-77;55 1 Springfield 2 B-77", _app.value("SELECT GROUP_CONCAT(CONCAT_WS(' ', c.ID, c.ROOM_ID, c.CITY, r.ROOM_ID, f.STRING_VALUE)"
				+ " ORDER BY c.ID SEPARATOR ';') FROM CLIENT c JOIN ROOM_CLIENT r ON r.CLIENT_ID = c.ID JOIN CLIENT_CUSTOM_FIELD f ON f.HANDLER_ENTITY_ID = c.ID"
				+ " WHERE c.LAST_NAME = 'Bulky' AND f.DEFINITION_ID = 100"));

		// the saved action run from the list on the third client, in the list's editing context
		list = _search("Bulky");
		// A fresh search redraws the list, so the checkboxes are matched again.
		Matcher third = Pattern.compile("<input type=\"checkbox\" class=\"bulkCheckBox\"[^>]*>").matcher(list);
		// Three finds leave the matcher on the third box, which is Dan's row.
		for (int i = 0; i < 3; i++) {
			assertTrue(list, third.find());
		}
		// The saved action is picked from bulkActionPopup by its label and run with only the third
		// box ticked.
		String run = _app.submit(list, "Run", "bulkActionPopup", _optionValue(list, "bulkActionPopup", "Phone fix"), _attribute(third.group(), "name"), _attribute(third.group(), "value"));
		assertTrue(run, run.contains("Client Dan Bulky saved successfully."));
		assertEquals("555-7777", _app.value("SELECT PHONE FROM CLIENT WHERE ID = 56"));
		// The application's log in its work directory must hold no warning that the action ran
		// without its editing context.
		String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(_app.workDir(), "app.log").toPath()), StandardCharsets.UTF_8);
		assertFalse(log.contains("BulkActionSelector: No 'ec' binding provided."));
	}

	private static String _attribute(String tag, String name) {
		// \b stops a match inside a longer word such as classname; the name is not quoted, so it
		// must be a plain word. The first match in the tag wins.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		// Gives null when the tag has no such attribute.
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void f_helpRequestCreatesTheTicketAndConfirmsIt() throws Exception {
		_app.newCaller();
		// Submit pressed on the form straight after log-in, with no type picked, must be refused.
		String refused = _app.submit(_app.logIn("client@example.com", "client"), "Submit");
		assertTrue(refused, refused.contains("Please select a request type."));

		String confirmation = _helpRequest("Printer jams", "It jams on every page");
		// MAX gives the single newest id; null here would mean no ticket was saved.
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Printer jams'");
		assertNotNull(ticketId);
		// The confirmation names both the new ticket number and the address the confirmation was
		// mailed to.
		assertTrue(confirmation, confirmation.contains("received as ticket " + ticketId + ". A confirmation has been sent to client@example.com."));
		assertEquals("It jams on every page", _app.value("SELECT QUESTION_TEXT FROM JOB_TICKET WHERE JOB_TICKET_ID = " + ticketId));
		// Waits up to twenty seconds for at least one message in all; mails from earlier tests
		// count too, so the loop below still searches for this ticket.
		assertTrue(_greenMail.waitForIncomingEmail(20000, 1));
		boolean mailed = false;
		// A mail matches when it goes to the client and carries the ticket number in its subject
		// or its text.
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			mailed |= m.getAllRecipients()[0].toString().contains("client@example.com")
					&& (m.getSubject().contains(ticketId) || _text(m).contains(ticketId));
		}
		assertTrue("no mail on ticket " + ticketId + " to the client", mailed);
	}

	@Test
	public void g_historyListsTheTicketAndTakesAClientNote() throws Exception {
		String confirmation = _helpRequest("Screen flickers", "Since Monday");
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Screen flickers'");
		// The history lists the ticket that was just created, and viewTicketLink opens it.
		String history = _app.follow(confirmation, "historyLink");
		assertTrue(history, history.contains("Screen flickers"));
		String ticket = _app.follow(history, "viewTicketLink");
		assertTrue(ticket, ticket.contains("Since Monday"));
		// Client Note opens the note editor, and Save stores the text on the ticket.
		String saved = _app.submit(_app.submit(ticket, "Client Note"), "Save", "noteText", "Still flickering");
		assertTrue(saved, saved.contains("The ticket has been updated"));
		assertEquals("Still flickering", _app.value("SELECT NOTE_TEXT FROM CLIENT_NOTE WHERE JOB_TICKET_ID = " + ticketId));
	}

	@Test
	public void ga_historyGivesTheInvoiceOfATicketAsPdf() throws Exception {
		String confirmation = _helpRequest("Toner empty", "Needs a new cartridge");
		// The history is narrowed to this one ticket, so invoiceLink belongs to it.
		String history = _app.submit(_app.follow(confirmation, "historyLink"), "Search", "ticketNumber",
				_app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Toner empty'"));
		// APP_PATH is removed from the href since get is called here with paths that do not carry
		// it.
		HttpResponse<String> invoice = _app.get(RunningHelpDesk.link(history, "invoiceLink").replace(RunningHelpDesk.APP_PATH, ""));
		assertTrue(invoice.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"));
		// %PDF is the signature at the start of every PDF file.
		assertTrue(invoice.body().startsWith("%PDF"));
	}

	@Test
	public void h_closingARequestFoundByItsNumberSetsItClosed() throws Exception {
		String confirmation = _helpRequest("Keyboard sticky", "Keys stick");
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Keyboard sticky'");
		// Searching by number narrows the history to this one ticket.
		String found = _app.submit(_app.follow(confirmation, "historyLink"), "Search", "ticketNumber", ticketId);
		assertTrue(found, found.contains("Keyboard sticky"));
		// The ticket from f_, which runs earlier, must not turn up in a search for another number.
		assertFalse(found, found.contains("Printer jams"));
		// Closed is a button on the client's ticket view; pressing it goes back to the history
		// list.
		String closed = _app.submit(_app.follow(found, "viewTicketLink"), "Closed");
		assertTrue(closed, closed.contains("class=\"historyList\""));
		assertEquals("Closed", _app.value("SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + ticketId));
		assertNotNull(_app.value("SELECT CLOSE_DATE FROM JOB_TICKET WHERE JOB_TICKET_ID = " + ticketId));
	}

	@Test
	public void i_clientReadsTheMessagesForClients() throws Exception {
		// A current client-only message: its schedule runs from a day back to a day ahead, and
		// IS_HTML = 0 makes it plain text.
		_app.update("INSERT INTO MESSAGE (ID, DATE, DELETED, IS_HTML, LOCKED, MESSAGE_TYPE, SHOW_CLIENTS, SHOW_PUBLIC, SHOW_TECHS, TEXT, SUBSCRIBER_ID, "
				+ "SCHEDULED_START_DATE, SCHEDULED_CLOSE_DATE) VALUES (900, NOW(), 0, 0, 0, 1, 1, 0, 0, 'Mail server down [b]tonight[/b] <i>x</i>', 1, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY)");
		_app.newCaller();
		String messages = _app.follow(_app.logIn("client@example.com", "client"), "messagesLink");
		// A plain-text message: its BBCode rendered, its other markup shown as text.
		assertTrue(messages, messages.contains("Mail server down <b>tonight</b> &lt;i&gt;x&lt;/i&gt;"));
		// The All Messages page must render the text the same way as the message list.
		String all = _app.page(_linkWithText(messages, "All Messages"));
		assertTrue(all, all.contains("Mail server down <b>tonight</b> &lt;i&gt;x&lt;/i&gt;"));
	}

	@Test
	public void ia_clientVotesOnTheApprovalOfItsRequest() throws Exception {
		// The process sends no mails, so the approval does not add to the inbox.
		_app.update("INSERT INTO APPROVAL_PROCESS (ID, NAME, SUBSCRIBER_ID, DELETED, EMAIL_CLIENT_ON_APPROVAL, EMAIL_CLIENT_ON_DENIAL, EMAIL_TECH_ON_APPROVAL, "
				+ "EMAIL_TECH_ON_DENIAL) VALUES (1, 'Purchases', 1, 0, 0, 0, 0, 0)");
		// One step whose approver is client 1, so the demo client who sends the request also votes
		// on it.
		_app.update("INSERT INTO APPROVAL_PROCESS_STEP (ID, APPROVAL_PROCESS_ID, APPROVER_TYPE, CLIENT_ID, STEP_NUMBER, DELETED, NAME) VALUES (1, 1, 1, 1, 1, 0, 'Manager')");
		// Request type 1 is the one _helpRequest picks with option 0, so the new request enters
		// the approval.
		_app.update("UPDATE PROBLEM_TYPE SET APPROVAL_PROCESS_ID = 1 WHERE ID = 1");
		String confirmation = _helpRequest("New laptop", "For the new hire");
		// The subject occurs once, so no MAX is needed.
		String ticketId = _app.value("SELECT JOB_TICKET_ID FROM JOB_TICKET WHERE SUBJECT = 'New laptop'");
		// The vote row for client 1 on this ticket's approval; its id names the radio and field
		// inputs below.
		String vote = _app.value("SELECT v.ID FROM TICKET_APPROVAL_STEP_CLIENT_VOTE v JOIN TICKET_APPROVAL_STEP s ON s.ID = v.TICKET_APPROVAL_STEP_ID "
				+ "JOIN TICKET_APPROVAL a ON a.ID = s.TICKET_APPROVAL_ID WHERE v.CLIENT_ID = 1 AND a.JOB_TICKET_ID = " + ticketId);
		assertNotNull(vote);
		String approvals = _app.follow(confirmation, "approvalsLink");
		assertTrue(approvals, approvals.contains("New laptop"));
		// Radio_ plus the vote id carries the vote (1), and Field_ plus the id carries the
		// explanation.
		String voted = _app.submit(approvals, "Submit Vote", "Radio_" + vote, "1", "Field_" + vote, "Budget is fine");
		assertTrue(voted, voted.contains("class=\"castVote\">Yes"));
		assertEquals("1|Budget is fine", _app.value("SELECT CONCAT(VOTE, '|', EXPLANATION) FROM TICKET_APPROVAL_STEP_CLIENT_VOTE WHERE ID = " + vote));
		// A step status of 1 follows from this step's one vote being Yes.
		assertEquals("1", _app.value("SELECT s.STATUS FROM TICKET_APPROVAL_STEP s JOIN TICKET_APPROVAL_STEP_CLIENT_VOTE v ON v.TICKET_APPROVAL_STEP_ID = s.ID WHERE v.ID = " + vote));
	}

	@Test
	public void ib_clientSearchesTheAssetsOfItsLocations() throws Exception {
		// Two reservable assets at location 1; their ids 1 and 2 are used again in ic_ and id_.
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, SERIAL_NUMBER, DELETED, LOCATION_ID, MODEL_ID, RESERVABLE, SUBSCRIBER_ID, NOTES) VALUES "
				+ "(1, 'A-100', 'SN-1', 0, 1, 1, 1, 1, 'Projector'), (2, 'A-200', 'SN-2', 0, 1, 1, 1, 1, 'Laptop')");
		String search = _app.follow(_requestForm(), "assetsLink");
		String all = _app.submit(search, "Search");
		assertTrue(all, all.contains("A-100") && all.contains("A-200"));
		// 200 matches part of A-200 only, so the search matches on parts of the asset number.
		String one = _app.submit(all, "Search", "searchAssetNumber", "200");
		assertTrue(one, one.contains("Laptop"));
		assertFalse(one, one.contains("A-100"));
	}

	@Test
	public void ic_clientDeletesItsOwnReservation() throws Exception {
		// A reservation by the client for asset 1, scheduled out tomorrow and back in two days.
		_app.update("INSERT INTO ASSET_RESERVATION (ID, RESERVATION_NUMBER, CLIENT_ID, CLIENT_CREATOR_ID, SUBSCRIBER_ID, CREATION_DATE, SCHEDULED_OUT_DATE, "
				+ "SCHEDULED_IN_DATE, CHECK_IN_AUTOMATICALLY, CHECK_OUT_AUTOMATICALLY) VALUES (1, '7', 1, 1, 1, NOW(), NOW() + INTERVAL 1 DAY, NOW() + INTERVAL 2 DAY, 0, 0)");
		_app.update("INSERT INTO ASSET_RESERVATION_ASSETS (ASSET_RESERVATION_ID, ASSET_ID) VALUES (1, 1)");
		// The reservation list is reached from the asset search through showMyReservationsLink.
		String reservations = _app.follow(_app.follow(_requestForm(), "assetsLink"), "showMyReservationsLink");
		assertTrue(reservations, reservations.contains("A-100"));
		String deleted = _app.follow(reservations, "deleteReservationLink");
		assertTrue(deleted, deleted.contains("has been deleted"));
		// With its only reservation removed the table is empty, which lets id_ later read its new
		// reservation as the only group.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ASSET_RESERVATION"));
	}

	/** Ticks the reservable assets' boxes of the client's asset list as the browser does (each box's form posted by Ajax). */
	private static void _tickAssets(String list) throws Exception {
		// Each match takes the asset id from the checkbox, the parameter key the checkbox script
		// sets to 1, and the URL of the Ajax request that follows; with DOTALL and lazy .*? each
		// match ends at its own request, so the next find starts at the next box.
		Matcher box = Pattern.compile("name=\"selectAsset\" value=\"([^\"]+)\".*?params\\['([^']+)'\\] = '1';.*?WHDAjax.request\\('([^']+)'", Pattern.DOTALL).matcher(list);
		// A plain client with no cookie store; each POST goes only to the URL found in the page.
		HttpClient http = HttpClient.newHttpClient();
		int ticked = 0;
		while (box.find()) {
			// Form-encoded body with the asset id and the script's parameter set to 1, as the
			// box's onclick sends it.
			String body = "selectAsset=" + box.group(1) + "&" + box.group(2) + "=1";
			// The X-Requested-With header marks the post as an Ajax request, and each post must be
			// answered with 200.
			assertEquals(200, http.send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + box.group(3))).header("X-Requested-With", "XMLHttpRequest")
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			ticked++;
		}
		// Exactly the two reservable assets from ib_ must have been ticked.
		assertEquals(list, 2, ticked);
	}

	/** The date selector after Set Dates with those days (sent as noon UTC in milliseconds, as its script does). */
	private static String _setDates(String selector, LocalDate out, LocalDate in) throws Exception {
		// Each date is sent as epoch milliseconds at 12:00 UTC, that is epoch day × 86,400,000 +
		// 43,200,000; noon keeps the calendar day the same for any zone up to twelve hours from
		// UTC.
		return _app.page(RunningHelpDesk.link(selector, "setDatesLink") + "?outDate=" + out.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
				+ "&inDate=" + in.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
	}

	@Test
	public void id_clientReservesTheTickedAssetsForDaysPickedInThePopUp() throws Exception {
		// A search with no criteria lists both reservable assets.
		String list = _app.submit(_app.follow(_requestForm(), "assetsLink"), "Search");
		_tickAssets(list);
		list = _app.submit(list, "Search"); // the ticks outlast a redraw
		String selector = _app.follow(list, "reservationDateSelectorLink");
		// The selector names the ticked assets in the order A-100, A-200.
		assertTrue(selector, selector.contains("(A-100, A-200)"));
		// Saving before any date is set is refused.
		String noDates = _app.submit(selector, "Save");
		assertTrue(noDates, noDates.contains("Please select a check-out date."));
		// Today is taken in UTC, the zone the dates are sent in.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// A check-out two days back is refused as being in the past.
		String past = _setDates(noDates, today.minusDays(2), today.plusDays(1));
		assertTrue(past, past.contains("The reservation dates are in the past."));
		String picked = _setDates(past, today.plusDays(2), today.plusDays(4));
		// LocalDate prints as yyyy-MM-dd, which is the form the selector shows.
		assertTrue(picked, picked.contains("class=\"scheduledOut\">" + today.plusDays(2)) && picked.contains("class=\"scheduledIn\">" + today.plusDays(4)));
		String saved = _app.submit(picked, "Save");
		assertTrue(saved, saved.contains("window.opener['reservationCreatedCallback']()"));
		// One reservation for client 1 holding assets 1 and 2; DATE() turns the stored timestamps
		// into the same yyyy-MM-dd form LocalDate prints.
		assertEquals(today.plusDays(2) + "|" + today.plusDays(4) + "|1|1-2", _app.value("SELECT CONCAT(DATE(r.SCHEDULED_OUT_DATE), '|', DATE(r.SCHEDULED_IN_DATE), '|', r.CLIENT_ID, '|', "
				+ "GROUP_CONCAT(a.ASSET_ID ORDER BY a.ASSET_ID SEPARATOR '-')) FROM ASSET_RESERVATION r JOIN ASSET_RESERVATION_ASSETS a ON a.ASSET_RESERVATION_ID = r.ID GROUP BY r.ID"));
		// The asset list's reservationCreatedLink leads to the reservations, where the new one can
		// be deleted.
		String reservations = _app.follow(list, "reservationCreatedLink");
		assertTrue(reservations, reservations.contains("deleteReservationLink"));
	}

	@Test
	public void j_aRequestTypeWithSubtypesAsksForTheSubtype() throws Exception {
		// Paper Jam is a child of request type 1, so that type now needs a subtype.
		_app.update("INSERT INTO PROBLEM_TYPE (ID, PARENT_ID, PROBLEM_TYPE_NAME, SHOW_CLIENT, DELETED, LOCKED, SUBSCRIBER_ID, LEAD_TECH_ID, SPECIFIC_LOCATIONS, "
				+ "SPECIFIC_CUSTOM_FIELDS, MODEL_REQUIRED) VALUES (2, 1, 'Paper Jam', 1, 0, 0, 1, 1, 0, 2, 0)");
		String request = _requestForm();
		// The same submit as _helpRequest, which now stops at the subtype.
		String refused = _app.submit(request, "Submit", _selectName(request, "ChildPopup"), "0", "location", "0", "subject", "Jam", "detail", "Paper stuck");
		assertTrue(refused, refused.contains("Please select a request subtype."));
		// The refused page carries a new numbered popup for the subtype, and option 0 there picks
		// Paper Jam.
		String saved = _app.submit(refused, "Submit", _selectName(refused, "ChildPopup"), "0");
		assertTrue(saved, saved.contains("received as ticket"));
		// The ticket is filed under the subtype (2), not under its parent.
		assertEquals("2", _app.value("SELECT PROBLEM_TYPE_ID FROM JOB_TICKET WHERE SUBJECT = 'Jam'"));
	}

	@Test
	public void h_cancellingARequestSetsItCancelled() throws Exception {
		String confirmation = _helpRequest("Mouse missing", "Gone from my desk");
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Mouse missing'");
		String ticket = _app.follow(_app.follow(confirmation, "historyLink"), "viewTicketLink");
		// Cancel Request is pressed on the client's ticket view, reached through the newest
		// history link.
		String cancelled = _app.submit(ticket, "Cancel Request");
		assertTrue(cancelled, cancelled.contains("Ticket " + ticketId + " has been cancelled."));
		assertEquals("Cancelled", _app.value("SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + ticketId));
	}

	/** The href of a tab of a tab panel (MDSTabPanel). */
	private static String _tab(String page, String label) {
		// Matches the exact markup of a tab cell, and the label must be the link's whole text.
		Matcher m = Pattern.compile("<td class=\"tabPanelTab\"><a href=\"([^\"]+)\">" + Pattern.quote(label) + "</a>").matcher(page);
		assertTrue("no tab " + label + " in " + page, m.find());
		return m.group(1);
	}

	/** A set-up item (its id is the component's name) in the admin's Setup tab, in a new session. */
	private static String _setUp(String item) throws Exception {
		_app.newCaller();
		// The item is followed on the Setup page as a link id, in a fresh admin session.
		return _app.follow(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Setup")), item);
	}

	@Test
	public void k_companyNeedsANameAndKeepsItsLocations() throws Exception {
		// Saving a blank new company is refused for the missing name.
		String refused = _app.submit(_app.follow(_setUp("Companies"), "newCompanyLink"), "Save");
		assertTrue(refused, refused.contains("You must provide a company Name."));
		String saved = _app.submit(refused, "Save", "companyName", "Globex", "phone", "555-2000");
		assertTrue(saved, saved.contains("The company was saved successfully."));
		String company = _app.value("SELECT ID FROM COMPANY WHERE COMPANY_NAME = 'Globex' AND PHONE = '555-2000' AND DELETED = 0");
		assertNotNull(company);

		// The Locations tab of the saved company opens the picker, where option 0 links Sample
		// Location.
		String picker = _app.submit(_app.page(_tab(saved, "Locations")), "Add Locations");
		// After the save the location's COMPANY_ID must point to the new company.
		String linked = _app.submit(picker, "Save", "locationsToAdd", "0");
		assertTrue(linked, linked.contains("removeCompanyLocationLink"));
		assertEquals(company, _app.value("SELECT COMPANY_ID FROM LOCATION WHERE LOCATION_NAME = 'Sample Location'"));

		// The first editCompanyLink opens the company, Edit makes it editable, and the name is
		// changed.
		String edited = _app.submit(_app.submit(_app.follow(_setUp("Companies"), "editCompanyLink"), "Edit"), "Save", "companyName", "Globex Corp");
		assertTrue(edited, edited.contains("The company was saved successfully."));
		assertEquals("Globex Corp", _app.value("SELECT COMPANY_NAME FROM COMPANY WHERE ID = " + company));
		String tsv = _app.follow(_setUp("Companies"), "exportCompaniesLink");
		assertTrue(tsv, tsv.contains("Globex Corp"));

		// A tech link written by hand, so the check after deletion can see that the delete clears
		// it.
		_app.update("INSERT INTO COMPANY_TECH (COMPANY_ID, TECH_ID) VALUES (" + company + ", 1)");
		// Deleting flags the company, drops its tech links and leaves it out of the list that
		// comes back.
		String list = _app.submit(_app.follow(_setUp("Companies"), "editCompanyLink"), "Delete");
		assertEquals("1", _app.value("SELECT DELETED FROM COMPANY WHERE ID = " + company));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM COMPANY_TECH WHERE COMPANY_ID = " + company));
		assertFalse(list, list.contains("Globex Corp"));
	}

	/**
	 * Twenty tab-separated columns ending in a newline; Badge Number is the label of custom field
	 * 100 and comes before the last column.
	 */
	private static final String IMPORT_HEADER = "First Name\tLast Name\tUser Name\tE-Mail\tSecondary E-Mail\tPassword\tPhone\tPhone 2\tNotes\tLocation\tRoom\t"
			+ "Department\tCompany\tAddress\tCity\tState\tZip\tAdmin Locations (semicolon delimited)\tBadge Number\tDelete? (Y/N)\n";

	@Test
	public void l_clientImportReadsTsvAndCsvFiles() throws Exception {
		// A file with only three columns is refused on the header, before any row is read.
		String refused = _app.upload(_setUp("ClientImport"), "Import", "clients.txt", "First Name\tLast Name\tE-Mail\nIvy\tImported\tivy@example.com\n".getBytes(StandardCharsets.UTF_8));
		// Columns count from 1: the third header cell should be User Name but is E-Mail.
		assertTrue(refused, refused.contains("Header mismatch in column 3: Expected \"User Name\" but found \"E-Mail\"."));
		// Ivy's row: Location is column 10, Company column 13 and Badge Number column 19 of 20;
		// Jon's row fills only the first four and the phone.
		String rows = IMPORT_HEADER + "Ivy\tImported\tivy\tivy@example.com\t\t\t555-3001\t\t\tSample Location\t\t\tInitech\t\t\t\t\t\tB-1\t\n"
				+ "Jon\tImported\tjon\tjon@example.com\t\t\t555-3002\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		// The abort checkbox on the refused page is found, and its value is sent with the next
		// upload.
		Matcher abort = Pattern.compile("<input[^>]*name=\"abortOnFirstError\"[^>]*>").matcher(refused);
		assertTrue(refused, abort.find());
		// With abort-on-first-error set, the error on Ivy's row stops the whole import.
		String noCompany = _app.upload(refused, "Import", "clients.txt", rows.getBytes(StandardCharsets.UTF_8), "abortOnFirstError", _attribute(abort.group(), "value"));
		assertTrue(noCompany, noCompany.contains("Line 2: Company 'Initech' does not exist."));
		// Jon's valid row is not saved either, so aborting saves no rows.
		assertEquals("0", _app.value("SELECT COUNT(*) FROM CLIENT WHERE LAST_NAME = 'Imported'"));
		// errIfRelationshipNotFound is sent as null, which leaves a company that is not found from
		// counting as an error, so the import goes through.
		String tsv = _app.upload(noCompany, "Import", "clients.txt", rows.getBytes(StandardCharsets.UTF_8), "errIfRelationshipNotFound", null);
		assertTrue(tsv, tsv.contains("Import completed successfully."));
		assertEquals("B-1", _app.value("SELECT f.STRING_VALUE FROM CLIENT_CUSTOM_FIELD f JOIN CLIENT c ON c.ID = f.HANDLER_ENTITY_ID WHERE c.EMAIL = 'ivy@example.com'"));
		// Ivy gets the location and the company Initech, which did not exist before; Jon, with no
		// location or company, shows '-' in both through IFNULL.
		assertEquals("ivy@example.com|555-3001|Sample Location|Initech;jon@example.com|555-3002|-|-", _app.value("SELECT GROUP_CONCAT(CONCAT_WS('|', c.EMAIL, c.PHONE, "
				+ "IFNULL(l.LOCATION_NAME, '-'), IFNULL(o.COMPANY_NAME, '-')) ORDER BY c.EMAIL SEPARATOR ';') FROM CLIENT c LEFT JOIN LOCATION l ON l.ID = c.LOCATION_ID "
				+ "LEFT JOIN COMPANY o ON o.ID = c.COMPANY_ID WHERE c.LAST_NAME = 'Imported'"));

		// The same header with commas, and rows with twenty comma-separated fields; separator 1
		// picks the comma.
		String csv = _app.upload(_setUp("ClientImport"), "Import", "clients.csv", (IMPORT_HEADER.replace('\t', ',')
				+ "Kim,Commas,kim,kim@example.com,,,555-3003,,,,,,,,,,,,,\nLeo,Commas,leo,leo@example.com,,,555-3004,,,,,,,,,,,,,\n").getBytes(StandardCharsets.UTF_8), "separator", "1");
		assertTrue(csv, csv.contains("Import completed successfully."));
		assertEquals("kim@example.com|555-3003;leo@example.com|555-3004", _app.value("SELECT GROUP_CONCAT(CONCAT_WS('|', EMAIL, PHONE) ORDER BY EMAIL SEPARATOR ';') FROM CLIENT WHERE LAST_NAME = 'Commas'"));
	}

	@Test
	public void lb_companiesAndLocationsAreImportedUnderTheirTemplatesHeader() throws Exception {
		String companies = _setUp("CompanyImport");
		// The header is taken from the first line of the downloaded template, with quotes and
		// asterisks stripped, as kb_ shows the export writes column names as "*Location Name".
		String header = _app.follow(companies, "importTemplateLink").split("\n")[0].replace("\"", "").replace("*", "");
		// Acme has its city in column 4 and its manager tech user name in column 13; Nobody Inc
		// names a tech that does not exist.
		String refused = _app.upload(companies, "Import", "companies.txt", (header + "\nAcme\t\t\tOslo\t\t\t\t\t\t\t\t\tadmin\t\t\t\n"
				+ "Nobody Inc\t\t\t\t\t\t\t\t\t\t\t\tnosuchtech\t\t\t\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(refused, refused.contains("Line 3: No Manager Tech Username matching 'nosuchtech' could be found."));
		// Acme is saved although a later row failed, with its city and manager.
		assertEquals("Oslo|admin", _app.value("SELECT CONCAT_WS('|', c.CITY, t.USER_NAME) FROM COMPANY c JOIN TECH t ON t.ID = c.MANAGER_ID WHERE c.COMPANY_NAME = 'Acme'"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM COMPANY WHERE COMPANY_NAME = 'Nobody Inc'"));

		String locations = _setUp("LocationImport");
		header = _app.follow(locations, "importTemplateLink").split("\n")[0].replace("\"", "").replace("*", "");
		// Every data row has four fields made with three tabs; header length minus four more tabs
		// brings it to the header's count, for example six extra tabs for ten columns.
		String blank = "\t".repeat(header.split("\t").length - 4);
		// The two rows give name, an empty second column, address and city.
		String imported = _app.upload(locations, "Import", "locations.txt", (header + "\nNorth Office\t\t1 Main St\tOslo" + blank + "\nSouth Office\t\t2 Via Roma\tRome" + blank + "\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(imported, imported.contains("Import completed successfully."));
		assertEquals("North Office|Oslo;South Office|Rome", _app.value("SELECT GROUP_CONCAT(CONCAT_WS('|', LOCATION_NAME, CITY) ORDER BY LOCATION_NAME SEPARATOR ';') FROM LOCATION WHERE LOCATION_NAME LIKE '% Office'"));
	}

	/** The value of the option showing that text in the select of that name. */
	private static String _optionValue(String page, String selectName, String text) {
		// The tempered part keeps the search inside the named select, and the option must have a
		// numeric value with the text right before the next tag.
		Matcher m = Pattern.compile("<select[^>]*name=\"" + Pattern.quote(selectName) + "\"[^>]*>(?:(?!</select>).)*?<option value=\"(\\d+)\">" + Pattern.quote(text) + "<", Pattern.DOTALL).matcher(page);
		assertTrue("no option " + text + " in " + page, m.find());
		return m.group(1);
	}

	@Test
	public void kb_locationsAreExportedAsTsvAndExcel() throws Exception {
		_app.newCaller();
		String locations = _app.page(_linkWithText(_app.logIn("admin", "admin"), "Locations"));
		String tsv = _app.follow(locations, "exportLocationsLink");
		// The TSV starts with the quoted, starred Location Name header.
		assertTrue(tsv, tsv.startsWith("\"*Location Name\"") && tsv.contains("Sample Location"));
		// The Excel export is checked only for its Content-Disposition file name.
		HttpResponse<String> xls = _app.get(RunningHelpDesk.link(locations, "exportLocationsExcelLink"));
		assertTrue(xls.headers().map().toString(), xls.headers().firstValue("Content-Disposition").orElse("").contains("location_export.xls"));
	}

	@Test
	public void z1_adminContactRoleKeepsItsRequestTypes() throws Exception {
		// A new admin contact role from the Setup item AdminContactRoles.
		String editor = _app.follow(_setUp("AdminContactRoles"), "newRoleLink");
		// The multi-select gets only the Sample Problem option, picked by its label.
		String saved = _app.submit(editor, "Save", "roleName", "Facilities", "roleProblemTypes", _optionValue(editor, "roleProblemTypes", "Sample Problem"));
		assertTrue(saved, saved.contains("The Role was saved successfully."));
		assertEquals("Sample Problem", _app.value("SELECT p.PROBLEM_TYPE_NAME FROM ADMIN_CONTACT_ROLE r JOIN ADMIN_CONTACT_ROLE_PROBLEM_TYPE j ON j.ADMIN_CONTACT_ROLE_ID = r.ID "
				+ "JOIN PROBLEM_TYPE p ON p.ID = j.PROBLEM_TYPE_ID WHERE r.ROLE_NAME = 'Facilities'"));
		String list = _app.submit(saved, "Cancel");
		// The role list shows the role name with its request types, each one followed by a br.
		assertTrue(list, list.matches("(?s).*>Facilities</a></td>\\s*<td>Sample Problem<br>.*"));
		String reopened = _app.follow(list, "editRoleLink");
		// Reopening the role shows the saved request type as selected.
		assertTrue(reopened, reopened.matches("(?s).*<option[^>]*selected[^>]*>Sample Problem<.*"));
		String client = _app.follow(_app.follow(_search("Client"), "editClientLink"), "editClientDetailsLink");
		// The role is set on the demo client through the client editor's adminContactRole popup.
		_app.submit(client, "Save", "adminContactRole", _optionValue(client, "adminContactRole", "Facilities"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM CLIENT c JOIN ADMIN_CONTACT_ROLE r ON r.ID = c.ADMIN_CONTACT_ROLE_ID WHERE r.ROLE_NAME = 'Facilities'"));
	}

	@Test
	public void z2_locationClientAdminGetsThePermissionsSetInThePopUp() throws Exception {
		_app.newCaller();
		// The tech admin opens Locations, then Sample Location.
		String location = _app.page(_linkWithText(_app.page(_linkWithText(_app.logIn("admin", "admin"), "Locations")), "Sample Location"));
		String found = _app.submit(_app.submit(location, "Edit"), "Find Clients", "clientLookupLastName", "Client");
		String added = _app.follow(found, "addClientLink");
		// The permission pop-up of the client that was just added names Demo Client.
		String popup = _app.follow(added, "clientAdminPermissionLink");
		assertTrue(popup, popup.contains("Client Permissions: Demo Client"));
		// costVisible is sent as null so that it is stored off (0), while the other two are stored
		// on.
		_app.submit(popup, "Save", "adminTicketEdit", "1", "sendSupervisorTktUpdates", "1", "costVisible", null);
		String saved = _app.submit(added, "Save");
		assertTrue(saved, saved.contains("The Location was saved successfully."));
		// The row's three flags in order must be 1, 1 and 0; only rows tied to a location count.
		assertEquals("1|1|0", _app.value("SELECT CONCAT_WS('|', ADMIN_TICKET_EDIT, SEND_SUPERVISOR_TKT_UPDATES, COST_VISIBLE) FROM CLIENT_ADMIN_PERMISSION "
				+ "WHERE LOCATION_ID IS NOT NULL AND CLIENT_ID = (SELECT ID FROM CLIENT WHERE LAST_NAME = 'Client')"));
		// Removing the client admin and saving the location drops its permission row.
		_app.submit(_app.follow(saved, "removeClientAdminLink"), "Save");
		assertEquals("0", _app.value("SELECT COUNT(*) FROM CLIENT_ADMIN_PERMISSION WHERE LOCATION_ID IS NOT NULL"));
	}

	@Test
	public void zz1_conditionBuilderFindsClientsAndSavesASharedQuery() throws Exception {
		String advanced = _app.page(_linkWithText(_clientsTab(), "Advanced Search"));
		// Only the part of the page from the condition builder onward is searched and submitted.
		String builder = advanced.substring(advanced.indexOf("class=\"clientQualifierBuilder\""));
		// The name of the builder's first text argument, whose generated name is read from the
		// page.
		Matcher field = Pattern.compile("class=\"conditionArgText\" name=\"([^\"]+)\"").matcher(builder);
		assertTrue(builder, field.find());
		// Clie matches part of the demo client's name, which the result links to.
		String found = _app.submit(builder, "Search", field.group(1), "Clie");
		assertTrue(found, found.matches("(?s).*class=\"editQueriedClientLink\"[^>]*>Demo Client</a>.*"));
		// Saved as shared, the query then shows up as an option on the page.
		String saved = _app.submit(found, "Save Query", "queryNameField", "Clients named Clie", "sharedQuery", "1");
		assertTrue(saved, saved.contains(">Clients named Clie</option>"));
		assertEquals("1|2", _app.value("SELECT CONCAT_WS('|', SHARED, TYPE) FROM QUALIFIER WHERE NAME = 'Clients named Clie'"));
	}

	@Test
	public void zz2_ticketLinkResolvesAndReopensTheClientsTicket() throws Exception {
		// The createTicket address files a ticket from query parameters alone, naming the client
		// by e-mail.
		assertTrue(_app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Mouse+dead&detail=No+cursor&email=client@example.com").body().contains("has been submitted"));
		String ticketId = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Mouse dead'");
		String status = "SELECT s.STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + ticketId;
		_app.newCaller();
		// resolve=y in the ticket link, followed by log-in, sets the ticket to Closed.
		String resolved = _app.submit(_app.page("/wa/ticket?ticketId=" + ticketId + "&resolve=y"), "Log In", "userName", "client@example.com", "password", "client");
		assertTrue(resolved, resolved.contains("Mouse dead"));
		assertEquals("Closed", _app.value(status));
		// Reopening through the link needs this preference, which stays on for the tests after
		// this one.
		_app.update("UPDATE PREFERENCE SET TICKET_REOPEN_ENABLED = 1");
		_app.newCaller();
		// resolve=n shows the ticket with a note editor, and saving a note sets it Open again.
		String reopen = _app.submit(_app.page("/wa/ticket?ticketId=" + ticketId + "&resolve=n"), "Log In", "userName", "client@example.com", "password", "client");
		String saved = _app.submit(reopen, "Save", "noteText", "Dead again");
		assertTrue(saved, saved.contains("The ticket has been updated"));
		assertEquals("Open", _app.value(status));
	}

	@Test
	public void zz3_ccFieldOffersTheClientsMatchingTheTypedText() throws Exception {
		// CC on help requests stays on for later tests.
		_app.update("UPDATE PREFERENCE SET CLIENT_CC_ENABLED = 1");
		// The demo client is put at location 1, the same location as Zelda, who is inserted next.
		_app.update("UPDATE CLIENT SET LOCATION_ID = 1 WHERE ID = 1");
		_app.update("INSERT INTO CLIENT (ID, CLIENT_TYPE_ID, FIRST_NAME, LAST_NAME, EMAIL, LOCATION_ID, SUBSCRIBER_ID, DELETED) VALUES (58, NULL, 'Zelda', 'Typeahead', 'zelda@example.com', 1, 1, 0)");
		// The autocomplete's service URL is read from the script on the request form.
		Matcher service = Pattern.compile("serviceUrl: '([^']+)'").matcher(_requestForm());
		assertTrue(service.find());
		// query=zel has to match Zelda's address.
		String answer = _app.get(service.group(1).replace(RunningHelpDesk.APP_PATH, "") + "?query=zel").body();
		// The answer lists the matching address followed by a semicolon and a space, inside a
		// JavaScript array.
		assertTrue(answer, answer.contains("suggestions: new Array(\n\"zelda@example.com; \")"));
	}

	/** The set-up's SQL console past its administrator's password, in a new session. */
	private static String _sqlConsole() throws Exception {
		String console = _setUp("SqlEditorComponent");
		// The warning line shows the console's own log-in page was reached.
		assertTrue(console, console.contains("Do not use this if you are not sure what you are doing!"));
		return _app.submit(console, "Log In", "adminUserName", "admin", "adminPassword", "admin");
	}

	@Test
	public void zz4_sqlConsoleRunsStatementsAndShowsTheDatabasesError() throws Exception {
		// Two techs whose user names differ only in case: the log-in is refused with a message.
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, SUBSCRIBER_ID, DELETED, LOCKED) VALUES "
				+ "(9101, 'pat', 'pat1@example.com', 'x', 'Pat', 'One', 1, 0, 0), (9102, 'Pat', 'pat2@example.com', 'x', 'Pat', 'Two', 1, 0, 0)");
		// Two techs whose user names differ only in case are inserted, and logging in as pat must
		// be refused.
		String twins = _app.submit(_setUp("SqlEditorComponent"), "Log In", "adminUserName", "pat", "adminPassword", "x");
		assertTrue(twins, twins.contains("Incorrect username or password."));
		// maxFieldWidth 4 cuts longer values: Open has four characters and stays whole, and a
		// longer name shows its first character followed by "..." (four characters in all).
		String rows = _app.submit(_sqlConsole(), "Execute SQL", "sqlCommand", "SELECT STATUS_TYPE_NAME FROM STATUS_TYPE WHERE STATUS_TYPE_ID < 3 ORDER BY 1",
				"maxFieldWidth", "4");
		// The row count and the cut cell are both checked.
		assertTrue(rows, rows.contains("2 row(s) returned") && rows.contains("<td>Open</td>") && rows.contains("<td>P...</td>"));
		String updated = _app.submit(rows, "Execute SQL", "sqlCommand", "UPDATE STATUS_TYPE SET STATUS_TYPE_NAME = 'Waiting' WHERE STATUS_TYPE_ID = 2");
		assertTrue(updated, updated.contains("1 record(s) were updated."));
		assertEquals("Waiting", _app.value("SELECT STATUS_TYPE_NAME FROM STATUS_TYPE WHERE STATUS_TYPE_ID = 2"));
		// A bad statement gives the database's own syntax error, quoting the text near the error.
		String refused = _app.submit(updated, "Execute SQL", "sqlCommand", "SELEC nothing");
		assertTrue(refused, refused.contains("You have an error in your SQL syntax") && refused.contains("near 'SELEC nothing'"));
	}

	@Test
	public void zz5_mergeMovesTheDeletedDuplicatesDataToTheLiveClient() throws Exception {
		// Two deleted clients share the demo client's address with it.
		_app.update("INSERT INTO CLIENT (ID, FIRST_NAME, LAST_NAME, EMAIL, SUBSCRIBER_ID, DELETED) VALUES (9001, 'Demo', 'Twin', 'client@example.com', 1, 1), "
				+ "(9002, 'Demo', 'Triplet', 'client@example.com', 1, 1)");
		// Data on the duplicates: a ticket and an asset of 9001, an asset linked through
		// ASSET_CLIENT and a note of 9002.
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, CLIENT_ID, SUBSCRIBER_ID, DELETED, SUBJECT) VALUES (9001, 9001, 1, 0, 'Twin ticket')");
		_app.update("INSERT INTO ASSET (ASSET_ID, ASSET_NUMBER, CLIENT_ID, SUBSCRIBER_ID, DELETED) VALUES (9001, 'TWIN-1', 9001, 1, 0), (9002, 'TWIN-2', NULL, 1, 0)");
		_app.update("INSERT INTO ASSET_CLIENT (ASSET_ID, CLIENT_ID) VALUES (9002, 9002)");
		_app.update("INSERT INTO CLIENT_NOTE (ID, CLIENT_ID, NOTE_TEXT) VALUES (9001, 9002, 'Twin note')");
		// The page _sqlConsole returns is submitted with Log In again, then Merge Duplicate
		// Clients starts the merge with a progress bar.
		String started = _app.submit(_app.submit(_sqlConsole(), "Log In", "adminUserName", "admin", "adminPassword", "admin"), "Merge Duplicate Clients");
		// The bar's poll URL is read from its script.
		Matcher poll = Pattern.compile("id = 'mergeProgressBar', url = '([^']+)'").matcher(started);
		assertTrue(started, poll.find());
		String bar = "";
		// Polls every half second, up to sixty times (thirty seconds), until the bar reports
		// data-done.
		for (int i = 0; i < 60 && !bar.contains("data-done"); i++) {
			Thread.sleep(500);
			bar = _app.get(poll.group(1).replace(RunningHelpDesk.APP_PATH, "")).body();
		}
		assertTrue(bar, bar.contains("Done."));
		// All four moved rows must point to client 1; both duplicates stay deleted, and one live
		// client keeps the address.
		assertEquals("1|1|1|1|1|1", _app.value("SELECT CONCAT_WS('|', (SELECT CLIENT_ID FROM JOB_TICKET WHERE JOB_TICKET_ID = 9001), (SELECT CLIENT_ID FROM ASSET WHERE ASSET_ID = 9001), "
				+ "(SELECT CLIENT_ID FROM ASSET_CLIENT WHERE ASSET_ID = 9002), (SELECT CLIENT_ID FROM CLIENT_NOTE WHERE ID = 9001), "
				+ "(SELECT MIN(DELETED) FROM CLIENT WHERE ID IN (9001, 9002)), (SELECT COUNT(*) FROM CLIENT WHERE EMAIL = 'client@example.com' AND DELETED = 0))"));
	}
}
