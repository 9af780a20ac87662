package com.bravelin.whd;

import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.MDSDBUpdater;
import com.bravelin.util.MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.whd.util.LocationLocator;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.ERXExtensions;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assert;
import org.junit.Test;

/**
 * The application's database path on a real database, shared by the test class of each vendor:
 * the application points its model at a new, empty database (as the set-up screens save it),
 * HelpDeskDBLoader.updateDatabase creates the tables with MDSDBUpdater and writes the seed data,
 * and the entity classes are then stored, fetched, changed and deleted through the EOF layer.
 * Each subclass, and every other database test, names the database in its own @BeforeClass
 * (startOn) and drops it in its @AfterClass (finish). Not a test class itself (its name does not
 * end in Test).
 */
public abstract class HelpDeskDatabaseScenario {

	/** What a subclass needs to reach its database server. */
	public static final class Server {
		final String subprotocol;
		final String adminUrl;
		final String user;

		Server(String subprotocol, String adminUrl, String user) {
			this.subprotocol = subprotocol;
			this.adminUrl = adminUrl;
			this.user = user;
		}
	}

	public static final Server MARIADB = new Server("mysql", "jdbc:mysql://127.0.0.1:3306/", "root");
	public static final Server POSTGRESQL = new Server("postgresql", "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres");

	private static Server _server;
	private static String _dbName;
	private static File _configFile;
	private static String _previousConfigProperty;

	/** True when the server answers (PostgreSQL tests are skipped otherwise). */
	public static boolean isReachable(Server server) {
		try (Connection c = DriverManager.getConnection(server.adminUrl, server.user, "")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Creates the empty database, points the application at it as the database set-up does
	 * (saveDescriptorSettings into a settings file of this test) and has HelpDeskDBLoader create
	 * the schema and the seed data.
	 */
	public static void startOn(Server server, String dbName) throws Throwable {
		_server = server;
		_dbName = dbName;
		_execute(_dropStatement());
		_execute("CREATE DATABASE " + dbName);

		// The settings the application saves go to a file of this test, not into the project.
		_previousConfigProperty = System.getProperty(AppProperties.CONFIG_FILE_PROPERTY);
		_configFile = File.createTempFile("whd-t-eof", ".properties");
		_configFile.delete();
		System.setProperty(AppProperties.CONFIG_FILE_PROPERTY, _configFile.getPath());

		ERXExtensions.initApp(com.bravelin.whd.ui.Application.class, new String[0]);

		MDSDatabaseConnectionDescriptor descriptor = null;
		for (MDSDatabaseConnectionDescriptor d : HelpDeskDatabaseConfigurationProvider.databaseConnectionDescriptors().descriptors()) {
			if (d.subprotocol.equals(server.subprotocol)) {
				descriptor = d;
			}
		}
		descriptor.host = "127.0.0.1";
		descriptor.setPort(0);
		descriptor.dbName = dbName;
		descriptor.username = server.user;
		descriptor.setPasswordDES("");
		HelpDeskDatabaseConfigurationProvider.getDefaultProvider().saveDescriptorSettings(descriptor);

		HelpDeskDBLoader.updateDatabase(new MDSProgressStatus());
		// Then the data update each start of the applications runs (e.g. the default e-mail layouts), on this
		// database also when another test class of this JVM had it on its own.
		AppProperties.setHasPerformedStartupDataUpdate(false);
		new HelpDeskDataUpdater().updateAtEachStartup();
	}

	/** Drops the database and the settings file. */
	public static void finish() throws Exception {
		try {
			if (_dbName != null) {
				_execute(_dropStatement());
			}
		} finally {
			if (_configFile != null) {
				_configFile.delete();
			}
			if (_previousConfigProperty == null) {
				System.clearProperty(AppProperties.CONFIG_FILE_PROPERTY);
			} else {
				System.setProperty(AppProperties.CONFIG_FILE_PROPERTY, _previousConfigProperty);
			}
			_dbName = null;
		}
	}

	/** Drops the test database, on PostgreSQL also when connections of the application are still open. */
	private static String _dropStatement() {
		return "DROP DATABASE IF EXISTS " + _dbName + (_server == POSTGRESQL ? " WITH (FORCE)" : "");
	}

	private static void _execute(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(_server.adminUrl, _server.user, ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** A connection to the test database, as another process would open it. */
	private static Connection _connection() throws SQLException {
		String url = _server == POSTGRESQL ? "jdbc:postgresql://127.0.0.1:5432/" + _dbName : _server.adminUrl + _dbName;
		return DriverManager.getConnection(url, _server.user, "");
	}

	/** Runs an update on the test database over a connection of its own (another process's change). */
	public static void update(String sql) throws SQLException {
		try (Connection c = _connection(); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/** The first column of the query's first row in the test database, or null. */
	public static String value(String sql) throws SQLException {
		try (Connection c = _connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** True when the table of the test database has the column (a query naming it succeeds). */
	private static boolean _hasColumn(String table, String column) throws SQLException {
		try (Connection c = _connection(); Statement s = c.createStatement()) {
			s.executeQuery("SELECT " + column + " FROM " + table + " WHERE 1 = 0").close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private static EOModel _model() {
		return EOModelGroup.defaultGroup().modelNamed(AppProperties.DB_MODEL_NAME);
	}

	/** The schema holds a table for every entity of the model, and the seed data is in place. */
	@Test
	public void testUpdateDatabaseCreatesSchemaAndSeedData() throws Exception {
		int tables = 0;
		for (EOEntity entity : _model().entities()) {
			String table = entity.externalName();
			if (table == null || table.matches("EOJDBC.*Prototypes") || MDSDatabaseUtils.isSubEntitySharingParentTable(entity)) {
				continue;
			}
			String column = entity.primaryKeyAttributes().objectAtIndex(0).columnName();
			Assert.assertTrue("table " + table + " of " + entity.name(), _hasColumn(table, column));
			tables++;
		}
		Assert.assertTrue("tables created: " + tables, tables > 100);
		Assert.assertTrue(DatabaseInfo.dbIsUpToDate());

		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Assert.assertNotNull(subscriber.preference());
			Assert.assertNotNull(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			Assert.assertTrue(MDSDatabaseUtils.objectsForEntityNamed(ec, StatusType.class).count() > 0);
		} finally {
			ec.unlock();
		}
	}

	/** A second run of the updater adds the column of an attribute that the model gained. */
	@Test
	public void testSecondUpdateAddsColumnTheModelGained() throws Throwable {
		EOEntity entity = _model().entityNamed("Manufacturer");
		EOAttribute gained = new EOAttribute();
		gained.setName("gainedNote");
		gained.setColumnName("GAINED_NOTE");
		gained.setPrototype(_model().entityNamed("Location").attributeNamed("locationName").prototype());
		gained.setAllowsNull(true);
		Assert.assertFalse(_hasColumn(entity.externalName(), "GAINED_NOTE"));

		entity.addAttribute(gained);
		try {
			new MDSDBUpdater().updateDatabaseWithModelNamed(AppProperties.DB_MODEL_NAME, new MDSProgressStatus());
		} finally {
			entity.removeAttribute(gained);
		}
		Assert.assertTrue(_hasColumn(entity.externalName(), "GAINED_NOTE"));
		Assert.assertTrue(DatabaseInfo.dbIsUpToDate());
	}

	/**
	 * A ticket with a tech note and an asset, for a client at a location, is saved, found again
	 * through a key-path qualifier, a sort and the named fetch specifications the application
	 * uses, changed, and deleted together with what its relationships cascade to.
	 */
	@Test
	public void testTicketLifecycle() throws Exception {
		Number ticketId;
		Number noteId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Tech admin = Tech.defaultAdministratorForSubscriber(ec, subscriber);
			StatusType status = MDSDatabaseUtils.objectsForEntityNamed(ec, StatusType.class).objectAtIndex(0);

			// The location: found by name or created and saved (named fetch specification "Locations").
			Location location = LocationLocator.locateOrCreateLocationWithName(ec, "Building 7", subscriber);
			Assert.assertNotNull(MDSDatabaseUtils.primaryKeyForObject(location));
			Assert.assertSame(location, LocationLocator.locateOrCreateLocationWithName(ec, "Building 7", subscriber));

			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Ada");
			client.setLastName("Lovelace");
			client.setEmail("ada@example.com");
			client.setUserName("ada");
			client.setDeleted(0);
			client.setLocation(location);

			Asset asset = new Asset();
			ec.insertObject(asset);
			asset.setSubscriber(subscriber);
			asset.setAssetNumber("A-100");
			asset.setDeleted(0);
			asset.setLocation(location);

			JobTicket older = _newTicket(ec, subscriber, client, status, "Printer out of toner", new NSTimestamp(System.currentTimeMillis() - 3600000L));
			JobTicket ticket = _newTicket(ec, subscriber, client, status, "Printer on fire", new NSTimestamp());
			ticket.setLocation(location);
			ticket.setClientTech(admin);
			ticket.addObjectToBothSidesOfRelationshipWithKey(asset, "assets");
			TechNote note = ticket.createAndReturnTechNote(ec, "Extinguished", new NSTimestamp(), admin, false);
			Assert.assertTrue(ticket.technotes().containsObject(note));
			Assert.assertTrue(asset.jobtickets().containsObject(ticket));

			ec.saveChanges();
			ticketId = ticket.jobTicketId();
			noteId = (Number) note.valueForKey("techNoteId");
			Assert.assertNotNull(ticketId);
			Assert.assertNotNull(noteId);
			Assert.assertFalse(ticketId.equals(older.jobTicketId()));
		} finally {
			ec.unlock();
		}

		// Fetched back in a new editing context.
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			EOQualifier atBuilding7 = EOQualifier.qualifierWithQualifierFormat("clientReporter.location.locationName = %@ and subject caseInsensitiveLike %@",
					new NSArray<Object>(new Object[] { "Building 7", "printer*" }));
			NSArray<JobTicket> found = MDSDatabaseUtils.objectsMatchingQualifier(ec2, JobTicket.class, atBuilding7,
					new EOSortOrdering("subject", EOSortOrdering.CompareCaseInsensitiveDescending));
			Assert.assertEquals(new NSArray<String>(new String[] { "Printer out of toner", "Printer on fire" }), found.valueForKey("subject"));

			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec2, ticketId.intValue());
			Assert.assertSame(found.objectAtIndex(1), ticket);
			Assert.assertEquals("Building 7", ticket.clientReporter().location().locationName());
			Assert.assertEquals("Extinguished", ((TechNote) ticket.technotes().objectAtIndex(0)).noteText());
			Assert.assertEquals("A-100", ((Asset) ticket.assets().objectAtIndex(0)).assetNumber());
			Assert.assertEquals("ada@example.com", ticket.valueForKeyPath("clientReporter.email"));

			// The client's tickets: named fetch specification "ClientTickets", newest first.
			NSArray<JobTicket> clientTickets = ticket.clientReporter().tickets();
			Assert.assertEquals(new NSArray<String>(new String[] { "Printer on fire", "Printer out of toner" }), clientTickets.valueForKey("subject"));

			ticket.setSubject("Printer replaced");
			ec2.saveChanges();
		} finally {
			ec2.unlock();
		}

		EOEditingContext ec3 = MDSEditingContext.newEditingContext();
		ec3.lock();
		try {
			JobTicket ticket = JobTicket.refreshedJobTicketForId(ec3, ticketId.intValue());
			Assert.assertEquals("Printer replaced", ticket.subject());
			ec3.deleteObject(ticket);
			ec3.saveChanges();
		} finally {
			ec3.unlock();
		}

		// The tech note went with the ticket (cascade); the client, the other ticket and the asset stay.
		EOEditingContext ec4 = MDSEditingContext.newEditingContext();
		ec4.lock();
		try {
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec4, TechNote.class, new NSDictionary<String, Object>(noteId, "techNoteId")).count());
			Assert.assertEquals(0, MDSDatabaseUtils.objectsMatchingValues(ec4, JobTicket.class, new NSDictionary<String, Object>(ticketId, "jobTicketId")).count());
			Client client = MDSDatabaseUtils.objectsMatchingValues(ec4, Client.class, new NSDictionary<String, Object>("ada", "userName")).objectAtIndex(0);
			Assert.assertEquals(new NSArray<String>("Printer out of toner"), client.tickets().valueForKey("subject"));
			Asset asset = MDSDatabaseUtils.objectsMatchingValues(ec4, Asset.class, new NSDictionary<String, Object>("A-100", "assetNumber")).objectAtIndex(0);
			Assert.assertEquals(0, asset.jobtickets().count());
		} finally {
			ec4.unlock();
		}
	}

	private static JobTicket _newTicket(EOEditingContext ec, Subscriber subscriber, Client client, StatusType status, String subject, NSTimestamp reportDate) {
		JobTicket ticket = new JobTicket();
		ec.insertObject(ticket);
		ticket.setDeleted(0);
		ticket.setSubscriber(subscriber);
		ticket.setSubscriberId(subscriber.id());
		ticket.setSubject(subject);
		ticket.setClientReporter(client);
		ticket.setStatustype(status);
		ticket.setReportDate(reportDate);
		return ticket;
	}
}
