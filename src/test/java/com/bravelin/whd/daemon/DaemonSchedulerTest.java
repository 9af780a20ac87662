package com.bravelin.whd.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravelin.whd.ui.RunningHelpDesk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web application runs the daemons itself only in a daemon mode that AppProperties names
 * (WHDDaemonMode): started as a child JVM on a database of its own, it leaves a ticket whose
 * Deleted value is null alone in the default mode, and in the background and dedicated modes
 * DaemonScheduler's cleanup daemon (WHDCleanupDaemon, run at once on the first daemon instance)
 * sets it to 0.
 */
public class DaemonSchedulerTest {
	private static final String DELETED = "SELECT DELETED FROM JOB_TICKET WHERE JOB_TICKET_ID = 9001";

	private RunningHelpDesk _helpDesk;

	@Before
	public void setUp() throws Exception {
		_helpDesk = new RunningHelpDesk("dmode");
		_helpDesk.update("INSERT INTO JOB_TICKET (JOB_TICKET_ID, DELETED) VALUES (9001, NULL)");
	}

	@After
	public void tearDown() throws Exception {
		if (_helpDesk != null) {
			_helpDesk.finish();
		}
	}

	@Test(timeout = 110000)
	public void daemonsRunOnlyInADaemonMode() throws Exception {
		// Default mode (no WHDDaemonMode): the application answers, validates its database, and
		// runs no daemon.
		_helpDesk.start();
		_helpDesk.get("");
		Thread.sleep(5000);
		assertNull("a daemon ran in the default mode", _helpDesk.value(DELETED));
		_helpDesk.stop();

		// Both daemon modes start the daemons with the application, the cleanup daemon among them.
		assertCleanupRunsIn("background");
		_helpDesk.update("UPDATE JOB_TICKET SET DELETED = NULL WHERE JOB_TICKET_ID = 9001");
		assertCleanupRunsIn("dedicated");
	}

	private void assertCleanupRunsIn(String mode) throws Exception {
		_helpDesk.start("-DWHDDaemonMode=" + mode);
		String deleted = null;
		long end = System.currentTimeMillis() + 40000;
		while (deleted == null && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			deleted = _helpDesk.value(DELETED);
		}
		_helpDesk.stop();
		assertEquals("the cleanup daemon did not run in the " + mode + " mode", "0", deleted);
	}
}
