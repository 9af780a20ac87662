package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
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
 * The log-in page and the menu bar over HTTP against the running web application (started once in
 * test mode, GreenMail as the SMTP server): the public messages on the log-in page, a client
 * registering from it (NewAccount) and confirming the mailed address, the public FAQ page's search
 * (FaqViewer), the mobile shell's sections (MobileApp: My Tickets, Group Tickets with a ticket opened, Search
 * Clients, and Search Tickets with the ticket detail, its note editor and the note field's help pop-up; the
 * linked ticket with its details, note editor and save panel, opened by Ajax), the sections the
 * menu bar hides from a tech without the rights, the trial's Lite/Pro switch, a daemon task run from
 * the test-mode menu, the HTML calendar whose event details come by an Ajax update, and the session
 * record removed when a tech's session times out (the last test; it waits for the timeout).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationJobsTest {
	private static RunningHelpDesk _app;
	private static GreenMail _greenMail;
	/** The ActiveSession record of the session left idle at start, and its log-in time. */
	private static String _idleSessionRecord;
	private static long _idleSince;

	@BeforeClass
	public static void startApplication() throws Exception {
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app = new RunningHelpDesk("navigation");
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		_app.update("UPDATE PREFERENCE SET SELF_ENROLL = 1, REQUIRE_EMAIL_AUTHENTICATION = 1, USE_ASSETS = 1, BILLING_ENABLED = 1, TECH_SESSION_TIMEOUT = 1");
		_app.update("INSERT INTO MESSAGE (ID, DATE, DELETED, IS_HTML, MESSAGE_TYPE, SHOW_PUBLIC, SHOW_CLIENTS, SCHEDULED_START_DATE, SCHEDULED_CLOSE_DATE, TEXT, SUBSCRIBER_ID) VALUES "
				+ "(1, NOW(), 0, 0, 1, 1, 1, NOW() - INTERVAL 1 HOUR, NULL, 'Mail server maintenance tonight', 1), "
				+ "(2, NOW(), 0, 0, 1, 0, 0, NOW() - INTERVAL 2 DAY, NOW() - INTERVAL 1 DAY, 'Yesterday only', 1)");
		// A tech whose permissions allow neither assets nor purchase orders, parts or reports.
		_app.update("INSERT INTO FAQ (FAQ_ID, QUESTION, ANSWER, APPROVED, DELETED, IS_PRIVATE, PROBLEM_TYPE_ID, SUBSCRIBER_ID, DATE) VALUES "
				+ "(1, 'How do I clear a paper jam?', 'Open [b]tray 2[/b].', 1, 0, 0, 1, 1, NOW()), "
				+ "(2, 'How do I reset the printer?', 'Hold the power button.', 1, 0, 0, 1, 1, NOW()), "
				+ "(3, 'Where is the printer room key?', 'Ask the admin.', 1, 0, 1, 1, 1, NOW())");
		_app.update("INSERT INTO TECH_PERMISSION (ID, NAME, ASSET_VIEW, PO_EDIT, PART_EDIT, REPORT_VIEW, SUBSCRIBER_ID) VALUES (2, 'Limited', 0, 0, 0, 0, 1)");
		_app.update("INSERT INTO TECH (ID, USER_NAME, EMAIL, PASSWORD, FIRST_NAME, LAST_NAME, CLIENT_TYPE_ID, SUBSCRIBER_ID, TECH_PERMISSION_ID, DELETED, LOCKED, ON_VACATION, "
				+ "SEND_EMAIL_FOR_RED, SEND_EMAIL_FOR_YELLOW, SEND_SMS_FOR_RED, SEND_SMS_FOR_YELLOW, SMS_ENABLED, SMS_REPEATING_ALERTS) "
				+ "VALUES (2, 'lim', 'lim@example.com', 'lim', 'Lim', 'Ited', 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		_app.start("-DTEST=true", "-DWHDDaemonMode=background", "-DWOSessionReapInterval=1");
		// A ticket due today for the calendar (assigned to the admin).
		assertTrue(_app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Calendar+check&detail=Due+soon&email=client").body().contains("has been submitted"));
		// A tech session left idle from now on (tech session timeout: 1 minute).
		_idleSessionRecord = _sessionRecord(_app.logIn("admin", "admin"));
		_idleSince = System.currentTimeMillis();
		_app.newCaller();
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

	@Test(timeout = 60000)
	public void ajaxUpdateOfTheHtmlCalendarShowsTheClickedEvent() throws Exception {
		_app.newCaller();
		_app.logIn("admin", "admin");
		String calendar = _app.page("/wa/CalendarActions/htmlCalendar?id=1&calendarType=0&subscriberId=1");
		assertTrue(calendar, calendar.contains("class=\"calendarGrid\"") && calendar.contains("due (D. Client)"));
		Matcher link = Pattern.compile("WHDAjax\\.request\\('([^']+)', \\{ updates: 'EventDescription'").matcher(calendar);
		assertTrue(calendar, link.find());
		Matcher container = Pattern.compile("id=\"EventDescription\" data-updateurl=\"([^\"]+)\"").matcher(calendar);
		assertTrue(calendar, container.find());
		assertFalse(calendar, calendar.contains("class=\"eventSubject\""));

		// The link's request runs showEventDescription; the container's request answers only its content.
		assertEquals(200, _app.ajax(link.group(1), null).statusCode());
		HttpResponse<String> update = _app.ajax(container.group(1), "EventDescription");
		assertEquals(200, update.statusCode());
		String part = update.body();
		assertTrue(part, part.contains("class=\"eventDescription\"") && part.contains("Calendar check"));
		assertFalse(part, part.contains("calendarGrid") || part.contains("<html"));
	}

	@Test(timeout = 90000)
	public void clientRegistersFromTheLogInPageAndConfirmsTheMailedAddress() throws Exception {
		_app.newCaller();
		String form = _app.follow(_app.page(""), "newAccountLink");
		assertTrue(form, form.contains("name=\"newAccountForm\""));
		String fields[] = { "firstName", "Nina", "lastName", "New", "email", "nina@example.com", "password", "pw-1", "passwordConfirm", "pw-2" };
		String refused = _app.submit(form, "Register", fields);
		assertTrue(refused, refused.contains("The passwords do not match."));
		assertNull(_app.value("SELECT ID FROM CLIENT WHERE EMAIL = 'nina@example.com'"));

		fields[fields.length - 1] = "pw-1";
		String portal = _app.submit(refused, "Register", fields);
		assertTrue(portal, portal.contains("class=\"clientNav\"") && portal.contains("please follow its link to confirm your address"));
		String clientId = _app.value("SELECT ID FROM CLIENT WHERE EMAIL = 'nina@example.com'");
		assertNotNull(clientId);
		assertTrue(_app.value("SELECT PASSWORD FROM CLIENT WHERE ID = " + clientId).startsWith("{MD5}"));
		assertNull(_app.value("SELECT AUTHENTICATED_EMAIL FROM CLIENT WHERE ID = " + clientId));

		String query = _mailedConfirmationQuery();
		assertTrue(query, query.contains("client=" + clientId));
		_app.newCaller();
		String confirmed = _app.page("/wa/ClientActions/confirmEmail?" + query);
		assertTrue(confirmed, confirmed.contains("Your e-mail address has been confirmed."));
		assertEquals("nina@example.com", _app.value("SELECT AUTHENTICATED_EMAIL FROM CLIENT WHERE ID = " + clientId));
	}

	@Test(timeout = 60000)
	public void faqPageSearchesAndShowsAnAnswer() throws Exception {
		_app.newCaller();
		String page = _app.page("/wa/FaqActions/viewAll?id=1");
		assertTrue(page, page.contains("name=\"faqSearchForm\"") && !page.contains("faqQuestionLink"));
		String found = _app.submit(page, "Search", "searchText", "printer");
		assertTrue(found, found.contains("How do I reset the printer?") && !found.contains("paper jam"));
		// The private FAQ is not for the public.
		assertFalse(found, found.contains("printer room key"));
		String answer = _app.follow(found, "faqQuestionLink");
		assertTrue(answer, answer.contains("Hold the power button."));
		String byNumber = _app.submit(answer, "Search", "searchText", "", "faqNumber", "1");
		assertTrue(byNumber, byNumber.contains("paper jam") && !byNumber.contains("reset the printer"));
		assertTrue(_app.follow(byNumber, "faqQuestionLink").contains("Open <b>tray 2</b>."));
	}

	@Test(timeout = 60000)
	public void menuBarHidesTheSectionsATechMayNotSee() throws Exception {
		_app.newCaller();
		String admin = _app.logIn("admin", "admin");
		assertTrue(admin, admin.contains("<br>Assets</a>") && admin.contains("<br>Parts</a>") && admin.contains("<br>Reports</a>"));
		_app.newCaller();
		String limited = _app.logIn("lim", "lim");
		assertTrue(limited, limited.contains("<br>Tickets</a>") && limited.contains("<br>Setup</a>"));
		assertFalse(limited, limited.contains("<br>Assets</a>") || limited.contains("<br>Parts</a>") || limited.contains("<br>Reports</a>"));
	}

	@Test(timeout = 60000)
	public void mobileClientSearchFindsAndShowsAClient() throws Exception {
		_app.newCaller();
		String menu = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		String search = _app.follow(menu, "searchClientsLink");
		assertTrue(search, search.contains("<h3 class=\"mobileSection\">Search Clients</h3>"));
		String found = _app.submit(search, "Search", "lastName", "Client");
		assertTrue(found, found.contains("Demo Client"));
		String client = _app.follow(found, "showClientLink");
		assertTrue(client, client.contains("<h4 class=\"clientName\">Demo Client</h4>") && !client.contains("mobileClientSearchForm"));
		assertTrue(_app.follow(client, "returnToListLink").contains("mobileClientSearchForm"));
	}

	/**
	 * A tech on the mobile interface searches a ticket by number, opens it, writes a note (its
	 * label carries the field's help text pop-up) and saves the ticket closed.
	 */
	@Test(timeout = 60000)
	public void mobileTicketSearchOpensATicketAddsANoteAndSaves() throws Exception {
		assertTrue(_app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Toner+smudges&detail=Grey+stripes&email=client").body().contains("has been submitted"));
		String id = _app.value("SELECT MAX(JOB_TICKET_ID) FROM JOB_TICKET WHERE SUBJECT = 'Toner smudges'");
		_app.newCaller();
		String menu = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		String search = _app.follow(menu, "searchTicketsLink");
		String found = _app.submit(search, "Search", "searchType", "1", "mobileSearchText", id);
		assertTrue(found, found.contains("Toner smudges"));
		String ticket = _app.follow(found, "editTicketLink");
		assertTrue(ticket, ticket.contains("<span class=\"ticketNumber\">" + id + "</span>: Toner smudges") && ticket.contains("Grey stripes"));
		String editor = _mobileTicketClick(ticket, "newNoteButton");
		// The note field's label: a "?" showing the help text in a pop-up (popup.js in the head).
		assertTrue(editor, editor.contains("for=\"mobileNoteText\">Tech Note:") && editor.contains("onmouseover=\"return !showPopup('")
				&& editor.contains("class=\"helpPopup\"") && editor.contains("The text of the note.</div>") && editor.contains("/helpdesk/js/popup.js"));
		String noted = _app.submit(editor, "Save Note", "noteText", "Replaced the drum");
		assertFalse(noted, noted.contains("mobileNoteEditor"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Replaced the drum'"));
		String panel = _mobileTicketClick(noted, "showSavePanelButton");
		Matcher closed = Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*>Closed</option>").matcher(panel);
		assertTrue(panel, closed.find());
		String saved = _app.submit(panel, "Save", "statusType", closed.group(1));
		assertTrue(saved, saved.contains("was saved successfully") && saved.contains("<span class=\"ticketStatus\">Closed</span>"));
		assertEquals("Closed", _app.value("SELECT STATUS_TYPE_NAME FROM JOB_TICKET t JOIN STATUS_TYPE s ON s.STATUS_TYPE_ID = t.STATUS_TYPE_ID WHERE t.JOB_TICKET_ID = " + id));
		// Opened again from the list, the ticket shows the note.
		String again = _app.follow(_app.follow(saved, "hideDetailLink"), "editTicketLink");
		assertTrue(again, again.contains("<span class=\"noteText\">Replaced the drum</span>") && again.contains("<span class=\"ticketStatus\">Closed</span>"));
	}

	@Test(timeout = 60000)
	public void mobileLogInOpensTheLinkedTicket() throws Exception {
		_app.newCaller();
		// A ticket of the other tech (the admin's own tickets stay as the other tests count them).
		_app.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, SUBJECT, QUESTION_TEXT, ASSIGNED_TECH_ID, CLIENT_ID, PRIORITY_TYPE_ID, PROBLEM_TYPE_ID, STATUS_TYPE_ID, SUBSCRIBER_ID, DELETED, REPORT_DATE, LAST_UPDATED) "
				+ "VALUES (9101, 'Projector hums', 'Fan noise', 2, 1, 1, 1, 1, 1, 0, NOW(), NOW())");
		String id = "9101";
		_app.page("/wa/ticket?ticketId=" + id);
		String ticket = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		assertTrue(ticket, ticket.contains("<span class=\"ticketNumber\">" + id + "</span>: Projector hums") && !ticket.contains("class=\"mobileMenu\""));
		// Prototype, which the ticket's heartbeat script uses, is loaded as on the desktop.
		assertTrue(ticket, ticket.contains("new Ajax.Request(heartbeatUrl") && ticket.contains("src=\"/Ajax/prototype.js\""));
		// Show Details, New Note and Save keep their panels open (the shell, drawn again, would reopen the ticket).
		String details = _mobileTicketClick(ticket, "toggleDetailsLink");
		assertTrue(details, details.contains("class=\"mobileTicketDetails\"") && details.contains("Hide Details"));
		String noted = _app.submit(_mobileTicketClick(ticket, "newNoteButton"), "Save Note", "noteText", "Fan cleaned");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TECH_NOTE WHERE JOB_TICKET_ID = " + id + " AND NOTE_TEXT = 'Fan cleaned'"));
		assertTrue(_mobileTicketClick(noted, "showSavePanelButton").contains("name=\"mobileSaveButton\""));
		assertTrue(_app.follow(noted, "mobileHomeLink").contains("class=\"mobileMenu\""));
	}

	@Test(timeout = 60000)
	public void mobileShellSwitchesSectionsAndRemembersTheLastOne() throws Exception {
		_app.newCaller();
		String menu = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		assertTrue(menu, menu.contains("class=\"mobileMenu\"") && menu.contains("My Tickets <span class=\"mobileBadge\">1</span>"));
		String mine = _app.follow(menu, "myTicketsLink");
		assertTrue(mine, mine.contains("<h3 class=\"mobileSection\">My Tickets</h3>") && mine.contains("Calendar check"));
		String group = _app.follow(_app.follow(mine, "mobileHomeLink"), "groupTicketsLink");
		assertTrue(group, group.contains("<h3 class=\"mobileSection\">Group Tickets</h3>") && group.contains("Calendar check"));
		String updated = _app.submit(group, "Update", "segment", "1");
		assertTrue(updated, updated.contains("value=\"1\" checked") && updated.contains("Calendar check"));
		// A ticket opened from the list shows in full (as the shell's linked ticket).
		String opened = _app.follow(updated, "editTicketLink");
		assertTrue(opened, opened.contains("<h3 class=\"mobileTicketHeader\">") && opened.contains("Show Details") && opened.contains("New Note"));
		// The section chosen last (MobileHomeSelection cookie) opens at the next log-in.
		String again = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		assertTrue(again, again.contains("<h3 class=\"mobileSection\">Group Tickets</h3>") && !again.contains("class=\"mobileMenu\""));
	}

	@Test(timeout = 60000)
	public void publicMessagesShowOnTheLogInPage() throws Exception {
		_app.newCaller();
		String page = _app.page("");
		assertTrue(page, page.contains("There is 1 public message.") && page.contains("Mail server maintenance tonight"));
		assertTrue(page, page.contains("name=\"loginForm\""));
	}

	@Test(timeout = 60000)
	public void testModeMenuRunsADaemonTask() throws Exception {
		_app.newCaller();
		String home = _app.logIn("admin", "admin");
		assertEquals("0", _app.value("SELECT DELETED FROM MESSAGE WHERE ID = 2"));
		_app.runDaemon(home, "MessageCloserDaemon");
		// The message whose close date has passed is closed; the open one stays.
		assertEquals("1", _app.value("SELECT DELETED FROM MESSAGE WHERE ID = 2"));
		assertEquals("0", _app.value("SELECT DELETED FROM MESSAGE WHERE ID = 1"));
	}

	@Test(timeout = 60000)
	public void trialSwitchesBetweenLiteAndPro() throws Exception {
		_app.newCaller();
		String home = _app.logIn("admin", "admin");
		String lite = _app.follow(home, "switchToLiteLink");
		assertEquals("1", _app.value("SELECT IS_LITE_TRIAL_SELECTED FROM PREFERENCE"));
		assertFalse(lite, lite.contains("switchToLiteLink"));
		String pro = _app.follow(lite, "switchToProLink");
		assertEquals("0", _app.value("SELECT IS_LITE_TRIAL_SELECTED FROM PREFERENCE"));
		assertTrue(pro, pro.contains("switchToLiteLink"));
	}

	@Test(timeout = 100000)
	public void whenATechSessionTimesOutItsRecordIsRemoved() throws Exception {
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE ID = " + _idleSessionRecord));
		// One minute without a request, then the session reaper (every second) ends the session.
		long end = _idleSince + 90000;
		while (!"0".equals(_app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE ID = " + _idleSessionRecord)) && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
		}
		assertTrue(System.currentTimeMillis() - _idleSince >= 60000);
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE ID = " + _idleSessionRecord));
		assertTrue(Integer.parseInt(_app.value("SELECT COUNT(*) FROM SESSION_HISTORY_ENTRY WHERE TECH_ID = 1")) > 0);
	}


	/** An error (a calendar link with a bad id) shows the error page; Continue returns a tech to his interface, a visitor to the log-in page. */
	@Test(timeout = 60000)
	public void errorPageContinuesWhereTheUserWas() throws Exception {
		_app.newCaller();
		_app.logIn("admin", "admin");
		String error = _app.page("/wa/CalendarActions/iCalendar.ics?action=zz&id=abc");
		assertTrue(error, error.contains("an unexpected error occurred") && error.contains("NumberFormatException"));
		String back = _app.submit(error, "Continue");
		assertTrue(back, back.contains("menubarButtonSelected"));
		_app.newCaller();
		String visitor = _app.submit(_app.page("/wa/CalendarActions/iCalendar.ics?action=zz&id=abc"), "Continue");
		assertTrue(visitor, visitor.contains("name=\"loginForm\""));
	}

	/** The ActiveSession record of the tech interface's page (its heartbeat URL). */
	private static String _sessionRecord(String menubar) {
		Matcher m = Pattern.compile("processHeartbeat\\?sessionId=(\\d+)").matcher(menubar);
		assertTrue(menubar, m.find());
		return m.group(1);
	}

	/**
	 * Clicks the Ajax link or button of that class on a mobile ticket page as its script does: the
	 * element's request, then the refresh of the ticket's update container, whose content it returns.
	 */
	private static String _mobileTicketClick(String page, String className) throws Exception {
		Matcher click = Pattern.compile("WHDAjax\\.request\\('([^']+)'[^>]*class=\"" + className + "\"").matcher(page);
		Matcher container = Pattern.compile("id=\"mobileTicketDetailUpdateContainer\" data-updateurl=\"([^\"]+)\"").matcher(page);
		assertTrue(page, click.find() && container.find());
		assertEquals(200, _app.ajax(click.group(1), "mobileTicketDetailUpdateContainer").statusCode());
		return _app.ajax(container.group(1), "mobileTicketDetailUpdateContainer").body();
	}

	/**
	 * The query of the confirmation link in the mail to the new client as its reader clicks it: the
	 * link of the HTML part (entities decoded once, as a browser does), which the text part shows as
	 * plain text.
	 */
	private static String _mailedConfirmationQuery() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				Matcher found = Pattern.compile("href=\"[^\"]*wa/ClientActions/confirmEmail\\?([^\"]+)\"").matcher(_text(m));
				if (found.find()) {
					String query = found.group(1).replace("&amp;", "&");
					assertTrue(_text(m), _text(m).contains("confirmEmail?" + query));
					return query;
				}
			}
			Thread.sleep(300);
		}
		throw new AssertionError("no mail with the confirmation link");
	}

	/** The decoded text of a message (all parts of a multipart one). */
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
}
