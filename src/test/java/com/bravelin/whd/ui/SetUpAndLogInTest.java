package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.CookieManager;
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The set-up path of the web application from an empty MariaDB database, over HTTP against the
 * running program (a child JVM on this class path, in its own working directory, where it keeps
 * its properties file): DBConfigPanel saves the MySQL connection, the restarted application offers
 * the database update, DBUpdateProgress creates the schema and the seed data, the seeded admin
 * logs in and reaches the tech interface (Menubar, My Tickets), and a second start finds the
 * database up to date (the log-in page comes first).
 */
public class SetUpAndLogInTest {
	private static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String APP_PATH = "/cgi-bin/WebObjects/Application.woa";

	private String _dbName;
	private File _workDir;
	private int _port;
	private Process _app;
	private HttpClient _http;

	@Before
	public void setUp() throws Exception {
		_dbName = "whd_t_setup_" + Long.toString(System.nanoTime() % 100000000L, 36);
		_sql("CREATE DATABASE " + _dbName);
		_workDir = Files.createTempDirectory("whd-setup").toFile();
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
	}

	@After
	public void tearDown() throws Exception {
		_stopApp();
		_sql("DROP DATABASE IF EXISTS " + _dbName);
		for (File f : _workDir.listFiles()) {
			f.delete();
		}
		_workDir.delete();
	}

	@Test(timeout = 120000)
	public void setUpCreatesSchemaAndAdminReachesTechInterface() throws Exception {
		_startApp();
		// Connection settings: choose MySQL (the form then asks for port and database name), save.
		String page = _get(APP_PATH);
		assertTrue(page, page.contains("name=\"dbConfigForm\""));
		page = _submit(page, "Select", "dbVendor", "3", "host", "127.0.0.1", "dbUsername", "root", "dbPassword", "");
		assertTrue(page, page.contains("name=\"dbName\""));
		page = _submit(page, "Save and Test Connection", "dbVendor", "3", "host", "127.0.0.1", "port", "3306",
				"dbName", _dbName, "dbUsername", "root", "dbPassword", "");
		assertTrue(page, page.contains("will take effect when the application is restarted"));
		assertTrue(new File(_workDir, "Application.woa.properties").isFile());

		// As the message asks: restart. The saved connection reaches a database that is not set up.
		_stopApp();
		_startApp();
		page = _get(APP_PATH);
		assertTrue(page, page.contains(_dbName) && page.contains("value=\"Continue\""));
		page = _submit(page, "Continue");
		page = _followRefreshes(page);
		assertTrue(page, page.contains("name=\"loginForm\""));
		assertTrue(_count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '" + _dbName + "'") > 100);
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".TECH WHERE USER_NAME = 'admin'"));

		// A wrong password is refused with the code's message, the seeded admin gets in.
		String refused = _submit(page, "Log In", "userName", "admin", "password", "wrong");
		assertTrue(refused, refused.contains("name=\"loginForm\"") && refused.contains("Incorrect user name or password"));
		String home = _submit(refused, "Log In", "userName", "admin", "password", "admin");
		assertTrue(home, home.contains("menubarButtonSelected") && home.contains("My Tickets"));
		assertFalse(home, home.contains("name=\"loginForm\""));

		// Second start: the database is up to date, the log-in page comes first.
		_stopApp();
		_startApp();
		page = _get(APP_PATH);
		assertTrue(page, page.contains("name=\"loginForm\"") && !page.contains("dbConfigForm"));
	}


	// __________________________________________________
	// The running application

	private void _startApp() throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				"-DWOPort=" + _port,
				Application.class.getName()));
		File log = new File(_workDir, "app.log");
		_app = new ProcessBuilder(cmd).directory(_workDir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		_http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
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

	private void _stopApp() throws Exception {
		if (_app != null) {
			_app.destroy();
			if (!_app.waitFor(10, TimeUnit.SECONDS)) {
				_app.destroyForcibly();
				_app.waitFor(10, TimeUnit.SECONDS);
			}
			_app = null;
		}
	}

	private HttpRequest.Builder _request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + path)).timeout(Duration.ofSeconds(30));
	}

	private String _get(String path) throws Exception {
		return _http.send(_request(path).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Posts the page's (first) form with the submit button of that value and the given fields. */
	private String _submit(String page, String buttonValue, String... fields) throws Exception {
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
		assertTrue(page, action.find());
		Matcher button = Pattern.compile("name=\"([^\"]+)\"[^>]*value=\"" + Pattern.quote(buttonValue) + "\"").matcher(page);
		assertTrue("no button " + buttonValue + " in " + page, button.find());
		StringBuilder body = new StringBuilder(_pair(button.group(1), buttonValue));
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(_pair(fields[i], fields[i + 1]));
		}
		HttpRequest request = _request(action.group(1).replace("&amp;", "&"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> response = _http.send(request, HttpResponse.BodyHandlers.ofString());
		return _withRefresh(response);
	}

	/** Follows the Refresh headers of the long-response page (DBUpdateProgress) until the result. */
	private String _followRefreshes(String page) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (page.startsWith("REFRESH ") && System.currentTimeMillis() < end) {
			String url = page.substring(8, page.indexOf('\n'));
			Thread.sleep(1000);
			page = _withRefresh(_http.send(_request(url).build(), HttpResponse.BodyHandlers.ofString()));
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

	private static int _count(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			r.next();
			return r.getInt(1);
		}
	}
}
