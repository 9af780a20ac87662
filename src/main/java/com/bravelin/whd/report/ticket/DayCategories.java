/*
 * Groups ticket reports by calendar day of one ticket date: the reported, tech note, scheduled
 * start or close date. A shared abstract base labels each day with the report's time zone date
 * formatter and rewinds calendars to midnight, so each subclass only picks the date key path, name
 * and identifier.
 */
package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

/**
 * Holds the day category classes as nested types and has no members of its own.
 */
public class DayCategories {

  /**
   * The category contains a label for each day.
   */
  public static abstract class DayCategory extends AbstractDateCategory {
    public static final long serialVersionUID = 1L;
    
    public DayCategory() {
      super();
    }

    public DayCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    /**
     * Each subclass returns the ticket date key path this category works on, for use by the base
     * date category.
     */
    protected abstract String attributeForQualifier();
    
    public abstract String name();
    public abstract int categoryId();
    /**
     * Labels a day by its start date, formatted with the date formatter of the report's time zone
     * provider.
     */
    protected String itemLabelForIntervalStartDate(NSTimestamp startDate) {
      return report().timeZoneProvider().dateFormatter().format(startDate);
    }
    
    public int sqlFetchPriority() {
      return 2;
    }
    
    /**
     * Truncates the calendar to the start of its current day: 14:37:05.250 becomes 00:00:00.000 on
     * the same date, in the calendar's own time zone, with year, month and day left unchanged.
     */
    @Override
    protected void rewindCalendarToIntervalStart(Calendar cal) {
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
    }
    
  }
  
  public static class DayOpenedCategory extends DayCategory {    
    public static final long serialVersionUID = 1L;
    
    public DayOpenedCategory() {
      super();
    }

    public DayOpenedCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    @Override
    protected String attributeForQualifier() {
      return "reportDate";
    }
    
    public String name() {
      return "Date Opened";
    }

    public int categoryId() {
      return 119;
    }
    
  }
  
  public static class DayWorkedOnCategory extends DayCategory {
    public static final long serialVersionUID = 1L;
    
    public DayWorkedOnCategory() {
      super();
    }

    public DayWorkedOnCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    @Override
    protected String attributeForQualifier() {
      // Tech notes each carry their own date, so this key path reaches through the notes rather
      // than a single ticket field.
      return "technotes.date";
    }
    public String name() {
      return "Date Worked On";
    }

    public int categoryId() {
      return 120;
    }
    
  }
  
  public static class DayScheduledCategory extends DayCategory {
    public static final long serialVersionUID = 1L;
    
    public DayScheduledCategory() {
      super();
    }

    public DayScheduledCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    @Override
    protected String attributeForQualifier() {
      return "workStartDate";
    }
    
    public String name() {
      return "Date Scheduled";
    }

    public int categoryId() {
      return 124;
    }
    
  }
  
  public static class DayClosedCategory extends DayCategory {
    public static final long serialVersionUID = 1L;
    
    public DayClosedCategory() {
      super();
    }

    public DayClosedCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    @Override
    protected String attributeForQualifier() {
      return "closeDate";
    }
    
    public String name() {
      return "Date Closed";
    }

    public int categoryId() {
      return 118;
    }
    
  }

}
