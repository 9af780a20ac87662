package com.bravelin.whd;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;

/**
 * The application's database path (HelpDeskDatabaseScenario) on PostgreSQL at 127.0.0.1 (user
 * postgres, trust authentication), in a database whd_t_eof that the test creates and drops.
 * Skipped when no PostgreSQL server answers there.
 */
public class HelpDeskDBLoaderPostgreSQLTest extends HelpDeskDatabaseScenario {

	@BeforeClass
	public static void createDatabase() throws Throwable {
		Assume.assumeTrue("PostgreSQL is not reachable at 127.0.0.1:5432", isReachable(POSTGRESQL));
		startOn(POSTGRESQL, "whd_t_eof");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		finish();
	}
}
