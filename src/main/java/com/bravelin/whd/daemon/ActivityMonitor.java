/*
 * Watches a counter that WHDEmailTicketDaemon exposes and shuts the process down if that counter
 * stops changing for too long. The first run only records a baseline and reads the allowed
 * inactivity limit. Later runs compare the current counter with the stored one and with the time
 * of the last observed change. All of this state lives in instance fields, so the check only works
 * when the same instance runs repeatedly.
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;
import com.brimemex.eocontrol.EOEditingContext;

import java.util.Date;

import org.apache.log4j.Logger;

public class ActivityMonitor extends DaemonTask {
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");

	/**
	 * -1 means no check has run yet, which sends the next call into the baseline branch.
	 */
	private int _lastActivityCounter = -1;
	private Date _lastValidActivityDate = null;
	/**
	 * Allowed seconds without a counter change; 0 disables termination and only logs the elapsed
	 * time.
	 */
	private int _maxSecondsSinceLastActivity = -1;
	
	/**
	 * When false, a timeout is logged but the process keeps running.
	 */
	private boolean _isRunningInMonitor;

	public ActivityMonitor(boolean isRunningInMonitor) {
		super("ActivityMonitor");
		_isRunningInMonitor = isRunningInMonitor;
	}

	public void startDaemonTask(EOEditingContext ec) {
		_checkActivity();
	}

	public boolean cancel() {
		_logger.info("Activity Monitor daemon has been canceled.");
		return super.cancel();
	}

	private void _checkActivity() {
		int currentActivityCounter = WHDEmailTicketDaemon.activityCounter;
		_logger.info("Current activity counter: " + currentActivityCounter + " Counter at last check: " + _lastActivityCounter);

		if(_lastActivityCounter == -1) {
			_lastValidActivityDate = new Date();
			_maxSecondsSinceLastActivity = AppProperties.getIntProperty("WHDActivityMonitorMaxInactivity");
			// A negative property falls back to five email daemon intervals, so an interval of 60
			// gives a limit of 300.
			if (_maxSecondsSinceLastActivity < 0) {
				// Just set it to be some multiple of the interval of the WHDEmailTicketDaemon
				_maxSecondsSinceLastActivity = 5 * WHDEmailTicketDaemon.interval();
			}
		} else {
			Date now = new Date();
			if(_lastActivityCounter == currentActivityCounter) {
				// NO ACTIVITY!
				int secondsSinceActivity = (int) ((now.getTime() - _lastValidActivityDate.getTime()) / 1000);
				if (_maxSecondsSinceLastActivity == 0) {
					// We're not doing the self check
					_logger.info("" + secondsSinceActivity + " seconds since last email daemon activity.");
				} else {
					_logger.info("" + secondsSinceActivity + " of " + _maxSecondsSinceLastActivity + " seconds until automatic termination...");
					// Example: with a limit of 300 and the last change 400 seconds ago, the cutoff
					// is 300 seconds ago, the last change is before it, and the monitor
					// terminates.
					Date lastActivityCutoffDate = new Date(now.getTime() - (_maxSecondsSinceLastActivity * 1000));
					if(_lastValidActivityDate.before(lastActivityCutoffDate)) {
						// Die!
						_logger.error("NO ACTIVITY DETECTED IN EMAIL DAEMON IN PAST " + secondsSinceActivity + " SECONDS.");
						if (_isRunningInMonitor) {
							_logger.error("KILLING DAEMON IN ORDER TO AUTO RESTART."); 
							// The nonzero exit status ends the JVM so that whatever launched it
							// can restart it.
							System.exit(1);
						}
					}
				}
			} else {
				// A counter lower than the stored one means the email daemon restarted; any change
				// counts as activity and resets the clock.
				if (_lastActivityCounter > currentActivityCounter) {
					// If this happens then the WHDEmailTicketDaemon has restarted.
					_lastActivityCounter = 0;
				}
				_lastValidActivityDate = now;
			}
		}
		// Stored on every run so the next run compares against this value.
		_lastActivityCounter = currentActivityCounter;
		_logger.info("E-mail daemon is active...");
	}

}
