/*
 * Supplies calendars and date/time formatters for TimeZoneProvider through one shared instance
 * that is made lazily. The date-time pattern is the date pattern and the time pattern joined by a
 * space. Each formatter sets its format and parse zones from timeZoneObject() only when timeZone()
 * is non-null. timeZone() returns null here, so no zone is set on them. The number formatter
 * methods return null.
 */
package com.bravelin.util;

import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;

/** This default implementation uses the system default time zone. */
public class SystemDefaultTimeZoneProvider implements TimeZoneProvider {

  private static TimeZoneProvider defaultProvider;
  private SystemDefaultTimeZoneProvider() { }

  /**
   * Created on the first call and returned on every later one, since the constructor is private.
   */
  public static TimeZoneProvider getDefaultInstance() {
    if(defaultProvider == null) {
      defaultProvider = new SystemDefaultTimeZoneProvider();
    }
    return defaultProvider;
  }

  public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time) {
    WorkCalendar cal = new WorkCalendar();
    cal.setTime(time);
    return cal;
  }
  
  public NSTimestampFormatter dateTimeFormatter() {
    return dateTimeFormatter(false);
  }
  
  public NSTimestampFormatter dateTimeFormatter(boolean includeTimeZone) {
    // For example, with includeTimeZone true this gives "%m/%d/%y %I:%M%p %Z".
    NSTimestampFormatter formatter = new MDSTimestampFormatter(dateFormatter().pattern() + " " + timeFormatter(includeTimeZone).pattern());
    if(timeZone() != null) {
      formatter.setDefaultFormatTimeZone(timeZoneObject());
      formatter.setDefaultParseTimeZone(timeZoneObject());
    }
    return formatter;
  }

  public NSTimestampFormatter dateFormatter() {
    NSTimestampFormatter formatter = new MDSTimestampFormatter("%m/%d/%y");
    if(timeZone() != null) {
      formatter.setDefaultFormatTimeZone(timeZoneObject());
      formatter.setDefaultParseTimeZone(timeZoneObject());
    }
    return formatter;
  }

  public NSTimestampFormatter timeFormatter() {
    return timeFormatter(false);
  }
  
  public NSTimestampFormatter timeFormatter(boolean includeTimeZone) {
    // This gives "%I:%M%p", or "%I:%M%p %Z" when includeTimeZone is true.
    String pattern = "%I:%M%p" + (includeTimeZone ? " %Z" : "");
    NSTimestampFormatter formatter = new MDSTimestampFormatter(pattern);
    if(timeZone() != null) {
      formatter.setDefaultFormatTimeZone(timeZoneObject());
      formatter.setDefaultParseTimeZone(timeZoneObject());
    }
    return formatter;
  }

  /**
   * These return null, so callers get no number formats from this provider.
   */
  public Format currencyFormatter() { return null; }
  public Format integerFormatter( ) { return null; }
  public Format percentFormatter( ) { return null; }
  public Format decimalFormatter( ) { return null; }
  public Format decimalFormatter( int numberOfDecimalPlaces ) { return null; }

  public NSTimeZone timeZoneObject() {
    // Returns the zone named by timeZone() when that string is non-empty, and
    // NSTimeZone.defaultTimeZone() otherwise.
    if(!MDSUtils.isEmptyOrNullString(timeZone())) {
      return NSTimeZone.timeZoneWithName(timeZone(), true);
    } else return NSTimeZone.defaultTimeZone();
  }
  
  public String timeZone() {
    // Because this returns null, the zone-setting branches in the formatter methods are skipped.
    return null;
  }

}
