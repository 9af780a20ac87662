package com.bravelin.whd.ui;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

/**
* This class describes the interface of a calendar event that can be converted to an iCalendar.<br>
*
*/
public interface CalendarEvent {

    /** Returns a description */
    public String description();

    /** @return true if the event lasts the whole day. */
    public boolean wholeDay();

    /** Returns the start time */
    public NSTimestamp startTime();

    /** Returns the end time */
    public NSTimestamp endTime();

    /** Returns the sequence number */
    public int sequence();

    /** Returns the status, e.g. "TENTATIVE" */
    public String status();

    /** Returns a summary */
    public String summary();

    /** Returns a unique identifier */
    public String uniqueId();

    /** Returns the frequency of repeat */
    public int repeatFrequency();

    /** Returns the number of occurrences to repeat */
    public int repeatCount();

    /** Returns the repeat day of week */
    public int repeatDayOfWeek();

    /** Returns the day of week in the month */
    public int repeatDayOfWeekInMonth();

    /** The repeat days of month */
    public NSArray repeatDaysOfMonth();
}
