/*
 * Tests client synchronisation from, and login against, an UnboundID in-memory directory on a
 * loopback address, over plain LDAP and over LDAPS with a self-signed certificate, on a MariaDB
 * database set up by HelpDeskDatabaseScenario. setUp builds the database, starts the directory
 * with its base and People entries, turns on departments, rooms and companies in the first
 * subscriber's preference, creates a client custom field and saves one LdapConnection that every
 * test shares through the static _ec and _lc. Tests that change the connection restore its
 * settings in finally blocks. Directory entries and clients persist from test to test, so each
 * test adds persons under uids of its own.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSLdapClientTest;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.daemon.WHDLdapSyncDaemon;
import com.bravelin.whd.util.UserAuthenticator;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients synchronised from, and LDAP users logging in against, the UnboundID in-memory directory
 * server, on a new MariaDB database set up by the application (HelpDeskDatabaseScenario.startOn).
 */
public class HelpDeskLdapSynchronizerTest {
	private static final String BASE_DN = "dc=example,dc=com";
	/**
	 * Every person added by addPerson sits directly under this entry, so a client's rdn comes out
	 * relative to BASE_DN, e.g. "uid=jdoe,ou=People".
	 */
	private static final String PEOPLE = "ou=People," + BASE_DN;

	private static InMemoryDirectoryServer _server;
	/**
	 * Supplies the LDAPS listener config and the PEM text of its certificate, which
	 * testLdapsSyncAndLogInWithPastedCertificate pastes into the connection.
	 */
	private static MDSLdapClientTest.SelfSignedLdaps _ldaps;
	/**
	 * The editing context that holds the preference, the custom field and _lc; tests change the
	 * shared connection and save it through this context.
	 */
	private static EOEditingContext _ec;
	private static LdapConnection _lc;
	/**
	 * Its id, as a string, is the key under which the connection maps the employeeNumber attribute
	 * to this field.
	 */
	private static CustomFieldDefinition _employeeNumberField;

	@BeforeClass public static void setUp() throws Throwable {
		// A database of this run alone, so that runs at the same time on this machine do not meet.
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, "whd_t_ldap_" + ProcessHandle.current().pid());

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// These manager credentials match the ones set on _lc, so the sync's manager bind
		// succeeds; any other password is refused, which testSyncWithWrongManagerPasswordFails
		// relies on.
		config.addAdditionalBindCredentials("cn=manager", "secret");
		_ldaps = new MDSLdapClientTest.SelfSignedLdaps();
		// Two listeners: plain "ldap" on port 0, which takes any free port, and the LDAPS one;
		// tests switch between them with getListenPort("ldap") and getListenPort("ldaps").
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null), _ldaps.listener);
		_server = new InMemoryDirectoryServer(config);
		_server.startListening();
		// The base and People entries must exist before addPerson can add entries below them.
		_server.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
		_server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: People");

		_ec = new EOEditingContext();
		Subscriber subscriber = (Subscriber)EOUtilities.objectsForEntityNamed(_ec, "Subscriber").objectAtIndex(0);
		Preference preference = subscriber.preference();
		// Departments, rooms and companies are enabled here because the sync test expects these
		// values to be filled in on clients.
		preference.setUseDepartments(1);
		preference.setUseRooms(1);
		preference.setUseCompanies(1);

		_employeeNumberField = (CustomFieldDefinition)EOUtilities.createAndInsertInstance(_ec, "CustomFieldDefinition");
		_employeeNumberField.setType(CustomFieldDefinitionAccessor.CLIENT_TYPE);
		_employeeNumberField.setPreference(preference);
		_employeeNumberField.setDisplayOrder(1);
		_employeeNumberField.setLabel("Employee number");
		_employeeNumberField.setClientVisibility(Permission.EDIT);
		_employeeNumberField.setTechVisibility(Permission.EDIT);
		_employeeNumberField.setUseLongString(0);
		_employeeNumberField.setCreationTime(new NSTimestamp());

		// As LdapConfigListPanel.newLdapConnection sets one up, pointed at the in-memory server.
		_lc = new LdapConnection();
		_ec.insertObject(_lc);
		_lc.setSubscriber(subscriber);
		_lc.setSubscriberId(subscriber.id());
		_lc.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		// getListenPort() without a name gives the port of the first listener, the plain "ldap"
		// one.
		_lc.setPort(_server.getListenPort());
		_lc.setBaseDN(BASE_DN);
		_lc.setMgrUserName("cn=manager");
		_lc.setMgrPasswordDES("secret");
		_lc.setIsActiveDirectory(0);
		_lc.setSchemaId(LdapConnection.DEFAULT_SCHEMA);
		_lc.setAuthenticationTypeId(LdapConnection.SIMPLE);
		_lc.setClientAuthTypeId(LdapConnection.SIMPLE);
		_lc.setAuthenticationAttribute("");
		_lc.setUseSsl(0);
		_lc.setDeleted(0);
		_lc.setUseFullNameAttribute(0);
		_lc.setIgnoreBlankValues(1);
		// Clients are matched by e-mail, the same key that client(uid) uses to look them up.
		_lc.setSyncKey(LdapConnection.SYNC_EMAIL);
		_lc.setLoginAttribute("uid");
		_lc.setLocationAttribute("l");
		_lc.setDepartmentAttribute("departmentNumber");
		_lc.setCompanyAttribute("o");
		_lc.setRoomAttribute("roomNumber");
		_lc.setSyncLocations(1);
		_lc.setSyncDepartments(1);
		_lc.setSyncCompanies(1);
		_lc.setSyncRooms(1);
		_lc.setLeaveDeletedClients(2); // inactivate
		// The first save gives _employeeNumberField its id, which the mapping on the next line
		// needs as its key; the second save stores that mapping.
		_ec.saveChanges();
		_lc.customFieldAttributesDict().setObjectForKey("employeeNumber", _employeeNumberField.id().toString());
		_ec.saveChanges();
	}

	@AfterClass public static void tearDown() throws Exception {
		if (_server != null) {
			_server.shutDown(true);
		}
		HelpDeskDatabaseScenario.finish();
	}

	private static String mail(String uid) {
		return uid + "@example.com";
	}

	/**
	 * Builds the LDIF lines: seven fixed inetOrgPerson lines, then the extra "attribute: value"
	 * lines; addPerson("asmith", "Ann", "Smith", "l: Paris") gives eight lines. The directory
	 * refuses a second entry with the same uid.
	 */
	private static void addPerson(String uid, String givenName, String sn, String... more) throws Exception {
		String[] lines = new String[7 + more.length];
		lines[0] = "dn: uid=" + uid + "," + PEOPLE;
		lines[1] = "objectClass: inetOrgPerson";
		lines[2] = "uid: " + uid;
		lines[3] = "cn: " + givenName + " " + sn;
		lines[4] = "givenName: " + givenName;
		lines[5] = "sn: " + sn;
		lines[6] = "mail: " + mail(uid);
		System.arraycopy(more, 0, lines, 7, more.length);
		_server.add(lines);
	}

	private static void sync() throws Exception {
		// Runs on _ec with a new progress status and a wrapper holding FALSE.
		HelpDeskLdapSynchronizer.refreshClientListWithLdapConnection(_lc, _ec, new MDSProgressStatus(), new ObjectWrapper<Boolean>(Boolean.FALSE));
	}

	private static Client client(String uid) {
		// A new editing context, so the client is not one of the objects held in _ec; exactly one
		// client may have the address.
		EOEditingContext ec = new EOEditingContext();
		NSArray clients = EOUtilities.objectsMatchingKeyAndValue(ec, "Client", "email", mail(uid));
		Assert.assertEquals(1, clients.count());
		return (Client)clients.objectAtIndex(0);
	}

	private static Object employeeNumber(Client client) {
		// Scans the client's read-only custom fields for the one whose definition id equals the
		// test field's; null when there is none.
		for (Object field : client.customFieldHandler().readOnlyCustomFields()) {
			CustomFieldProvider provider = (CustomFieldProvider)field;
			if (_employeeNumberField.id().equals(provider.definition().id())) {
				return provider.value();
			}
		}
		return null;
	}

	@Test public void testSyncCreatesUpdatesAndInactivatesClients() throws Exception {
		addPerson("jdoe", "John", "Doe", "l: Berlin", "departmentNumber: Sales", "o: Acme", "roomNumber: 101", "employeeNumber: E42");
		addPerson("asmith", "Ann", "Smith", "l: Paris");
		sync();

		Client jdoe = client("jdoe");
		Assert.assertEquals("jdoe", jdoe.userName());
		Assert.assertEquals("Doe", jdoe.lastName());
		Assert.assertEquals("uid=jdoe,ou=People", jdoe.rdn());
		Assert.assertEquals("Berlin", jdoe.valueForKeyPath("location.locationName"));
		Assert.assertEquals("Sales", jdoe.valueForKeyPath("department.name"));
		Assert.assertEquals("Acme", jdoe.valueForKeyPath("company.companyName"));
		Assert.assertEquals("101", jdoe.valueForKeyPath("room.roomName"));
		Assert.assertEquals("E42", employeeNumber(jdoe));
		Assert.assertEquals("Paris", client("asmith").valueForKeyPath("location.locationName"));

		// asmith leaves the directory (her client is inactivated); jdoe changes name and location.
		_server.delete("uid=asmith," + PEOPLE);
		// LDIF modify: the "-" line separates the two replace operations, sn and l.
		_server.modify("dn: uid=jdoe," + PEOPLE, "changetype: modify", "replace: sn", "sn: Doe-Miller", "-", "replace: l", "l: Rome");
		sync();

		jdoe = client("jdoe");
		Assert.assertEquals("Doe-Miller", jdoe.lastName());
		Assert.assertEquals("Rome", jdoe.valueForKeyPath("location.locationName"));
		// Still present in the directory, so jdoe stays active, while the removed asmith is
		// inactivated through setLeaveDeletedClients(2).
		Assert.assertEquals(0, jdoe.inactive().intValue());
		Assert.assertEquals(1, client("asmith").inactive().intValue());
	}

	/**
	 * The LDAP sync daemon (its scheduled run) synchronises a connection whose sync interval has
	 * passed since its last sync; right after, the connection is not due, and a person added to
	 * the directory waits for the next interval.
	 */
	@Test public void testSyncDaemonSyncsOnlyDueConnection() throws Exception {
		// With auto sync on and the last sync two hours back (2 × 3,600,000 ms), the interval of
		// 60 has passed, so the daemon sees the connection as due.
		_lc.setUseAutoSyncInterval(1);
		_lc.setAutoSyncInterval(60);
		_lc.setLastSyncDate(new NSTimestamp(System.currentTimeMillis() - 2 * 3600000L));
		_ec.saveChanges();
		addPerson("kthompson", "Ken", "Thompson");
		try {
			new WHDLdapSyncDaemon().run();
			Assert.assertEquals("Thompson", client("kthompson").lastName());

			// The run above set a new last sync date, so this run finds the connection not due and
			// dritchie gets no client.
			addPerson("dritchie", "Dennis", "Ritchie");
			new WHDLdapSyncDaemon().run();
			Assert.assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "Client", "email", mail("dritchie")).count());
		} finally {
			// The daemon saved the connection in its own editing context.
			_ec.refaultAllObjects();
			// Turns auto sync off again so that later daemon runs leave this connection alone.
			_lc.setUseAutoSyncInterval(0);
			_ec.saveChanges();
		}
	}

	/**
	 * Over LDAPS, with the directory's self-signed certificate pasted into the connection, the
	 * synchronisation reads the directory and an LDAP user's password is checked by a bind.
	 */
	@Test public void testLdapsSyncAndLogInWithPastedCertificate() throws Exception {
		// Points the connection at the LDAPS listener and trusts its self-signed certificate
		// through the pasted PEM.
		_lc.setUseSsl(1);
		_lc.setPort(_server.getListenPort("ldaps"));
		_lc.setCertificate(_ldaps.pem);
		_ec.saveChanges();
		try {
			addPerson("gvr", "Guido", "Rossum", "userPassword: py1");
			sync();
			EOEditingContext ec = new EOEditingContext();
			// Looks the user up by e-mail, with the preference brought into the new editing
			// context first.
			HelpdeskUser user = UserAuthenticator.helpdeskUserForLoginId(ec, mail("gvr"), MDSUtils.localInstanceOfObject(ec, _lc.subscriber().preference()), null);
			Assert.assertEquals("Rossum", ((Client)user).lastName());
			try {
				UserAuthenticator.validatePassword(ec, user, "wrong", null, null);
				Assert.fail("a wrong password was accepted");
			} catch (UserAuthenticator.AuthenticationException e) {
				// expected: the directory refused the bind
			}
			// The right password passes without an exception.
			UserAuthenticator.validatePassword(ec, user, "py1", null, null);
		} finally {
			_lc.setUseSsl(0);
			_lc.setPort(_server.getListenPort("ldap"));
			_lc.setCertificate(null);
			_ec.saveChanges();
		}
	}

	/**
	 * A custom field mapping removed and saved in another editing context is gone here too, and
	 * saving here does not write it back.
	 */
	@Test public void testCustomFieldMappingRemovedElsewhereStaysRemoved() throws Exception {
		String fieldId = _employeeNumberField.id().toString();
		Assert.assertEquals("employeeNumber", _lc.customFieldAttributesDict().objectForKey(fieldId));
		EOEditingContext ec = new EOEditingContext();
		// The mapping is removed and saved in a context other than _ec.
		MDSUtils.localInstanceOfObject(ec, _lc).customFieldAttributesDict().removeObjectForKey(fieldId);
		ec.saveChanges();
		try {
			// Saved here with another change before the mapping is read again.
			_lc.setPort(_server.getListenPort("ldap") + 1);
			_ec.saveChanges();
			// After the save in _ec the mapping is missing here too, and a new context confirms it
			// was not written back.
			Assert.assertNull(_lc.customFieldAttributesDict().objectForKey(fieldId));
			ec = new EOEditingContext();
			Assert.assertNull(MDSUtils.localInstanceOfObject(ec, _lc).customFieldAttributesDict().objectForKey(fieldId));
		} finally {
			_lc.setPort(_server.getListenPort("ldap"));
			// Restores the mapping for the other tests.
			_lc.customFieldAttributesDict().setObjectForKey("employeeNumber", fieldId);
			_ec.saveChanges();
		}
	}

	@Test public void testSyncWithWrongManagerPasswordFails() throws Exception {
		// A failed sync must leave the last sync date as it was, which the catch block checks.
		NSTimestamp lastSyncDate = _lc.lastSyncDate();
		_lc.setMgrPasswordDES("wrong");
		try {
			sync();
			Assert.fail("the sync ran with a wrong manager password");
		} catch (MDSLdapClient.MDSLdapConnectionException e) {
			Assert.assertEquals(lastSyncDate, _lc.lastSyncDate());
		} finally {
			// Puts back the manager password that the directory accepts.
			_lc.setMgrPasswordDES("secret");
		}
	}

	/**
	 * Login first goes through a bind; once it has succeeded, a cached password lets the old
	 * password in after the directory changes it, while other passwords are still refused.
	 */
	@Test public void testLdapUserLogsInWithPasswordCache() throws Exception {
		addPerson("bwhite", "Bob", "White", "userPassword: pw1");
		sync();
		EOEditingContext ec = new EOEditingContext();
		Preference preference = MDSUtils.localInstanceOfObject(ec, _lc.subscriber().preference());
		HelpdeskUser user = UserAuthenticator.helpdeskUserForLoginId(ec, mail("bwhite"), preference, null);
		Assert.assertTrue(user.isLdapClient());

		try {
			UserAuthenticator.validatePassword(ec, user, "wrong", null, null);
			Assert.fail("a wrong password was accepted");
		} catch (UserAuthenticator.AuthenticationException e) {
			// expected: the directory refused the bind
		}
		UserAuthenticator.validatePassword(ec, user, "pw1", null, null);

		// The directory now holds another password; the cached one still logs in, a wrong one does not.
		_server.modify("dn: uid=bwhite," + PEOPLE, "changetype: modify", "replace: userPassword", "userPassword: pw2");
		ec = new EOEditingContext();
		user = UserAuthenticator.helpdeskUserForLoginId(ec, mail("bwhite"), MDSUtils.localInstanceOfObject(ec, preference), null);
		// The successful login above set the password cache date.
		Assert.assertNotNull(user.passwordCacheDate());
		UserAuthenticator.validatePassword(ec, user, "pw1", null, null);
		try {
			// A password that matches neither the cached one nor the directory's is refused.
			UserAuthenticator.validatePassword(ec, user, "pw3", null, null);
			Assert.fail("a wrong password was accepted while a password was cached");
		} catch (UserAuthenticator.AuthenticationException e) {
			// expected
		}
	}
}
