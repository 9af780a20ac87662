package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Log-in, log-out and the account screens over HTTP against the running web application
 * (RunningHelpDesk: a child JVM on its own MariaDB database with the schema and seed data; GreenMail
 * on a free port is the subscriber's SMTP server): a client reaches the client portal
 * (ClientTools), log-out ends the session and its ActiveSession record, the ticket-view heartbeat is
 * stored, forgot password stores and e-mails a new password, the "remember me" cookies log the
 * user back in, the tech's My Account and the client's profile save (and refuse a password that
 * does not match its confirmation), and a deep link's tab (Menubar selectedTabIndex) is selected.
 */
public class LogInAndAccountTest {
	private static RunningHelpDesk _app;
	private static GreenMail _mail;

	@BeforeClass
	public static void setUpClass() throws Exception {
		_app = new RunningHelpDesk("acct");
		int smtpPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		_mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_mail.start();
		// What the set-up screens would set: client log-in and auto-login allowed, the SMTP server.
		_app.update("UPDATE PREFERENCE SET CLIENT_LOGIN_ENABLED = 1, ALLOW_AUTO_LOGIN = 1, DEFAULT_PAGE_TITLE = 'IT $upport'");
		_app.update("UPDATE SMTP_SERVER SET HOST = '127.0.0.1', PORT = " + smtpPort);
		// A second client, whose password the forgot-password test replaces.
		_app.update("INSERT INTO CLIENT (ID, SUBSCRIBER_ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, PASSWORD, DELETED, LOCKED)"
				+ " VALUES (1000, 1, 'Fay', 'Forgetful', 'fay@example.com', 'fay', 'old-secret', 0, 0)");
		_app.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		try {
			if (_app != null) {
				_app.finish();
			}
		} finally {
			if (_mail != null) {
				_mail.stop();
			}
		}
	}

	@Test(timeout = 60000)
	public void clientLogInReachesThePortal() throws Exception {
		_app.newCaller();
		String page = _app.page("");
		String refused = _app.submit(page, "Log In", "userName", "client", "password", "wrong");
		assertTrue(refused, refused.contains("name=\"loginForm\"") && refused.contains("Incorrect e-mail or password."));
		String portal = _app.submit(refused, "Log In", "userName", "client", "password", "client");
		assertTrue(portal, portal.contains("class=\"clientNav\"") && portal.contains("class=\"profileLink\"") && portal.contains("Demo Client"));
		assertFalse(portal, portal.contains("name=\"loginForm\""));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM CLIENT WHERE ID = 1 AND LAST_ACTIVITY IS NOT NULL"));
		// Logged out, the session's editing context is unlocked once, by the log-out page.
		String loggedOut = _app.follow(portal, "logoutLink");
		assertTrue(loggedOut, loggedOut.contains("You have been logged out."));
		String log = new String(Files.readAllBytes(new File(_app.workDir(), "app.log").toPath()), StandardCharsets.UTF_8);
		assertFalse(log.contains("unbalanced unlock"));
	}

	@Test(timeout = 60000)
	public void logOutEndsTheSessionAndItsRecord() throws Exception {
		_app.newCaller();
		String home = _logInAdmin();
		String sessionId = _app.cookie("wosid");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE SESSION_ID = '" + sessionId + "' AND TECH_ID = 1"));

		String loggedOut = _app.follow(home, "logoutLink");
		assertTrue(loggedOut, loggedOut.contains("You have been logged out.") && loggedOut.contains("returnToLoginLink"));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE SESSION_ID = '" + sessionId + "'"));
		assertTrue(Integer.parseInt(_app.value("SELECT COUNT(*) FROM SESSION_HISTORY_ENTRY WHERE TECH_ID = 1")) > 0);
		// The session is gone: a link of its pages no longer reaches the tech interface.
		String after = _app.follow(home, "myAccountLink");
		assertFalse(after, after.contains("menubarButtonSelected"));

		// The mobile interface (single sign-on link with embedded=1) logs out through MobileLogoutPage.
		_app.newCaller();
		String menu = _app.page("/wa/login?username=admin&password=admin&embedded=1");
		assertTrue(menu, menu.contains("class=\"mobileMenu\""));
		String mobileSessionId = _app.cookie("wosid");
		assertEquals("1", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE SESSION_ID = '" + mobileSessionId + "'"));
		loggedOut = _app.follow(menu, "logoutLink");
		assertTrue(loggedOut, loggedOut.contains("You have been logged out."));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM ACTIVE_SESSION WHERE SESSION_ID = '" + mobileSessionId + "'"));
	}

	@Test(timeout = 60000)
	public void heartbeatIsStoredOnTheSessionRecord() throws Exception {
		_app.newCaller();
		String home = _logInAdmin();
		Matcher m = Pattern.compile("processHeartbeat\\?sessionId=(\\d+)").matcher(home);
		assertTrue(home, m.find());
		String recordId = m.group(1);
		_app.page("/wa/processHeartbeat?sessionId=" + recordId + "&ticketId=42&heartbeatCount=1");
		assertTrue(_app.value("SELECT LATEST_TICKET_HEARTBEAT_TIMES FROM ACTIVE_SESSION WHERE ID = " + recordId).startsWith("42="));
		// A page left open too long (count at the maximum) is no longer tracked.
		_app.page("/wa/processHeartbeat?sessionId=" + recordId + "&ticketId=43&heartbeatCount=100000");
		assertFalse(_app.value("SELECT LATEST_TICKET_HEARTBEAT_TIMES FROM ACTIVE_SESSION WHERE ID = " + recordId).contains("43="));
	}

	@Test(timeout = 60000)
	public void forgotPasswordStoresAndMailsANewPassword() throws Exception {
		_app.newCaller();
		String page = _app.follow(_app.page(""), "forgotPasswordLink");
		assertTrue(page, page.contains("name=\"forgotPasswordForm\""));
		String unknown = _app.submit(page, "Submit", "email", "nobody@example.com");
		assertTrue(unknown, unknown.contains("No account was found for this e-mail address."));
		// A mail server that cannot be reached: the old password stays and the page says so.
		int smtpPort = _mail.getSmtp().getPort();
		_mail.stop();
		String failed = _app.submit(unknown, "Submit", "email", "fay@example.com");
		_mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_mail.start();
		assertTrue(failed, failed.contains("could not be sent to"));
		assertEquals("old-secret", _app.value("SELECT PASSWORD FROM CLIENT WHERE ID = 1000"));
		_app.newCaller();
		unknown = _app.follow(_app.page(""), "forgotPasswordLink");

		String sent = _app.submit(unknown, "Submit", "email", "fay@example.com");
		assertTrue(sent, sent.contains("Your account information has been sent to fay@example.com."));
		String newPassword = _app.value("SELECT PASSWORD FROM CLIENT WHERE ID = 1000");
		assertNotEquals("old-secret", newPassword);
		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = _mail.getReceivedMessages()[0];
		assertEquals("fay@example.com", mail.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
		assertTrue(mail.getSubject(), mail.getSubject().startsWith("IT $upport"));
		assertTrue(GreenMailUtil.getBody(mail), _decodedParts(GreenMailUtil.getBody(mail)).contains(newPassword));

		// The mailed password logs in.
		_app.newCaller();
		String portal = _app.logIn("fay@example.com", newPassword);
		assertTrue(portal, portal.contains("class=\"clientNav\""));
	}

	@Test(timeout = 60000)
	public void rememberMeCookiesLogBackIn() throws Exception {
		_app.newCaller();
		_logInAdmin();
		String username = _app.cookie("whd_username");
		String auth = _app.cookie("whd_auth");
		assertEquals("1|admin", username);
		assertNotNull(auth);

		// A new browser session that has only the two cookies: the log-in page logs in by itself.
		_app.newCaller();
		_app.addCookie("whd_username", username);
		_app.addCookie("whd_auth", auth);
		String page = _app.page("");
		Matcher refresh = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
		assertTrue(page, refresh.find());
		String home = _app.page(refresh.group(1));
		assertTrue(home, home.contains("menubarButtonSelected") && !home.contains("name=\"loginForm\""));

		// A forged authentication cookie is refused with the code's message.
		_app.newCaller();
		_app.addCookie("whd_username", username);
		_app.addCookie("whd_auth", "{MD5}forged");
		page = _app.page("");
		refresh = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
		assertTrue(page, refresh.find());
		String refused = _app.page(refresh.group(1));
		assertTrue(refused, refused.contains("name=\"loginForm\"") && !refused.contains("menubarButtonSelected"));
	}

	@Test(timeout = 60000)
	public void techSavesHisAccountAndAMismatchedPasswordIsRefused() throws Exception {
		_app.newCaller();
		String page = _app.follow(_logInAdmin(), "myAccountLink");
		assertTrue(page, page.contains("myAccountHeading") && page.contains("name=\"editButton\""));
		page = _app.submit(page, "Edit");
		String password = _value(page, "password");
		page = _app.submit(page, "Save", "firstName", "Joe", "lastName", "Admin", "email", "joe.admin@example.com",
				"phone", "555-0102", "userName", "admin", "password", "new-one", "passwordConfirm", "new-two");
		assertTrue(page, page.contains("Password and confirmation did not match."));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM TECH WHERE PHONE = '555-0102'"));

		page = _app.submit(page, "Save", "firstName", "Joe", "lastName", "Admin", "email", "joe.admin@example.com",
				"phone", "555-0102", "userName", "admin", "password", password, "passwordConfirm", password);
		assertTrue(page, page.contains("The Tech was saved successfully."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM TECH WHERE ID = 1 AND PHONE = '555-0102' AND EMAIL = 'joe.admin@example.com'"));
	}

	@Test(timeout = 60000)
	public void clientSavesHisProfileAndAMismatchedPasswordIsRefused() throws Exception {
		_app.newCaller();
		String page = _app.follow(_app.logIn("client", "client"), "profileLink");
		String password = _value(page, "password");
		page = _app.submit(page, "Save", "firstName", "Demo", "lastName", "Client", "email", "client",
				"phone", "555-0199", "password", password, "passwordConfirm", password);
		assertTrue(page, page.contains("Your profile has been updated."));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM CLIENT WHERE ID = 1 AND PHONE = '555-0199'"));

		page = _app.submit(page, "Save", "firstName", "Demo", "lastName", "Client", "email", "client",
				"phone", "555-0200", "password", "one", "passwordConfirm", "two");
		assertTrue(page, page.contains("The passwords do not match."));
		assertEquals("0", _app.value("SELECT COUNT(*) FROM CLIENT WHERE PHONE = '555-0200'"));
	}

	@Test(timeout = 60000)
	public void ticketLinkOpensTheTicketsTabAfterLogIn() throws Exception {
		// .../wa/ticket sets the ticket to view; Main then opens Menubar with selectedTabIndex = TICKETS_INDEX.
		_app.newCaller();
		String page = _app.page("/wa/ticket?id=1&ticketId=1");
		String menubar = _app.submit(page, "Log In", "userName", "admin", "password", "admin");
		assertEquals("Tickets", _selectedTab(menubar));
		// A plain log-in opens Home.
		_app.newCaller();
		assertEquals("Home", _selectedTab(_logInAdmin()));
	}


	// __________________________________________________
	// Pages

	private static String _logInAdmin() throws Exception {
		String home = _app.logIn("admin", "admin");
		assertTrue(home, home.contains("menubarButtonSelected"));
		return home;
	}

	private static String _selectedTab(String page) {
		Matcher m = Pattern.compile("class=\"menubarButtonSelected\">.*?<br>(\\w+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	private static String _value(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue("no value of " + name + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&").replace("&quot;", "\"");
	}

	/** The text of the base64 parts of a multipart body. */
	private static String _decodedParts(String body) {
		StringBuilder text = new StringBuilder(body);
		Matcher m = Pattern.compile("Content-Transfer-Encoding: base64\\s+([A-Za-z0-9+/=\\s]+?)(\\r?\\n\\r?\\n|--)").matcher(body);
		while (m.find()) {
			text.append(new String(java.util.Base64.getMimeDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
		}
		return text.toString();
	}
}
