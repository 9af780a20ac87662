/*
 * Runs the startup data updates only on its first scheduled run; the hasExecuted flag makes every
 * later run of the same instance do nothing.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Runs the data updates that are executed once at each startup.
 */
public class ExecuteAtStartupTask extends DaemonTask {
	private static Logger _logger = LoggerUtils.getLogger(ExecuteAtStartupTask.class);
	
	public ExecuteAtStartupTask() {
		super("ExecuteAtStartupTask");
	}
	
	private boolean hasExecuted = false;
	
	public void startDaemonTask(EOEditingContext ec) {
		try {
			if (!hasExecuted) {
				new HelpDeskDataUpdater().updateAtEachStartup();
			}
	
		} finally {
			// Set in finally, so an update that fails is not retried.
			hasExecuted = true;
		}
	}
}
