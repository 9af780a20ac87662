/*
 * Component that reports whether the schedule bound to it is active, either through a positive
 * repeat interval or through a nonzero set of day flags.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class ScheduleSelection extends WOComponent
{
	public ScheduleSelection(WOContext aContext)
    {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    
    public boolean isEnabled()
    {
    	boolean isEnabled = false;
    	Number useInterval = (Number)valueForBinding("useInterval");
    	// Only useInterval equal to 1 selects interval mode; null or any other value falls back to
    	// the day flags check.
    	if (new Integer(1).equals(useInterval))	{
    		Number interval = (Number)valueForBinding("interval");
    		isEnabled = interval.intValue() > 0;
    	}
    	else {
    		Number daysFlags = (Number)valueForBinding("daysFlags");
    		isEnabled = (daysFlags != null && !new Integer(0).equals(daysFlags));
    	}
    	return isEnabled;
    }
}
