/*
 * Groups ticket reports by the weekday of one ticket date. A private abstract base builds seven
 * fixed items, Sunday through Saturday, each qualifying its date key path against one weekday
 * value in the report's time zone. The four public subclasses choose only the date key path, name
 * and identifier, using the same date attributes as the day categories.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * The category contains a label for each day of the week.
 */
public class DayOfWeekCategories {
  static final long serialVersionUID = 1L;
  protected static transient Logger _logger = LoggerUtils.getLogger(DayOfWeekCategories.class); 
 
  /**
   * Private, so only the nested subclasses here can extend it; its items are built from constants
   * rather than fetched.
   */
  private static abstract class AbstractDayOfWeekCategory extends AbstractCategory {

    public abstract String name();
    public abstract int categoryId();
    
    public AbstractDayOfWeekCategory() {
      super();
    }

    public AbstractDayOfWeekCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }
    
    /**
     * Ticket date key path that all seven weekday qualifiers test.
     */
    protected abstract String dateAttributeName();
    
    @Override
    protected NSArray createCategoryItems() {
      // Items are added Sunday first, so the category lists weekdays in that order; the last
      // constructor argument repeats the weekday number, 1 to 7.
      NSMutableArray catItems = new NSMutableArray();
      
      // Create a temporary calendar configured for this report's time zone
      // (actual timestamp is irrelevant):
      WorkCalendar cal = report().timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());

      // Each item matches one day-of-week value (1 = Sunday) of calendar field 7 (DAY_OF_WEEK)
      catItems.addObject(new CategoryItem(report(), this, null,
          "Sun", new CalendarPropertyQualifier(dateAttributeName(), 1, cal, 7), 
          new Integer(1)));
      // The single WorkCalendar is shared by every qualifier, so all seven read the weekday in the
      // same time zone; a timestamp just after midnight in that zone counts for the new day even
      // where it is still the previous day elsewhere.
      catItems.addObject(new CategoryItem(report(), this, null,
          "Mon", new CalendarPropertyQualifier(dateAttributeName(), 2, cal, 7), 
          new Integer(2)));
      catItems.addObject(new CategoryItem(report(), this, null,
          "Tues", new CalendarPropertyQualifier(dateAttributeName(), 3, cal, 7), 
          new Integer(3)));
      catItems.addObject(new CategoryItem(report(), this, null,
          "Wed", new CalendarPropertyQualifier(dateAttributeName(), 4, cal, 7), 
          new Integer(4)));
      catItems.addObject(new CategoryItem(report(), this, null,
          "Thur", new CalendarPropertyQualifier(dateAttributeName(), 5, cal, 7), 
          new Integer(5)));
      catItems.addObject(new CategoryItem(report(), this, null,
          "Fri", new CalendarPropertyQualifier(dateAttributeName(), 6, cal, 7), 
          new Integer(6)));
      catItems.addObject(new CategoryItem(report(), this, null,
          "Sat", new CalendarPropertyQualifier(dateAttributeName(), 7, cal, 7), 
          new Integer(7)));
      
      // Always returns seven items, including weekdays on which no ticket falls; nothing here
      // drops empty days.
      return catItems;
    }
    
    /**
     * Fetch priority 0, where the calendar-day categories use 2.
     */
    public int sqlFetchPriority() {
      return 0;
    }
    
  }
  
  public static class Opened extends AbstractDayOfWeekCategory {
    static final long serialVersionUID = 1L;

    public Opened() {
      super();
    }

    public Opened(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public int categoryId() {
      return 126;
    }
    
    public String name() {
      return "Day of Week Opened";
    }

    /**
     * Same reportDate attribute that DayCategories.DayOpenedCategory uses.
     */
    @Override
    protected String dateAttributeName() {
      return "reportDate";
    }
    
  }
  
  public static class WorkedOn extends AbstractDayOfWeekCategory {
    static final long serialVersionUID = 1L;

    public WorkedOn() {
      super();
    }

    public WorkedOn(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public int categoryId() {
      return 127;
    }

    public String name() {
      return "Day of Week Worked On";
    }

    @Override
    protected String dateAttributeName() {
      // Goes through the tech notes relationship, so weekdays come from note dates rather than a
      // ticket field.
      return "technotes.date";
    }
    
  }
  
  public static class Scheduled extends AbstractDayOfWeekCategory {
    static final long serialVersionUID = 1L;

    public Scheduled() {
      super();
    }

    public Scheduled(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public int categoryId() {
      return 128;
    }
    
    public String name() {
      return "Day of Week Scheduled";
    }

    @Override
    protected String dateAttributeName() {
      return "workStartDate";
    }
    
  }
  
  public static class Closed extends AbstractDayOfWeekCategory {
    static final long serialVersionUID = 1L;

    public Closed() {
      super();
    }

    public Closed(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public int categoryId() {
      return 137;
    }
    
    public String name() {
      return "Day of Week Closed";
    }

    @Override
    protected String dateAttributeName() {
      return "closeDate";
    }
    
  }
}
