/*
 * Periodic maintenance task that makes three passes through one editing context. It marks tickets
 * from the "CleanupTickets" fetch as deleted, sets null Deleted values to 0, and deletes one-time
 * bulk actions of the ticket, client and asset kinds. Each object is saved on its own. A failed
 * save is logged and reverted, so the later objects are still processed. The run interval is read
 * from a property given in hours and returned in seconds.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.JobTicket;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class WHDCleanupDaemon extends DaemonTask {

	// CONSTANTS
  protected static Logger	_logger                   = Logger.getLogger("whd.daemon.daemons.cleanup"); //$NON-NLS-1$

  protected static final int	DEFAULT_INTERVAL	  = 1; //hours
  protected static final int	MIN_INTERVAL          = 1; //hours


	// CONSTRUCTOR
  public WHDCleanupDaemon() {
    super("CleanupDaemon"); //$NON-NLS-1$

    // interval() already returns seconds, although the property is set in hours.
    _logger.info("Cleanup daemon interval is " + interval() + " seconds. (Set using -D" + "WHDCleanupInterval" + "=<hours>)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  /**
   * For example, WHDCleanupInterval=3 gives 3*3600 = 10800 seconds. An unset, zero or negative
   * value becomes 1 hour, which is 3600 seconds. A non-numeric value makes parseInt throw.
   */
  public static int interval() {
    //get the cleanup interval in hours
    int interval=DEFAULT_INTERVAL;
    String intervalStr = AppProperties.getProperty("WHDCleanupInterval"); //$NON-NLS-1$
    if (intervalStr != null) {
      interval = Integer.parseInt(intervalStr);
    }
    if(interval < MIN_INTERVAL){
      interval = MIN_INTERVAL;
    }

    //convert to seconds and return
    return interval * 60 * 60;
  }


  @Override
  public void startDaemonTask(EOEditingContext ec) {
    // ENSURE CLEANUP TICKETS ARE FLAGGED AS DELETED
    _logger.info("Checking for tickets needing cleanup..."); //$NON-NLS-1$

    NSArray cleanupTicketsArray   = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "CleanupTickets", null); //$NON-NLS-1$ //$NON-NLS-2$
    Enumeration objectEnum        = cleanupTicketsArray.objectEnumerator();

    while (objectEnum.hasMoreElements()) {
      JobTicket aJobTicket = (JobTicket)objectEnum.nextElement();

      try {
        aJobTicket.setDeleted(1);
        // Saving each ticket separately keeps one failure from undoing the earlier ones.
        ec.saveChanges();
      } catch (Exception ex) {
        _logger.error("Caught exception in ticket cleanup: " + ex, ex); //$NON-NLS-1$
        // Revert drops the failed unsaved change, so the next saveChanges does not resubmit it.
        ec.revert();
      }
    }


    // FIX NULL DELETED VALUES
    _logger.info("Checking for tickets with null Deleted value..."); //$NON-NLS-1$
    NSArray ticketArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "DeletedIsNull", null); //$NON-NLS-1$ //$NON-NLS-2$
    objectEnum = ticketArray.objectEnumerator();

    while (objectEnum.hasMoreElements()) {
      JobTicket aJobTicket = (JobTicket)objectEnum.nextElement();

      try {
        aJobTicket.setDeleted(0);
        ec.saveChanges();
      } catch (Exception ex) {
        _logger.error("Caught exception in fixing null deleted ticket: " + ex, ex); //$NON-NLS-1$
        ec.revert();
      }
    }


    // REMOVE ONE-TIME BULK ACTIONS
    //get bulk actions we can delete
    _logger.info("Checking for single-use bulk actions..."); //$NON-NLS-1$

    // The result is cloned into a mutable array so the client and asset results can be appended
    // and all three handled in one loop.
    NSMutableArray bulkActionArray  = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TicketBulkAction", "OneTimeBulkActions", null).mutableClone(); //$NON-NLS-1$ //$NON-NLS-2$

    bulkActionArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ClientBulkAction", "OneTimeBulkActions", null)); //$NON-NLS-1$ //$NON-NLS-2$
    bulkActionArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "AssetBulkAction", "OneTimeBulkActions", null)); //$NON-NLS-1$ //$NON-NLS-2$

    objectEnum        = bulkActionArray.objectEnumerator();

    while (objectEnum.hasMoreElements()) {
      BulkAction aBulkAction   = (BulkAction)objectEnum.nextElement();
      try {
      	// Only the value 1 leads to a delete. Calling equals on the constant means a null flag is
      	// skipped instead of throwing.
      	if (new Integer(1).equals(aBulkAction.isForOneTimeUse())) {
      		// The cast is needed because deleteObject takes an enterprise object, not a
      		// BulkAction.
      		ec.deleteObject((EOEnterpriseObject)aBulkAction);
      		ec.saveChanges();
      	}
      } catch (Exception ex) {
        _logger.error("Caught exception while deleting bulkAction: " + ex, ex); //$NON-NLS-1$
        ec.revert();
      }
    }

  }

}
