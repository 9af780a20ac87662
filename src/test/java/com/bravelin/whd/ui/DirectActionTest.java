/*
 * Runs the help desk as a live application, with a GreenMail SMTP server on a free port. The class
 * setup points the application's SMTP server at that port and turns off unknown-mail rejection
 * before starting the application. Each test then issues GET requests to direct-action URLs and
 * checks the response body and the database through single-value queries. The application, its
 * database and the mail server are shared by all tests, so rows pile up across tests and each test
 * finds its own tickets by a distinct subject.
 */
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

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The answers of DirectAction (.../wa/<action>) over HTTP on the running application: a ticket
 * made by createTicket for a new or a found client (with the confirmation e-mail, received by a
 * GreenMail SMTP server that the subscriber's SMTP server points at), the single sign-on login,
 * the expired-session page and the heartbeat of a session viewing a ticket.
 */
public class DirectActionTest {
	private static RunningHelpDesk _app;
	private static GreenMail _greenMail;

	@BeforeClass
	public static void startApplication() throws Exception {
		// Binding port 0 lets the operating system pick a free port; the socket is closed so
		// GreenMail can bind that same port.
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_greenMail.start();
		_app = new RunningHelpDesk("directaction");
		// The SMTP host, port and mail preference are written to the database before start is
		// called.
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		// The subscriber accepts tickets from unknown addresses (Preference.ACCEPT_UNKNOWN_MAIL).
		_app.update("UPDATE PREFERENCE SET REJECT_UNKNOWN_MAIL = 0");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		// The finally block stops GreenMail even when finish throws; the null checks cover a setup
		// that failed part-way.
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

	@Before
	public void newCaller() {
		// Some tests log in, so each test starts from a fresh caller rather than one left by an
		// earlier test.
		_app.newCaller();
	}

	@Test(timeout = 60000)
	public void createTicketMakesTicketForNewClientAndSendsConfirmation() throws Exception {
		// The query string is URL-encoded: %40 decodes to "@" and "+" to a space, so the stored
		// subject is "Printer jam".
		HttpResponse<String> response = _app.get("/wa/createTicket?problem_id=1&priority_id=2&subject=Printer+jam"
				+ "&detail=Paper+stuck+in+tray+2&email=ann.new%40example.com&first_name=Ann&last_name=New");
		assertEquals(200, response.statusCode());

		String clientId = _app.value("SELECT ID FROM CLIENT WHERE EMAIL = 'ann.new@example.com'");
		assertNotNull("the new client", clientId);
		assertEquals("New", _app.value("SELECT LAST_NAME FROM CLIENT WHERE ID = " + clientId));
		assertEquals("Paper stuck in tray 2", _app.value("SELECT QUESTION_TEXT FROM JOB_TICKET WHERE SUBJECT = 'Printer jam' AND CLIENT_ID = " + clientId));
		assertEquals("2", _app.value("SELECT PRIORITY_TYPE_ID FROM JOB_TICKET WHERE SUBJECT = 'Printer jam'"));
		assertNotNull("assigned", _app.value("SELECT ASSIGNED_TECH_ID FROM JOB_TICKET WHERE SUBJECT = 'Printer jam'"));

		// This waits up to 10000 ms for at least one message. The loop then accepts any received
		// message whose first recipient is the new client, since the server is shared with the
		// other tests.
		assertTrue("confirmation e-mail", _greenMail.waitForIncomingEmail(10000, 1));
		boolean toClient = false;
		for (MimeMessage m : _greenMail.getReceivedMessages()) {
			toClient |= "ann.new@example.com".equals(((InternetAddress) m.getAllRecipients()[0]).getAddress());
		}
		assertTrue(toClient);
	}

	@Test(timeout = 60000)
	public void createTicketForKnownAddressUsesThatClient() throws Exception {
		// The seeded sample client has the e-mail address "client".
		HttpResponse<String> response = _app.get("/wa/createTicket?problem_id=1&priority_id=1&subject=Known+sender&detail=Hello&email=client");
		assertTrue(response.body(), response.body().contains("has been submitted"));
		// A client count of exactly 1 shows that the known address reused the seeded client (id 1)
		// and did not create a duplicate.
		assertEquals("1", _app.value("SELECT CLIENT_ID FROM JOB_TICKET WHERE SUBJECT = 'Known sender'"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM CLIENT WHERE EMAIL = 'client'"));
		// Without priority_id the ticket takes the default priority.
		_app.get("/wa/createTicket?problem_id=1&subject=No+priority&detail=Hello&email=client");
		assertEquals(_app.value("SELECT DEFAULT_PRIORITY_ID FROM PREFERENCE"), _app.value("SELECT PRIORITY_TYPE_ID FROM JOB_TICKET WHERE SUBJECT = 'No priority'"));
	}

	@Test(timeout = 60000)
	public void createTicketWithoutProblemTypeIsRefused() throws Exception {
		HttpResponse<String> response = _app.get("/wa/createTicket?priority_id=1&subject=No+type&detail=x&email=client");
		assertTrue(response.body(), response.body().contains("Unable to parse form values"));
		// value returns null when no row matches, so a null here means no ticket was stored.
		assertNull(_app.value("SELECT JOB_TICKET_ID FROM JOB_TICKET WHERE SUBJECT = 'No type'"));
	}

	@Test(timeout = 60000)
	public void loginWithUserNameAndPasswordReachesTechInterface() throws Exception {
		String home = _app.get("/wa/login?username=admin&password=admin").body();
		assertTrue(home, home.contains("menubarButtonSelected") && home.contains("My Tickets"));

		// A new caller is needed here; otherwise the second request would run in the session the
		// successful login just opened.
		_app.newCaller();
		String refused = _app.get("/wa/login?username=admin&password=wrong").body();
		assertTrue(refused, refused.contains("name=\"loginForm\"") && refused.contains("Incorrect user name or password"));
		assertFalse(refused.contains("menubarButtonSelected"));
	}

	@Test(timeout = 60000)
	public void sessionExpiredShowsLogInWithMessage() throws Exception {
		String page = _app.get("/wa/sessionExpired").body();
		assertTrue(page, page.contains("name=\"loginForm\"") && page.contains("expired"));
	}

	@Test(timeout = 60000)
	public void heartbeatRecordsTheTicketViewedByASession() throws Exception {
		_app.get("/wa/login?username=admin&password=admin");
		// This takes the newest session of tech 1, which is assumed to be the admin logged in on
		// the line above.
		String sessionId = _app.value("SELECT MAX(ID) FROM ACTIVE_SESSION WHERE TECH_ID = 1");
		assertNotNull(sessionId);
		HttpResponse<String> response = _app.get("/wa/processHeartbeat?sessionId=" + sessionId + "&ticketId=7&heartbeatCount=1");
		assertEquals(200, response.statusCode());
		String times = _app.value("SELECT LATEST_TICKET_HEARTBEAT_TIMES FROM ACTIVE_SESSION WHERE ID = " + sessionId);
		// The stored times begin with the viewed ticket id, so ticketId=7 gives a value starting
		// with "7=".
		assertTrue(times, times != null && times.startsWith("7="));
	}
}
