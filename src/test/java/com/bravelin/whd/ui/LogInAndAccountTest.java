package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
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
 * Log-in, log-out and the account screens over HTTP against the running web application (a child
 * JVM on this class path, started once, on its own MariaDB database set up by its own update page;
 * GreenMail on a free port is the subscriber's SMTP server): a client reaches the client portal
 * (ClientTools), log-out ends the session and its ActiveSession record, the ticket-view heartbeat is
 * stored, forgot password stores and e-mails a new password, the "remember me" cookies log the
 * user back in, the tech's My Account and the client's profile save (and refuse a password that
 * does not match its confirmation), and a deep link's tab (Menubar selectedTabIndex) is selected.
 */
public class LogInAndAccountTest {
	private static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String APP_PATH = "/cgi-bin/WebObjects/Application.woa";

	private static String _dbName;
	private static File _workDir;
	private static int _port;
	private static Process _app;
	private static GreenMail _mail;

	@BeforeClass
	public static void setUpClass() throws Exception {
		_dbName = "whd_t_acct_" + Long.toString(System.nanoTime() % 100000000L, 36);
		_sql("CREATE DATABASE " + _dbName);
		_workDir = Files.createTempDirectory("whd-acct").toFile();
		// The connection as the set-up page saves it (the application encrypts the password itself).
		try (FileWriter w = new FileWriter(new File(_workDir, "Application.woa.properties"))) {
			w.write("whd.db.subprotocol=mysql\nwhd.db.host=127.0.0.1\nwhd.db.port=3306\nwhd.db.name=" + _dbName
					+ "\nwhd.db.username=root\nwhd.db.password=\nwhd.db.embedded=NO\nwhd.db.useCustomUrl=NO\n");
		}
		_port = _freePort();
		int smtpPort = _freePort();
		_mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		_mail.start();
		_startApp();

		// The database update page creates the schema and the seed data, then shows the log-in page.
		HttpClient http = _newBrowser();
		String page = _get(http, APP_PATH);
		assertTrue(page, page.contains(_dbName) && page.contains("value=\"Continue\""));
		page = _followRefreshes(http, _submit(http, page, "Continue"));
		assertTrue(page, page.contains("name=\"loginForm\""));

		// What the set-up screens would set: client log-in and auto-login allowed, the SMTP server.
		_update("UPDATE " + _dbName + ".PREFERENCE SET CLIENT_LOGIN_ENABLED = 1, ALLOW_AUTO_LOGIN = 1");
		_update("UPDATE " + _dbName + ".SMTP_SERVER SET HOST = ?, PORT = ?", "127.0.0.1", smtpPort);
		// A second client, whose password the forgot-password test replaces.
		_update("INSERT INTO " + _dbName + ".CLIENT (ID, SUBSCRIBER_ID, FIRST_NAME, LAST_NAME, EMAIL, USER_NAME, PASSWORD, DELETED, LOCKED)"
				+ " VALUES (1000, 1, 'Fay', 'Forgetful', 'fay@example.com', 'fay', 'old-secret', 0, 0)");
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		if (_app != null) {
			_app.destroy();
			if (!_app.waitFor(10, TimeUnit.SECONDS)) {
				_app.destroyForcibly();
			}
		}
		if (_mail != null) {
			_mail.stop();
		}
		_sql("DROP DATABASE IF EXISTS " + _dbName);
		for (File f : _workDir.listFiles()) {
			f.delete();
		}
		_workDir.delete();
	}

	@Test(timeout = 60000)
	public void clientLogInReachesThePortal() throws Exception {
		HttpClient http = _newBrowser();
		String page = _get(http, APP_PATH);
		String refused = _submit(http, page, "Log In", "userName", "client", "password", "wrong");
		assertTrue(refused, refused.contains("name=\"loginForm\"") && refused.contains("Incorrect e-mail or password."));
		String portal = _submit(http, refused, "Log In", "userName", "client", "password", "client");
		assertTrue(portal, portal.contains("class=\"clientNav\"") && portal.contains("class=\"profileLink\"") && portal.contains("Demo Client"));
		assertFalse(portal, portal.contains("name=\"loginForm\""));
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".CLIENT WHERE ID = 1 AND LAST_ACTIVITY IS NOT NULL"));
	}

	@Test(timeout = 60000)
	public void logOutEndsTheSessionAndItsRecord() throws Exception {
		HttpClient http = _newBrowser();
		String home = _logInAdmin(http);
		String sessionId = _cookie(http, "wosid");
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".ACTIVE_SESSION WHERE SESSION_ID = '" + sessionId + "' AND TECH_ID = 1"));

		String loggedOut = _get(http, _link(home, "logoutLink"));
		assertTrue(loggedOut, loggedOut.contains("You have been logged out.") && loggedOut.contains("returnToLoginLink"));
		assertEquals(0, _count("SELECT COUNT(*) FROM " + _dbName + ".ACTIVE_SESSION WHERE SESSION_ID = '" + sessionId + "'"));
		assertTrue(_count("SELECT COUNT(*) FROM " + _dbName + ".SESSION_HISTORY_ENTRY WHERE TECH_ID = 1") > 0);
		// The session is gone: a link of its pages no longer reaches the tech interface.
		String after = _get(http, _link(home, "myAccountLink"));
		assertFalse(after, after.contains("menubarButtonSelected"));

		// The mobile interface (single sign-on link with embedded=1) logs out through MobileLogoutPage.
		HttpClient mobile = _newBrowser();
		String menu = _get(mobile, APP_PATH + "/wa/login?username=admin&password=admin&embedded=1");
		assertTrue(menu, menu.contains("class=\"mobileMenu\""));
		String mobileSessionId = _cookie(mobile, "wosid");
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".ACTIVE_SESSION WHERE SESSION_ID = '" + mobileSessionId + "'"));
		loggedOut = _get(mobile, _link(menu, "logoutLink"));
		assertTrue(loggedOut, loggedOut.contains("You have been logged out."));
		assertEquals(0, _count("SELECT COUNT(*) FROM " + _dbName + ".ACTIVE_SESSION WHERE SESSION_ID = '" + mobileSessionId + "'"));
	}

	@Test(timeout = 60000)
	public void heartbeatIsStoredOnTheSessionRecord() throws Exception {
		HttpClient http = _newBrowser();
		String home = _logInAdmin(http);
		Matcher m = Pattern.compile("processHeartbeat\\?sessionId=(\\d+)").matcher(home);
		assertTrue(home, m.find());
		String recordId = m.group(1);
		_get(http, APP_PATH + "/wa/processHeartbeat?sessionId=" + recordId + "&ticketId=42&heartbeatCount=1");
		assertTrue(_string("SELECT LATEST_TICKET_HEARTBEAT_TIMES FROM " + _dbName + ".ACTIVE_SESSION WHERE ID = " + recordId).startsWith("42="));
		// A page left open too long (count at the maximum) is no longer tracked.
		_get(http, APP_PATH + "/wa/processHeartbeat?sessionId=" + recordId + "&ticketId=43&heartbeatCount=100000");
		assertFalse(_string("SELECT LATEST_TICKET_HEARTBEAT_TIMES FROM " + _dbName + ".ACTIVE_SESSION WHERE ID = " + recordId).contains("43="));
	}

	@Test(timeout = 60000)
	public void forgotPasswordStoresAndMailsANewPassword() throws Exception {
		HttpClient http = _newBrowser();
		String page = _get(http, _link(_get(http, APP_PATH), "forgotPasswordLink"));
		assertTrue(page, page.contains("name=\"forgotPasswordForm\""));
		String unknown = _submit(http, page, "Submit", "email", "nobody@example.com");
		assertTrue(unknown, unknown.contains("No account was found for this e-mail address."));

		String sent = _submit(http, unknown, "Submit", "email", "fay@example.com");
		assertTrue(sent, sent.contains("Your account information has been sent to fay@example.com."));
		String newPassword = _string("SELECT PASSWORD FROM " + _dbName + ".CLIENT WHERE ID = 1000");
		assertNotEquals("old-secret", newPassword);
		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = _mail.getReceivedMessages()[0];
		assertEquals("fay@example.com", mail.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
		assertTrue(GreenMailUtil.getBody(mail), _decodedParts(GreenMailUtil.getBody(mail)).contains(newPassword));

		// The mailed password logs in.
		HttpClient other = _newBrowser();
		String portal = _submit(other, _get(other, APP_PATH), "Log In", "userName", "fay@example.com", "password", newPassword);
		assertTrue(portal, portal.contains("class=\"clientNav\""));
	}

	@Test(timeout = 60000)
	public void rememberMeCookiesLogBackIn() throws Exception {
		HttpClient http = _newBrowser();
		_logInAdmin(http);
		String username = _cookie(http, "whd_username");
		String auth = _cookie(http, "whd_auth");
		assertEquals("1|admin", username);
		assertNotNull(auth);

		// A new browser session that has only the two cookies: the log-in page logs in by itself.
		HttpClient later = _newBrowser();
		CookieManager cookies = (CookieManager) later.cookieHandler().get();
		for (String[] c : new String[][] { { "whd_username", username }, { "whd_auth", auth } }) {
			HttpCookie cookie = new HttpCookie(c[0], c[1]);
			cookie.setPath("/");
			cookie.setVersion(0);
			cookies.getCookieStore().add(URI.create("http://127.0.0.1:" + _port + "/"), cookie);
		}
		String page = _get(later, APP_PATH);
		Matcher refresh = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
		assertTrue(page, refresh.find());
		String home = _get(later, refresh.group(1).replace("&amp;", "&"));
		assertTrue(home, home.contains("menubarButtonSelected") && !home.contains("name=\"loginForm\""));

		// A forged authentication cookie is refused with the code's message.
		HttpClient forged = _newBrowser();
		HttpCookie u = new HttpCookie("whd_username", username);
		u.setPath("/");
		u.setVersion(0);
		HttpCookie a = new HttpCookie("whd_auth", "{MD5}forged");
		a.setPath("/");
		a.setVersion(0);
		((CookieManager) forged.cookieHandler().get()).getCookieStore().add(URI.create("http://127.0.0.1:" + _port + "/"), u);
		((CookieManager) forged.cookieHandler().get()).getCookieStore().add(URI.create("http://127.0.0.1:" + _port + "/"), a);
		page = _get(forged, APP_PATH);
		refresh = Pattern.compile("<meta http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
		assertTrue(page, refresh.find());
		String refused = _get(forged, refresh.group(1).replace("&amp;", "&"));
		assertTrue(refused, refused.contains("name=\"loginForm\"") && !refused.contains("menubarButtonSelected"));
	}

	@Test(timeout = 60000)
	public void techSavesHisAccountAndAMismatchedPasswordIsRefused() throws Exception {
		HttpClient http = _newBrowser();
		String page = _get(http, _link(_logInAdmin(http), "myAccountLink"));
		assertTrue(page, page.contains("myAccountHeading") && page.contains("name=\"editButton\""));
		page = _submit(http, page, "Edit");
		String password = _value(page, "password");
		page = _submit(http, page, "Save", "firstName", "Joe", "lastName", "Admin", "email", "joe.admin@example.com",
				"phone", "555-0102", "userName", "admin", "password", "new-one", "passwordConfirm", "new-two");
		assertTrue(page, page.contains("Password and confirmation did not match."));
		assertEquals(0, _count("SELECT COUNT(*) FROM " + _dbName + ".TECH WHERE PHONE = '555-0102'"));

		page = _submit(http, page, "Save", "firstName", "Joe", "lastName", "Admin", "email", "joe.admin@example.com",
				"phone", "555-0102", "userName", "admin", "password", password, "passwordConfirm", password);
		assertTrue(page, page.contains("The Tech was saved successfully."));
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".TECH WHERE ID = 1 AND PHONE = '555-0102' AND EMAIL = 'joe.admin@example.com'"));
	}

	@Test(timeout = 60000)
	public void clientSavesHisProfileAndAMismatchedPasswordIsRefused() throws Exception {
		HttpClient http = _newBrowser();
		String portal = _submit(http, _get(http, APP_PATH), "Log In", "userName", "client", "password", "client");
		String page = _get(http, _link(portal, "profileLink"));
		String password = _value(page, "password");
		page = _submit(http, page, "Save", "firstName", "Demo", "lastName", "Client", "email", "client",
				"phone", "555-0199", "password", password, "passwordConfirm", password);
		assertTrue(page, page.contains("Your profile has been updated."));
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".CLIENT WHERE ID = 1 AND PHONE = '555-0199'"));

		page = _submit(http, page, "Save", "firstName", "Demo", "lastName", "Client", "email", "client",
				"phone", "555-0200", "password", "one", "passwordConfirm", "two");
		assertTrue(page, page.contains("The passwords do not match."));
		assertEquals(0, _count("SELECT COUNT(*) FROM " + _dbName + ".CLIENT WHERE PHONE = '555-0200'"));
	}

	@Test(timeout = 60000)
	public void ticketLinkOpensTheTicketsTabAfterLogIn() throws Exception {
		// .../wa/ticket sets the ticket to view; Main then opens Menubar with selectedTabIndex = TICKETS_INDEX.
		HttpClient http = _newBrowser();
		String page = _get(http, APP_PATH + "/wa/ticket?id=1&ticketId=1");
		String menubar = _submit(http, page, "Log In", "userName", "admin", "password", "admin");
		assertEquals("Tickets", _selectedTab(menubar));
		// A plain log-in opens Home.
		HttpClient other = _newBrowser();
		assertEquals("Home", _selectedTab(_logInAdmin(other)));
	}


	// __________________________________________________
	// Pages

	private static String _logInAdmin(HttpClient http) throws Exception {
		String home = _submit(http, _get(http, APP_PATH), "Log In", "userName", "admin", "password", "admin");
		assertTrue(home, home.contains("menubarButtonSelected"));
		return home;
	}

	private static String _selectedTab(String page) {
		Matcher m = Pattern.compile("class=\"menubarButtonSelected\">.*?<br>(\\w+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** The href of the link with that class. */
	private static String _link(String page, String cssClass) {
		Matcher m = Pattern.compile("<a class=\"" + cssClass + "\" href=\"([^\"]+)\"").matcher(page);
		assertTrue("no link " + cssClass + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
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


	// __________________________________________________
	// The running application

	private static int _freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void _startApp() throws Exception {
		File log = new File(_workDir, "app.log");
		_app = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DWOPort=" + _port, Application.class.getName())
				.directory(_workDir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			if (!_app.isAlive()) {
				fail("the application ended: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
			}
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", _port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		fail("the application did not answer on port " + _port);
	}

	private static HttpClient _newBrowser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	private static String _cookie(HttpClient http, String name) {
		for (HttpCookie c : ((CookieManager) http.cookieHandler().get()).getCookieStore().getCookies()) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	private static HttpRequest.Builder _request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + path)).timeout(Duration.ofSeconds(30));
	}

	private static String _get(HttpClient http, String path) throws Exception {
		return _withRefresh(http.send(_request(path).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/** Posts the page's form that holds the submit button of that value, with the given fields. */
	private static String _submit(HttpClient http, String page, String buttonValue, String... fields) throws Exception {
		Matcher button = Pattern.compile("name=\"([^\"]+)\"[^>]*value=\"" + Pattern.quote(buttonValue) + "\"").matcher(page);
		assertTrue("no button " + buttonValue + " in " + page, button.find());
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
		String url = null;
		while (action.find() && action.start() < button.start()) {
			url = action.group(1);
		}
		assertNotNull(page, url);
		StringBuilder body = new StringBuilder(_pair(button.group(1), buttonValue));
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(_pair(fields[i], fields[i + 1]));
		}
		HttpRequest request = _request(url.replace("&amp;", "&")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return _withRefresh(http.send(request, HttpResponse.BodyHandlers.ofString()));
	}

	/** Follows the Refresh headers of the long-response page (DBUpdateProgress) until the result. */
	private static String _followRefreshes(HttpClient http, String page) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (page.startsWith("REFRESH ") && System.currentTimeMillis() < end) {
			String url = page.substring(8, page.indexOf('\n'));
			Thread.sleep(1000);
			page = _get(http, url);
		}
		return page;
	}

	/** The body, preceded by "REFRESH <url>" when the response asks to be reloaded. */
	private static String _withRefresh(HttpResponse<String> response) {
		String refresh = response.headers().firstValue("Refresh").orElse(null);
		if (refresh != null && refresh.contains("url=")) {
			return "REFRESH " + refresh.substring(refresh.indexOf("url=") + 4).trim() + "\n" + response.body();
		}
		return response.body();
	}

	private static String _pair(String name, String value) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}


	// __________________________________________________
	// The database

	private static void _sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static void _update(String sql, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			s.executeUpdate();
		}
	}

	private static int _count(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			r.next();
			return r.getInt(1);
		}
	}

	private static String _string(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			r.next();
			return r.getString(1);
		}
	}
}
