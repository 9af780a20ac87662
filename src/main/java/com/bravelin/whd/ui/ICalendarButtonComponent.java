/*
 * Extends the calendar component with a disabled state for its button.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/** Overridden to additionally support a disabled binding. */
public class ICalendarButtonComponent
  extends ICalendarComponent
{
  public ICalendarButtonComponent(WOContext context) {
    super(context);
  }
  
  public boolean disabled() {
    Boolean binding = (Boolean)valueForBinding("disabled");
    if(binding != null && binding.booleanValue() == true) {
      return true;
    }
    // Otherwise disabled whenever the calendar type id or enterprise object is null.
    return(calendarTypeId() == null || enterpriseObject() == null);
  }
}
