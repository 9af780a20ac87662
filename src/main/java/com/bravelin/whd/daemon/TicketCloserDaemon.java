/*
 * Moves resolved tickets on to their next status once they have stayed resolved long enough. For
 * each status type in range that can auto-expire, it fetches the tickets in that status. It then
 * compares the work-time minutes since each ticket's last status update with the minutes of the
 * type's auto-expire period. A ticket that has waited long enough gets the next status type and a
 * history entry; when that status is a closed one, it also gets a close date and its child tickets
 * are closed. The change is saved per ticket, and only a successful save leads to the notification
 * emails.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketCloserDaemon extends DaemonTask {

  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.ticketcloser"); //$NON-NLS-1$


  // CONSTRUCTOR
  public TicketCloserDaemon() {
    super("TicketCloserDaemon"); //$NON-NLS-1$
  }


  // SUPERCLASS ABSTRACT METHOD IMPLEMENTATION
  @Override
  public void startDaemonTask(EOEditingContext ec) {
    sync(ec);
  }


  public void sync(EOEditingContext ec) {
    //get status types that can auto-expire
    NSArray<StatusType> expiringStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, StatusType.class, "ExpiringTypes", addBindingsForSubscriberRange(null)); //$NON-NLS-1$

    //go through each status type that can auto-expire
    for (StatusType statusType : expiringStatusTypes) {

      // Declared per status type; both are set again for each ticket before they are used.
      boolean successfulSave                          = false;
      boolean ticketWasClosed                         = false;
      MDSTimePeriod autoExpireIntervalPeriod          = statusType.autoExpireIntervalPeriod();
      Preference preference                           = statusType.subscriber().preference();

      try {
        _logger.info("Closing resolved tickets for '" + preference.whdLicenseName() + "' that have expired..."); //$NON-NLS-1$ //$NON-NLS-2$

        //get tickets that have been resolved
        NSMutableDictionary<String, StatusType> bindings    = new NSMutableDictionary();
        bindings.setObjectForKey(statusType, "statusTypeResolved"); //$NON-NLS-1$
        NSArray<JobTicket> resolvedTickets                  = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, JobTicket.class, "ResolvedTickets", bindings); //$NON-NLS-1$

        //check each ticket for closure
        for (JobTicket aTicket : resolvedTickets) {

          // Times are measured on the calendar of the ticket's tech business zone, starting at the
          // last status change.
          WorkCalendar lastUpdateCal    = aTicket.techBusinessZone().newWorkCalendarForTimestamp(aTicket.lastStatusUpdateTime());
          // The auto-expire period, turned into minutes counted from the last update.
          long minutesUntilClosure      = autoExpireIntervalPeriod.minutesFromCalendarDate(lastUpdateCal);
          long minutesAsResolved        = aTicket.techBusinessZone().newWorkCalendarForTimestamp(aTicket.lastStatusUpdateTime()).minutesOfWorkTimeUntilDate(new Date());
          _logger.debug("Ticket " + aTicket.jobTicketId() + ": minutesUntilClose = " + minutesUntilClosure + ", minutesAsResolved = " + minutesAsResolved); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

          // At or past the limit the ticket moves on: with a limit of 480 minutes, 479 elapsed
          // minutes waits for a later run, while 480 or 500 moves it now.
          if (minutesAsResolved >= minutesUntilClosure) {
            //ready for closure; get the next status type, setting close date if nec.

            StatusType statusTypeBeforeChange  = aTicket.statustype();

            //should close at the next status type after the "resolved" status type
            StatusType statusTypeAfterChange = statusTypeBeforeChange.nextStatusType();

            _logger.debug("Auto-changing status of ticket " + aTicket.jobTicketId() + " from " + statusTypeBeforeChange.statusTypeName() + " to " + (statusTypeAfterChange != null ? statusTypeAfterChange.statusTypeName() : null) + "..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

            // Nothing on the ticket has changed yet, so skipping leaves it as it was; the new
            // Exception only supplies a stack trace for the log.
            if (statusTypeAfterChange == null) {
              _logger.error("Could not find a next status type for status '" + statusTypeBeforeChange.statusTypeName() + "' while attempting to auto-change the status type of ticket " + aTicket.jobTicketId(), new Exception("STACK TRACE")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              continue;
            }

            // If the next status is not a closed one, the ticket only advances, with no close date
            // and no child closing.
            ticketWasClosed = statusTypeAfterChange.isClosedStatusType();

            //change status of ticket
            aTicket.setStatustype(statusTypeAfterChange);
            if (ticketWasClosed) {
              aTicket.setCloseDateAndSurveyEligibility();
            }

            aTicket.createHistoryEntry(ec, "Status changed automatically from " + statusTypeBeforeChange.statusTypeName() + " to " + statusTypeAfterChange.statusTypeName(), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            //close child tickets (if any)
            NSArray<JobTicket> closedChildTickets = null;
            if (ticketWasClosed) {
              // Children are closed only together with their parent; the returned list is kept for
              // emailing after the save.
              closedChildTickets = aTicket.closeChildTicketsAndAddHistoryEntries(null);
            }

            //save
            successfulSave = false;
            try {
              // Each ticket is saved on its own, so a failed save loses only this ticket's
              // changes.
              ec.saveChanges();
              successfulSave = true;

            } catch (Exception e) {
              _logger.error("Error occurred while saving change from " + statusTypeBeforeChange.statusTypeName() + " to " + statusTypeAfterChange.statusTypeName() + " ticket status: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
              // revert drops every unsaved change in ec, including the new status, the history
              // entry and any child closures for this ticket.
              ec.revert();
            }

            // No email goes out unless the change was stored.
            if (successfulSave) {
              //set email options
              if (ticketWasClosed && new Integer(1).equals(preference.autoCloseMailOverride())) {
                if (new Integer(1).equals(preference.autoCloseTechEmail())) {
                  aTicket.setSendTechEmail(1);
                } else {
                  // With tech email off, the level tech and group manager flags are cleared too.
                  aTicket.setSendTechEmail(0);
                  aTicket.setSendLevelTechEmail(0);
                  aTicket.setSendGroupMgrEmail(0);
                }
                // The client and client CC list share one setting, and CC and BCC share another.
                aTicket.setSendClientEmail(preference.autoCloseClientEmail());
                aTicket.setSendToClientCcList(preference.autoCloseClientEmail());
                aTicket.setSendCarbonCopy(preference.autoCloseCcEmail());
                aTicket.setSendBccEmail(preference.autoCloseCcEmail());
              }

              //send email (no attachments)
              EmailResults emailResults = aTicket.sendEmail(null, false);
              EmailUtils.logEmailResults(emailResults);

              //email children
              if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
                Enumeration childEnum = closedChildTickets.objectEnumerator();
                while (childEnum.hasMoreElements()) {
                  // Each closed child gets its own email, and its results are logged.
                  EmailUtils.logEmailResults(((JobTicket)childEnum.nextElement()).sendEmail(null, false));
                }
              }
            }

          }

        }
      } catch (Throwable t) {
        // A Throwable here ends only the remaining tickets of this status type; the loop moves on
        // to the next status type.
        _logger.error("An error occurred while auto-changing status of tickets for '" + preference.whdLicenseName() + "': " + t, t); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

    }
  }
}
