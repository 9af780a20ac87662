package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Subscriber;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXObjectStoreCoordinator;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class provides the basic structure for all daemons in the system.
 * <p>
 * Each subclass overrides method <tt>startDaemonTask()</tt>, where it performs
 * its regular work. The <tt>DaemonTask</tt> class builds an <tt>Editing Context</tt>
 * and provides other utility methods.
 */
public abstract class DaemonTask extends TimerTask {

	private String daemonName;

	public DaemonTask(String daemonName) {
		_logger.debug("Initializing daemon '" + daemonName + "'...");
		this.daemonName = daemonName;
	}
	
	private static Logger _logger = LoggerUtils.getLogger(DaemonTask.class);

	/**
	 * Static, so one coordinator is shared by every DaemonTask that runs through
	 * runWithSharedOSC().
	 */
	private static ERXObjectStoreCoordinator osc;
	
	public String daemonName() {
		return daemonName;
	}

	/**
	 * This is the main controller method that gets all daemons started.
	 * All exceptions are caught and logged, so daemons will continue to 
	 * run on their schedule and try each time to successfully complete their tasks.
	 * Setting log4j logging on the com.bravelin.whd.daemon.DaemonTask
	 * class gives ongoing feedback on each daemon run.
	 */
	public final void run() {
		try {
			LoggerUtils.initNdcIfNecessary();
			
			_logger.info("Running daemon '" + daemonName() + "'...");
						
			// An invalid connection skips this run quietly; the next scheduled run tries again.
			if (!DaemonDBManager.mgr.isConnectionValid()) {
				_logger.warn("Invalid database connection...");
				return;
			}
			
			runWithSharedOSC();

		} catch(Throwable t) {
			_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED DAEMON '" + daemonName() + "' FROM FINISHING: " + t.toString(), t);
		}
	}

	public final void runWithSharedOSC() {
		EOObjectStoreCoordinator osc = sharedOSC();
		// Locked before the editing context is created and unlocked last, so every task using the
		// shared coordinator holds its lock for the whole run.
		osc.lock();
		
		try {
			EOEditingContext ec = MDSEditingContext.newEditingContext(osc, daemonName() + "Ec");
			try {
				ec.lock();
				startDaemonTask(ec);
			} finally {
				ec.unlock();
			}
		} finally {
			osc.unlock();
		}
	}
	
	/**
	 * Unlike run(), this catches nothing, so any Throwable from startDaemonTask reaches the
	 * caller.
	 */
	public final void runWithSeparateOSC() throws Throwable {
		TemporaryEditingContext.executeWithDedicatedOSC(true, daemonName() + "Ec", new TemporaryEditingContext.Client() {
			public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
				startDaemonTask(ec);
			}
		});		
	}
	
	/**
	 * Subclasses override this method to contain their regular task 
	 * (see the class description above).
	 * @param ec the editing context to work in; it should never be retained
	 * by subclasses.
	 * @see DaemonTask for further information.
	 */
	public abstract void startDaemonTask(EOEditingContext ec);

	private synchronized EOObjectStoreCoordinator sharedOSC() {
		if (osc == null) {
			osc = new ERXObjectStoreCoordinator(false);
		}
		
		return osc;
	}
	
	/**
	 * Range bindings are added only on hosted servers; otherwise the fetch receives an empty
	 * bindings dictionary.
	 */
	public NSArray<Subscriber> fetchSubscribersInRange(EOEditingContext ec) {
		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		if (AppProperties.isHosted()) {
			bindings.setObjectForKey(new Integer(subscriberStartId()), "subscriberStartId");
			bindings.setObjectForKey(new Integer(subscriberEndId()), "subscriberEndId");
		}
		
		return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, Subscriber.class, "ActiveSubscribers", bindings);
	}
	
	/**
	 * Returns null when not hosted and otherBindings is null. Otherwise it returns a copy, leaving
	 * the argument unchanged. On hosted servers, the range keys replace any same-named keys from
	 * otherBindings.
	 */
	public NSMutableDictionary<String, Object> addBindingsForSubscriberRange(NSDictionary<String, Object> otherBindings) {
		NSMutableDictionary<String, Object> bindings;
		
		if (!AppProperties.isHosted()) {
			bindings = ((otherBindings == null) ? null : otherBindings.mutableClone());
			
		} else {
			bindings = otherBindings == null ? new NSMutableDictionary<String, Object>() : otherBindings.mutableClone();
			bindings.setObjectForKey(new Integer(subscriberStartId()), "subscriberStartId");
			bindings.setObjectForKey(new Integer(subscriberEndId()), "subscriberEndId");
		}

		return bindings;
	}

	public static int subscriberStartId() {
		return AppProperties.subscriberStartId();
	}
	
	public static int subscriberEndId() {
		return AppProperties.subscriberEndId();
	}

}
