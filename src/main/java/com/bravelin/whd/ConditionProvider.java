/*
 * Declares the contract a rule supplies for judging a job ticket at a time: an on switch, a
 * filter, a time period, a choice between two timing modes, alert text and which email recipients
 * it supports.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.brimemex.foundation.NSTimestamp;

public interface ConditionProvider {
    public boolean isEnabled();
    public boolean usesCountdownTimer();
    public boolean ticketPassesFilter(JobTicket aJobTicket, NSTimestamp time);
    /**
     * Read only when the countdown mode is off, as the base the period is measured from.
     */
    public NSTimestamp stopwatchStartTimeForTicket(JobTicket aJobTicket);
    public MDSTimePeriod timePeriod();
    public String subjectLineForTicketAlert(JobTicket aJobTicket);
    public String messageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time);
    public String briefMessageForTicketAtTime(JobTicket aJobTicket, NSTimestamp time);
    public boolean supportsTechEmail();
    public boolean supportsSupervisorEmail();
    public boolean supportsGroupMgrEmail();
}
