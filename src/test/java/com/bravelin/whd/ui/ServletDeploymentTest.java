package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brimemex.jspservlet.WOApplicationServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application deployed in a servlet container as src/main/webapp/WEB-INF/web.xml sets it
 * out (Jetty in a child JVM, context path /cgi-bin, so the URLs are those of the stand-alone
 * application and RunningHelpDesk's browser calls reach it): the log-in page and a tech's log-in
 * through the servlet, the scripts and images of a page (outside the context, as the stand-alone
 * application serves them), the session cookie that SessionCookieOverwriterFilter writes, and the
 * container session that follows the tech session's time-out (MDSServletContext).
 */
public class ServletDeploymentTest {
	private static RunningHelpDesk _app;
	private static File _dir;
	private static Process _container;
	/** The log-in page, and the page after the admin's log-in (the session's last page at _loggedInAt; left idle since). */
	private static String _logIn, _home;
	private static long _loggedInAt;

	@BeforeClass
	public static void deploy() throws Exception {
		_app = new RunningHelpDesk("servlet");
		// Tech session time-out: 1 minute.
		_app.update("UPDATE PREFERENCE SET TECH_SESSION_TIMEOUT = 1");
		_dir = Files.createTempDirectory("whd-servlet").toFile();
		File settings = new File(_dir, "Application.woa.properties");
		try (Writer w = new FileWriter(settings, StandardCharsets.UTF_8)) {
			w.write("whd.db.subprotocol=mysql\nwhd.db.embedded=NO\nwhd.db.useCustomUrl=NO\nwhd.db.host=127.0.0.1\nwhd.db.port=3306\n"
					+ "whd.db.name=" + _app.dbName() + "\nwhd.db.username=root\nwhd.db.password=\n");
		}
		String port = _app.host().substring(_app.host().indexOf(':') + 1);
		_container = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DWHDconfig=" + settings.getPath(), ServletDeploymentTest.class.getName(), port, new File("src/main/webapp").getAbsolutePath())
				.directory(_dir).redirectErrorStream(true).redirectOutput(new File(_dir, "container.log")).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			assertTrue(_log(), _container.isAlive() && System.currentTimeMillis() < end);
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		_app.newCaller();
		_logIn = _app.page("");
		_home = _app.logIn("admin", "admin");
		_loggedInAt = System.currentTimeMillis();
	}

	/**
	 * Child JVM: Jetty on that port with the web application of that folder under /cgi-bin, and the
	 * pages' web server resources, which lie outside it (/helpdesk/..., /Ajax/...), handed to the
	 * application's servlet as the stand-alone application serves them.
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
		WebAppContext webapp = new WebAppContext(args[1], "/cgi-bin");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		ServletContextHandler resources = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		resources.setContextPath("/");
		ServletHolder servlet = new ServletHolder(WOApplicationServlet.class);
		resources.addServlet(servlet, "/helpdesk/*");
		resources.addServlet(servlet, "/Ajax/*");
		server.setHandler(new ContextHandlerCollection(webapp, resources));
		server.start();
		server.join();
	}

	@AfterClass
	public static void undeploy() throws Exception {
		try {
			if (_container != null) {
				_container.destroy();
				if (!_container.waitFor(10, TimeUnit.SECONDS)) {
					_container.destroyForcibly();
				}
			}
		} finally {
			if (_app != null) {
				_app.finish();
			}
			for (File f : _dir == null ? new File[0] : _dir.listFiles()) {
				f.delete();
			}
			if (_dir != null) {
				_dir.delete();
			}
		}
	}

	@Test(timeout = 120000)
	public void techLogsInThroughTheServletAndTheContainerSessionEndsWithTheTechSession() throws Exception {
		assertTrue(_logIn, _logIn.contains("name=\"userName\"") && _logIn.contains("/cgi-bin/WebObjects/Application.woa/"));
		assertTrue(_home, _home.contains("processHeartbeat?sessionId="));
		// The Tickets page's scripts and images are served as by the stand-alone application.
		Matcher tab = Pattern.compile("<a href=\"([^\"]+)\"><img src=\"/helpdesk/menubar/tickets.png\"").matcher(_home);
		assertTrue(_home, tab.find());
		String tickets = _app.page(tab.group(1));
		_loggedInAt = System.currentTimeMillis();
		Matcher resource = Pattern.compile("(?:src|href)=\"(/(?:helpdesk|Ajax)/[^\"]+)\"").matcher(tickets);
		int resources = 0;
		for (HttpClient http = HttpClient.newHttpClient(); resource.find(); resources++) {
			HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create("http://" + _app.host() + resource.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(resource.group(1), 200, r.statusCode());
			assertTrue(resource.group(1), r.body().length > 0);
		}
		assertTrue(tickets, resources >= 13 && tickets.contains("src=\"/Ajax/prototype.js\"") && tickets.contains("src=\"/helpdesk/js/jquery.min.js\""));

		// The log-in gave the container session the tech session's time-out (1 minute): once it has
		// passed, the container hands out a new session and the filter sends its id.
		Thread.sleep(Math.max(0, _loggedInAt + 62000 - System.currentTimeMillis()));
		assertNotNull(_sessionCookie(_app.get("")));
	}

	@Test(timeout = 30000)
	public void filterWritesTheSessionCookieForANewOrReplacedSession() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		String first = _sessionCookie(http.send(_request(null), HttpResponse.BodyHandlers.ofString()));
		assertNotNull("a new session's id is sent", first);
		assertNull("an id the browser sent is not sent again", _sessionCookie(http.send(_request(first), HttpResponse.BodyHandlers.ofString())));
		String replaced = _sessionCookie(http.send(_request("node0stale"), HttpResponse.BodyHandlers.ofString()));
		assertNotNull("an unknown id is overwritten", replaced);
		assertNotEquals("node0stale", replaced);
	}

	private static HttpRequest _request(String sessionId) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + _app.host() + RunningHelpDesk.APP_PATH + "/"));
		return (sessionId == null ? b : b.header("Cookie", "JSESSIONID=" + sessionId)).build();
	}

	/**
	 * The session id of the filter's cookie in the response (JSESSIONID, path of the context, HTTP
	 * only, not secure-only), or null without one.
	 */
	private static String _sessionCookie(HttpResponse<String> response) {
		for (String c : response.headers().allValues("Set-Cookie")) {
			if (c.startsWith("JSESSIONID=") && c.contains("HttpOnly")) {
				assertTrue(c, c.contains("Path=/cgi-bin") && !c.contains("Secure"));
				return c.substring("JSESSIONID=".length(), c.indexOf(';'));
			}
		}
		return null;
	}

	private static String _log() throws Exception {
		File log = new File(_dir, "container.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
