package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.ard.ARDDiscoveryEngine;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scheduled asset discovery (AssetDiscoveryDaemon) from an Apple Remote Desktop reporting
 * database on PostgreSQL: the ARD plug-in is loaded from src/main/DiscoveryPlugIns, the inventory
 * comes from the test data src/test/resources/discovery/ard_systeminformation.sql, and a due
 * discovery connection of the help desk (its own MariaDB database) is synchronised by the
 * daemon's run into assets, created at the first run and updated at the next.
 */
public class AssetDiscoveryDaemonTest {

	private static final String DB_NAME = "whd_t_discovery";
	private static final String ARD_DB = "whd_t_ard";
	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";

	@BeforeClass
	public static void setUp() throws Throwable {
		Assume.assumeTrue("PostgreSQL is not reachable", HelpDeskDatabaseScenario.isReachable(HelpDeskDatabaseScenario.POSTGRESQL));
		_postgres("postgres", "DROP DATABASE IF EXISTS " + ARD_DB + " WITH (FORCE)");
		_postgres("postgres", "CREATE DATABASE " + ARD_DB);
		try (InputStream in = AssetDiscoveryDaemonTest.class.getResourceAsStream("/discovery/ard_systeminformation.sql")) {
			_postgres(ARD_DB, new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", ""));
		}

		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
		DiscoveryRegistry.getDefaultInstance().loadPlugins(new File("src/main/DiscoveryPlugIns"));

		// The connection as the discovery set-up screen saves one: PostgreSQL (not the SQLite file),
		// synchronised every hour, never synchronised yet, so due now.
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			subscriber.preference().setUseAssets(1);
			DiscoveryConnection connection = new DiscoveryConnection();
			ec.insertObject(connection);
			connection.setSubscriber(subscriber);
			connection.setSubscriberId(subscriber.id());
			connection.setName("Remote Desktop");
			connection.setPluginId(11);
			connection.setDeleted(0);
			connection.setHost("127.0.0.1");
			connection.setPort(5432);
			connection.setDatabaseName(ARD_DB);
			connection.setUserName("postgres");
			connection.setPasswordDES("unused-with-trust-auth");
			connection.setArgForKey(Boolean.FALSE, ARDDiscoveryEngine.PREF_IS_SQLITE_DB_KEY);
			connection.setSyncUsesInterval(1);
			connection.setSyncInterval(60);
			connection.setDaemonTimeoutCounter(0);
			connection.setOnRemovalAction(DiscoveryConnection.NO_ACTION);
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
			if (HelpDeskDatabaseScenario.isReachable(HelpDeskDatabaseScenario.POSTGRESQL)) {
				_postgres("postgres", "DROP DATABASE IF EXISTS " + ARD_DB + " WITH (FORCE)");
			}
		}
	}

	/**
	 * The daemon's run makes one asset per computer of the inventory, keyed by its computer id,
	 * numbered by its serial number, with network name, address and model; the kiosk, which reports
	 * its serial number and a modem country but no IP address, is an asset of its own without a
	 * network address. After a change in the inventory the next due run
	 * updates the same asset.
	 */
	@Test
	public void testDaemonSynchronisesDueConnectionIntoAssets() throws Exception {
		// The kiosk reports a modem country but no IP address: it has no network address.
		_postgres(ARD_DB, "INSERT INTO systeminformation VALUES ('00:1b:63:aa:02:02', 'Mac_SystemInfoElement', 'ModemCountryInfo', 0, 'US')");
		new AssetDiscoveryDaemon().run();

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec);
			Assert.assertEquals(new NSArray<String>(new String[] { "00:1b:63:aa:01:01", "00:1b:63:aa:02:02", "00:1b:63:aa:03:03" }),
					assets.valueForKey("discoveryKey"));
			Asset lab = assets.objectAtIndex(0);
			Assert.assertEquals("lab-mac-1", lab.networkName());
			Assert.assertEquals("10.0.0.11", lab.networkAddress());
			Assert.assertEquals("C02LAB0001", lab.assetNumber());
			Assert.assertEquals("C02LAB0001", lab.serialNumber());
			Assert.assertNotNull(lab.model());
			Assert.assertEquals("KIOSK0002", assets.objectAtIndex(1).serialNumber());
			Assert.assertNull(assets.objectAtIndex(1).networkName());
			Assert.assertNull(assets.objectAtIndex(1).networkAddress());
			Assert.assertEquals("W8OFF0003", assets.objectAtIndex(2).serialNumber());
			Assert.assertEquals("office-mac-3", assets.objectAtIndex(2).networkName());
			DiscoveryConnection connection = MDSDatabaseUtils.objectsForEntityNamed(ec, DiscoveryConnection.class).objectAtIndex(0);
			Assert.assertNotNull(connection.lastSyncDate());
			Assert.assertEquals(DiscoveryConnection.SUCCESS, connection.connectionStatus());
			// Due again: as if the hour had passed.
			connection.setLastSyncDate(null);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}

		_postgres(ARD_DB, "UPDATE systeminformation SET value = 'lab-mac-renamed' WHERE computerid = '00:1b:63:aa:01:01' AND propertyname = 'UnixHostName'");
		new AssetDiscoveryDaemon().run();

		ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			NSArray<Asset> assets = _assets(ec);
			Assert.assertEquals(3, assets.count());
			Assert.assertEquals("lab-mac-renamed", assets.objectAtIndex(0).networkName());
		} finally {
			ec.unlock();
		}
	}

	private static NSArray<Asset> _assets(EOEditingContext ec) {
		NSArray<Asset> assets = MDSDatabaseUtils.objectsMatchingValues(ec, Asset.class, new NSDictionary<String, Object>(Integer.valueOf(0), "deleted"));
		return com.brimemex.eocontrol.EOSortOrdering.sortedArrayUsingKeyOrderArray(assets,
				new NSArray<com.brimemex.eocontrol.EOSortOrdering>(new com.brimemex.eocontrol.EOSortOrdering("discoveryKey", com.brimemex.eocontrol.EOSortOrdering.CompareAscending)));
	}

	private static void _postgres(String database, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(POSTGRES + database, "postgres", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}
}
