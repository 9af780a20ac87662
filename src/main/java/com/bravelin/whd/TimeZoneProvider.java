/*
 * Supplies time-zone-aware date, time, number, currency and percentage formatters, along with work
 * calendars for timestamps and the time zone itself.
 */
package com.bravelin.whd;

import com.bravelin.util.WorkCalendar;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;

public interface TimeZoneProvider {
  public WorkCalendar
    newWorkCalendarForTimestamp(NSTimestamp aTimestamp);
  
  public NSTimestampFormatter dateTimeFormatter();
  public NSTimestampFormatter dateFormatter();
  public NSTimestampFormatter timeFormatter();
  
  public Format currencyFormatter();
  public Format integerFormatter();
  public Format percentFormatter();
  public Format decimalFormatter();
  /**
   * Same as decimalFormatter, but the caller chooses how many fraction digits to show.
   */
  public Format decimalFormatter(int fractionDigitCount);
  
  public NSTimeZone timeZoneObject();
}
