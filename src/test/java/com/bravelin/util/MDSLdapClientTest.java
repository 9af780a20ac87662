/*
 * Runs MDSLdapClient against UnboundID in-memory directories on 127.0.0.1. Before each test a
 * plain LDAP server is started with a manager bind, an extended schema, a size limit and two
 * people under ou=People. It is shut down after each test, so entries one test adds never reach
 * another. Tests build clients through client(), which derives the URL from the server's actual
 * port, and read inetOrgPerson records through records(). The LDAPS test runs its own server from
 * SelfSignedLdaps and passes its PEM to the client.
 */
package com.bravelin.util;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * MDSLdapClient against the UnboundID in-memory directory server, listening on a free port of
 * 127.0.0.1.
 */
public class MDSLdapClientTest {
	private static final String BASE_DN = "dc=example,dc=com";
	/**
	 * Recreated by startServer for each test and shut down by stopServer.
	 */
	private InMemoryDirectoryServer _server;

	@Before public void startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// The admin bind that every test but the user-bind test connects with.
		config.addAdditionalBindCredentials("cn=manager", "secret");
		// An unpaged search over more than 600 entries fails, so the paging test sees real pages.
		config.setMaxSizeLimit(600);
		// posixGroup (RFC 2307) for the group test; the standard schema lacks it.
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("cn=schema",
			new Attribute("attributeTypes", "( 1.3.6.1.1.1.1.1 NAME 'gidNumber' EQUALITY integerMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
				"( 1.3.6.1.1.1.1.12 NAME 'memberUid' EQUALITY caseExactIA5Match SYNTAX 1.3.6.1.4.1.1466.115.121.1.26 )"),
			new Attribute("objectClasses", "( 1.3.6.1.1.1.2.2 NAME 'posixGroup' SUP top STRUCTURAL MUST ( cn $ gidNumber ) MAY ( userPassword $ memberUid $ description ) )")))));
		// Port 0 lets the system choose a free port, which getListenPort reads back once the
		// server is listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		_server = new InMemoryDirectoryServer(config);
		_server.startListening();
		// Entries are added parent first: the base, then ou=People, then the people under it.
		_server.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
		_server.add("dn: ou=People," + BASE_DN, "objectClass: organizationalUnit", "ou: People");
		_server.add("dn: uid=jdoe,ou=People," + BASE_DN, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe", "mail: jdoe@example.com", "userPassword: pw1");
		_server.add("dn: uid=asmith,ou=People," + BASE_DN, "objectClass: inetOrgPerson", "uid: asmith", "cn: Ann Smith", "sn: Smith");
	}

	@After public void stopServer() {
		// Passing true also closes connections that are still open.
		_server.shutDown(true);
	}

	private MDSLdapClient client(String principal, String password, String groupDN) throws MDSLdapClient.MDSLdapConnectionException {
		int port = _server.getListenPort();
		String url = MDSLdapClient.ldapUrlForHostPortAndBaseDN("127.0.0.1", port, BASE_DN, false);
		// The null after the password is the certificate slot, and false before "simple" is the
		// argument the LDAPS test sets to true with an ldaps URL.
		return new MDSLdapClient(5, principal, password, null, url, "127.0.0.1", Integer.valueOf(port), groupDN, null, false, "simple", false);
	}

	private NSArray records(MDSLdapClient client, String... attributes) throws Exception {
		// Searches by the inetOrgPerson schema name for the given attributes only, with fixed
		// values for the remaining arguments in every test.
		return client.retrieveRecordsForSchemaName("inetOrgPerson", new NSArray<Object>((Object[])attributes), true, new ObjectWrapper<Boolean>(Boolean.FALSE));
	}

	@Test public void testSchemaAttributesAndUser() throws Exception {
		MDSLdapClient client = client("cn=manager", "secret", null);
		try {
			Assert.assertTrue(client.retrieveAvailableSchemaNamesWithTimeout(10).containsObject("inetOrgPerson"));
			NSArray names = client.retrieveAttributeNamesForSchemaNameWithTimeout("inetOrgPerson", 10);
			// mail comes from inetOrgPerson, sn from its superior person; ou_dn is appended.
			Assert.assertTrue(names.containsObject("mail") && names.containsObject("sn"));
			Assert.assertEquals("ou_dn", names.lastObject());

			NSArray found = records(client, "uid", "mail", "ou_dn");
			Assert.assertEquals(2, found.count());
			NSDictionary jdoe = (NSDictionary)found.objectAtIndex(0);
			// The order of search results is not fixed, so the jdoe record is picked by its uid.
			if (!"jdoe".equals(jdoe.objectForKey("uid"))) jdoe = (NSDictionary)found.objectAtIndex(1);
			Assert.assertEquals("jdoe@example.com", jdoe.objectForKey("mail"));
			// RDN_KEY holds the DN relative to the base: uid=jdoe,ou=People,dc=example,dc=com
			// gives uid=jdoe,ou=People.
			Assert.assertEquals("uid=jdoe,ou=People", jdoe.objectForKey(MDSLdapClient.RDN_KEY));
			// The ou value is read from jdoe's DN, not from any attribute of the entry.
			Assert.assertEquals("People", jdoe.objectForKey(MDSLdapClient.OU_FROM_DN_ATTRIBUTE));
		} finally {
			client.close();
		}
	}

	@Test public void testUserBindsWithOwnPasswordAndWrongPasswordIsRefused() throws Exception {
		// The constructor binds: the right password yields a client, which is closed at once, and
		// a wrong one must throw from the constructor itself.
		client("uid=jdoe,ou=People," + BASE_DN, "pw1", null).close();
		try {
			client("uid=jdoe,ou=People," + BASE_DN, "wrong", null);
			Assert.fail("bind with a wrong password succeeded");
		} catch (MDSLdapClient.MDSLdapConnectionException e) {
			// expected
		}
	}

	/**
	 * An LDAPS listener on 127.0.0.1 with a new self-signed certificate for that address, and the
	 * certificate as PEM text, as an administrator pastes it into the LDAP connection settings.
	 */
	public static final class SelfSignedLdaps {
		public final InMemoryListenerConfig listener;
		public final String pem;

		public SelfSignedLdaps() throws Exception {
			// createTempFile only reserves a unique name; deleting the file leaves the path free
			// for the tool to write a new keystore.
			File keyStore = File.createTempFile("ldaps", ".p12");
			keyStore.delete();
			Assert.assertEquals(ResultCode.SUCCESS, ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate",
					"--keystore", keyStore.getPath(), "--keystore-password", "changeit", "--keystore-type", "PKCS12", "--alias", "server",
					"--subject-dn", "CN=127.0.0.1", "--subject-alternative-name-ip-address", "127.0.0.1", "--days-valid", "2"));
			try {
				// A key manager only, with no trust manager: the server presents the certificate
				// and checks none.
				SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", null), null);
				listener = InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 0, serverSsl.createSSLServerSocketFactory(), null);
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keyStore)) {
					ks.load(in, "changeit".toCharArray());
				}
				Certificate certificate = ks.getCertificate("server");
				// A MIME encoder with 64-character lines and \n separators, between the BEGIN and
				// END lines, gives the usual PEM layout.
				pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
						+ "\n-----END CERTIFICATE-----\n";
			} finally {
				// The keystore file is removed whether or not setup succeeded; the listener and
				// the PEM string are what the test keeps.
				keyStore.delete();
			}
		}
	}

	/**
	 * LDAPS to a directory whose self-signed certificate no default trust store holds: the
	 * certificate pasted into the connection settings (PEM) lets the client connect and read,
	 * without it the TLS handshake is refused.
	 */
	@Test public void testLdapsWithPastedServerCertificate() throws Exception {
		SelfSignedLdaps ldaps = new SelfSignedLdaps();
		// A separate server is needed because the shared _server listens only on plain LDAP.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials("cn=manager", "secret");
		config.setListenerConfigs(ldaps.listener);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		try {
			server.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
			server.add("dn: uid=jdoe," + BASE_DN, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe");
			int port = server.getListenPort();
			String url = MDSLdapClient.ldapUrlForHostPortAndBaseDN("127.0.0.1", port, BASE_DN, true);
			// The PEM goes in the certificate slot, and true goes with the ldaps URL.
			MDSLdapClient client = new MDSLdapClient(5, "cn=manager", "secret", ldaps.pem, url, "127.0.0.1", Integer.valueOf(port), null, null, true, "simple", false);
			try {
				Assert.assertEquals(1, records(client, "uid").count());
			} finally {
				client.close();
			}
			try {
				// The same connection without the PEM must fail during construction, so close is
				// only reached if the certificate was wrongly trusted.
				new MDSLdapClient(5, "cn=manager", "secret", null, url, "127.0.0.1", Integer.valueOf(port), null, null, true, "simple", false).close();
				Assert.fail("an unknown self-signed certificate was trusted");
			} catch (MDSLdapClient.MDSLdapConnectionException e) {
				// expected
			}
		} finally {
			// In finally, so a failed assertion does not leave the LDAPS listener running.
			server.shutDown(true);
		}
	}

	@Test public void testPagingReadsMoreEntriesThanOnePage() throws Exception {
		// With jdoe and asmith, 1150 more entries make 1152, almost twice the server's 600-entry
		// limit, so only a paged search returns them all.
		for (int i = 0; i < 1150; i++) {
			_server.add("dn: uid=u" + i + ",ou=People," + BASE_DN, "objectClass: inetOrgPerson", "uid: u" + i, "cn: U" + i, "sn: U");
		}
		MDSLdapClient client = client("cn=manager", "secret", null);
		try {
			Assert.assertEquals(1152, records(client, "uid").count());
		} finally {
			client.close();
		}
	}

	@Test public void testGroupDNLimitsSearchToMemberUids() throws Exception {
		_server.add("dn: ou=Groups," + BASE_DN, "objectClass: organizationalUnit", "ou: Groups");
		// The only member is asmith, so with this group DN jdoe must drop out of the search.
		_server.add("dn: cn=staff,ou=Groups," + BASE_DN, "objectClass: posixGroup", "cn: staff", "gidNumber: 100", "memberUid: asmith");
		MDSLdapClient client = client("cn=manager", "secret", "cn=staff,ou=Groups," + BASE_DN);
		try {
			NSArray found = records(client, "uid");
			Assert.assertEquals(1, found.count());
			Assert.assertEquals("asmith", ((NSDictionary)found.objectAtIndex(0)).objectForKey("uid"));
		} finally {
			client.close();
		}
		// A group without members limits the search to no one.
		_server.add("dn: cn=nobody,ou=Groups," + BASE_DN, "objectClass: posixGroup", "cn: nobody", "gidNumber: 101");
		client = client("cn=manager", "secret", "cn=nobody,ou=Groups," + BASE_DN);
		try {
			// Zero records, rather than an error or the full list, is the result for a group with
			// no memberUid.
			Assert.assertEquals(0, records(client, "uid").count());
		} finally {
			client.close();
		}
	}
}
