/*
 * Renders a month grid of calendar events for a tech or a tech group and lets the user page
 * through months and years or open a ticket behind an event. Each render starts in
 * appendToResponse, which clears the per-render caches, picks the calendar object and id from the
 * calendar type and loads the display group with that calendar's tickets. The template then reads
 * weeksInMonth, which walks seven-day rows from the first visible day and fills each cell from
 * eventsDict, a map of events keyed by day offset from the first of the month. Those events come
 * once per render from eventsForBindings. firstDayOfMonthCal is the shared anchor for the
 * displayed month: every date computation clones it, and the navigation actions move it.
 */
package com.bravelin.whd.ui;

import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.ULocale;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimeZone;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HtmlCalendar extends ERXComponent implements ResettableComponent {
  protected static Logger _logger = LoggerUtils.getLogger(HtmlCalendar.class);
  
  public NSArray<Day> aWeek;
  public boolean embedded;
  
  /**
   * When true, appendToResponse keeps the cached host, calendar type, id and subscriber id, so
   * values given through the setters survive across renders instead of being resolved again from
   * bindings.
   */
  public boolean ignoreBindings = false;
  /**
   * One grid cell. Padding days from the previous or next month still carry their own DATE in
   * dayOfMonth, but isInCurrentMonth is false; dayEvents stays null when no event touches the day.
   */
  public class Day {
    public Integer dayOfMonth;
    public NSArray<CalendarEvent> dayEvents;
    public boolean isInCurrentMonth, isToday;
  }

  public JobTicket aJobTicket;
  public boolean isNew;
  public boolean showJobInfo;
  public boolean showMessage;
  public boolean editMode;
  public boolean firstView;
  
  public WODisplayGroup ticketDG = new WODisplayGroup();
  
  public DialogMessage dialogMessageObject = new DialogMessage(this);

  public Tech aTech;
  /**
   * Taken from the session's current tech at construction; appendToResponse uses it only for tech
   * calendars.
   */
  public Tech calendarTech = ((Session)session()).currentTech();
  public TechGroup aTechGroup;
  public TechGroup calendarTechGroup;
  public EOEnterpriseObject calendarObject;
  public boolean showCalendar;
  
  public Day aDay;
  public SimpleEvent anEvent;
  
  public HtmlCalendar(WOContext context) {
    super(context);
    showCalendar = true;
    firstDayOfMonthCal = null;
  }
  
  /**
   * Cleared by appendToResponse so the next access rebuilds the calendar in the current time zone
   * and locale while keeping its date. A null calendar instead starts from the current time, which
   * is how resetComponent returns to today's month.
   */
  private boolean isFirstDayOfMonthCalInitialized = false;
  private Calendar firstDayOfMonthCal;
  public Calendar firstDayOfMonthCal() {
    if(firstDayOfMonthCal == null || !isFirstDayOfMonthCalInitialized) {
      Date oldCalDate = null;
      if(firstDayOfMonthCal != null)
        oldCalDate = firstDayOfMonthCal.getTime();
      // A new GregorianCalendar starts at the current instant; the saved date, if any, is copied
      // in before normalising to day 1 at 00:00:00.001.
      firstDayOfMonthCal = new GregorianCalendar(MDSCalendarUtils.calendarSafeTimeZone(timeZone()), locale());
      if(oldCalDate != null) {
        firstDayOfMonthCal.setTime(oldCalDate);
      }
      firstDayOfMonthCal.set(Calendar.DATE, 1);
      firstDayOfMonthCal.set(Calendar.HOUR_OF_DAY, 0);
      firstDayOfMonthCal.set(Calendar.MINUTE, 0);
      firstDayOfMonthCal.set(Calendar.SECOND, 0);
      firstDayOfMonthCal.set(Calendar.MILLISECOND, 1);
      isFirstDayOfMonthCalInitialized = true;
    }
    return firstDayOfMonthCal;
  }
  
  /**
   * With synchronisation off, bindings are not pushed into fields; the accessors below read them
   * on demand through valueForBinding.
   */
  public boolean synchronizesVariablesWithBindings() { return false; }
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  /**
   * Falls back in order: the timeZone binding, the default format zone of the current tech's
   * business zone, then the system default.
   */
  public NSTimeZone timeZone() {
    NSTimeZone tz = (NSTimeZone)valueForBinding("timeZone");
    if(tz == null)
      tz = ((Session)session()).currentTech().resolvedBusinessZone().dateTimeFormatter().defaultFormatTimeZone();
    if(tz == null)
      tz = NSTimeZone.defaultTimeZone();
    return tz;
  }
  
  /**
   * The caches must be cleared before calendarType() is read, so that it resolves the binding
   * again for this render. The id is set before _ticketArrayForEvents because eventsForBindings
   * reads id(). For a tech-group calendar with no group chosen, the first group in the session's
   * techGroupArray is used.
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    _weeksInMonth = null;
    _eventsForBindings = null;
    isFirstDayOfMonthCalInitialized = false;
    if(!ignoreBindings) {
      _host = null;
      _calendarType = null;
      _id = null;
      _subscriberId = null;
    }
    if(calendarTech != null && calendarType().equals(CalendarPageGenerator.TECH_CAL)) {
      calendarObject = calendarTech;
      this.setId(MDSDatabaseUtils.primaryKeyForObject(calendarTech));
      this.ticketDG.setObjectArray(_ticketArrayForEvents());
    }
    if(calendarType().equals(CalendarPageGenerator.TECH_GROUP_CAL)) {
      if(calendarTechGroup == null) {
        calendarTechGroup = (TechGroup)(((Session)session()).techGroupArray().objectAtIndex(0));
      }
      calendarObject = calendarTechGroup;
      this.setId(MDSDatabaseUtils.primaryKeyForObject(calendarTechGroup));
      this.ticketDG.setObjectArray(_ticketArrayForEvents());
    }
    if(hasBinding("currentResettableComponent"))
      setValueForBinding(this, "currentResettableComponent");
    if(embedded()) {
      AjaxUtils.addScriptResourceInHead(aContext, aResponse, "Ajax.framework", "prototype.js");
    }
    super.appendToResponse(aResponse, aContext);
    // Cleared after rendering, so an event description appears only in the response that directly
    // follows showEventDescription.
    detailEvent = null;
  }
  
  public boolean showPopup() {
    return calendarType() != null;
  }
  
  private String _host;
  public void setHost(String host) { _host = host; }
  /**
   * Dropping the anchor makes the next firstDayOfMonthCal() start from the current date. The call
   * then shows the calendar again through hideDetail.
   */
  public WOComponent resetComponent() {
    firstDayOfMonthCal = null;
    return hideDetail();
  }
  /**
   * Resolved lazily from the host binding, else from the session preference's link host; the value
   * is cached until appendToResponse clears it.
   */
  public String host() {
    if(_host == null) {
      _host = (String)valueForBinding("host");
      if(_host == null)
        _host = ((Session)session()).aPreference().hostAddressAndPortForLinks();
    }
    return _host;
  }
  
  private Number _subscriberId;
  public void setSubscriberId(Number subscriberId) { _subscriberId = subscriberId; }
  public Number subscriberId() {
    if(_subscriberId == null) {
      _subscriberId = (Number)valueForBinding("subscriberId");
      if(_subscriberId == null)
        _subscriberId = ((Session)session()).aPreference().subscriber().id();
    }
    return _subscriberId;
  }
  
  private Number _id;
  public void setId(Number id) { _id = id; }
  public Number id() {
    if(_id == null) {
      _id = (Number)valueForBinding("id");
      if(_id == null) {
        _id = MDSDatabaseUtils.primaryKeyForObject(((Session)session()).currentTech());
      }
    }
    return _id;
  }
  
  private Number _calendarType;
  public void setCalendarType(Number calendarType) { _calendarType = calendarType; }
  /**
   * Falls back to the tech calendar type when there is no calendarType binding.
   */
  public Number calendarType() {
    if(_calendarType == null) {
      _calendarType = (Number)valueForBinding("calendarType");
      if(_calendarType == null)
        _calendarType = new Integer(CalendarPageGenerator.TECH_CAL); // for tech
    }
    return _calendarType;
  }
  
  public String dayBgColor() {
    if(aDay.isToday)
      return "#2683ff";
    return "#ffffff";
  }
  
  private NSMutableArray<NSMutableArray<Day>> _weeksInMonth = null;
  /**
   * Each row holds seven days, starting at the first visible day. Example: a month starting on
   * Wednesday, with Sunday as the first day of the week, gives curDayIdx -3, so the grid opens on
   * the Sunday three days before the 1st. curDayIdx uses the same offsets as the eventsDict keys.
   */
  public NSMutableArray<NSMutableArray<Day>> weeksInMonth() {
    if(_weeksInMonth == null) {
      Calendar firstDayOfMonthCal = firstDayOfMonthCal();
      int currentMonth = firstDayOfMonthCal.get(Calendar.MONTH);
      int numWeeksInMonth = firstDayOfMonthCal.getActualMaximum(Calendar.WEEK_OF_MONTH);
      // Example: with a minimum of four days in the first week and Monday as the first day of the
      // week, a month starting on Saturday has a two-day first week whose WEEK_OF_MONTH is 0, so
      // one row is added.
      if(firstDayOfMonthCal.get(Calendar.WEEK_OF_MONTH) == 0)
        numWeeksInMonth++; // Don't forget to account for any weeks whose midpoint was in the previous month.
      NSMutableDictionary<String, NSMutableArray<CalendarEvent>> eventsDict = eventsDict();
      int curDayIdx = firstCalendarDayRelativeToFirstOfMonth();
      // Don't modify firstDayOfMonthCal.  Instead, clone it and increase the DATE or DAY_OF_WEEK as appropriate.
      Calendar curDayCal = (Calendar)firstDayOfMonthCal.clone();
      curDayCal.add(Calendar.DATE, curDayIdx);
      NSMutableArray<NSMutableArray<Day>> weeksInMonth = new NSMutableArray(numWeeksInMonth);
      for(int weekIdx = 0; weekIdx < numWeeksInMonth; weekIdx++) {
        NSMutableArray<Day> daysInWeek = new NSMutableArray();
        for(int dayOfWeekIdx = 0; dayOfWeekIdx < 7; dayOfWeekIdx++) {
          Day aDay = new HtmlCalendar.Day();
          aDay.dayOfMonth = new Integer(curDayCal.get(Calendar.DATE));
          aDay.isInCurrentMonth = curDayCal.get(Calendar.MONTH) == currentMonth;
          aDay.dayEvents = (NSArray<CalendarEvent>)eventsDict.objectForKey(String.valueOf(curDayIdx));
          try {
            if(aDay.dayEvents != null) // Sort the events
              aDay.dayEvents = aDay.dayEvents.sortedArrayUsingComparator(new SimpleEvent.Comparator());
          } catch(NSComparator.ComparisonException e) {
            _logger.error("INTERNAL ERROR: Exception while sorting events for day: " + e, e);
          }
          aDay.isToday = _dateIsToday(curDayCal.getTime());
          daysInWeek.addObject(aDay);
          curDayCal.add(Calendar.DATE, 1);
          curDayIdx++;
        }
        weeksInMonth.addObject(daysInWeek);
      }
      _weeksInMonth = weeksInMonth;
    }
    return _weeksInMonth;
  }
  
  public String aDayOfWeekName;
  /** Starting in the upper left corner, the name of the day of the week.  e.g.:
    * SUN, MON, TUE, WED, THU, FRI, SAT
    * or for France, (note that Sunday is now the last day of the week).
    * MON, TUE, WED, THU, FRI, SAT, SUN 
    */
  public NSArray<String> dayOfWeekNames() {
    NSMutableArray<String> weekdayNames = new NSMutableArray();
    DateFormatSymbols dateSymbols = new DateFormatSymbols(this.locale());
    String[] weekdays = dateSymbols.getWeekdays();
    for(int i = 0; i < 7; i++) {
      // getWeekdays is indexed 1 to 7 from Sunday to Saturday. Example: with Monday as first day
      // (2), i=0 gives (0+2-1)%7+1=2 (Monday) and i=6 gives (6+1)%7+1=1 (Sunday).
      int dayIdx = (i + firstDayOfMonthCal().getFirstDayOfWeek() - 1) % 7 + 1;
      weekdayNames.addObject(weekdays[dayIdx]);
    }
    return weekdayNames;
  }
  
  private ULocale locale() {
    return ((Session)session()).currentTech().resolvedBusinessZone().localeObject();
  }
  
  public SimpleEvent detailEvent;
  /**
   * Records the clicked event; the description shows on the next render, then appendToResponse
   * clears it again.
   */
  public WOComponent showEventDescription() {
    detailEvent = anEvent;
    return null;
  }
  
  /**
   * The anchor is always day 1, so adding months never clamps the day. The month grid is rebuilt
   * only at the next appendToResponse.
   */
  public WOComponent goToPreviousMonth() {
    firstDayOfMonthCal().add(Calendar.MONTH, -1);
    return null;
  }
  public WOComponent goToPreviousYear() {
    firstDayOfMonthCal().add(Calendar.YEAR, -1);
    return null;
  }
  
  public WOComponent goToNextMonth() {
    firstDayOfMonthCal().add(Calendar.MONTH, 1);
    return null;
  }
  
  public WOComponent goToNextYear() {
    firstDayOfMonthCal().add(Calendar.YEAR, 1);
    return null;
  }
  
  /**
   * Abbreviated month name in the tech's locale.
   */
  public String monthString() {
    return new SimpleDateFormat("MMM", this.locale()).format(firstDayOfMonthCal());
  }
  
  /**
   * Year of the displayed month, as an int.
   */
  public int yearString() {
    return firstDayOfMonthCal().get(Calendar.YEAR);
  }
  
  /**
   * Sorts all events of this calendar and uses key-value coding to map each one to its
   * eventObject, giving one ticket entry per event, in event order.
   */
  public NSArray<JobTicket> _ticketArrayForEvents() {
    NSArray<CalendarEvent> events = null;
    try {
      events = this.eventsForBindings().sortedArrayUsingComparator(new SimpleEvent.Comparator());
    } catch(NSComparator.ComparisonException e) {
      _logger.error("INTERNAL ERROR: Exception while sorting events for day: " + e, e);
    }
    return (NSArray<JobTicket>)events.valueForKey("eventObject");
  }
  
  /**
   * Each event is filed under every day offset from its start to its end, inclusive, so a
   * multi-day event appears in each cell it spans. Example: for a February grid, an event from 31
   * January to 2 February is filed under "-1", "0" and "1". An event that ends before it starts is
   * filed under no day.
   */
  private NSMutableDictionary<String, NSMutableArray<CalendarEvent>> eventsDict() {
    NSMutableDictionary<String, NSMutableArray<CalendarEvent>> eventsDict = new NSMutableDictionary();
    int curDay, endDay;
    for(Enumeration eventsEnum = this.eventsForBindings().objectEnumerator(); eventsEnum.hasMoreElements(); ) {
      CalendarEvent event = (CalendarEvent)eventsEnum.nextElement();
      for(curDay = (int)daysRelativeToFirstOfMonthForDate(event.startTime()),
        endDay = (int)daysRelativeToFirstOfMonthForDate(event.endTime());
        curDay <= endDay; curDay++) {
        String key = String.valueOf(curDay);
        if(eventsDict.objectForKey(key) == null)
          eventsDict.setObjectForKey(new NSMutableArray(), key);
        ((NSMutableArray)eventsDict.objectForKey(key)).addObject(event);
      }
    }
    return eventsDict;
  }
  
  /** Returns the negated number of days before the first day of the month at which the
    * calendar display starts.  Takes first day of week into account. */
  private int firstCalendarDayRelativeToFirstOfMonth() {
    // Example: with Monday first (2) and a month starting on Sunday (1), 1-2=-1 becomes 6, so six
    // leading days are shown.
    int daysBeforeMonthStarts = firstDayOfMonthCal().get(Calendar.DAY_OF_WEEK) - firstDayOfMonthCal().getFirstDayOfWeek();
    if(daysBeforeMonthStarts < 0)
      daysBeforeMonthStarts += 7;
    return -daysBeforeMonthStarts;
  }
  
  /**
   * Counts whole calendar days in the anchor's zone and ignores time of day. Within one year the
   * DAY_OF_YEAR difference is enough; across years the JULIAN_DAY difference is used, so 30
   * December of the previous year gives -2.
   */
  private long daysRelativeToFirstOfMonthForDate(Date date) {
    Calendar cal = (Calendar)firstDayOfMonthCal().clone();
    cal.setTime(date);
    int dayOfYearAtStartOfMonth = firstDayOfMonthCal().get(Calendar.DAY_OF_YEAR);
    int yearAtStartOfMonth = firstDayOfMonthCal().get(Calendar.YEAR);
    int dayOfYearAtDate = cal.get(Calendar.DAY_OF_YEAR);
    int yearAtDate = cal.get(Calendar.YEAR);
    int daysSinceStartOfMonth;
    if(yearAtDate == yearAtStartOfMonth) {
      daysSinceStartOfMonth = dayOfYearAtDate - dayOfYearAtStartOfMonth;
    } else { // Julian day numbers account for leap years across year boundaries.
      daysSinceStartOfMonth = cal.get(Calendar.JULIAN_DAY) - firstDayOfMonthCal().get(Calendar.JULIAN_DAY);
    }
    return daysSinceStartOfMonth;
  }
  
  /** Caches the events of calendarPageFilteredAccordingToCurrentTechPermissions. */
  private NSArray<CalendarEvent> _eventsForBindings = null;
  /**
   * Built once per render and cleared by appendToResponse. Any generator exception is logged with
   * the id, calendar type and subscriber id, then rethrown unchecked. A null page or null event
   * list becomes an empty array, so callers can enumerate without a null check.
   */
  private NSArray<CalendarEvent> eventsForBindings() {
    if(_eventsForBindings == null) {
      CalendarPageGenerator calendarPageGenerator = new CalendarPageGenerator();
      CalendarPagePublisher page = null;
      try {
        page = (CalendarPagePublisher)calendarPageGenerator.calendarPageFilteredAccordingToCurrentTechPermissions(
          id().intValue(), ((Session)session()).currentTech(), calendarType().intValue(),
          subscriberId().intValue(), host(), this.context(), this.session().defaultEditingContext(),
          false, ((Session)this.session()).translationDict());
      } catch(Exception e) {
        _logger.error("Exception while generating htmlCalendar: " + e, e);
        _logger.error("id() = " + id() + ", calendarType() = " + calendarType() + ", subscriberId() = " + subscriberId());
        if(session() == null)
          _logger.error("session() returned null!");
        throw new RuntimeException(e.toString() + " id() = " + id() + ", calendarType() = " + calendarType() + ", subscriberId() = " + subscriberId(), e);
      }
      _eventsForBindings = (page == null ? null : page.events());
      if(_eventsForBindings == null) {
        _eventsForBindings = new NSArray();
      }
    }
    return _eventsForBindings;
  }
  
  /**
   * Both dates are read through clones of the anchor, so "today" is judged in the calendar's time
   * zone by year, month and day.
   */
  public boolean _dateIsToday(Date date) {
    Calendar todayCal = (Calendar)firstDayOfMonthCal().clone();
    todayCal.setTime(new Date());
    Calendar aDayCal = (Calendar)firstDayOfMonthCal().clone();
    aDayCal.setTime(date);
    return todayCal.get(Calendar.YEAR) == aDayCal.get(Calendar.YEAR) &&
      todayCal.get(Calendar.MONTH) == aDayCal.get(Calendar.MONTH) &&
      todayCal.get(Calendar.DATE) == aDayCal.get(Calendar.DATE);
  }
  
  /**
   * A missing or null embedded binding counts as false.
   */
  public boolean embedded() {
    Boolean embedded = (Boolean)valueForBinding("embedded");
    return embedded == null ? false : embedded.booleanValue();
  }
  
  /**
   * Selects the clicked event's ticket in the display group and hides the calendar; hideDetail
   * shows it again.
   */
  public WOComponent editTicket() {
    aJobTicket = (JobTicket)anEvent.eventObject;
    ticketDG.setSelectedObject(aJobTicket);
    isNew = false;
    showCalendar = false;
    firstView = true;
    return null;
  }
  
  public WOComponent hideDetail() {
    showCalendar = true;
    return null;
  }
}
