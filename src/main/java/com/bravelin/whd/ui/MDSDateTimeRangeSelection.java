/*
 * A WebObjects component that edits a start and end timestamp bound by its parent, splitting each
 * into a day and a minute of the day and joining them again after a form submit. Bindings are not
 * synced automatically, so getters read the `startDate` and `endDate` bindings directly, while
 * setters only fill private fields. On a request, `takeValuesFromRequest` seeds those fields from
 * the current bindings, lets `super` apply submitted values, and then `updateDateBindings` writes
 * the rebuilt timestamps back. `appendToResponse` clears the cached values so the next cycle reads
 * the bindings fresh.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class MDSDateTimeRangeSelection extends ERXComponent {
  
  private static Logger _logger = LoggerUtils.getLogger(MDSDateTimeRangeSelection.class);
  
  private TimeZoneProvider _timeZoneProvider;
  private Boolean _allowMultipleDays;
  
  public MDSDateTimeRangeSelection(WOContext context) {
    super(context);
  }
  
  /**
   * Returning false stops WebObjects from pushing and pulling bindings on its own, so every
   * binding is read with `valueForBinding` and written with `setValueForBinding` explicitly.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  /**
   * Cached until `appendToResponse` clears it; a null binding is not cached and is read again on
   * each call.
   */
  public TimeZoneProvider timeZoneProvider() {
    if (_timeZoneProvider == null) {
      _timeZoneProvider = (TimeZoneProvider) valueForBinding("timeZoneProvider");
    }
    
    return _timeZoneProvider;
  }

  /**
   * A missing binding falls back to false, and the `Boolean` field uses null to mean not read yet.
   */
  public boolean allowMultipleDays() {
    if (_allowMultipleDays == null) {
      _allowMultipleDays = (Boolean) valueForBinding("allowMultipleDays");
      
      if (_allowMultipleDays == null) {
        _allowMultipleDays = Boolean.FALSE;
      }
    }
    
    return _allowMultipleDays.booleanValue();
  }
  
  /**
   * Checks whether the start/end dates end on the same
   * day (not the same time, just the same day), i.e.
   * could be formatted with just one day.
   * 
   * @return <code>true</code> if <code>startDate</code> and <code>endDate</code> end on the same
   *         day, <code>false</code> otherwise.
   */
  public boolean endsOnSameDay() {
    boolean value = false;
    
    // The timestamp passed to the provider is replaced at once by `setTime`, so only the calendar
    // settings from the provider matter; comparing the year as well keeps the same day of year in
    // two different years from matching.
    WorkCalendar startCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
    startCal.setTime(dateValue());
    WorkCalendar endCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
    endCal.setTime(endDateValue());
    
    if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
      value = true;
    }
    
    return value;
  }
  
  /**
   * The getter reads the binding, while the setter only records the submitted day for
   * `updateDateBindings`.
   */
  public NSTimestamp dateValue() {
    return (NSTimestamp) valueForBinding("startDate");
  }
  
  NSTimestamp _dateValue = null;
  public void setDateValue(NSTimestamp date) {
    _dateValue = date;
  }
  
  public NSTimestamp endDateValue() {
    return (NSTimestamp) valueForBinding("endDate");
  }
  
  NSTimestamp _endDateValue = null;
  public void setEndDateValue(NSTimestamp date) {
    _endDateValue = date;
  }
  
  // Start
  private Integer _minuteOfDayStart;
  /**
   * Gives 0 when `startDate` is unbound, because `minuteOfDayForDate` treats null as midnight.
   */
  public Integer minuteOfDayStart() {
    return minuteOfDayForDate((NSTimestamp) valueForBinding("startDate"));
  }
  public void setMinuteOfDayStart(Integer minute) {
    _minuteOfDayStart = minute;
  }
  
  // End
  private Integer _minuteOfDayEnd;
  public Integer minuteOfDayEnd() {
    return minuteOfDayForDate((NSTimestamp) valueForBinding("endDate"));
  }
  public void setMinuteOfDayEnd(Integer minute) {
    _minuteOfDayEnd = minute;
  }
  
  /**
   * True only for a `Boolean.TRUE` binding; null or any other value counts as not PDF.
   */
  boolean isPdf() {
    return Boolean.TRUE.equals(valueForBinding("isPdf"));
  }
  
  private Integer minuteOfDayForDate(Date date) {
    Integer minuteOfDay = new Integer(0);
    
    if (date != null) {
      WorkCalendar cal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
      cal.setTime(date);
      minuteOfDay = new Integer(cal.timeOfDayInMinutes());
    }
    
    return minuteOfDay;
  }
  
  public String spaceString() {
    // PDF output gets a plain space, and HTML gets the non-breaking space entity.
    return (isPdf() ? " " : "&nbsp;");  
  }
  
  private void updateDateBindings() {
    // A null start day clears both bindings, whatever the end value holds.
    if (_dateValue == null) {
      setValueForBinding(null, "startDate");
      setValueForBinding(null, "endDate");
    } else {
      WorkCalendar cal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
      cal.setTime(_dateValue);
      // Requires `_minuteOfDayStart` to be non-null, which `takeValuesFromRequest` ensures unless
      // a setter stored null.
      cal.setTimeOfDayInMinutes(_minuteOfDayStart.intValue());
      NSTimestamp startDate = new NSTimestamp(cal.getTime());
      setValueForBinding(startDate, "startDate");
      
      if (_endDateValue == null) {
        _endDateValue = _dateValue;
      }
      
      // In single-day mode the submitted end day is ignored and the end is built from the start
      // day held in `cal`.
      if (!allowMultipleDays()) {
        // If we have a starting time on day 1 and ending time on day 2
        // (so minuteStart > minuteEnd)
        // we need to move to the next day
        // otherwise we stay on the same calendar day
        if (_minuteOfDayStart.intValue() > _minuteOfDayEnd.intValue()) {
          cal.add(Calendar.DATE, 1);
        }
        cal.setTimeOfDayInMinutes(_minuteOfDayEnd.intValue());
        setValueForBinding(new NSTimestamp(cal.getTime()), "endDate");
      } else {
        // In multi-day mode the end keeps its own day; an end such as 09:00 on the start day with
        // a 10:00 start comes before the start and is clamped to the start timestamp.
        WorkCalendar endCal = timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
        endCal.setTime(_endDateValue);
        endCal.setTimeOfDayInMinutes(_minuteOfDayEnd.intValue());
        if (endCal.getTime().before(cal.getTime())) {
          // Force same date (different time), don't allow negative work dates
          endCal.setTime(cal.getTime());
        }
        setValueForBinding(new NSTimestamp(endCal.getTime()), "endDate");
      }
    }
  }
  
  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    // Seeding from the current bindings keeps existing values for any field the form does not
    // submit.
    _dateValue = (NSTimestamp) valueForBinding("startDate");
    _endDateValue = (NSTimestamp) valueForBinding("endDate");
    // Start
    _minuteOfDayStart = minuteOfDayForDate((NSTimestamp) valueForBinding("startDate"));
    // End
    _minuteOfDayEnd = minuteOfDayForDate((NSTimestamp) valueForBinding("endDate"));
    
    super.takeValuesFromRequest(aRequest, aContext);
    // Runs after `super` so the values just submitted are the ones recombined.
    this.updateDateBindings();
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    /* Reset vars */
    _timeZoneProvider = null;
    // Clearing these makes the next request cycle read the bindings again instead of reusing
    // values from this one.
    _dateValue = null;
    _minuteOfDayStart = null;
    _minuteOfDayEnd = null;
    _allowMultipleDays = null;
    
    super.appendToResponse(aResponse, aContext);
  }
}
