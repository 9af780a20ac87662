package com.bravelin.util;

import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class ScheduleCalculator {

  protected static Logger _logger = LoggerUtils.getLogger(ScheduleCalculator.class);

  /** Calculates whether a trigger is due for execution.  Takes two arguments, an Integer value representing the number of minutes between triggers, and the NSTimestamp value of the last time the trigger ran (null if the trigger has never run). */
  public static boolean isTriggerDue(Number minutesBetweenTriggers, NSTimestamp lastTriggerDate) {
    boolean isDue = false;

    // A null or Integer zero interval means the trigger is never due.
    if (minutesBetweenTriggers != null && !new Integer(0).equals(minutesBetweenTriggers)) {
      if (lastTriggerDate == null) {
        isDue = true;
      } else {
        // Next due time is the last run plus the interval, e.g. 15 minutes adds 900000 ms.
        NSTimestamp triggerDate = new NSTimestamp(minutesBetweenTriggers.intValue() * 60L * 1000, lastTriggerDate);

        // Reaching the due time exactly counts as due.
        if (!new NSTimestamp().before(triggerDate)) {
          isDue = true;
        } 

      }
    }

    return isDue;

  }

  /** Calculates whether a trigger is due for execution.  Takes four arguments, an Integer value representing the day of the week pattern bitfield, an Integer representing the minutes of the day that the module is scheduled to run, the NSTimestamp value of the last time the trigger ran (null if the trigger has never run), and the time zone of the schedule. */
  public static boolean isTriggerDue(Number daysOfWeekBitfieldInteger, Number minuteOfDayInteger, NSTimestamp lastTriggerDate, NSTimeZone timeZone) {
    // A null bitfield becomes 0, meaning no scheduled days, so the trigger is never due.
    int daysOfWeekBitfield = daysOfWeekBitfieldInteger == null ? 0 : daysOfWeekBitfieldInteger.intValue();
    int minuteOfDay        = minuteOfDayInteger        == null ? 0 : minuteOfDayInteger.intValue();

    boolean isDue = false; 

    NSTimestamp lastScheduledTriggerDate = lastScheduledTriggerDate(daysOfWeekBitfield, minuteOfDay, timeZone);

    // No scheduled trigger day means the trigger is never due
    if (lastScheduledTriggerDate != null) {
      if (lastTriggerDate == null) {
        // Never run is treated as the distant past, so the trigger is due once any scheduled time
        // has passed.
        lastTriggerDate = NSTimestamp.DistantPast;
      }

      // A last run at or before the most recent scheduled time means that slot has not been served
      // yet.
      if (lastTriggerDate.compareTo(lastScheduledTriggerDate) <= 0) {
        isDue = true;
      }
    }
    return isDue;
  }

  /** Returns true if the module is scheduled to trigger on the day of the week given by <code>dayOfWeek</code> (1 - 7; 1 represents Sunday) given the integer bitfield representing the schedule. */
  public static boolean isTriggerScheduledOnDayOfWeek(int dayOfWeek, int daysOfWeekBitfield) {
    // Bit 0 is Sunday through bit 6 Saturday, e.g. 34 (bits 1 and 5) schedules Monday and Friday.
    return (daysOfWeekBitfield & (1 << dayOfWeek-1)) != 0;
  }

  /** Returns the date and time of the most-recent scheduled date-of-week/time-of-day where event was scheduled to happen */
  public static NSTimestamp lastScheduledTriggerDate(int daysOfWeekBitfield, int minuteOfDay, NSTimeZone timeZone) {
    WorkCalendar curCal = new WorkCalendar();
    // Worked in the schedule's time zone so the weekday and minute of day are local to it.
    curCal.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(timeZone));
    // If today's scheduled minute has already been reached, today is the first candidate;
    // otherwise start from yesterday.
    boolean startWithToday = curCal.timeOfDayInMinutes() >= minuteOfDay;

    // If it's before the time for today's trigger, step back 1 day
    if (!startWithToday) {
      curCal.add(Calendar.DAY_OF_WEEK, -1);
    }

    // Ignore hour, minute, second, etc...
    curCal.setTimeOfDayInMinutes(minuteOfDay);

    NSTimestamp lastScheduledTriggerDate = null;
    // Seven steps test each weekday once. Null is returned when none of the low seven bits is set.
    for (int dayCount = 0; dayCount < 7; dayCount++) {

      if (isTriggerScheduledOnDayOfWeek(curCal.get(Calendar.DAY_OF_WEEK), daysOfWeekBitfield)) {
        lastScheduledTriggerDate = new NSTimestamp(curCal.getTime());
        break;
      }

      // Move back one day and try again
      curCal.add(Calendar.DAY_OF_WEEK, -1);
    }

    return lastScheduledTriggerDate;
  }
}
