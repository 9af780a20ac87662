/*
 * Decides whether a condition provider's rule holds for a ticket at a given time. The ticket must
 * first pass the provider's filter and the provider must give a period; then one of two timing
 * checks decides, each reading times through the ticket's tech business zone work calendar.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class ConditionProviderUtils {

	protected static Logger _logger = LoggerUtils.getLogger(ConditionProviderUtils.class);

	public static boolean conditionIsTrueForTicketAtTime(ConditionProvider conditionProvider, JobTicket aJobTicket, NSTimestamp time) {		
		boolean conditionIsTrue = false;
		if (conditionProvider.ticketPassesFilter(aJobTicket, time)) {

			MDSTimePeriod timePeriod = conditionProvider.timePeriod();
			// A null period makes the condition false, even for tickets that pass the filter.
			if (timePeriod != null) {
				if (conditionProvider.usesCountdownTimer()) {
					conditionIsTrue = isTimeAfterTimePeriodBeforeDueDate(aJobTicket, time, timePeriod);
				} else {
					conditionIsTrue = isTimeAfterTimePeriodSinceStartTime(aJobTicket, time, timePeriod,conditionProvider.stopwatchStartTimeForTicket(aJobTicket));
				}
			}
		}

		return conditionIsTrue; 
	}

	public static boolean isTimeAfterTimePeriodBeforeDueDate(JobTicket aJobTicket, NSTimestamp time, MDSTimePeriod timePeriod) {		
		boolean conditionIsTrue = false;
		NSTimestamp dueDate = aJobTicket.dueDate();
		// Tickets without a due date never trigger the countdown check.
		if (dueDate != null) {
			WorkCalendar calForTime = aJobTicket.techBusinessZone().newWorkCalendarForTimestamp(time);
			NSTimestamp timePlusTimeLimit = timePeriod.timeFromCalendarDate(calForTime);
			// True when the period applied from the given time lands strictly after the due date.
			if (timePlusTimeLimit.after(dueDate)) {
				conditionIsTrue = true;
			}
		}

		return conditionIsTrue; 
	}

	public static boolean isTimeAfterTimePeriodSinceStartTime(JobTicket aJobTicket, NSTimestamp time, MDSTimePeriod timePeriod, NSTimestamp stopwatchBeginTime) {		
		boolean conditionIsTrue = false;
		WorkCalendar calForStopwatchBeginTime = aJobTicket.techBusinessZone().newWorkCalendarForTimestamp(stopwatchBeginTime);
		NSTimestamp thresholdTime = timePeriod.timeFromCalendarDate(calForStopwatchBeginTime);
		// Uses not-before, so reaching the threshold exactly already counts as true.
		if (!time.before(thresholdTime)) {
			conditionIsTrue = true;
		}

		return conditionIsTrue; 
	}

}
