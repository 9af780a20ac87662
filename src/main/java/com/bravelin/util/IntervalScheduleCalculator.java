/*
 * Works out when an interval schedule should next fire and whether it is due now. The constructor
 * copies frequency and minute of day from the provider and builds one calendar in the provider's
 * time zone. nextTriggerDate then dispatches on interval type to a daily, weekly or monthly
 * routine. Each routine moves that shared calendar from either the last trigger or the current
 * time, then pins it to the configured minute of day. Every call overwrites the calendar, so one
 * instance should not be used from several threads at once. performTestTriggers and main chain
 * calculators to print a run of successive dates.
 */
package com.bravelin.util;

import com.ibm.icu.util.Calendar;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;


import org.apache.log4j.Logger;

/**
 * Utility class for calculating the next trigger date for an {@link IntervalSelectionProvider}.
 */
public class IntervalScheduleCalculator {
  protected static Logger _logger = LoggerUtils.getLogger(IntervalScheduleCalculator.class);
  
  /**
   * Frequency and minute of day are copied from it once in the constructor, while interval type
   * and the day selections are read from it again on every nextTriggerDate call.
   */
  private IntervalSelectionProvider intervalProvider;
  /**
   * Null means the schedule has never fired; the routines then count from the current time instead
   * of from this date.
   */
  private final NSTimestamp lastTriggerDate;
  private TimeZoneProvider timeZoneProvider;
  /**
   * Scratch calendar in the provider's time zone; each routine resets it with setTime before
   * shifting it.
   */
  private Calendar cal;
  /**
   * Step, in days, weeks or months depending on interval type, added after a previous trigger.
   */
  private int frequency;
  /**
   * Minutes after midnight at which triggers fire, e.g. 1055 for 17:35.
   */
  private int minuteOfDay;
  
  public IntervalScheduleCalculator(IntervalSelectionProvider intervalProvider, NSTimestamp lastTriggerDate,
      TimeZoneProvider aTimeZoneProvider) {
    this.intervalProvider = intervalProvider;
    // The DistantPast sentinel is folded into null so every later check only has to test for null.
    this.lastTriggerDate = lastTriggerDate == NSTimestamp.DistantPast ? null : lastTriggerDate;
    System.out.println("lastTriggerDate: " + this.lastTriggerDate);
    this.timeZoneProvider = aTimeZoneProvider;
    
    this.frequency = intervalProvider.frequency().intValue();
    // With zero, a daily schedule would add no days and return its last trigger date again, so it
    // is raised to 1.
    if (this.frequency == 0) { this.frequency = 1; }
    this.minuteOfDay = (intervalProvider.minuteOfDay() == null) ? 0 : intervalProvider.minuteOfDay().intValue();
    // Built once here and reused by every routine, so each routine's result depends on it calling
    // setTime first.
    this.cal = MDSCalendarUtils.newGregorialCalendarFromNSTimeZone(this.timeZoneProvider.timeZoneObject());
  }
  
  /**
   * Computes the next date even when there is no last trigger, which also moves the shared
   * calendar.
   */
  public boolean isTriggerDue() {
    NSTimestamp nextTriggerDate = this.nextTriggerDate();
    // A schedule that never triggered is due; otherwise due when the current time is at or after
    // the next trigger date.
    return this.lastTriggerDate == null || ! new NSTimestamp().before(nextTriggerDate);
  }
  
  /**
   * Every branch either assigns a date or throws, so a null or unknown interval type raises
   * IllegalArgumentException instead of returning DistantFuture.
   */
  public NSTimestamp nextTriggerDate() {
    NSTimestamp nextTriggerDate = NSTimestamp.DistantFuture;
    Number intervalType = this.intervalProvider.intervalType();
    if (intervalType == null) {
      throw new IllegalArgumentException("IntevalSelectionProvider returned " +
          "a null value for intervalType()");
    }
    
    if (IntervalSelectionProvider.INTERVAL_TYPE_DAILY.equals(intervalType)) {
      nextTriggerDate = this.nextDailyTriggerDate();
    } else if (IntervalSelectionProvider.INTERVAL_TYPE_WEEKLY.equals(intervalType)) {
      nextTriggerDate = this.nextWeeklyTriggerDate();
    } else if (IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY.equals(intervalType)) {
      nextTriggerDate = this.nextMonthlyTriggerDate();
    } else {
      throw new IllegalArgumentException("Unrecognized intervalType: " + intervalType);
    }
    
    return nextTriggerDate;
  }
  
  /**
   * Without a last trigger, fires today at the configured minute if that minute has not passed,
   * otherwise tomorrow; e.g. with 1055 and a current time of 18:00 (1080) the result is tomorrow
   * at 17:35. After a trigger it is the last date plus frequency days.
   */
  private NSTimestamp nextDailyTriggerDate() {
    if (this.lastTriggerDate == null) {
      this.cal.setTime(new NSTimestamp());
      if (MDSCalendarUtils.minuteOfDay(this.cal) >= this.minuteOfDay) {
        this.cal.add(Calendar.DAY_OF_YEAR, 1);
      }
    } else {
      this.cal.setTime(this.lastTriggerDate);
      this.cal.add(Calendar.DAY_OF_YEAR, this.frequency);
    }
    
    // Setting the time last replaces whatever time of day the starting point had with the
    // configured minute.
    MDSCalendarUtils.setCalendarToMinuteOfDay(this.cal, this.minuteOfDay);
    return new NSTimestamp(this.cal.getTime());
  }
  
  /**
   * The selections are a semicolon-separated list of 0-based weekday numbers (Calendar DAY_OF_WEEK
   * minus one, so 0 is Sunday). They must be ascending, because the last entry is treated as the
   * latest day and indexOfNextHighestValue takes the first larger entry.
   */
  private NSTimestamp nextWeeklyTriggerDate() {
    NSArray daysOfWeek = NSArray.componentsSeparatedByString(this.intervalProvider.daysOfWeek(), ";");
    if (daysOfWeek.count() == 0) {
      throw new IllegalArgumentException("daysOfWeek() method of IntervalSelectionProvider must include " +
          "at least one selection.");
    }
    
    if (this.lastTriggerDate == null) {
      this.cal.setTime(new NSTimestamp());
      if (MDSCalendarUtils.minuteOfDay(this.cal) >= this.minuteOfDay) { this.cal.add(Calendar.DAY_OF_YEAR, 1); }
      // Steps forward a day at a time until the 0-based weekday is selected; a list with a valid
      // weekday is reached within six steps.
      while (! daysOfWeek.containsObject(Integer.toString(this.cal.get(Calendar.DAY_OF_WEEK) - 1))) {
        this.cal.add(Calendar.DAY_OF_WEEK, 1);
      }
    } else {
      this.cal.setTime(this.lastTriggerDate);
      // Stays in the current week while a later selected weekday remains. Example with "1;3"
      // (Monday, Wednesday): a Monday trigger has DAY_OF_WEEK 2, below 3 + 1; the first entry
      // above 1 is 3, so the day becomes 4, Wednesday.
      if (this.cal.get(Calendar.DAY_OF_WEEK) < (Integer.parseInt((String)daysOfWeek.lastObject()) + 1)) {
        int curDayOfWeek = this.cal.get(Calendar.DAY_OF_WEEK);
        int indexOfNextDayOfWeekStr = indexOfNextHighestValue(daysOfWeek, Integer.toString(curDayOfWeek - 1));
        String nextDayOfWeekStr = (String)daysOfWeek.objectAtIndex(indexOfNextDayOfWeekStr);
        
        this.cal.set(Calendar.DAY_OF_WEEK, Integer.parseInt(nextDayOfWeekStr) + 1);
      } else {
        // The week's last selection was reached, so jump frequency weeks and take the first
        // selected weekday; a Wednesday trigger with frequency 2 goes to the Monday of the week
        // two weeks later.
        this.cal.add(Calendar.WEEK_OF_MONTH, this.frequency);
        this.cal.set(Calendar.DAY_OF_WEEK, Integer.parseInt((String)daysOfWeek.objectAtIndex(0)) + 1);
      }
    }
    
    MDSCalendarUtils.setCalendarToMinuteOfDay(this.cal, this.minuteOfDay);
    return new NSTimestamp(this.cal.getTime());
  }
  
  /**
   * Moves cal to the n-th given weekday of its month. A copy of the starting moment is kept in a
   * second calendar so it can be compared with the computed date; the second computation restarts
   * from day 1 of the following month.
   */
  private void setCalendarDayToNextNthWeekdayOfMonth(Calendar cal, int n, int dayOfWeek) {
    Calendar curDate = MDSCalendarUtils.newGregorialCalendarFromNSTimeZone(this.timeZoneProvider.timeZoneObject());
    curDate.setTime(cal.getTime());
    setCalendarToNthWeekdayOfCurrentMonth(cal, n, dayOfWeek);
    
    if (curDate.after(cal.getTime())) {
      cal.add(Calendar.MONTH, 1);
      setCalendarToNthWeekdayOfCurrentMonth(cal, n, dayOfWeek);
    }
  }
  
  /**
   * Starts at day 1, steps to the first matching weekday, then adds whole weeks. dayOfWeek is a
   * Calendar DAY_OF_WEEK value from 1 to 7 here, not the 0-based form of the weekly strings.
   * Example: in a month beginning on Wednesday, n 2 and dayOfWeek 2 (Monday) give day 6, then day
   * 13.
   */
  private void setCalendarToNthWeekdayOfCurrentMonth(Calendar cal, int n, int dayOfWeek) {
    cal.set(Calendar.DAY_OF_MONTH, 1);
    while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    // A large n can run past the month's end, which carries the date into the next month.
    if (n > 1) {
      cal.add(Calendar.DAY_OF_MONTH, (7 * (n - 1)));
    }
  }
  
  private NSTimestamp nextMonthlyTriggerDate() {
    NSTimestamp date = null;
    // Only an Integer equal to 1 selects the n-th weekday mode; any other value, including null,
    // uses the days-of-month list.
    if (new Integer(1).equals(this.intervalProvider.isMonthlyDayOfWeekSelection())) {
      int week = this.intervalProvider.monthlyWeek().intValue();
      int dayOfWeek = this.intervalProvider.monthlyDayOfWeek().intValue();
      
      this.cal.setTime((this.lastTriggerDate != null) ? this.lastTriggerDate : new NSTimestamp());
      // After a trigger, jump frequency months and return to day 1 so the n-th weekday is searched
      // in that month. Without a trigger, today is skipped once its minute has passed.
      if (this.lastTriggerDate != null) {
        this.cal.add(Calendar.MONTH, this.frequency);
        this.cal.set(Calendar.DAY_OF_MONTH, 1);
      } else if (MDSCalendarUtils.minuteOfDay(this.cal) >= this.minuteOfDay) {
        this.cal.add(Calendar.DAY_OF_MONTH, 1);
      }
      setCalendarDayToNextNthWeekdayOfMonth(this.cal, week, dayOfWeek);
      
      MDSCalendarUtils.setCalendarToMinuteOfDay(this.cal, this.minuteOfDay);
      date = new NSTimestamp(this.cal.getTime());
    } else {
      // Days of month are 0-based too (entry 0 is the 1st) and, as with weekdays, must be
      // ascending.
      NSArray daysOfMonth = NSArray.componentsSeparatedByString(this.intervalProvider.daysOfMonth(), ";");
      if (daysOfMonth.count() == 0) {
        throw new IllegalArgumentException("daysOfMonth() method of IntervalSelectionProvider must include " +
            "at least one selection.");
      }
      
      if (this.lastTriggerDate == null) {
        this.cal.setTime(new NSTimestamp());
        if (MDSCalendarUtils.minuteOfDay(this.cal) >= this.minuteOfDay) { this.cal.add(Calendar.DAY_OF_MONTH, 1); }
        // Walks day by day until the day of month minus one is listed; the calendar rolls into the
        // next month by itself if nothing later this month matches.
        while (! daysOfMonth.containsObject(Integer.toString(this.cal.get(Calendar.DAY_OF_MONTH) - 1))) {
          this.cal.add(Calendar.DAY_OF_MONTH, 1);
        }
      } else {
        this.cal.setTime(this.lastTriggerDate);
        // A previous trigger sits at the configured minute, so this normally moves to the next day
        // and keeps the same day from being picked again.
        if (MDSCalendarUtils.minuteOfDay(this.cal) >= this.minuteOfDay) {
          this.cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Example with "0;14" and minuteOfDay 17:35: a last trigger on the 1st at 17:35 moves to
        // the 2nd. Since 2 <= 15, the first entry at or above 1 is 14, which gives the 15th.
        if (this.cal.get(Calendar.DAY_OF_MONTH) <= (Integer.parseInt((String)daysOfMonth.lastObject()) + 1)) {
          int curDayOfMonth = this.cal.get(Calendar.DAY_OF_MONTH);
          // Subtracting 2 makes the search find the first entry at or above the current 0-based
          // day, so today itself can be chosen, unlike the weekly search, which looks strictly
          // later.
          int indexOfNextDayOfMonthStr = indexOfNextHighestValue(daysOfMonth, Integer.toString(curDayOfMonth - 2));
          String nextDayOfMonthStr = (String)daysOfMonth.objectAtIndex(indexOfNextDayOfMonthStr);
          
          // Caps the day at the month's length, so an entry of 30 (the 31st) yields the 30th in
          // April.
          this.cal.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(nextDayOfMonthStr) + 1,
              this.cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
          // Past the last listed day: move frequency months on and take the first listed day,
          // capped the same way.
          this.cal.add(Calendar.MONTH, this.frequency);
          this.cal.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt((String)daysOfMonth.objectAtIndex(0)) + 1,
              this.cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
      }
      MDSCalendarUtils.setCalendarToMinuteOfDay(this.cal, this.minuteOfDay);
      date = new NSTimestamp(this.cal.getTime());
    }
    return date;
  }
  
  /**
   * Returns the index of the first entry whose integer value is strictly greater than curValueStr,
   * or -1 if none is; e.g. "0;14" with "0" gives 1. Both callers first compare against the last
   * entry, which with an ascending list guarantees a match. Non-numeric entries throw
   * NumberFormatException.
   */
  private int indexOfNextHighestValue(NSArray values, String curValueStr) {
    int index = -1;
    int curValue = Integer.parseInt(curValueStr);
    
    for (int i = 0; i < values.count(); i++) {
      String aValueStr = (String)values.objectAtIndex(i);
      int aValue = Integer.parseInt(aValueStr);
      
      if (aValue > curValue) {
        index = i;
        break;
      }
    }
    
    return index;
  }

  /**
   * Prints the provider's settings, then numTriggers successive dates. Each date comes from a
   * fresh calculator whose last trigger is the previous result, since lastTriggerDate is final.
   */
  public void performTestTriggers(int numTriggers) {
    NSTimestamp triggerDate = this.lastTriggerDate;
    System.out.println("Last trigger date: " + this.timeZoneProvider.dateTimeFormatter().format(triggerDate));
    System.out.println("Frequency: " + this.intervalProvider.frequency());
    System.out.println("Minute of day: " + this.intervalProvider.minuteOfDay());
    System.out.println("Interval type: " + this.intervalProvider.intervalType());
    System.out.println("Days of week: " + this.intervalProvider.daysOfWeek());
    System.out.println("IsMonthlyDayOfWeekSelection: " + this.intervalProvider.isMonthlyDayOfWeekSelection());
    System.out.println("Monthly week: " + this.intervalProvider.monthlyWeek());
    System.out.println("Monthly day of week: " + this.intervalProvider.monthlyDayOfWeek());
    System.out.println("Days of month: " + this.intervalProvider.daysOfMonth());
    
    for (int i = 0; i < numTriggers; i++) {
      IntervalScheduleCalculator calc = 
        new IntervalScheduleCalculator(this.intervalProvider, triggerDate, this.timeZoneProvider);
      triggerDate = calc.nextTriggerDate();
      System.out.println("Next trigger date: " + this.timeZoneProvider.dateTimeFormatter().format(triggerDate));
    }
  }
  
  /**
   * In-memory IntervalSelectionProvider with plain getters and setters, letting main build a
   * schedule without any other backing object.
   */
  public static class IntervalSelectionTest implements IntervalSelectionProvider {
    private String _daysOfMonth;
    private String _daysOfWeek;
    private Number _frequency;
    private Number _intervalType;
    private Number _isMonthlyDayOfWeekSelection;
    private Number _minuteOfDay;
    private Number _monthlyDayOfWeek;
    private Number _monthlyWeek;
    
    public String daysOfMonth() { return _daysOfMonth; }
    public void setDaysOfMonth(String value) { _daysOfMonth = value; }
    
    public String daysOfWeek() { return _daysOfWeek; }
    public void setDaysOfWeek(String value) { _daysOfWeek = value; }
    
    public Number frequency() { return _frequency; }
    public void setFrequency(Number value) { _frequency = value; }
    
    public Number intervalType() { return _intervalType; }
    public void setIntervalType(Number value) { _intervalType = value; }
    
    public Number isMonthlyDayOfWeekSelection() { return _isMonthlyDayOfWeekSelection; }
    public void setIsMonthlyDayOfWeekSelection(Number value) { _isMonthlyDayOfWeekSelection = value; } 
    
    public Number minuteOfDay() { return _minuteOfDay; }
    public void setMinuteOfDay(Number value) { _minuteOfDay = value; }
    
    public Number monthlyDayOfWeek() { return _monthlyDayOfWeek; }
    public void setMonthlyDayOfWeek(Number value) { _monthlyDayOfWeek = value; }
    
    public Number monthlyWeek() { return _monthlyWeek; }
    public void setMonthlyWeek(Number value) { _monthlyWeek = value; }
  }
  
  /**
   * Builds a schedule for the first Sunday (monthly day of week 1) every two months at 17:35, i.e.
   * 17*60+35 = 1055. A calculator with no last trigger reports due. One whose last trigger lies 60
   * days ahead reports not due, since now is before its next date.
   */
  public static void main(String[] args) {
    IntervalSelectionTest selection = new IntervalSelectionTest();
    selection.setFrequency(2);
    selection.setMinuteOfDay(new Integer(17*60+35));
    
    // Monthly trigger selection test
    selection.setIsMonthlyDayOfWeekSelection(new Integer(1));
    selection.setMonthlyWeek(new Integer(1));
    selection.setMonthlyDayOfWeek(new Integer(1));
    selection.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY);
    
    TimeZoneProvider timeZoneProvider = SystemDefaultTimeZoneProvider.getDefaultInstance();
    IntervalScheduleCalculator calc = new IntervalScheduleCalculator(selection, null, timeZoneProvider);
    NSTimestamp nextTriggerDate = calc.nextTriggerDate();
    System.out.println("next trigger date = " + nextTriggerDate);
    System.out.println("isTriggerDue? " + calc.isTriggerDue());
    
    // The L keeps the product in long arithmetic: 60 days is 5,184,000,000 ms, more than an int
    // holds.
    nextTriggerDate = new NSTimestamp(new NSTimestamp().getTime() + (1000L * 60 * 60 * 24 * 60));
    System.out.println("\n\nlast trigger date = " + nextTriggerDate);
    calc = new IntervalScheduleCalculator(selection, nextTriggerDate, timeZoneProvider);
    System.out.println("isTriggerDue? " + calc.isTriggerDue());
    
    // Chains ten dates starting from that future last trigger.
    calc.performTestTriggers(10);
  }
}
