package com.bravelin.whd.ui;

import com.ibm.icu.util.Calendar;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

/*  Scheduled Date/Time Display Component - Stateless
    
    Parameters
        startDate - Start timestamp of the scheduled period.
        endDate - End timestamp of the scheduled period.
        timeZoneProvider - Required. An object that implements the TimeZoneProvider interface; a
            RuntimeException is thrown if it is missing.
        isHtml - Optional. Treated as true unless explicitly bound to false.
        
*/
public class ScheduledDateTimeDisplay extends ERXComponent {

	public ScheduledDateTimeDisplay(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Clears the cached provider on every render, so a reused stateless instance reads the
        // binding again instead of keeping one from an earlier use.
        _timeZoneProvider = null;
        super.appendToResponse(aResponse, aContext);
    }
	private TimeZoneProvider _timeZoneProvider;
    /**
     * Resolved lazily and cached until the next render. A missing binding throws rather than
     * returning null.
     */
    public TimeZoneProvider timeZoneProvider() {
        if (_timeZoneProvider == null) {
            _timeZoneProvider = (TimeZoneProvider)valueForBinding("timeZoneProvider");
            if (_timeZoneProvider == null)
                throw new RuntimeException("INTERNAL ERROR: No 'timeZoneProvider' binding for ScheduledDateTimeDisplay.");
        }
        return _timeZoneProvider;
    }
    
    /**
     * Returns true when either date is null. Both dates are read in the work-place calendar, so
     * 23:00 and 01:00 the next day in work time give false, even if they fall on one date in the
     * server's zone.
     */
    public boolean endsOnSameDay()
    {
        boolean endsOnSameDay = true;
        
        NSTimestamp startDate = (NSTimestamp)valueForBinding("startDate");
        NSTimestamp endDate = (NSTimestamp)valueForBinding("endDate");
        
        // Get the correct cal based on local (work place) timezone
        timeZoneProvider().timeZoneObject();
        if (startDate != null && endDate != null) {
            Calendar startCal =  timeZoneProvider().newWorkCalendarForTimestamp(startDate);
            startCal.setTime(startDate);
            
            Calendar endCal = timeZoneProvider().newWorkCalendarForTimestamp(endDate);
            endCal.setTime(endDate);
            // The year is compared too, because day 5 of one year and day 5 of the next share
            // DAY_OF_YEAR.
            if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR) ||
                startCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR))
                endsOnSameDay = false;
        }
        return endsOnSameDay;
    }
    
    /**
     * Only a Boolean false turns HTML off. An unbound or null value, or the string "false", leaves
     * it on.
     */
    public boolean isHtml() { return (!Boolean.FALSE.equals(valueForBinding("isHtml"))); }
}
