/*
 * Records the minutes a job ticket has spent in one status type, kept as key-value stored fields.
 * addMinutesToTotalTime folds new minutes into the stored total. totalMinutesInStatusType also
 * adds the ticket's minutes since its last update when this status type is the ticket's current
 * one. The readable form is built with the ticket's work calendar.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class TicketStatusTime extends MDSGenericRecord {
    
    protected static Logger _logger = LoggerUtils.getLogger(TicketStatusTime.class);

    public Number totalTimeAsOfLastUpdate() {
        Number totalTime = ((Number)storedValueForKey("totalTimeAsOfLastUpdate"));
        // A null stored total reads as zero.
        return (totalTime == null) ? new Integer(0) : totalTime;
    }

    public void setTotalTimeAsOfLastUpdate(Number value) {
        takeStoredValueForKey(value, "totalTimeAsOfLastUpdate");
    }
    
    public void addMinutesToTotalTime(long minutes) {
        // Written back as a Long, so a stored 30 plus 15 saves 45.
        setTotalTimeAsOfLastUpdate(new Long(totalTimeAsOfLastUpdate().longValue() + minutes));
    }
    
    public long totalMinutesInStatusType() {
        long totalMinutesInStatusType = totalTimeAsOfLastUpdate().longValue();
        
        // For the current status, a stored 120 plus 15 unstored minutes gives 135.
        if (statusType().equals(jobTicket().statustype())) {
            totalMinutesInStatusType += jobTicket().workMinutesSinceLastUpdate();
        }
        
        return totalMinutesInStatusType;
    }
    
    public String statusTypeMinutesToPrettyString() {
        return jobTicket().workCalendar().minutesToPrettyString(totalMinutesInStatusType());
    }

    public StatusType statusType() {
        return ((StatusType)storedValueForKey("statusType"));
    }

    public void setStatusType(com.bravelin.whd.StatusType value) {
        takeStoredValueForKey(value, "statusType");
    }

    public JobTicket jobTicket() {
        return ((JobTicket)storedValueForKey("jobTicket"));
    }

    public void setJobTicket(com.bravelin.whd.JobTicket value) {
        takeStoredValueForKey(value, "jobTicket");
    }


}
