/*
 * Declares a page result that can be given a time zone and calendar name, take calendar events
 * from arrays, and return them.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimeZone;

public interface CalendarPagePublisher extends WOActionResults {

        public void initWithTimeZone(NSTimeZone tz);
        public void setCalendarName(String calendarName);
        public void addEventsFromArray(NSArray<CalendarEvent> events);
	public NSArray<CalendarEvent> events();
}
