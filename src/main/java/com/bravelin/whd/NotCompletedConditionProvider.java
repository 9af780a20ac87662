/*
 * Alert condition for tickets that are neither closed nor cancelled, whether or not they are
 * assigned. The wording and stopwatch start follow the countdown, due-date stopwatch or
 * report-date stopwatch mode, with countdown checked first. Techs, supervisors and group managers
 * are all offered e-mail.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

/**
 * Condition provider for tickets that have not yet been completed.
 */
public class NotCompletedConditionProvider extends AbstractConditionProvider {
    /**
     * Public constructor.
     * @param condition backing condition object
     */
    public NotCompletedConditionProvider(Condition condition) {
        super(condition);
    }

    public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        // Countdown is tested before the due-date stopwatch. For example, timePeriod "1 day" in
        // the default mode yields "Not yet completed after more than 1 day."
        if (usesCountdownTimer()) {
            return "Not yet completed " + timePeriod() + " before due date.";
        
        } else if (usesStopwatchTimerFromDueDate()) {
            return "Not yet completed " + timePeriod() + " after due date.";
        
        } else {
            return "Not yet completed after more than " + timePeriod() + ".";
        }
    }

    public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        return "Not completed";
        
    }

    public String toString() {
        String str = "NotCompletedCondition: " + (isEnabled() ? "[Enabled]": "[Disabled]");
        if (usesCountdownTimer()) {
            str = str + " Not completed " + timePeriod() + " before due date";
        
        } else if (usesStopwatchTimerFromDueDate()) {
            str = str + " Not completed " + timePeriod() + " after due date";
        
        } else {
            str = str + " Not completed after " + timePeriod();
        }

        // Needs condition().alert().priorityType() to be non-null for the string to build.
        str = str + " (Priority type: " + condition().alert().priorityType().priorityTypeName() + " Alert level: " + condition().alert().level() + ")";

        return str;
    }

    public String subjectLineForTicketAlert(JobTicket aJobTicket) {
        return "Level " + condition().alert().level() + " Alert: Ticket " + aJobTicket.jobTicketId() + 
                         " not yet completed.";
    }

    public boolean ticketPassesFilter(JobTicket aJobTicket, NSTimestamp time) {
        // Unlike the not-assigned filter, assignment is not checked: any enabled, open ticket
        // passes when both arguments are non-null.
        return time != null && aJobTicket != null && isEnabled() && !aJobTicket.isClosedOrCancelled();
    }
    
    public NSTimestamp stopwatchStartTimeForTicket(JobTicket aJobTicket) {
        NSTimestamp stopwatchStartTime = null;
        if (usesStopwatchTimerFromDueDate()) {
            // The due date is used only in due-date stopwatch mode. Otherwise the report date is
            // returned, even when a countdown timer is in use.
            stopwatchStartTime = aJobTicket.dueDate();
        
        } else {
            stopwatchStartTime = aJobTicket.reportDate();
        }

        return stopwatchStartTime;
    }

    public boolean supportsTechEmail() {
        // All three e-mail support methods return true for this condition.
        return true;
    }

    public boolean supportsSupervisorEmail() {
        return true;
    }

    public boolean supportsGroupMgrEmail() {
        return true;
    }
      

}
