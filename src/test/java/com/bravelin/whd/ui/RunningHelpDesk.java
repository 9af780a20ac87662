package com.bravelin.whd.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskDBLoader;

import er.extensions.ERXExtensions;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.Socket;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web application as its outside callers see it, for the direct-action tests: a database of
 * its own on MariaDB with the schema and seed data (made by HelpDeskDBLoader in a child JVM, as the
 * set-up does), and the application started as a child JVM in a working directory of its own (it
 * reads Application.woa.properties there), answering over HTTP. Not a test class itself.
 */
public final class RunningHelpDesk {
	public static final String APP_PATH = "/cgi-bin/WebObjects/Application.woa";
	private static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String ADD_EXPORTS = "--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED";

	private final String _dbName;
	private final File _workDir;
	private final int _port;
	private Process _app;
	private HttpClient _http;

	/** Creates the database (schema and seed data) and the working directory; the application is not started yet. */
	public RunningHelpDesk(String name) throws Exception {
		this(name, true);
	}

	/** Without a database the application starts on its database set-up. */
	public RunningHelpDesk(String name, boolean withDatabase) throws Exception {
		_workDir = Files.createTempDirectory("whd-da").toFile();
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
		if (!withDatabase) {
			_dbName = null;
			return;
		}
		_dbName = "whd_t_da_" + name + "_" + Long.toString(System.nanoTime() % 100000000L, 36);
		sql("CREATE DATABASE " + _dbName);
		File settings = new File(_workDir, "Application.woa.properties");
		Process schema = _java(RunningHelpDesk.class.getName(), _dbName, settings.getPath());
		if (!schema.waitFor(300, TimeUnit.SECONDS) || schema.exitValue() != 0) {
			schema.destroyForcibly();
			fail("the schema was not created: " + _log());
		}
	}

	public String dbName() {
		return _dbName;
	}

	/** The Host header of the requests (host:port). */
	public String host() {
		return "127.0.0.1:" + _port;
	}

	/** Starts the application with the given extra JVM options and waits until it answers. */
	public void start(String... jvmOptions) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(jvmOptions));
		args.add("-DWOPort=" + _port);
		args.add(Application.class.getName());
		_app = _java(args.toArray(new String[0]));
		_http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			if (!_app.isAlive()) {
				fail("the application ended: " + _log());
			}
			try (Socket socket = new Socket("127.0.0.1", _port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		fail("the application did not answer on port " + _port);
	}

	/** Stops the application (when running). */
	public void stop() throws Exception {
		if (_app != null) {
			_app.destroy();
			if (!_app.waitFor(10, TimeUnit.SECONDS)) {
				_app.destroyForcibly();
				_app.waitFor(10, TimeUnit.SECONDS);
			}
			_app = null;
		}
	}

	/** Stops the application, drops the database and removes the working directory. */
	public void finish() throws Exception {
		try {
			stop();
		} finally {
			if (_dbName != null) {
				sql("DROP DATABASE IF EXISTS " + _dbName);
			}
			File[] files = _workDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			_workDir.delete();
		}
	}

	/** A new caller (no cookies of an earlier request). */
	public void newCaller() {
		_http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(5))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/** GET of the application path (below APP_PATH). */
	public HttpResponse<String> get(String path) throws Exception {
		return _http.send(_request(path).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of a plain-text body to the application path (below APP_PATH). */
	public HttpResponse<String> post(String path, String body) throws Exception {
		return _http.send(_request(path).header("Content-Type", "text/plain")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpRequest.Builder _request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + (path.startsWith("/cgi-bin") ? "" : APP_PATH) + path))
				.timeout(Duration.ofSeconds(30));
	}

	// __________________________________________________
	// As a browser: pages are bodies, links and forms are followed by the markup's own URLs

	/** The page at that URL (a page's own href, or a path below APP_PATH), after the long-response refreshes. */
	public String page(String url) throws Exception {
		return _followRefreshes(get(url.replace("&amp;", "&")));
	}

	/** Logs in on the log-in page and returns the page that follows (the tech's home or the client portal). */
	public String logIn(String userName, String password) throws Exception {
		return submit(page(""), "Log In", "userName", userName, "password", password);
	}

	/**
	 * Posts the form that holds the submit button of that value, with the given name/value pairs and
	 * the values the form's own fields already hold (text, hidden, checked boxes, selected options).
	 */
	public String submit(String page, String buttonValue, String... fields) throws Exception {
		String[] url = new String[1];
		Map<String, String> values = _form(page, buttonValue, url, fields);
		return _post(url[0], values, null);
	}

	/**
	 * Posts the values url-encoded to that URL (null values as empty ones), then each choice under
	 * the name of the choices (several rows of a multiple choice list), after the long-response refreshes.
	 */
	private String _post(String url, Map<String, String> values, String choicesName, String... choices) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(_pair(e.getKey(), e.getValue() == null ? "" : e.getValue()));
		}
		for (String choice : choices) {
			body.append("&").append(_pair(choicesName, choice));
		}
		return _followRefreshes(_http.send(_request(url).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/**
	 * Posts the multipart form (an upload or import form) that holds the submit button of that value
	 * as submit does, with the file under the form's file field; a null field value leaves the field
	 * out (an unchecked box).
	 */
	public String upload(String page, String buttonValue, String fileName, byte[] content, String... fields) throws Exception {
		String[] url = new String[2];
		Map<String, String> values = _form(page, buttonValue, url, fields);
		String boundary = "----RunningHelpDesk" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getValue() != null && !e.getKey().equals(url[1])) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + url[1] + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return _followRefreshes(_http.send(_request(url[0]).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/**
	 * The values a browser posts for the form holding the submit button of that value (the button,
	 * text, hidden, checked boxes, selected options, text areas, then the given pairs); url[0] is the
	 * form's action, url[1] the name of its file field (if any).
	 */
	private static Map<String, String> _form(String page, String buttonValue, String[] url, String... fields) {
		Matcher button = Pattern.compile("name=\"([^\"]+)\"[^>]*value=\"" + Pattern.quote(buttonValue) + "\"").matcher(page);
		assertTrue("no button " + buttonValue + " in " + page, button.find());
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(button.group(1), buttonValue);
		return _form(page, button.start(), values, url, fields);
	}

	/** The values of the form around that position of the page (as _form), added to the given ones. */
	private static Map<String, String> _form(String page, int at, Map<String, String> values, String[] url, String... fields) {
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
		int formStart = 0;
		while (action.find() && action.start() < at) {
			url[0] = action.group(1).replace("&amp;", "&");
			formStart = action.end();
		}
		assertNotNull(page, url[0]);
		int formEnd = page.indexOf("</form>", at);
		String form = page.substring(formStart, formEnd < 0 ? page.length() : formEnd);
		Matcher input = Pattern.compile("<input([^>]*)>").matcher(form);
		while (input.find()) {
			String name = _attribute(input.group(1), "name"), type = _attribute(input.group(1), "type");
			boolean checkable = "checkbox".equals(type) || "radio".equals(type);
			if ("file".equals(type) && url.length > 1) {
				url[1] = name;
			} else if (name != null && !"submit".equals(type) && !"button".equals(type) && (!checkable || input.group(1).contains("checked"))) {
				values.put(name, _unescape(_attribute(input.group(1), "value")));
			}
		}
		Matcher select = Pattern.compile("<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(form);
		while (select.find()) {
			Matcher selected = Pattern.compile("<option([^>]*selected[^>]*)>").matcher(select.group(2));
			if (_attribute(select.group(1), "name") != null && selected.find()) {
				values.put(_attribute(select.group(1), "name"), _unescape(_attribute(selected.group(1), "value")));
			}
		}
		Matcher area = Pattern.compile("<textarea([^>]*)>(.*?)</textarea>", Pattern.DOTALL).matcher(form);
		while (area.find()) {
			values.put(_attribute(area.group(1), "name"), _unescape(area.group(2)));
		}
		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}
		return values;
	}

	/**
	 * Posts the form of that name as its own script does (form.submit() of an onchange or onclick,
	 * no button), with the values its fields hold and the given name/value pairs (the button of one
	 * row among rows of the same button, given by its name).
	 */
	public String submitForm(String page, String formName, String... fields) throws Exception {
		int at = page.indexOf("<form name=\"" + formName + "\"");
		assertTrue("no form " + formName + " in " + page, at >= 0);
		String[] url = new String[1];
		Map<String, String> values = _form(page, at + 1, new LinkedHashMap<String, String>(), url, fields);
		return _post(url[0], values, null);
	}

	/** The href of the first link whose class or id is that name. */
	public static String link(String page, String classOrId) {
		Matcher m = Pattern.compile("<a [^>]*(?:class|id)=\"" + Pattern.quote(classOrId) + "\"[^>]*>").matcher(page);
		assertTrue("no link " + classOrId + " in " + page, m.find());
		return _unescape(_attribute(m.group(), "href"));
	}

	/** The content of the update container with that id, as its update URL redraws it. */
	public String updateContainer(String page, String id) throws Exception {
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\" data-updateurl=\"([^\"]+)\"").matcher(page);
		assertTrue("no update container " + id + " in " + page, m.find());
		return page(m.group(1));
	}

	/** A request as the page's Ajax script sends it (X-Requested-With; the container it refreshes). */
	public HttpResponse<String> ajax(String url, String container) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host() + url.replace("&amp;", "&")))
				.header("X-Requested-With", "XMLHttpRequest");
		if (container != null) {
			request.header("X-Update-Container", container);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The page behind the link whose class or id is that name. */
	public String follow(String page, String classOrId) throws Exception {
		return page(link(page, classOrId));
	}

	private String _followRefreshes(HttpResponse<String> response) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		String refresh = response.headers().firstValue("Refresh").orElse(null);
		while (refresh != null && refresh.contains("url=") && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			response = get(refresh.substring(refresh.indexOf("url=") + 4).trim());
			refresh = response.headers().firstValue("Refresh").orElse(null);
		}
		return response.body();
	}

	private static String _attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private static String _unescape(String value) {
		return value == null ? null : value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static String _pair(String name, String value) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Runs SQL on the test database. */
	public void update(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL + _dbName, "root", ""); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/** The first column of the first row of a query on the test database (null without a row). */
	public String value(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL + _dbName, "root", ""); Statement s = c.createStatement();
				ResultSet r = s.executeQuery(sql)) {
			return r.next() ? r.getString(1) : null;
		}
	}

	private static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(ROOT_URL, "root", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private Process _java(String... args) throws Exception {
		// The plug-in folders of the source tree, as the README's start command gives them.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", ADD_EXPORTS,
				"-DWHDReportPlugInDir=" + new File("src/main/ReportPlugIns").getAbsolutePath(),
				"-DWHDDiscoveryPlugInDir=" + new File("src/main/DiscoveryPlugIns").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(_workDir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(_workDir, "app.log"))).start();
	}

	private String _log() throws Exception {
		return new String(Files.readAllBytes(new File(_workDir, "app.log").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Child JVM: points the application at the database (arguments: database name, settings file),
	 * as the set-up's "Save" does, and has HelpDeskDBLoader create the schema and the seed data.
	 */
	public static void main(String[] args) throws Throwable {
		System.setProperty(AppProperties.CONFIG_FILE_PROPERTY, args[1]);
		ERXExtensions.initApp(Application.class, new String[0]);
		MDSDatabaseConnectionDescriptor descriptor = null;
		for (MDSDatabaseConnectionDescriptor d : HelpDeskDatabaseConfigurationProvider.databaseConnectionDescriptors().descriptors()) {
			if ("mysql".equals(d.subprotocol)) {
				descriptor = d;
			}
		}
		descriptor.host = "127.0.0.1";
		descriptor.setPort(0);
		descriptor.dbName = args[0];
		descriptor.username = "root";
		descriptor.setPasswordDES("");
		HelpDeskDatabaseConfigurationProvider.getDefaultProvider().saveDescriptorSettings(descriptor);
		HelpDeskDBLoader.updateDatabase(new MDSProgressStatus());
		System.exit(0);
	}

	/** The application's working directory (where it keeps its Application.woa.properties). */
	public File workDir() {
		return _workDir;
	}

	/** The value of the caller's cookie of that name (null without one). */
	public String cookie(String name) {
		for (HttpCookie c : ((CookieManager) _http.cookieHandler().get()).getCookieStore().getCookies()) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	/** Gives the caller a cookie for the application's host, as a browser keeps one from an earlier visit. */
	public void addCookie(String name, String value) {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setPath("/");
		cookie.setVersion(0);
		((CookieManager) _http.cookieHandler().get()).getCookieStore().add(URI.create("http://127.0.0.1:" + _port + "/"), cookie);
	}

	/**
	 * Posts the form that holds the pop-up of that name with that value chosen and no button, as the
	 * pop-up's onchange="this.form.submit();" does (the form's other values as submit posts them).
	 */
	public String change(String page, String selectName, String value) throws Exception {
		Matcher select = Pattern.compile("<select[^>]*name=\"" + Pattern.quote(selectName) + "\"").matcher(page);
		assertTrue("no pop-up " + selectName + " in " + page, select.find());
		String[] url = new String[1];
		Map<String, String> values = _form(page, select.start(), new LinkedHashMap<String, String>(), url, selectName, value);
		return _post(url[0], values, null);
	}

	/** Runs the daemon task of that name from the test mode menu of the page; the page that follows. */
	public String runDaemon(String page, String name) throws Exception {
		Matcher task = Pattern.compile("<a class=\"runDaemonTaskLink\" href=\"([^\"]+)\">" + Pattern.quote(name) + "</a>").matcher(page);
		assertTrue(page, task.find());
		return page(task.group(1).replace("&amp;", "&"));
	}

	/** As submit, with each of the values posted under that name (several rows of a multiple choice list). */
	public String submitChoices(String page, String buttonValue, String name, String... values) throws Exception {
		String[] url = new String[1];
		Map<String, String> form = _form(page, buttonValue, url);
		form.remove(name);
		return _post(url[0], form, name, values);
	}
}
