/*
 * Marks expired service time blocks and records how many minutes of each block were actually used.
 * startDaemonTask delegates to sync. For each subscriber from fetchSubscribersInRange, the
 * expiredBlocks fetch runs with the current time and that subscriber's id. Each block is saved on
 * its own, and a failed save is reverted. When any blocks were found, the subscriber's refresh
 * flag is updated.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.Subscriber;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ServiceExpirationDaemon extends DaemonTask
{
	/** Define a static logger for this class. */
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration");

	public ServiceExpirationDaemon() {
         super("ServiceExpirationDaemon");
        }

	public void startDaemonTask(EOEditingContext ec) {
	   this.sync(ec);
	}

	public void sync(EOEditingContext ec) {
	    _logger.info("Checking for service expirations...");
		NSArray<Subscriber> subscribersWithBlocks = fetchSubscribersInRange(ec);
		for (Subscriber aSubscriber : subscribersWithBlocks) {
			try {
				_logger.info("Checking for expired service blocks for subscriber " + aSubscriber.id() + "...");
				// The time is taken per subscriber, so each query uses the current time rather
				// than the time the run started.
				NSTimestamp now = new NSTimestamp();
				NSMutableDictionary<String, Object> bindings = new NSMutableDictionary();
				bindings.setObjectForKey(now, "now");
				bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
				NSArray<ServiceTimeBlock> expiredTimeBlocks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, ServiceTimeBlock.class, "expiredBlocks", bindings);
				_logger.info("  Found " + expiredTimeBlocks.count() + " expired blocks...");
				for (ServiceTimeBlock aBlock : expiredTimeBlocks) {
					try {
						// The block's used time is its original time minus the location's unused time.
						int locationUnusedMinutes =
							Math.max(0, aBlock.location().totalServiceMinutes().intValue() - aBlock.location().usedServiceMinutes().intValue());
						// Unused location minutes count against this block first. For example,
						// total 600 and used 450 leave 150 unused. A block of 300 then used 150,
						// and a block of 120 used max(0, 120 - 150) = 0.
						int blockUsedMinutes =
							Math.max(0, aBlock.timeOriginal().intValue() - locationUnusedMinutes);
						aBlock.setTimeActual(new Integer(blockUsedMinutes));
						aBlock.setExpired(new Integer(1));
						_logger.info("  Block created on " + aBlock.creationDate() +
						             " and expiring on " + aBlock.expirationDate() + ": timeOriginal = " + aBlock.timeOriginal() +
						             " timeActual = " + aBlock.timeActual());
						_logger.debug("    location.totalServiceMinutes = " + aBlock.location().totalServiceMinutes() +
						             " location.usedServiceMinutes = " + aBlock.location().usedServiceMinutes() + " locationUnusedMinutes = " + locationUnusedMinutes + " blockUsedMinutes = " + blockUsedMinutes);
						// Saving per block limits a failure to that block. The revert below drops
						// its unsaved edits so they are not saved along with the next block.
						ec.saveChanges();
					} catch (Exception e) {
						_logger.error("ERROR: An error occurred while updating expired service block for account '" + aSubscriber.id() + "': " + e + ".\n" +
										"service block = " + aBlock, e);
						ec.revert();
					}
				}
				// Update the subscriber's refresh flag since blocks have expired.
				if (expiredTimeBlocks.count() > 0) {
	                RefreshFlagHandler.updateRefreshFlagForSubscriber(aSubscriber);				    
				}
			} catch (Throwable t) {
				// Catching per subscriber lets the remaining subscribers still be processed after
				// one fails.
				_logger.error("ERROR: An error occurred while checking for expired service blocks for account '" + aSubscriber.id() + "': " + t, t);
			}
	   }
	}



}
