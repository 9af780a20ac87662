/*
 * Decides whether a condition provider's condition holds for a job ticket at a given time. The
 * ticket must pass the provider's filter and the provider must have a time period, or the result
 * is false. Countdown providers check whether the time plus the period runs past the ticket's due
 * date. Other providers check whether the time has reached the period measured from the provider's
 * stopwatch start time for the ticket. Both checks measure the period on a work calendar from the
 * ticket's tech business zone.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.ConditionProvider;
import com.bravelin.whd.JobTicket;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ConditionProviderUtils {


    protected static Logger _logger = LoggerUtils.getLogger( ConditionProviderUtils.class );

    public static boolean conditionIsTrueForTicketAtTime( ConditionProvider conditionProvider, JobTicket aJobTicket, NSTimestamp time) {
        boolean conditionIsTrue = false;
        if (conditionProvider.ticketPassesFilter( aJobTicket, time )) {
            MDSTimePeriod timePeriod = conditionProvider.timePeriod();
            if (timePeriod != null) {
                if (conditionProvider.usesCountdownTimer()) {
                    conditionIsTrue = isTimeAfterTimePeriodBeforeDueDate( aJobTicket, time, timePeriod );
                } else {
                    conditionIsTrue = isTimeAfterTimePeriodSinceStartTime( aJobTicket, time, timePeriod, conditionProvider.stopwatchStartTimeForTicket( aJobTicket ) );
                }
            }
        }
        return conditionIsTrue;
    }

    public static boolean isTimeAfterTimePeriodBeforeDueDate( JobTicket aJobTicket, NSTimestamp time, MDSTimePeriod timePeriod ) {
        boolean conditionIsTrue = false;
        NSTimestamp dueDate = aJobTicket.dueDate();
        // A ticket without a due date never meets a countdown condition.
        if (dueDate != null) {
            WorkCalendar calForTime = aJobTicket.techBusinessZone().newWorkCalendarForTimestamp( time );
            NSTimestamp timePlusTimeLimit = timePeriod.timeFromCalendarDate( calForTime );
            // The comparison is strict, so landing exactly on the due date gives false.
            if (timePlusTimeLimit.after( dueDate ))
            {
                conditionIsTrue = true;
            }
        }
        return conditionIsTrue;
    }

    public static boolean isTimeAfterTimePeriodSinceStartTime(JobTicket aJobTicket, NSTimestamp time, MDSTimePeriod timePeriod, NSTimestamp stopwatchBeginTime) {
        boolean conditionIsTrue = false;
        WorkCalendar calForStopwatchBeginTime = aJobTicket.techBusinessZone().newWorkCalendarForTimestamp( stopwatchBeginTime );
        NSTimestamp thresholdTime = timePeriod.timeFromCalendarDate( calForStopwatchBeginTime );
        // Unlike the due-date check, reaching the threshold exactly counts as true.
        if (!time.before( thresholdTime ))
        {
            conditionIsTrue = true;
        }
        return conditionIsTrue;
    }

}
