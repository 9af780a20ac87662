/*
 * Decides whether an open ticket counts as not updated under a condition's timer, and supplies the
 * alert texts for it. Behaviour branches on the inherited timerType(): three named timer types get
 * their own wording, filter rules and stopwatch start, and any other type falls back to a
 * since-last-update default. ticketPassesFilter selects tickets, and stopwatchStartTimeForTicket
 * gives the moment the inherited timePeriod() is counted from; the remaining methods only format
 * text from timePeriod(), the alert level and the priority type.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class NotUpdatedConditionProvider
    extends AbstractConditionProvider
{

    ///////////////////////  Constructor  ///////////////////////

    public NotUpdatedConditionProvider(Condition condition) {
        super(condition);
    }

    ///////////////////////  Interface implementation methods  ///////////////////////

    public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        // Starts with the since-last-update wording, which stays for any timer type other than the
        // three tested below.
        String message = "More than " + timePeriod() + " since last update.";
        if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(timerType())) {
            message = "Not yet updated " + timePeriod() + " after creation.";
        } else if (Condition.COUNTDOWN_TIMER.equals(timerType())) {
            message = "Not yet updated " + timePeriod() + " before due date.";
        } else if (Condition.STOPWATCH_TIMER_FROM_DUE_DATE.equals(timerType())) {
            message = "Not yet updated " + timePeriod() + " after due date.";
        }
        return message;
    }

    public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time) {
        return "Needs update";
    }

    public String toString() {
        String str =
            "NotUpdatedCondition: " +
            (isEnabled() ? 
             "[Enabled]" :
             "[Disabled]");

        if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(timerType())) {
            str += "Not updated " + timePeriod() + " after creation.";
        } else if (Condition.COUNTDOWN_TIMER.equals(timerType())) {
            str += "Not updated " + timePeriod() + " before due date.";
        } else if (Condition.STOPWATCH_TIMER_FROM_DUE_DATE.equals(timerType())) {
            str += "Not updated " + timePeriod() + " after due date.";
        } else {
            str += " Not updated after " + timePeriod();
        }
        str +=
            " (Priority type: " + condition().alert().priorityType().priorityTypeName() +
            " Alert level: " + condition().alert().level() + ")";
        return str; 
    }
        
    public String subjectLineForTicketAlert(JobTicket aJobTicket) {
        return "Level " + condition().alert().level() + " Alert: Ticket " + aJobTicket.jobTicketId() + " not yet updated.";
    }
    
    public boolean ticketPassesFilter(JobTicket aJobTicket, NSTimestamp time) {
        // Base rule for every timer type: both arguments present, condition enabled, and ticket
        // neither closed nor cancelled; time is only checked for null here.
        boolean ticketPassesFilter =
            time != null &&
            aJobTicket != null &&
            isEnabled() &&
            !aJobTicket.isClosedOrCancelled();
        if (ticketPassesFilter) {
            // With the creation stopwatch, a ticket stays in only while it has no first response
            // date, so any response removes it.
            if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(timerType())) {
                ticketPassesFilter = aJobTicket.firstResponseDate() == null;
            } else if (Condition.COUNTDOWN_TIMER.equals(timerType())) {
                // Countdown tickets drop out when the due date is the DistantFuture instance
                // itself (compared by identity, not value), or when the helper returns true for
                // the last update time and the period. The due-date stopwatch and any other type
                // keep the base result.
                if (aJobTicket.dueDate() == NSTimestamp.DistantFuture ||
                    ConditionProviderUtils.isTimeAfterTimePeriodBeforeDueDate
                    (aJobTicket, aJobTicket.lastUpdated(), timePeriod())) {
                    ticketPassesFilter = false;
                }
            }
        }
        return ticketPassesFilter;
    }

    public NSTimestamp stopwatchStartTimeForTicket(JobTicket aJobTicket) {
        NSTimestamp stopwatchStartTime = null;
        if (Condition.STOPWATCH_TIMER_FROM_DUE_DATE.equals(timerType())) {
            stopwatchStartTime = aJobTicket.dueDate();
        } else if (Condition.STOPWATCH_TIMER_FROM_CREATION.equals(timerType())) {
            stopwatchStartTime = aJobTicket.reportDate();
        } else {
            // Other types, including the countdown, count from the later of report date and last
            // update. For example, a report at T and an update at T+2h give T+2h. If only one is
            // set, it is used; if both are null, the result is null.
            if (aJobTicket.reportDate() != null  && aJobTicket.lastUpdated() != null) {
                stopwatchStartTime =
                    aJobTicket.reportDate().after(aJobTicket.lastUpdated()) ?
                    aJobTicket.reportDate() :
                    aJobTicket.lastUpdated();
            } else {
                stopwatchStartTime =
                    aJobTicket.lastUpdated() != null ?
                    aJobTicket.lastUpdated() :
                    aJobTicket.reportDate();
            }
        }
        return stopwatchStartTime;
    }

    public boolean supportsTechEmail() {
        return true;
    }

    public boolean supportsSupervisorEmail() {
        return true;
    }

    public boolean supportsGroupMgrEmail() {
        return true;
    }
    

}
