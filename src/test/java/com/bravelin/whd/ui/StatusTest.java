package com.bravelin.whd.ui;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The health checks .../wa/Status/helpdesk and .../wa/Status/db over HTTP: OK while the database
 * answers, FAILED (after its retries) once the database is gone.
 */
public class StatusTest {
	private RunningHelpDesk _app;

	@Before
	public void startApplication() throws Exception {
		_app = new RunningHelpDesk("status");
		_app.start();
	}

	@After
	public void stopApplication() throws Exception {
		_app.finish();
	}

	@Test(timeout = 90000)
	public void statusIsOkUntilTheDatabaseIsGone() throws Exception {
		String helpdesk = _app.get("/wa/Status/helpdesk").body();
		assertTrue(helpdesk, helpdesk.contains(">OK<"));
		String db = _app.get("/wa/Status/db").body();
		assertTrue(db, db.contains(">OK<"));

		_app.update("DROP TABLE EO_PK_TABLE");
		db = _app.get("/wa/Status/db").body();
		assertTrue(db, db.contains("FAILED"));
	}
}
