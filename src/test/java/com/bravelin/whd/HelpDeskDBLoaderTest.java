package com.bravelin.whd;

import com.bravelin.util.license.InvalidKeyException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's database path (HelpDeskDatabaseScenario) on MariaDB at 127.0.0.1 (user root
 * without a password, as .ci/run starts it), in a database whd_t_eof that the test creates and
 * drops; and the licence as the application stores and reads it there.
 */
public class HelpDeskDBLoaderTest extends HelpDeskDatabaseScenario {

	@BeforeClass
	public static void createDatabase() throws Throwable {
		startOn(MARIADB, "whd_t_eof");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		finish();
	}

	/**
	 * The free single-user licence, stored the way the licence settings store it, reads back with
	 * its terms (its dictionary goes through NSPropertyListSerialization both ways).
	 */
	@Test
	public void testLicenseKeyRoundTripsThroughPreference() throws Exception {
		WHDLicense free = WHDLicense.freeSingleUserLicense();
		DatabaseInfo.setLicenseKey(free.key());

		WHDLicense stored = DatabaseInfo.licenseKeyObject(null);
		Assert.assertEquals(free.key(), stored.key());
		Assert.assertEquals(WHDLicense.SINGLE_USER_KEY_NAME, stored.name());
		Assert.assertEquals(1, stored.maxNamedTechs());
		Assert.assertFalse(stored.isDemo());
		Assert.assertFalse(stored.isExpired());
	}

	/** A key that does not decode is refused and leaves the stored licence as it was. */
	@Test
	public void testInvalidLicenseKeyIsRefused() throws Exception {
		String before = DatabaseInfo.licenseKeyObject(null).key();
		try {
			DatabaseInfo.setLicenseKey("not-a-license-key");
			Assert.fail("an undecodable key was accepted");
		} catch (InvalidKeyException e) {
			// expected
		}
		Assert.assertEquals(before, DatabaseInfo.licenseKeyObject(null).key());
	}
}
