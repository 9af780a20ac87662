/*
 * Alert condition for tickets that are still unassigned and neither closed nor cancelled. Each
 * text method picks its wording from the timer mode: countdown before the due date, stopwatch from
 * the due date, or otherwise stopwatch from the report date. The stopwatch start time follows the
 * same choice. Only group managers are offered e-mail for this condition.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Condition provider for tickets that have not yet been assigned.
 */
public class NotAssignedConditionProvider extends AbstractConditionProvider  {
    
    protected static Logger _logger = LoggerUtils.getLogger(NotAssignedConditionProvider.class);

    /**
     * Public constructor.
     * @param condition backing condition object
     */
    public NotAssignedConditionProvider(Condition condition) {
        super(condition);
    }

    public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        // Countdown is tested first, so if both timer checks were true the "before due date"
        // wording would win. With timePeriod "2 hours" this gives "Not yet assigned 2 hours before
        // due date."
        if (usesCountdownTimer()) {
            return "Not yet assigned " + timePeriod() + " before due date.";
        
        } else if (usesStopwatchTimerFromDueDate()) {
            return "Not yet assigned " + timePeriod() + " after due date.";
        
        } else {
            return "Not yet assigned after more than " + timePeriod() + ".";
        }
    }

    public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        return "Not assigned";
    }

    public String toString() {
        String str = "NotAssignedCondition: " + (isEnabled() ? "[Enabled]": "[Disabled]");
        if (usesCountdownTimer()) {
            str = str + " Not assigned " + timePeriod() + " before due date";
        
        } else if (usesStopwatchTimerFromDueDate()) {
            str = str + " Not assigned " + timePeriod() + " after due date";
        
        } else {
            str = str + " Not assigned after " + timePeriod();
        }

        // Requires the condition to have an alert with a priority type, otherwise building the
        // string fails.
        str = str + " (Priority type: " + condition().alert().priorityType().priorityTypeName() + 
                    " Alert level: " + condition().alert().level() + ")";

        return str;
    }

    public String subjectLineForTicketAlert(JobTicket aJobTicket) {
        return "Level " + condition().alert().level() + " Alert: Ticket " + aJobTicket.jobTicketId() + 
                         " not yet assigned.";
    }

    public boolean ticketPassesFilter(JobTicket aJobTicket, NSTimestamp time) {
        // A null time or ticket short-circuits to false before the ticket is touched. Unassigned
        // tickets are still excluded once closed or cancelled.
        return (time != null && aJobTicket != null) && isEnabled() && 
            (!aJobTicket.isAssigned() && !aJobTicket.isClosedOrCancelled());
    }

    public NSTimestamp stopwatchStartTimeForTicket(JobTicket aJobTicket) {
        NSTimestamp stopwatchStartTime = null;
        if (usesStopwatchTimerFromDueDate()) {
            // Counts from the due date in due-date stopwatch mode. Every other mode, including
            // countdown, uses the report date.
            stopwatchStartTime = aJobTicket.dueDate();
        
        } else {
            stopwatchStartTime = aJobTicket.reportDate();
        }

        return stopwatchStartTime;
    }

    public boolean supportsTechEmail() {
        return false;
    }

    public boolean supportsSupervisorEmail() {
        return false;
    }

    public boolean supportsGroupMgrEmail() {
        // The tech and supervisor flags above are false, so group managers are the only e-mail
        // target here.
        return true;
    }
      
    
}
