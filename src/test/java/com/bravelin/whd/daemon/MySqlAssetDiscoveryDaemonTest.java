package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scheduled asset discovery (AssetDiscoveryDaemon) from the two inventory engines that read a MySQL
 * database (plug-ins 12 and 13 of src/main/DiscoveryPlugIns): each inventory is test data on
 * MariaDB (src/test/resources/discovery/computer_reports.sql and agent_inventory.sql), read through
 * a user with a password as the engines require one, and a due discovery connection of the help
 * desk (its own MariaDB database) is synchronised by the daemon's run into assets, created at the
 * first run and updated at the next, with one manufacturer per maker and the computer's user as the
 * asset's client.
 */
public class MySqlAssetDiscoveryDaemonTest {

	private static final String DB_NAME = "whd_t_discovery_mysql";
	private static final String REPORTS_DB = "whd_t_inv_reports";
	private static final String AGENTS_DB = "whd_t_inv_agents";
	private static final String INVENTORY_USER = "whd_t_inventory";
	private static final String INVENTORY_PASSWORD = "inventory-pw";
	private static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";

	@BeforeClass
	public static void setUp() throws Throwable {
		_createInventory(REPORTS_DB, "/discovery/computer_reports.sql");
		_createInventory(AGENTS_DB, "/discovery/agent_inventory.sql");
		_mariadb("", "DROP USER IF EXISTS " + INVENTORY_USER);
		_mariadb("", "CREATE USER " + INVENTORY_USER + " IDENTIFIED BY '" + INVENTORY_PASSWORD + "'");
		_mariadb("", "GRANT SELECT ON " + REPORTS_DB + ".* TO " + INVENTORY_USER);
		_mariadb("", "GRANT SELECT ON " + AGENTS_DB + ".* TO " + INVENTORY_USER);

		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
		DiscoveryRegistry.getDefaultInstance().loadPlugins(new File("src/main/DiscoveryPlugIns"));
		// A client of the help desk who is a user of both inventories (jdoe), for the assets' clients.
		_mariadb(DB_NAME, "INSERT INTO CLIENT (ID, USER_NAME, EMAIL, FIRST_NAME, LAST_NAME, SUBSCRIBER_ID, DELETED, INACTIVE) "
				+ "SELECT 30, 'jdoe', 'jdoe@example.com', 'John', 'Doe', SUBSCRIBER_ID, 0, 0 FROM CLIENT WHERE ID = 1");

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0).preference().setUseAssets(1);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			HelpDeskDatabaseScenario.finish();
		} finally {
			_mariadb("", "DROP DATABASE IF EXISTS " + REPORTS_DB);
			_mariadb("", "DROP DATABASE IF EXISTS " + AGENTS_DB);
			_mariadb("", "DROP USER IF EXISTS " + INVENTORY_USER);
		}
	}

	/**
	 * Reports inventory: one asset per computer, keyed by its computer id, numbered by the serial
	 * number of its latest report, with the location of its latest location entry; its installed
	 * software comes from its latest report (not from a report whose id is the computer's id), its
	 * linked peripherals from its printers and its location's peripheral. A newer report updates
	 * the asset at the next due run.
	 */
	@Test
	public void testDaemonSynchronisesReportsInventoryIntoAssets() throws Exception {
		String connection = "Computer Reports";
		_connection(connection, 12, REPORTS_DB, 0);
		new AssetDiscoveryDaemon().run();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec, connection);
			Assert.assertEquals(new NSArray<String>(new String[] { "1", "2" }), assets.valueForKey("discoveryKey"));
			Asset lab = assets.objectAtIndex(0);
			Assert.assertEquals("C02IMAC0001", lab.assetNumber());
			Assert.assertEquals("C02IMAC0001", lab.serialNumber());
			Assert.assertEquals("lab-imac-1", lab.networkName());
			Assert.assertEquals("10.1.0.21", lab.networkAddress());
			Assert.assertEquals("00:17:f2:01:00:01", lab.macAddress());
			Assert.assertEquals("Science Hall", lab.location().locationName());
			Assert.assertEquals("101", lab.room().roomName());
			Assert.assertEquals("Physics", lab.department().name());
			Assert.assertEquals("2010-09-01", new SimpleDateFormat("yyyy-MM-dd").format(lab.purchaseDate()));
			Assert.assertEquals("Mac OS X [color=gray](10.6.8, build 10K549)[/color]\nKeynote [color=gray](5.0)[/color]\nSafari [color=gray](5.1)[/color]",
					lab.installedSoftware());
			Assert.assertEquals("Lab Printer [color=gray](Laser - Room 101)[/color]", lab.linkedPeripherals());
			// The computer's user (its location's user name) is its client.
			Assert.assertEquals(new NSArray<String>("jdoe"), lab.clients().valueForKey("userName"));
			Asset studio = assets.objectAtIndex(1);
			Assert.assertEquals("C02MBP00002", studio.assetNumber());
			Assert.assertNull(studio.location());
			Assert.assertEquals("Mac OS X [color=gray](10.6.8, build 10K549)[/color]\nFinal Cut [color=gray](7.0)[/color]", studio.installedSoftware());
			Assert.assertEquals("Monitor [color=gray](Size: 24, Bar Code 1: X1)[/color]", studio.linkedPeripherals());
			_dueAgain(ec, connection);
		} finally {
			ec.unlock();
		}

		_mariadb(REPORTS_DB, "INSERT INTO reports VALUES (8, 2)");
		_mariadb(REPORTS_DB, "INSERT INTO hardware_reports (report_id, serial_number, model, make) VALUES (8, 'C02MBP00002', 'MacBookPro5,1', 'Apple')");
		_mariadb(REPORTS_DB, "INSERT INTO operating_systems (report_id, operating_system, operating_system_version, operating_system_build) VALUES (8, 'Mac OS X', '10.7', '11A511')");
		_mariadb(REPORTS_DB, "INSERT INTO applications VALUES (8, 'Final Cut', '7.0.3')");
		new AssetDiscoveryDaemon().run();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec, connection);
			Assert.assertEquals(2, assets.count());
			Assert.assertEquals("Mac OS X [color=gray](10.7, build 11A511)[/color]\nFinal Cut [color=gray](7.0.3)[/color]", assets.objectAtIndex(1).installedSoftware());
			// The engine's short name ("Apple") and full name ("Apple, Inc."): one manufacturer for both
			// computers, found again by its full name at each run.
			NSArray<Manufacturer> apple = MDSDatabaseUtils.objectsMatchingValues(ec, Manufacturer.class, new NSDictionary<String, Object>("Apple, Inc.", "fullName"));
			Assert.assertEquals(1, apple.count());
			Assert.assertEquals("Apple", apple.objectAtIndex(0).name());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * Agent inventory: one asset per agent (virtual machines left out), keyed by its agent serial,
	 * with network name, address, MAC and serial number, its model (the computer model, or the
	 * Apple model when it has none), its operating system and installed software, and its printers.
	 * A renamed agent updates the asset at the next due run.
	 */
	@Test
	public void testDaemonSynchronisesAgentInventoryIntoAssets() throws Exception {
		String connection = "Agent Inventory";
		_mariadb(AGENTS_DB, "INSERT INTO custom_field_names VALUES (2, 'Room', NULL)");
		// Asset numbers: the agent's serial number (attribute 6), as chosen on the mapping tab.
		_connection(connection, 13, AGENTS_DB, 6);
		new AssetDiscoveryDaemon().run();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec, connection);
			Assert.assertEquals(new NSArray<String>(new String[] { "AGENT-0001", "AGENT-0003" }), assets.valueForKey("discoveryKey"));
			Asset pc = assets.objectAtIndex(0);
			Assert.assertEquals("lab-pc-1", pc.networkName());
			Assert.assertEquals("10.0.0.11", pc.networkAddress());
			Assert.assertEquals("00:21:9b:00:00:01", pc.macAddress());
			Assert.assertEquals("DELL0001", pc.assetNumber());
			Assert.assertEquals("DELL0001", pc.serialNumber());
			Assert.assertEquals("OptiPlex 780", pc.model().modelName());
			Assert.assertEquals("Windows [color=gray](6.1.0, build 7601)[/color]\nAcrobat Reader [color=gray](10.1)[/color]\nOffice [color=gray](14.0)[/color]",
					pc.installedSoftware());
			Assert.assertEquals("LaserJet 4250", pc.linkedPeripherals());
			// The last logged-in user is the asset's client.
			Assert.assertEquals(new NSArray<String>("jdoe"), pc.clients().valueForKey("userName"));
			Asset mac = assets.objectAtIndex(1);
			Assert.assertEquals("office-mac-3", mac.networkName());
			Assert.assertEquals("MacBook Pro (15-inch, Mid 2009)", mac.model().modelName());
			Assert.assertEquals("Mac OS X [color=gray](10.6.8, build 10K549)[/color]\nSafari [color=gray](5.1)[/color]", mac.installedSoftware());
			// Custom fields 1 and 2 of the inventory are attributes with tags of their own.
			java.util.Set<Integer> customFieldTags = new java.util.HashSet<Integer>();
			for (DiscoveryAttribute attribute : mac.discoveryConnection().createDiscoveryEngine().availableAttributes()) {
				if (attribute.attributeName().startsWith("Custom field: ")) {
					customFieldTags.add(attribute.attributeTag());
				}
			}
			Assert.assertEquals(customFieldTags.toString(), 2, customFieldTags.size());
			_dueAgain(ec, connection);
		} finally {
			ec.unlock();
		}

		_mariadb(AGENTS_DB, "UPDATE agent_info SET AgentName = 'lab-pc-renamed' WHERE id = 1");
		new AssetDiscoveryDaemon().run();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec, connection);
			Assert.assertEquals(2, assets.count());
			Assert.assertEquals("lab-pc-renamed", assets.objectAtIndex(0).networkName());
		} finally {
			ec.unlock();
		}
	}

	/**
	 * Saves a connection as the discovery set-up screen does: synchronised every hour, never
	 * synchronised yet (so due now), its settings checked against the inventory before the save;
	 * a non-zero assetNumberAttribute maps the asset number to that attribute of the engine.
	 */
	private static void _connection(String name, int pluginId, String database, int assetNumberAttribute) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			DiscoveryConnection connection = new DiscoveryConnection();
			ec.insertObject(connection);
			connection.setSubscriber(subscriber);
			connection.setSubscriberId(subscriber.id());
			connection.setName(name);
			connection.setPluginId(pluginId);
			connection.setDeleted(0);
			connection.setHost("127.0.0.1");
			connection.setPort(3306);
			connection.setDatabaseName(database);
			connection.setUserName(INVENTORY_USER);
			connection.setPasswordDES(INVENTORY_PASSWORD);
			connection.setSyncUsesInterval(1);
			connection.setSyncInterval(60);
			connection.setDaemonTimeoutCounter(0);
			connection.setOnRemovalAction(DiscoveryConnection.NO_ACTION);
			Assert.assertNull(connection.validateConnectionAndReturnFailureMessage());
			for (DiscoveryConnection.AttributeDescriptor descriptor : connection.attributeDescriptors()) {
				if (descriptor.whdAttributeTag == 2 && assetNumberAttribute != 0) {
					descriptor.mapping.setDiscoveryAttributeTag(assetNumberAttribute);
				}
			}
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	/** The run succeeded and stamped the connection; clearing the stamp makes it due again, as if the hour had passed. */
	private static void _dueAgain(EOEditingContext ec, String name) {
		DiscoveryConnection connection = MDSDatabaseUtils.objectsMatchingValues(ec, DiscoveryConnection.class, new NSDictionary<String, Object>(name, "name")).objectAtIndex(0);
		Assert.assertNotNull(connection.lastSyncDate());
		Assert.assertEquals(DiscoveryConnection.SUCCESS, connection.connectionStatus());
		connection.setLastSyncDate(null);
		ec.saveChanges();
	}

	/** The undeleted assets of the connection, by discovery key. */
	private static NSArray<Asset> _assets(EOEditingContext ec, String connection) {
		NSArray<Asset> assets = MDSDatabaseUtils.objectsMatchingValues(ec, Asset.class, new NSDictionary<String, Object>(Integer.valueOf(0), "deleted"));
		NSArray<Asset> ofConnection = new NSArray<Asset>();
		for (Asset asset : assets) {
			if (asset.discoveryConnection() != null && connection.equals(asset.discoveryConnection().name())) {
				ofConnection = ofConnection.arrayByAddingObject(asset);
			}
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(ofConnection,
				new NSArray<EOSortOrdering>(new EOSortOrdering("discoveryKey", EOSortOrdering.CompareAscending)));
	}

	private static void _createInventory(String database, String resource) throws Exception {
		_mariadb("", "DROP DATABASE IF EXISTS " + database);
		_mariadb("", "CREATE DATABASE " + database);
		try (InputStream in = MySqlAssetDiscoveryDaemonTest.class.getResourceAsStream(resource)) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					_mariadb(database, sql);
				}
			}
		}
	}

	private static void _mariadb(String database, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(MARIADB + database, "root", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
