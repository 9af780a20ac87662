package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The set-up path of the web application from an empty MariaDB database, over HTTP against the
 * running program (RunningHelpDesk without a database: a child JVM on this class path, in its own
 * working directory, where it keeps its properties file): DBConfigPanel saves the MySQL connection,
 * the restarted application offers the database update, "Create the schema only" makes the tables
 * without data (and says so), after a restart DBUpdateProgress completes the schema and writes the
 * seed data, the seeded admin logs in and reaches the tech interface (Menubar, My Tickets), and a
 * second start finds the database up to date (the log-in page comes first).
 */
public class SetUpAndLogInTest {
	private static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/";

	private String _dbName;
	private RunningHelpDesk _app;

	@Before
	public void setUp() throws Exception {
		_dbName = "whd_t_setup_" + Long.toString(System.nanoTime() % 100000000L, 36);
		_sql("CREATE DATABASE " + _dbName);
		_app = new RunningHelpDesk("setup", false);
	}

	@After
	public void tearDown() throws Exception {
		try {
			_app.finish();
		} finally {
			_sql("DROP DATABASE IF EXISTS " + _dbName);
		}
	}

	@Test(timeout = 240000)
	public void setUpCreatesSchemaAndAdminReachesTechInterface() throws Exception {
		_app.start();
		// Connection settings: choose MySQL (the form then asks for port and database name), save.
		String page = _app.page("");
		assertTrue(page, page.contains("name=\"dbConfigForm\""));
		page = _app.submit(page, "Select", "dbVendor", "3", "host", "127.0.0.1", "dbUsername", "root", "dbPassword", "");
		assertTrue(page, page.contains("name=\"dbName\""));
		page = _app.submit(page, "Save and Test Connection", "dbVendor", "3", "host", "127.0.0.1", "port", "3306",
				"dbName", _dbName, "dbUsername", "root", "dbPassword", "");
		assertTrue(page, page.contains("will take effect when the application is restarted"));
		assertTrue(new File(_app.workDir(), "Application.woa.properties").isFile());

		// As the message asks: restart. The saved connection reaches a database that is not set up.
		_app.stop();
		_app.start();
		page = _app.page("");
		assertTrue(page, page.contains(_dbName) && page.contains("value=\"Continue\""));
		// "Create the schema only" makes the tables without data, with the code's own message.
		Matcher box = Pattern.compile("id=\"schemaOnly\" name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page, box.find());
		String schemaOnly = _app.submit(page, "Continue", box.group(1), box.group(2));
		assertTrue(schemaOnly, schemaOnly.contains("Database was initialized with an empty schema. It must be populated with initial data before it can be used.")
				&& !schemaOnly.contains("An error occurred"));
		assertTrue(_count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '" + _dbName + "'") > 100);
		assertEquals(0, _count("SELECT COUNT(*) FROM " + _dbName + ".TECH"));
		// The choice lasts until a restart; then the update fills the schema with the initial data.
		_app.stop();
		_app.start();
		page = _app.page("");
		assertTrue(page, page.contains(_dbName) && page.contains("value=\"Continue\""));
		// The update runs as a long response; submit follows its refreshes to the result.
		page = _app.submit(page, "Continue");
		assertTrue(page, page.contains("name=\"loginForm\""));
		assertTrue(_count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '" + _dbName + "'") > 100);
		assertEquals(1, _count("SELECT COUNT(*) FROM " + _dbName + ".TECH WHERE USER_NAME = 'admin'"));

		// A wrong password is refused with the code's message, the seeded admin gets in.
		String refused = _app.submit(page, "Log In", "userName", "admin", "password", "wrong");
		assertTrue(refused, refused.contains("name=\"loginForm\"") && refused.contains("Incorrect user name or password"));
		String home = _app.submit(refused, "Log In", "userName", "admin", "password", "admin");
		assertTrue(home, home.contains("menubarButtonSelected") && home.contains("My Tickets"));
		assertFalse(home, home.contains("name=\"loginForm\""));

		// Second start: the database is up to date, the log-in page comes first.
		_app.stop();
		_app.start();
		page = _app.page("");
		assertTrue(page, page.contains("name=\"loginForm\"") && !page.contains("dbConfigForm"));
	}


	// __________________________________________________
	// The database (made and dropped here: the application is started without one)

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
