/*
 * Detects a second daemon instance sharing the database, and warns administrators when no daemon
 * seems to be running, through an activity counter kept in the first SystemInfo row.
 * performDaemonSingletonCheck reads the counter and compares it with the value this instance last
 * wrote. It then increments the counter, saves it with this host's name, and throws
 * MultipleDaemonsException on a mismatch. DaemonActivityPulse runs on a scheduler thread started
 * by startActivityCheckPulse and reads the same counter. It raises an admin message if the counter
 * has not changed since its previous run and clears the message otherwise.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.HostAddressFinder;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Message;
import com.bravelin.whd.SystemInfo;
import com.bravelin.whd.util.MessageCreator;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXObjectStoreCoordinator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DaemonMonitor {
	private static Logger _logger = LoggerUtils.getLogger(DaemonMonitor.class);

	/**
	 * Value at which the rolling activity counter wraps back to 1.
	 */
	private static final int MAX_ACTIVITY_COUNT = 999999;
	
	/**
	 * The activity count last written by this instance, or -1 before the
	 * first check. If the value found in the database differs from it, another
	 * daemon instance has written to it and a MultipleDaemonsException is thrown.
	 */
	private int lastActivityCount;

	/**
	 * Counted in seconds by startActivityCheckPulse; setActivityCheckInterval changes the rate
	 * only if it is called before the pulse is scheduled.
	 */
	private int activityCheckInterval = WHDEmailTicketDaemon.interval() * 3;

	private String hostName;
	
	/**
	 * Created lazily and kept for the instance's lifetime, these are used only by
	 * performDaemonSingletonCheck; the pulse builds its own coordinator and context on every run
	 * instead.
	 */
	private EOObjectStoreCoordinator osc;
	private EOEditingContext ec;
	
	private static DaemonMonitor daemonMonitor;
	
	public static class MultipleDaemonsException extends Exception {
		private static final long serialVersionUID = 1L;
		public MultipleDaemonsException(String msg) {
		    super(msg);
		}
	};
	
	private DaemonMonitor() {
		hostName = HostAddressFinder.hostNameAndAddress();
		lastActivityCount = -1;
	}

	private EOObjectStoreCoordinator osc() {
		if (osc == null) {
			osc = new ERXObjectStoreCoordinator(false);
		}
		return osc;
	}
	
	private EOEditingContext ec() {
		if (ec == null) {
			ec = MDSEditingContext.newEditingContext(osc(), "DaemonMonitorEc");
		}
		return ec;
	}
	
	/**
	 * Creates the shared instance on first call; later calls return the same object, so
	 * lastActivityCount persists between checks.
	 */
	public static DaemonMonitor monitor() {
		if (daemonMonitor == null) {
			daemonMonitor = new DaemonMonitor();
		}
		return daemonMonitor;
	}
	
	public void setActivityCheckInterval(int seconds) {
		activityCheckInterval = seconds;
	}
	
	public void performDaemonSingletonCheck() throws MultipleDaemonsException {
		
		if (AppProperties.isHosted()) {
			return;
		}
		
		// Returning here leaves lastActivityCount untouched, so the next successful check still
		// compares against the last value actually written.
		if (!DaemonDBManager.mgr.isConnectionValid()) {
			return;
		}

		try {
			// The coordinator is locked before the context and the finally blocks release them in
			// reverse order.
			osc().lock();
			try {
				ec().lock();
				SystemInfo info = getSystemInfo(ec());
				int discoveredActivityCount = info.activityCount().intValue();

				_logger.debug("DaemonMonitor.performDaemonSingletonCheck(): lastActivityCount = " + 
						lastActivityCount + ", discoveredActivityCount = " + discoveredActivityCount);
				
				//
				// If values of lastActivityCount and discoveredActivityCount don't match,
				// it implies that someone ELSE is writing to this location, i.e. this
				// indicates the presence of another daemon...
				
				if (lastActivityCount == -1) {
					// The first check adopts the stored value as its baseline, so it can never
					// report another daemon.
					lastActivityCount = discoveredActivityCount;
				}
				// For example, if this instance last wrote 41 and another daemon has since written
				// 42, the values differ and another daemon is reported.
				boolean foundAnotherDaemon = lastActivityCount != discoveredActivityCount;
				
				//
				// Increment discoveredActivityCount so that the database value is different
				// from this.lastActivityCount.
				
				discoveredActivityCount++;
				
				//
				// Rollover discoveredActivityCount at MAX_ACTIVITY_COUNT (see documentation
				// at definition of that constant near the top of this file). 
				
				if (discoveredActivityCount >= MAX_ACTIVITY_COUNT) {
					// For example, a stored 999998 increments to 999999, reaches the limit and
					// becomes 1, so the written value always stays below MAX_ACTIVITY_COUNT.
					discoveredActivityCount = 1;
				}

				//
				// Now update the database values...

				lastActivityCount = discoveredActivityCount;
				_logger.debug("Setting lastActivityCount = " + lastActivityCount);
				info.setActivityCount(new Integer(lastActivityCount));
				// The previous host is read before it is overwritten, so the error message names
				// whichever host wrote the counter last.
				String otherHostName = info.lastHostName();
				info.setLastHostName(hostName);
				
				
				// Saving before throwing means the counter and host name are written even when
				// another daemon is found, so that daemon sees a mismatch on its own next check.
				ec().saveChanges();
									
				if (foundAnotherDaemon) {
					String msg = "Another daemon was detected, running on host '" + otherHostName +
					"'. Please change your configuration so that only one instance of the Web Help Desk application is running as a daemon.";
					msg += "\n\nFor details, see the README.txt file in the Web Help Desk program folder, or [url=http://help.vendor.example/cgi-bin/WebObjects/Support.woa/wa/FaqActions/view?faqId=103]FAQ 103[/url] on the Web Help Desk Support site.";

					_logger.error(msg);
					throw new MultipleDaemonsException(msg);
				}
			} finally {
				ec().unlock();
			}			
		} finally {
			osc().unlock();
		}
	}
	
	public class DaemonActivityPulse implements Runnable {
		/**
		 * This shadows the outer field and holds the counter value seen on this pulse's previous
		 * run.
		 */
		private int lastActivityCount = -1;
		
		public void run() {
			
			if (!DaemonDBManager.mgr.isConnectionValid()) {
				return;
			}			
			
			// A fresh coordinator is used on every run and disposed in the finally block.
			EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
			try {
				osc.lock();
				EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "DaemonMonitorEc");
				try {
					ec.lock();
					SystemInfo info = getSystemInfo(ec);
					
					int newActivityCount = info.activityCount().intValue();
					
					// The first run only records a baseline; it neither posts nor clears a message
					// and saves nothing.
					if (lastActivityCount != -1) {
						// An unchanged counter means no daemon incremented it during the whole
						// interval between two pulses.
						if (lastActivityCount == newActivityCount) {
							String msg = "No daemon activity detected.";
							if (MDSApplication.isRunningInMonitor()) {
								msg += " If you are using a WebObjects Monitor deployment, did you configure a daemon instance pointing to the Helpdesk application, with \"-DWHDDaemonMode=dedicated\" as an Additional Argument?";
							} else {
								msg += " Check that at least one instance of the application has been configured as a dedicated or background daemon. \n\nFor Tomcat deployments, this is done with the [b]WHDDaemonMode[/b] environment entry in web.xml.";
							}
							msg += " For details, see the README.txt file in the Web Help Desk program folder, or [url=http://help.vendor.example/cgi-bin/WebObjects/Support.woa/wa/FaqActions/view?faqId=103]FAQ 103[/url] on the Web Help Desk Support site.";
							MessageCreator.enableAdminMessageOfType(
									ec, 
									null,
									msg,
									Message.TYPE_NO_DAEMON_ACTIVITY);
							
							_logger.error(msg);
						} else {
							// Any change in the counter clears a previously posted no-activity
							// warning.
							MessageCreator.clearMessageOfType(ec, null, Message.TYPE_NO_DAEMON_ACTIVITY);
						}
						ec.saveChanges();
					}
					
					lastActivityCount = newActivityCount;
					
				} catch (Exception e) {
					// Catching here keeps the pulse alive, since a task scheduled with
					// scheduleAtFixedRate stops being rescheduled once it throws;
					// lastActivityCount is not updated on failure.
					_logger.error("Error while checking for daemon activity: " + e, e);
				} finally {
					ec.unlock();
				}
			} finally {
				osc.unlock();
				osc.dispose();
			}
		}
	}
	
	private ScheduledExecutorService service = null;
	
	public void startActivityCheckPulse() {
		// The null check makes this start at most one scheduler per instance; an initial delay of
		// 0 makes the first run set the baseline immediately.
		if (!AppProperties.isHosted() && service == null) {
			service = Executors.newSingleThreadScheduledExecutor();
			service.scheduleAtFixedRate(new DaemonActivityPulse(), 0, activityCheckInterval, TimeUnit.SECONDS);
		}
	}
	
	private SystemInfo getSystemInfo(EOEditingContext ec) {
        ERXFetchSpecification<SystemInfo> fetchSpec = new ERXFetchSpecification<SystemInfo>(SystemInfo.class.getSimpleName(), null, null); 
        // Refreshing refetched objects makes a counter written by another process visible instead
        // of a cached value.
        fetchSpec.setRefreshesRefetchedObjects(true);		
        NSArray<SystemInfo> systemInfoArray = fetchSpec.fetchObjects(ec);

        SystemInfo info;
        // When no row exists, the first caller creates and saves one; otherwise only the first row
        // is used.
        if (systemInfoArray.count() == 0) {
			info = MDSDatabaseUtils.createAndInsertInstance(ec, SystemInfo.class);
			ec.saveChanges();
        } else {
        	info = systemInfoArray.objectAtIndex(0);
        }
        
        return info;  	
	}
}
