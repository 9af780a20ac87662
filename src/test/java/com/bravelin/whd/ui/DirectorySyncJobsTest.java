package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Setup > Data Sync in the running application: an LDAP connection set up on the screen against the
 * UnboundID in-memory directory server (schema detection lists the directory's attributes; one
 * without a Base DN is listed too) and synchronised into clients; a Remote Desktop discovery connection set up on the screen against the
 * inventory test data on PostgreSQL and synchronised into assets, likewise a database table (JDBC)
 * and an agent inventory on MariaDB (its default mapping, its users as the assets' clients). Each
 * sync follows its set-up (methods run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectorySyncJobsTest {
	private static final String BASE_DN = "dc=example,dc=com";
	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
	private static final String ARD_DB = "whd_t_dirsync_ard_" + ProcessHandle.current().pid();
	private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String INVENTORY_DB = "whd_t_dirsync_inv_" + ProcessHandle.current().pid();
	private static final String INVENTORY_USER = "whd_t_inv_" + ProcessHandle.current().pid();
	private static final String AGENTS_DB = "whd_t_dirsync_agents_" + ProcessHandle.current().pid();

	private static RunningHelpDesk _app;
	private static InMemoryDirectoryServer _ldap;

	@BeforeClass
	public static void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials("cn=manager", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		_ldap = new InMemoryDirectoryServer(config);
		_ldap.startListening();
		_ldap.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
		_ldap.add("dn: ou=People," + BASE_DN, "objectClass: organizationalUnit", "ou: People");
		_ldap.add("dn: uid=jdoe,ou=People," + BASE_DN, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "givenName: John", "sn: Doe",
				"mail: jdoe@example.com", "l: Berlin");
		_ldap.add("dn: uid=asmith,ou=People," + BASE_DN, "objectClass: inetOrgPerson", "uid: asmith", "cn: Ann Smith", "givenName: Ann", "sn: Smith",
				"mail: asmith@example.com", "l: Paris");

		_postgres("postgres", "DROP DATABASE IF EXISTS " + ARD_DB + " WITH (FORCE)");
		_postgres("postgres", "CREATE DATABASE " + ARD_DB);
		try (InputStream in = DirectorySyncJobsTest.class.getResourceAsStream("/discovery/ard_systeminformation.sql")) {
			_postgres(ARD_DB, new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", ""));
		}

		// A table of computers on MariaDB for the JDBC plug-in, read by an account with a password.
		_mariadb("CREATE DATABASE " + INVENTORY_DB);
		_mariadb("CREATE TABLE " + INVENTORY_DB + ".computers (serial VARCHAR(40) PRIMARY KEY, hostname VARCHAR(80), ip VARCHAR(40), model VARCHAR(80))");
		_mariadb("INSERT INTO " + INVENTORY_DB + ".computers VALUES ('SRV-001', 'db-server', '10.1.0.5', 'PowerEdge R640'), ('LAP-002', 'laptop-2', '10.1.0.22', 'Latitude 7420')");
		_mariadb("CREATE USER '" + INVENTORY_USER + "'@'localhost' IDENTIFIED BY 'inv'");
		_mariadb("CREATE USER '" + INVENTORY_USER + "'@'%' IDENTIFIED BY 'inv'");
		_mariadb("GRANT SELECT ON " + INVENTORY_DB + ".* TO '" + INVENTORY_USER + "'@'localhost'");
		_mariadb("GRANT SELECT ON " + INVENTORY_DB + ".* TO '" + INVENTORY_USER + "'@'%'");
		// An agent inventory (src/test/resources/discovery/agent_inventory.sql), read by the same account.
		_mariadb("CREATE DATABASE " + AGENTS_DB);
		try (InputStream in = DirectorySyncJobsTest.class.getResourceAsStream("/discovery/agent_inventory.sql")) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					_mariadb(sql.replaceFirst("(?i)^\\s*(CREATE TABLE|INSERT INTO) ", "$1 " + AGENTS_DB + "."));
				}
			}
		}
		_mariadb("GRANT SELECT ON " + AGENTS_DB + ".* TO '" + INVENTORY_USER + "'@'localhost'");
		_mariadb("GRANT SELECT ON " + AGENTS_DB + ".* TO '" + INVENTORY_USER + "'@'%'");

		_app = new RunningHelpDesk("dirsync");
		// An asset custom field, mapped on each connection's mapping tab.
		_app.update("INSERT INTO CUSTOM_FIELD_DEFINITION (ID, LABEL, TYPE, STORED_DISPLAY_STYLE, TECH_VISIBILITY, CLIENT_VISIBILITY, DELETED, DISPLAY_ORDER, PREFERENCE_ID) "
				+ "VALUES (9701, 'Owner', 1, 0, 1, 1, 0, 1, 1)");
		_app.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_app != null) {
				_app.finish();
			}
		} finally {
			if (_ldap != null) {
				_ldap.shutDown(true);
			}
			_postgres("postgres", "DROP DATABASE IF EXISTS " + ARD_DB + " WITH (FORCE)");
			_mariadb("DROP USER IF EXISTS '" + INVENTORY_USER + "'@'localhost', '" + INVENTORY_USER + "'@'%'");
			_mariadb("DROP DATABASE IF EXISTS " + INVENTORY_DB);
			_mariadb("DROP DATABASE IF EXISTS " + AGENTS_DB);
		}
	}

	private static void _mariadb(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(MARIADB, "root", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static void _postgres(String database, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(POSTGRES + database, "postgres", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** A fresh log-in as the admin, on the Setup tab's item of that component. */
	private static String _setUp(String componentName) throws Exception {
		_app.newCaller();
		return _app.follow(_textLink(_app.logIn("admin", "admin"), "Setup"), componentName);
	}

	/** The page behind the link (menu-bar button or tab) that shows that text. */
	private static String _textLink(String page, String text) throws Exception {
		Matcher m = Pattern.compile("<a ([^>]*)>(?:<img[^>]*><br>)?" + Pattern.quote(text) + "</a>").matcher(page);
		assertTrue("no link " + text + " in " + page, m.find());
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(m.group(1));
		assertTrue(href.find());
		return _app.page(href.group(1));
	}

	/** The value the pop-up of that name posts for the option that shows that text. */
	private static String _option(String page, String selectName, String text) {
		Matcher select = Pattern.compile("<select[^>]*name=\"" + Pattern.quote(selectName) + "\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(page);
		assertTrue("no pop-up " + selectName + " in " + page, select.find());
		Matcher option = Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</option>").matcher(select.group(1));
		assertTrue("no option " + text + " in " + select.group(), option.find());
		return option.group(1);
	}

	/** The page after ticking the check box of that name (it submits its form). */
	private static String _tick(String page, String boxName) throws Exception {
		Matcher box = Pattern.compile("<input[^>]*name=\"" + Pattern.quote(boxName) + "\"[^>]*value=\"([^\"]*)\"").matcher(page);
		assertTrue("no check box " + boxName + " in " + page, box.find());
		return _app.submit(page, box.group(1));
	}

	@Test(timeout = 60000)
	public void a1_ldapConnectionIsSetUpWithTheDirectorysAttributes() throws Exception {
		String editor = _app.submit(_setUp("LdapConfigListPanel"), "New LDAP Connection");
		// Saved with a wrong password, the connection reports the bind error and stays in edit mode; saved again, it is updated.
		String refused = _app.submit(editor, "Save", "friendlyName", "Example directory", "port", String.valueOf(_ldap.getListenPort()),
				"baseDN", BASE_DN, "authenticationType", _option(editor, "authenticationType", "Simple"), "mgrUserName", "cn=manager",
				"mgrPassword", "wrong");
		assertTrue(refused, refused.contains("provided password was incorrect") && refused.contains("name=\"mgrPassword\""));
		String saved = _app.submit(refused, "Save", "mgrPassword", "secret");
		assertTrue(saved, saved.contains("class=\"editLdapConnection\"") && saved.contains(">Example directory</a>"));
		assertEquals("1", _app.value("SELECT COUNT(*) FROM LDAP_CONNECTION"));
		assertEquals(String.valueOf(_ldap.getListenPort()), _app.value("SELECT PORT FROM LDAP_CONNECTION WHERE FRIENDLY_NAME = 'Example directory'"));
		assertTrue(_app.value("SELECT MGR_PASSWORD FROM LDAP_CONNECTION").startsWith("{DES}"));

		// Attributes tab in edit mode: the attributes of the directory's inetOrgPerson schema.
		String mapping = _tick(_textLink(saved, "Attributes"), "editLdapMapping");
		Matcher detected = Pattern.compile("<span class=\"detectedAttributes\">([^<]*)</span>").matcher(mapping);
		assertTrue(mapping, detected.find());
		assertTrue(detected.group(1), detected.group(1).contains("departmentNumber") && detected.group(1).contains("roomNumber"));
		_app.submit(mapping, "Save", "locationAttribute", _option(mapping, "locationAttribute", "l"));
		assertEquals("l", _app.value("SELECT LOCATION_ATTRIBUTE FROM LDAP_CONNECTION"));

		// A connection saved without a Base DN is listed with the others (by its host).
		_app.submit(_app.submit(_setUp("LdapConfigListPanel"), "New LDAP Connection"), "Save", "friendlyName", "Unfinished directory", "baseDN", "");
		assertEquals(null, _app.value("SELECT BASE_DN FROM LDAP_CONNECTION WHERE FRIENDLY_NAME = 'Unfinished directory'"));
		String list = _setUp("LdapConfigListPanel");
		assertTrue(list, list.contains(">Example directory</a>") && list.contains(">Unfinished directory</a></td><td>127.0.0.1</td>"));
	}

	@Test(timeout = 60000)
	public void a2_ldapSyncNowCreatesClientsFromTheDirectory() throws Exception {
		String list = _setUp("LdapConfigListPanel");
		String synced = _app.follow(list, "syncLdapConnection");
		assertTrue(synced, synced.contains("Synchronization successful."));
		assertEquals("Doe", _app.value("SELECT LAST_NAME FROM CLIENT WHERE USER_NAME = 'jdoe' AND LDAP_CONNECTION_ID IS NOT NULL"));
		assertEquals("Paris", _app.value("SELECT l.LOCATION_NAME FROM CLIENT c JOIN LOCATION l ON l.ID = c.LOCATION_ID WHERE c.EMAIL = 'asmith@example.com'"));
		assertTrue(_app.value("SELECT LAST_SYNC_DATE FROM LDAP_CONNECTION") != null);
	}

	@Test(timeout = 60000)
	public void b1_discoveryConnectionIsSetUpAndTested() throws Exception {
		String editor = _app.submit(_setUp("AssetDiscoveryList"), "New Discovery Connection");
		// Choosing the plug-in brings its fields and its own panel (SQLite or PostgreSQL).
		String withPlugin = _app.submit(editor, "Save", "connectionName", "Remote Desktop", "pluginType",
				_option(editor, "pluginType", "Apple Remote Desktop"));
		String saved = _app.submit(withPlugin, "Save", "host", "127.0.0.1", "port", "5432", "databaseName", ARD_DB, "userName", "postgres",
				"password", "unused-with-trust-auth", "ardDatabaseType", _option(withPlugin, "ardDatabaseType", "PostgreSQL"),
				"onRemovalAction", _option(withPlugin, "onRemovalAction", "No Action"));
		assertTrue(saved, saved.contains("Changes have been saved.") && !saved.contains("stop_icon"));
		assertEquals("1", _app.value("SELECT CONNECTION_STATUS FROM DISCOVERY_CONNECTION WHERE NAME = 'Remote Desktop' AND PLUGIN_ID = 11"));

		// The mapping tab offers the inventory's attributes, the computer id as the sync key.
		String mapping = _textLink(saved, "Attribute Mapping");
		assertTrue(mapping, Pattern.compile("<option selected[^>]*>Computer ID</option>").matcher(mapping).find());
	}

	@Test(timeout = 60000)
	public void b2_discoverySyncNowCreatesAssetsFromTheInventory() throws Exception {
		String synced = _app.follow(_setUp("AssetDiscoveryList"), "syncDiscoveryConnection");
		assertTrue(synced, synced.contains("Synchronization successful."));
		assertEquals("3", _app.value("SELECT COUNT(*) FROM ASSET WHERE DISCOVERY_KEY IS NOT NULL"));
		assertEquals("lab-mac-1", _app.value("SELECT NETWORK_NAME FROM ASSET WHERE ASSET_NUMBER = 'C02LAB0001'"));
	}

	/** The name the pop-up of the asset attribute with that label posts under (the mapping pop-ups are named by the page). */
	private static String _mappingPopUp(String page, String label) {
		Matcher m = Pattern.compile(Pattern.quote(label) + ":</td><td><select[^>]*name=\"([^\"]+)\"").matcher(page);
		assertTrue("no mapping " + label + " in " + page, m.find());
		return m.group(1);
	}

	@Test(timeout = 60000)
	public void c1_jdbcConnectionReadsATableIntoAssets() throws Exception {
		String editor = _app.submit(_setUp("AssetDiscoveryList"), "New Discovery Connection");
		String jdbc = _app.submit(editor, "Save", "connectionName", "Inventory table", "pluginType", _option(editor, "pluginType", "Database Table (JDBC)"));
		String mysql = _app.submit(jdbc, "Select", "jdbcVendor", _option(jdbc, "jdbcVendor", "MySQL"));
		// The tables and then the columns of the database, as the database lists them.
		String tables = _app.submit(mysql, "Refresh Tables", "jdbcHost", "127.0.0.1", "jdbcPort", "3306", "jdbcDatabaseName", INVENTORY_DB,
				"jdbcUserName", INVENTORY_USER, "jdbcPassword", "inv");
		String columns = _app.submit(tables, "Save", "jdbcTable", _option(tables, "jdbcTable", "computers"));
		String saved = _app.submit(columns, "Save", "jdbcSyncColumn", _option(columns, "jdbcSyncColumn", "serial"),
				"onRemovalAction", _option(columns, "onRemovalAction", "No Action"));
		assertEquals("1", _app.value("SELECT CONNECTION_STATUS FROM DISCOVERY_CONNECTION WHERE NAME = 'Inventory table' AND PLUGIN_ID = 14"));

		String mapping = _tick(_textLink(saved, "Attribute Mapping"), "editDiscoveryConnection");
		String assetNumber = _mappingPopUp(mapping, "Asset Number"), network = _mappingPopUp(mapping, "Network Name");
		_app.submit(mapping, "Save", assetNumber, _option(mapping, assetNumber, "serial"), network, _option(mapping, network, "hostname"));

		String list = _setUp("AssetDiscoveryList");
		Matcher sync = Pattern.compile(">Inventory table</a>.*?<a class=\"syncDiscoveryConnection\"[^>]*href=\"([^\"]+)\"", Pattern.DOTALL).matcher(list);
		assertTrue(list, sync.find());
		String synced = _app.page(sync.group(1));
		assertTrue(synced, synced.contains("Synchronization successful."));
		assertEquals("db-server", _app.value("SELECT NETWORK_NAME FROM ASSET WHERE ASSET_NUMBER = 'SRV-001' AND DISCOVERY_KEY = 'SRV-001'"));
		assertEquals("laptop-2", _app.value("SELECT NETWORK_NAME FROM ASSET WHERE ASSET_NUMBER = 'LAP-002'"));
	}

	@Test(timeout = 60000)
	public void d1_agentInventoryConnectionSyncsWithItsDefaultMapping() throws Exception {
		String editor = _app.submit(_setUp("AssetDiscoveryList"), "New Discovery Connection");
		// The plug-in pop-up submits its form when it changes; the connection is then saved and tested at once.
		String withPlugin = _app.change(editor, "pluginType", _option(editor, "pluginType", "Agent Inventory (MySQL)"));
		String saved = _app.submit(withPlugin, "Save", "connectionName", "Agents", "host", "127.0.0.1", "port", "3306", "databaseName", AGENTS_DB,
				"userName", INVENTORY_USER, "password", "inv", "onRemovalAction", _option(withPlugin, "onRemovalAction", "No Action"));
		assertTrue(saved, saved.contains("Changes have been saved.") && !saved.contains("stop_icon"));
		assertEquals("1", _app.value("SELECT CONNECTION_STATUS FROM DISCOVERY_CONNECTION WHERE NAME = 'Agents' AND PLUGIN_ID = 13"));

		// The engine's default mapping was stored; the asset number is the one choice left to the mapping tab.
		String mapping = _textLink(saved, "Attribute Mapping");
		String assetNumber = _mappingPopUp(mapping, "Asset Number"), notes = _mappingPopUp(mapping, "Notes");
		assertTrue(mapping, mapping.contains(">Custom field: Owner</option>"));
		// The boot volume's free space, a percentage with a decimal, goes to the notes.
		_mariadb("ALTER TABLE " + AGENTS_DB + ".volumes_info MODIFY FreeSpacePercent DECIMAL(4,1)");
		_mariadb("UPDATE " + AGENTS_DB + ".volumes_info SET FreeSpacePercent = 42.3 WHERE agent_info_record_id = 1 AND BootVolume = 1");
		_app.submit(mapping, "Save", assetNumber, _option(mapping, assetNumber, "Serial Number"), notes, _option(mapping, notes, "Boot Volume Free Space (%)"));
		String list = _setUp("AssetDiscoveryList");
		Matcher sync = Pattern.compile(">Agents</a>.*?<a class=\"syncDiscoveryConnection\"[^>]*href=\"([^\"]+)\"", Pattern.DOTALL).matcher(list);
		assertTrue(list, sync.find());
		String synced = _app.page(sync.group(1));
		assertTrue(synced, synced.contains("Synchronization successful."));
		assertEquals("lab-pc-1 00:21:9b:00:00:01", _app.value("SELECT CONCAT(NETWORK_NAME, ' ', MAC_ADDRESS) FROM ASSET WHERE ASSET_NUMBER = 'DELL0001' AND DISCOVERY_KEY = 'AGENT-0001'"));
		assertEquals("42%", _app.value("SELECT NOTES FROM ASSET WHERE DISCOVERY_KEY = 'AGENT-0001'"));
		// Its last logged-in user, a client from the directory, is the asset's client.
		assertEquals("jdoe", _app.value("SELECT c.USER_NAME FROM ASSET a JOIN ASSET_CLIENT ac ON ac.ASSET_ID = a.ASSET_ID JOIN CLIENT c ON c.ID = ac.CLIENT_ID WHERE a.DISCOVERY_KEY = 'AGENT-0001'"));
	}
}
