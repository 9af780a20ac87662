package com.bravelin.util;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * Runs a piece of work in a short-lived editing context of its own, locked for the work and
 * disposed afterwards, so that nothing of it is left in the caller's contexts. The work saves
 * its own changes; what it does not save is thrown away.
 */
public class TemporaryEditingContext {
	private static Logger _logger = LoggerUtils.getLogger(TemporaryEditingContext.class);

	/** The work to run in the temporary editing context. */
	public static interface Client {
		public void executeWithEditingContext(EOEditingContext ec) throws Throwable;
	}

	private TemporaryEditingContext() {
	}

	/** Runs the work in a new editing context on the given coordinator. */
	public static void execute(EOObjectStoreCoordinator osc, Client client) throws Throwable {
		_execute(osc, "temporaryEc", client);
	}

	/**
	 * Runs the work in a new editing context on a coordinator of its own (a database connection
	 * of its own, so the work neither waits for nor blocks the shared coordinator). With
	 * lockCoordinator the new coordinator is also locked for the whole work. The coordinator is
	 * disposed afterwards.
	 */
	public static void executeWithDedicatedOSC(boolean lockCoordinator, String ecName, Client client) throws Throwable {
		EOObjectStoreCoordinator osc = new EOObjectStoreCoordinator();
		try {
			if (lockCoordinator) {
				osc.lock();
			}
			try {
				_execute(osc, ecName, client);
			} finally {
				if (lockCoordinator) {
					osc.unlock();
				}
			}
		} finally {
			try {
				osc.dispose();
			} catch (RuntimeException e) {
				_logger.warn("Unable to dispose the dedicated object store coordinator of " + ecName + ": " + e, e);
			}
		}
	}

	private static void _execute(EOObjectStoreCoordinator osc, String ecName, Client client) throws Throwable {
		EOEditingContext ec = MDSEditingContext.newEditingContext(osc, ecName);
		ec.lock();
		try {
			client.executeWithEditingContext(ec);
		} finally {
			ec.unlock();
			ec.dispose();
		}
	}
}
