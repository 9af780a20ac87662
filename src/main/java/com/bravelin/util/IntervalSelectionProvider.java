package com.bravelin.util;

/**
 * Raw trigger settings read by IntervalScheduleCalculator.
 */
public interface IntervalSelectionProvider {

  /**
   * These are Integers, and callers compare with equals, so providers must return Integer values.
   */
  public static final Number INTERVAL_TYPE_DAILY = new Integer(0);
  public static final Number INTERVAL_TYPE_WEEKLY = new Integer(1);
  public static final Number INTERVAL_TYPE_MONTHLY = new Integer(2);
  
  /*
   * This selection is number of intervals between firings.
   * e.g. freq = 2 with a daily interval means fire every other day
   * freq = 1 or 0 means fire every interval
   */
  public Number frequency();
  
  /*
   * This is minutes since midnight that the firing should occur
   */
  public Number minuteOfDay();
  
  /*
   * Either INTERVAL_TYPE_DAILY, INTERVAL_TYPE_WEEKLY, INTERVAL_TYPE_MONTHLY
   */
  public Number intervalType();
  
  /**
   * Semicolon-separated, ascending, zero-based days with 0 = Sunday.
   */
  public String daysOfWeek();
  public void setDaysOfWeek(String value);
  /**
   * 1 selects monthlyWeek/monthlyDayOfWeek instead of daysOfMonth.
   */
  public Number isMonthlyDayOfWeekSelection();
  public void setIsMonthlyDayOfWeekSelection(Number value);
  public Number monthlyWeek();
  public void setMonthlyWeek(Number value);
  /**
   * Calendar numbering, 1 = Sunday.
   */
  public Number monthlyDayOfWeek();
  public void setMonthlyDayOfWeek(Number value);
  /**
   * Semicolon-separated, ascending, zero-based: "0" is the 1st.
   */
  public String daysOfMonth();
  public void setDaysOfMonth(String value);
  public void setFrequency(Number value);
  public void setIntervalType(Number value);
  public void setMinuteOfDay(Number value);

}
