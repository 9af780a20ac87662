/*
 * Gives the shared base for condition providers, each built around one Condition. It takes the
 * timer mode and the enabled state from that condition, and reads the time period from the
 * condition's argument dictionary under "timePeriod". The three email-support checks return false
 * here, for subclasses to override. Subclasses supply the ticket filter, the stopwatch start time
 * and the alert text.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.brimemex.foundation.NSTimestamp;

public abstract class AbstractConditionProvider implements ConditionProvider {
	private Condition _condition;
	
	public AbstractConditionProvider(Condition condition) {
		_condition = condition;
	}
	
	public Condition condition() {
		return _condition;
	}
	
	public boolean usesCountdownTimer() {
		// The constant comes first in equals, so a null timer type gives false instead of
		// throwing.
		return Condition.COUNTDOWN_TIMER.equals(_condition.timerType());
	}
	
	public boolean usesStopwatchTimerFromDueDate() {
		return Condition.STOPWATCH_TIMER_FROM_DUE_DATE.equals(_condition.timerType());
	}
	
	public MDSTimePeriod timePeriod() {
		// The cast expects the stored object to be an MDSTimePeriod or null; any other type throws
		// ClassCastException.
		return (MDSTimePeriod)_condition.argsDict().objectForKey("timePeriod");
	}
	
	public boolean isEnabled() {
		// The provider is disabled when no period is stored or when the stored period is the never
		// period.
		return timePeriod() != null && !timePeriod().isNever();
	}
	
	public Number timerType() {
		return _condition.timerType();
	}
	
	public boolean supportsTechEmail() {
		return false;
	}
	
	public boolean supportsSupervisorEmail() {
		return false;
	}
	
	public boolean supportsGroupMgrEmail() {
		return false;
	}
	
	public abstract boolean ticketPassesFilter(JobTicket ticket, NSTimestamp stopwatchStartTime);
	public abstract NSTimestamp stopwatchStartTimeForTicket(JobTicket ticket);
	public abstract String subjectLineForTicketAlert(JobTicket ticket);
	public abstract String messageForTicketAtTime(JobTicket ticket, NSTimestamp stopwatchStartTime);
	public abstract String briefMessageForTicketAtTime(JobTicket ticket, NSTimestamp stopwatchStartTime);

}
