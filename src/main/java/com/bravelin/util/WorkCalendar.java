package com.bravelin.util;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimeZone;

import java.util.Date;

import org.apache.log4j.Logger;

/** 
 * A subclass of GregorianCalendar that supplies support functions for business hours & work week.
 * Includes convenience functions to deal with work-only dates e.g. "two work weeks from now".
 * 
 * The values for this bean model a standard time window for normal business hours.  This is typically 9am - 5pm.
 * An error of less than 1 minute may occur when the times repesent times near the upper or lower limit of the day.
 * This is due to the bean using hourOfDay and minutes from that hour, without regard for intra-minute values.
 * "second" values are not used by this bean.
 */
public class WorkCalendar extends GregorianCalendar implements Cloneable {

	// logger
	protected static Logger _logger = LoggerUtils.getLogger(WorkCalendar.class);
	
	/**
	 * Used whenever no work days have been set.
	 */
	private static final NSArray<WorkDay> DEFAULT_WORK_DAYS = new NSArray<WorkDay>(
			new WorkDay[] {
					WorkDay.MONDAY,
					WorkDay.TUESDAY,
					WorkDay.WEDNESDAY,
					WorkDay.THURSDAY,
					WorkDay.FRIDAY
			}
	);
	
	//-- baseline defaults used
	protected int workTimeStartMinute = 540; //-- Start of business hours, in minute-of-day. Default is 9 * 60;
	/**
	 * Stored as given. workTimeEndMinute() adds 1440 when this is at or before the start, so a
	 * 22:00 to 06:00 shift (1320, 360) reads back as 1800.
	 */
	protected int workTimeEndMinute = 1020;  //-- End of business hours, in minute-of-day.  Default is 17 * 60;
	
	private NSArray<WorkDay> _workDays;  
	

	/**
	 * constructor -- calls super()
	 */
	public WorkCalendar() {
		super();
	}

	
	/**
   * @param year
   * @param month
   * @param date
   */
  public WorkCalendar(int year, int month, int date) {
  	super(year, month, date);
  }
  
  
	/**
   * @param year
   * @param month
   * @param date
   * @param hour
   * @param minute
   */
  public WorkCalendar(int year, int month, int date, int hour, int minute) {
  	super(year, month, date, hour, minute);
  }
  
  
	/**
   * @param year
   * @param month
   * @param date
   * @param hour
   * @param minute
   * @param second
   */
  public WorkCalendar(int year, int month, int date, int hour, int minute, int second) {
  	super(year, month, date, hour, minute, second);
  }
  
 
  
  /*
   * @see com.ibm.icu.util.Calendar#setTimeZone(com.ibm.icu.util.TimeZone)   cannot use javadoc link in commented java code
   */
  public void setTimeZone(NSTimeZone tz) {
  	//-- make sure we have a workable calendar oject time zone (which many be different from the server's!) and set it
  	setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(tz));
  	
  	return;
  }

  
  /*
   * @see com.ibm.icu.util.Calendar#setTimeZone(com.ibm.icu.util.TimeZone)   cannot use javadoc link in commented java code
   */
  @Override
  public void setTimeZone(TimeZone tz) {
  	super.setTimeZone(tz);
  	
  	return;
  }


  
  //-----------------  Clone Support ------------------

  /*
   * clone work calendar: a new WorkCalendar with the same time zone, time, work hours and work days
   */
	@Override
	public Object clone()
	{
		// Built from a fresh instance rather than super.clone(). The zone is set before the time,
		// so the same instant is kept and its fields are computed in that zone.
		WorkCalendar cloneCal = new WorkCalendar();
		cloneCal.setTimeZone(this.getTimeZone());
		cloneCal.setTime(this.getTime());
		
		//-- now over write with values from this list
		cloneCal.setWorkTimeStartMinute( this.workTimeStartMinute() );
		// Copies the adjusted end (e.g. 1800). On the clone that is already after the start, so it
		// reads back unchanged.
		cloneCal.setWorkTimeEndMinute( this.workTimeEndMinute() );
		// The clone holds the same work-day array instance as this calendar.
		cloneCal.setWorkDays( this.workDays() );
		
		return cloneCal;
	}

	
  public Calendar cloneAsNonWorkCalendar()
  {
  	// A plain calendar keeping only zone and instant. Work hours and work days are dropped.
  	Calendar cal = new GregorianCalendar();
  	cal.setTimeZone(this.getTimeZone());
  	cal.setTime(this.getTime());
  	
  	return cal;
  }

 
	//-------------------  MISCELLANEOUS  -------------------------
  

	public Date dateForWorkMinutesAhead(int minutes) {
		return calendarForWorkMinutesAhead(minutes).getTime();
	}

	//-- the calFor... methods return a new calendar and do not modify this one
	public WorkCalendar calForWeeksAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		// Adding WEEK_OF_MONTH moves the date by whole weeks; the clone keeps this calendar
		// unchanged.
		endCal.add(Calendar.WEEK_OF_MONTH, number);
		return endCal;
	}

	public WorkCalendar calForMonthsAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.MONTH, number);
		return endCal;
	}

	public WorkCalendar calForYearsAhead(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.YEAR, number);
		return endCal;
	}

	public Date dateForWeeksAhead(int number) {
		return calForWeeksAhead(number).getTime();
	}

	public Date dateForMonthsAhead(int number) {
		return calForMonthsAhead(number).getTime();
	}

	public Date dateForYearsAhead(int number) {
		return calForYearsAhead(number).getTime();
	}

	public Date dateForWorkMinutesBehind(int minutes) {
		return calendarForWorkMinutesBehind(minutes).getTime();
	}

	public WorkCalendar calForWeeksBehind(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.WEEK_OF_MONTH, -number);
		return endCal;
	}

	public WorkCalendar calForMonthsBehind(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.MONTH, -number);
		return endCal;
	}

	public WorkCalendar calForYearsBehind(int number) {
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.add(Calendar.YEAR, -number);
		return endCal;
	}

	public Date dateForWeeksBehind(int number) {
		return calForWeeksBehind(number).getTime();
	}

	public Date dateForMonthsBehind(int number) {
		return calForMonthsBehind(number).getTime();
	}

	public Date dateForYearsBehind(int number) {
		return calForYearsBehind(number).getTime();
	}

	public int minutesInWorkDay() {
		// Uses the adjusted end, so an overnight 1320 to 360 shift gives 480.
		return workTimeEndMinute() - workTimeStartMinute();
	}


	/** @return a calendar instance that represents the number of work minutes (as minutes is our min. resolution) 
	 * from the given start time -- but does NOT modify the current calendar
	 */
	public WorkCalendar calendarForWorkMinutesAhead(int minutesAhead) {
		WorkCalendar newCal = (WorkCalendar)this.clone();

		int minutesToMoveForward;
		
		// Each pass moves onto a work day, then consumes at most the rest of that day. Defaults,
		// Friday 16:00 plus 120: first 60 to 17:00, then on to Monday 09:00, plus 60 gives Monday
		// 10:00.
		while (minutesAhead > 0) {			
			newCal.forwardToNearestWorkDay();
			
			int minutesUntilEndOfWorkDay = newCal.workTimeEndMinute() - newCal.timeOfDayInMinutes();
			
			// if at 5pm, don't go past the rest of this day, but past a full day. Otherwise, end up the following day at 9am
			if (minutesUntilEndOfWorkDay == 0)
				minutesUntilEndOfWorkDay = 1440;
						
			// The 1440 guard above keeps this step from being zero, which would leave the loop
			// count unchanged forever.
			minutesToMoveForward = Math.min(minutesAhead, minutesUntilEndOfWorkDay);
			
			newCal.add(Calendar.MINUTE, minutesToMoveForward);
			
			minutesAhead -= minutesToMoveForward;
		}
		
		return newCal;
	}	


 
	/** 
	 * Create and return a calendar that represents the number of work minutes before this date. Returns a new calendar instance
	 *  -- does NOT modify the current calendar.
	 * @return a calendar instance for the number of work minutes prior to this calendar
	 */
	public WorkCalendar calendarForWorkMinutesBehind(int minutesBehind) {
		WorkCalendar newCal = (WorkCalendar)this.clone();
		
		int minutesToMoveBackward;

		// Mirror of the forward loop. Defaults, Monday 10:00 minus 120: first 60 to 09:00, then
		// back to Friday 17:00, minus 60 gives Friday 16:00.
		while (minutesBehind > 0) {
			newCal.rewindToNearestWorkDay();

			int minutesUntilStartOfWorkDay = newCal.timeOfDayInMinutes() - newCal.workTimeStartMinute();

			//-- if we are at the start of a day, go to the previous day (rewindToNearestDay() does this, but avoid risk).
			if (minutesUntilStartOfWorkDay <= 0)
				minutesUntilStartOfWorkDay += 1440;
			
			minutesToMoveBackward = Math.min(minutesBehind, minutesUntilStartOfWorkDay);
			
			newCal.add(Calendar.MINUTE, -minutesToMoveBackward);
			
			
			minutesBehind -= minutesToMoveBackward;
		}
		
		return newCal;
	}


	public int workTimeStartMinute() {
		return workTimeStartMinute;
	}

	public void setWorkTimeStartMinute(int minute) {
		workTimeStartMinute = minute;
	}

	public void setWorkTimeEndMinute(int minute) {
		workTimeEndMinute = minute;
	}

	/**
	 * End of business hours in minute-of-day; an end at or before the start is taken to be on the next day.
	 */
	public int workTimeEndMinute() {
		// An end at or before the start belongs to the next day: 360 with a start of 1320 becomes
		// 1800.
		int minute = workTimeEndMinute;
		if (minute <= workTimeStartMinute)
			minute += 1440;
		
		return minute;
	}

	public int workDaysInWeek() {
		return workDays().size();
	}


	/**
	 * time of day measured in minutes
	 * @return
	 */
	public int timeOfDayInMinutes()
	{
		//-- setting the work time interval COULD mean that we could have a timepoint calendar item that ends late, like 5am
		// on Tuesday because someone stayed late for an all-nighter. Because a calendar object here can run on into the
		// next day, we should allow due date and reminder date times to run up to this end time.
		
		int minutes = this.get(Calendar.HOUR_OF_DAY) * 60 + this.get(Calendar.MINUTE);  //-- let get() throw exception
				
		//-- use the workTimeEndMinute() since it has logic to deal with 11pm work endings (6am treated as 30 hours, aka. 1800 minutes)
		if (this.workTimeEndMinute() > 1440)
		{
			// For an overnight shift, early hours before the adjusted end count as the previous
			// day's span. End 1800 and time 03:00: 180 < 360, so 180 becomes 1620.
			if (minutes < this.workTimeEndMinute() - 1440) //-- the "-1440" acts to map between a 1- and 2- day time scale	  
			{
				minutes += 1440; //-- add a whole day to get to the next day
			}
		}
		
		return minutes;
	}
	
	
	public long timeInMinutes() {
		return this.getTimeInMillis() / 60000L;
	}

	/**
	 * The value may exceed 1439. With the default lenient calendar, 1800 sets hour 30, which is
	 * 06:00 on the next day. Seconds and millis are cleared so that times compare on whole
	 * minutes.
	 */
	public void setTimeOfDayInMinutes(int minutes) {
		set(Calendar.HOUR_OF_DAY, minutes / 60);
		set(Calendar.MINUTE, minutes % 60);
		set(Calendar.SECOND, 0);
		set(Calendar.MILLISECOND, 0);
	}
	


	/**
	 * If we are outside work hours or on a non-working day, then move forward to the start of the nearest working day.
	 */
	public void forwardToNearestWorkDay()
	{
		boolean needAdjustTimeOfDay = false;

		//-- if past the end of the day, then we should start at some point on next day
		int timeOfDayInMinutes = timeOfDayInMinutes();
		int workTimeStartMinute = workTimeStartMinute();
		
		//-- if we're past the end of the day, increment gotoDate 1 day and set time of day
		if (timeOfDayInMinutes >= workTimeEndMinute())
		{
			// Moves one day forward; the day check below may then move further.
			add(Calendar.DAY_OF_WEEK, 1);
			needAdjustTimeOfDay = true;
		}
		//-- on the other hand, if we're on a day that's before the start of the work hours, then adjust the time, but no need to adjust the day
		else if (timeOfDayInMinutes < workTimeStartMinute)
		{
			needAdjustTimeOfDay = true;
		}
		
		//-- next, make sure this day is a working day
		if (MDSUtils.isEmptyOrNullArray(workDays()))
			throw new IllegalStateException("Work calendar must have at least one work day selected.");
		
		// Any listed day recurs within a week, so with a non-empty list the loop ends after at
		// most six steps.
		int currentDay = get(Calendar.DAY_OF_WEEK);
		WorkDay workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay);
		
		while (! workDays().contains(workDay)) {
			add(Calendar.DAY_OF_YEAR, 1); //-- move forward one day
			needAdjustTimeOfDay = true;
			
			currentDay = get(Calendar.DAY_OF_WEEK);
			workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay); //-- get the new work day 
		}
		
		//-- needAdjustTimeOfDay would have been true if we moved off a week day or adjusted the min or hrs
		if (needAdjustTimeOfDay)
			setTimeOfDayInMinutes(workTimeStartMinute);
		

		
		return;
	}
		
	
	/** If we are outside work hours or on a non-working day, then move backward to the close-of-work moment on the nearest working day.
	 */
	public void rewindToNearestWorkDay()	{
		boolean needAdjustTimeOfDay = false;
		
		//-- if at or before the start of a day, then we should end at some point on the previous day
		int timeOfDayInMinutes = timeOfDayInMinutes();
		// Cached as the adjusted value, so an overnight close is set as, for example, 1800, which
		// rolls into the next morning.
		int workTimeEndMinute = workTimeEndMinute();
		
		//-- if we're at or before the start of the day, decrement 1 day and set time of day
		if (timeOfDayInMinutes <= workTimeStartMinute)
		{
			// Exactly the start minute counts as before work, so 09:00 rewinds to the previous
			// work day's close. The forward method treats exactly the end minute the same way.
			add(Calendar.DAY_OF_WEEK, -1);
			needAdjustTimeOfDay = true;
		}
		//-- on the other hand, if we're on a day that's after the end of the work hours, then adjust the time, but no need to adjust the day
		else if (timeOfDayInMinutes > workTimeEndMinute)
		{
			needAdjustTimeOfDay = true;
		}
		
		//-- next, make sure this day is a working day
		if (MDSUtils.isEmptyOrNullArray(workDays()))
			throw new IllegalStateException("Work calendar must have at least one work day selected.");
		
		int currentDay = get(Calendar.DAY_OF_WEEK);
		WorkDay workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay);
		
		while (! workDays().contains(workDay)) {
			add(Calendar.DAY_OF_YEAR, -1); //-- move back one day
			needAdjustTimeOfDay = true;
			
			currentDay = get(Calendar.DAY_OF_WEEK);
			workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay); //-- get the new work day 
		}
		
		//-- needAdjustTimeOfDay would have been true if we moved off a week day or adjusted the min or hrs
		if (needAdjustTimeOfDay)
			setTimeOfDayInMinutes(workTimeEndMinute);
		
		
		return;
	}
	
	
	/** 
	 * @param otherDay to compare to this calendar day.  
	 *       NB -- must be set to proper time zone.
	 *       
	 * @return true if the year/month/day of the local calendar matches that of the other Date
	 */
	public boolean isInSameDayAsDate(Date otherDay) {
		//-- create local calendar
		Calendar otherDayCal = new GregorianCalendar();
		otherDayCal.setTime(otherDay);
		// Setting the zone after the time keeps the instant and recomputes the day fields in this
		// calendar's zone.
		otherDayCal.setTimeZone(this.getTimeZone()); //-- set to same TZ as the receiver
		
		return get(Calendar.YEAR) == otherDayCal.get(Calendar.YEAR)
				&&
			 get(Calendar.MONTH) == otherDayCal.get(Calendar.MONTH)
			 	&&
			 get(Calendar.DAY_OF_MONTH) == otherDayCal.get(Calendar.DAY_OF_MONTH);				
	}
	
	
	/**
	 * @param otherDay to compare to this calendar week.
	 *        -- Set the time zone first, this is used for doing week comparison.
	 * @return
	 */
	public boolean isInSameWeekAsDate(Date otherDay) {
		// The week is the half-open range from Monday 00:00 up to, but not including, the next
		// Monday 00:00, in this calendar's zone.
		boolean isInSameWeek = false;
		
		WorkCalendar weekStartCal = new WorkCalendar();
		weekStartCal.setTimeZone( this.getTimeZone() );
		weekStartCal.setTime( this.getTime() );
		//-- special handling for Sunday
		if (weekStartCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			weekStartCal.add(Calendar.DAY_OF_WEEK, -7);
		//-- go back to last Monday
		weekStartCal.add(Calendar.DAY_OF_WEEK, -weekStartCal.get(Calendar.DAY_OF_WEEK) + 2);
		//-- clear time
		weekStartCal.setTimeOfDayInMinutes(0);

		
		WorkCalendar weekEndCal = new WorkCalendar();
		weekEndCal.setTimeZone( this.getTimeZone() );
		weekEndCal.setTime( weekStartCal.getTime() );
		weekEndCal.add(Calendar.DAY_OF_WEEK, 7); //-- go one week ahead - always Monday at midnight
					
		WorkCalendar otherDayCal = new WorkCalendar();
		otherDayCal.setTime(otherDay);
		otherDayCal.setTimeZone(this.getTimeZone()); //-- set to same TZ as the receiver
		
		//-- now compare the two days
		if (otherDayCal.timeInMinutes() >= weekStartCal.timeInMinutes()
				&&
			 otherDayCal.timeInMinutes() < weekEndCal.timeInMinutes())
			isInSameWeek = true;

		return isInSameWeek;
	}
	
	
	/**
	 * If given a minute, return value is in <code>HOUR:MINUTE</code> format.
	 */
	public String timeOfDayStringForMinute(long minute)
	{
		// Hours are not wrapped: 545 gives "9:05" and 1800 gives "30:00".
		int hr = (int)(minute / 60);
		int min = (int)(minute % 60);
		
		return hr + ":" + (min < 10 ? "0" : "") + min;
	}
	
	

	/** Returns the integer value of # of minutes of work time that is elapsed between startdate and the current calendar.
	 * 
	 * @param startDate -- must not be after current calendar date
	 * @return -- number of minutes (an execution time) or 0 if argument is null
	 */
	public long minutesOfWorkTimeAfterDate(Date startDate) {
		// A null start gives 0 work minutes.
		if (startDate == null)
			return 0;

		// The clone keeps this calendar's zone, work hours and work days, so only the instant
		// differs.
		WorkCalendar startCal = (WorkCalendar)this.clone();
		startCal.setTime(startDate);
		
		return startCal.minutesOfWorkTimeUntilDate(this.getTime());
	}

	
	/** Returns the integer value of # of minutes of work time that is elapsed 
	 * between the current calendar and the given end date.
	 * 
	 * @param endDate -- must not be before start date
	 * @return -- number of minutes (an execution time) or 0 if argument is null
	 */
	public long minutesOfWorkTimeUntilDate(final Date endDate)	{
		if (endDate == null)
			return 0;
		
		boolean debug = false;
		_logger.debug("Calculating minutes of work time");
		_logger.debug("  from " + this);
		
		//-- create a calendar object for the end date
		WorkCalendar toCal = new WorkCalendar();
		toCal.setTimeZone( this.getTimeZone() );
		toCal.setTime(endDate);
		toCal.setWorkDays( this.workDays() );
		
		_logger.debug("    to " + toCal);
		_logger.debug("  Work Days: " + this.workDays());
		_logger.debug("  Business hours are from " + timeOfDayStringForMinute(this.workTimeStartMinute()) + " to " + timeOfDayStringForMinute(this.workTimeEndMinute()));
		_logger.debug("");
		
		//-- create cals to accurately track the # of possible work minutes - make sure start is before end  
		WorkCalendar startCal = (WorkCalendar)this.clone();
		// Start moves forward and end moves back, so both sit within work hours on work days
		// before they are compared.
		startCal.forwardToNearestWorkDay();
		
		//-- the "to" date might be clear into the next week (or month), so move it back onto a work day
		WorkCalendar endCal = (WorkCalendar)this.clone();
		endCal.setTime(endDate);
		endCal.rewindToNearestWorkDay();
		
		//-- if our "end" point is before our "start" point then we know there's no time possible here
		if (endCal.before(startCal))
			return 0;
		
		// Both points are on the same calendar day, so the result is their plain minute
		// difference.
		if(startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR) 
				&& 
			startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) )
		{
      // NB TODO (?): no minutes are subtracted (lost) when a break out of work e.g. from 12pm until 1pm is skipped in the time calc
			int totalTime = endCal.getMinuteOfDay() - startCal.getMinuteOfDay();

			return totalTime;
		}

		
		//-- create anchor points and work times (for now just the minutes within the days)
		int minutesInFirstWorkDay = workMinutesInFirstWorkDay(startCal);
		// With defaults, Friday 15:00 to Tuesday 11:00: first day 1020 - 900 = 120, last day 660 -
		// 540 = 120, one full day (Monday) 480, total 720.
		int minutesInLastWorkDay = workMinutesInLastWorkDay(endCal);
		
		//-- count the full work days in between
		int numberOfFullWorkDays = fullWorkDayBetweenDates(startCal, endCal);
		int minutesInDay = this.minutesInWorkDay();
		
		//-- now get total
		int totalWorkMinutes = minutesInFirstWorkDay
			+ 
		 (numberOfFullWorkDays * minutesInDay)
			+ 
		 minutesInLastWorkDay;

		return totalWorkMinutes;
	}


	/**
	 * @param startCal
	 * @return
	 */
	private int workMinutesInFirstWorkDay(WorkCalendar startCal)
	{
		//-- minutes in this day are endofday minus this cal minute
		int workTimeEndMin = workTimeEndMinute();
		int minuteOfDay = startCal.getMinuteOfDay();
		
		return workTimeEndMin - minuteOfDay;
	}


	/**
	 * @param endCal
	 * @return
	 */
	private int workMinutesInLastWorkDay(WorkCalendar endCal)
	{
		// minutes in last day are cal minute minus start day minute
		return endCal.getMinuteOfDay() - workTimeStartMinute();
	}


	/** Find the number of full work days between the start and end dates.
	 * 
	 * @param startCal
	 * @param endCal

	 * @return
	 */
	private int fullWorkDayBetweenDates(WorkCalendar startCal, WorkCalendar endCal) {
		// Counts work days strictly between the two dates; the partial first and last days are
		// added separately by the caller.
		WorkCalendar cal = (WorkCalendar)startCal.clone();
		//-- start at next day, and count the days strictly before the end day
		cal.add(Calendar.DAY_OF_YEAR, 1);
		int currentDay = cal.get(Calendar.DAY_OF_WEEK);
		WorkDay workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay);
		int endDay = endCal.get(Calendar.DAY_OF_YEAR);
		int endYear = endCal.get(Calendar.YEAR); //-- compare year too, so spans across a year change are counted
		
		int fullDayCount = 0;
		
		// The year is compared as well as the day, because DAY_OF_YEAR restarts at 1 each year.
		while (cal.get(Calendar.YEAR) < endYear
				||
					 (cal.get(Calendar.YEAR) == endYear 
					  && 
					  cal.get(Calendar.DAY_OF_YEAR) < endDay)
					  )
		{
			if (workDays().contains(workDay))
			{
				fullDayCount++;
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			currentDay = cal.get(Calendar.DAY_OF_WEEK);
			workDay = WorkDay.workDayForJavaCalendarWeekDay(currentDay);
		}
		
		return fullDayCount;
	}
	
	
	
	/** Adjust the start and end calendars with respect to the work hours.
	 * @param startCal
	 * @param endCal
	 */
	private void adjustToBeWithinWorkHours(WorkCalendar startCal, WorkCalendar endCal) {
		//-- adjust the start if it's before work hours
		if (startCal.getMinuteOfDay() < workTimeStartMinute())
			startCal.setMinuteOfDay(workTimeEndMinute());

		//-- if the end is after work hours, we change it to the end of work hours
		if (endCal.getMinuteOfDay() > workTimeEndMinute())
			endCal.setMinuteOfDay(workTimeEndMinute());

		return;
	}



	/**
	 * 
	 * @return
	 */
	public int getMinuteOfDay()
	{
		// Always 0 to 1439, with no overnight shift, unlike timeOfDayInMinutes().
		int hour = get(Calendar.HOUR_OF_DAY);
		int minuteOfHour = get(Calendar.MINUTE);
		int minuteOfDay = hour * 60 + minuteOfHour;
		
		return minuteOfDay;
	}
	
	
	/**
	 * 
	 * @param minuteOfDay
	 */
	public void setMinuteOfDay(int minuteOfDay)
	{
		// Unlike setTimeOfDayInMinutes(), this leaves seconds and millis as they are.
		int hour = minuteOfDay / 60;
		int minuteOfHour = minuteOfDay % 60;
		
		set(Calendar.HOUR_OF_DAY, hour);
		set(Calendar.MINUTE, minuteOfHour);
		
		return;
	}
	

	/**
	 * :10 = 10 mins, 1:30 = 1 hr 30 mins
	 * 
	 * @param minutesElapsed
	 * @return
	 */
	public String minutesToPrettyString(long minutesElapsed)
	{
		// 10 gives ":10", 90 gives "1:30"; hours are not padded and not wrapped.
		int hours = (int)(minutesElapsed / 60);
		int minutes = (int)(minutesElapsed % 60);
		
		String openTime = "";
		
		if(hours > 0)
		{
			openTime = hours + ":" + (minutes < 10 ? "0" : "") + minutes;
		}
		else
		{
			openTime = ":" + (minutes < 10 ? "0" : "") + minutes;
		}
		
		return openTime;
	}
	
	
	/** Implement string representation of this calendar day.
	 */
	@Override
	public String toString()
	{
		// MONTH is zero-based, hence +1. Minutes and seconds are not zero-padded.
		return get(Calendar.YEAR) + "/" + (get(Calendar.MONTH)+1 ) + "/" + get(Calendar.DAY_OF_MONTH) + " " + get(Calendar.HOUR_OF_DAY) + ":" + get(Calendar.MINUTE) + ":" + get(Calendar.SECOND);
	}


	//  WORK WEEK / DAYS
	
	
	
	public static enum WorkDay {
		/**
		 * Each value holds the matching Calendar.DAY_OF_WEEK constant. toString() returns the
		 * short name, so a logged list shows e.g. "M".
		 */
		SUNDAY(Calendar.SUNDAY, "Su"), 
		MONDAY(Calendar.MONDAY, "M"), 
		TUESDAY(Calendar.TUESDAY, "Tu"), 
		WEDNESDAY(Calendar.WEDNESDAY, "W"), 
		THURSDAY(Calendar.THURSDAY, "Th"), 
		FRIDAY(Calendar.FRIDAY, "F"), 
		SATURDAY(Calendar.SATURDAY, "Sa");
		

		//-- instance vars
		public int javaCalendarMapping;
		public String shortDisplayName;


		WorkDay(int javaCalendarMapping, String shortDisplayName) {
			this.javaCalendarMapping = javaCalendarMapping;
			this.shortDisplayName = shortDisplayName;
		}

		
		/*
		 * return work day equivalent for a given Calendar.DAY_OF_WEEK
		 */
		public static WorkDay workDayForJavaCalendarWeekDay(int javaCalendarMapping) {
			WorkDay workDay;
			
			// Anything other than SUNDAY through SATURDAY is rejected.
			switch (javaCalendarMapping) {
			case Calendar.SUNDAY:
				workDay = SUNDAY;
				break;
				
			case Calendar.MONDAY:
				workDay = MONDAY;
				break;
				
			case Calendar.TUESDAY:
				workDay = TUESDAY;
				break;

			case Calendar.WEDNESDAY:
				workDay = WEDNESDAY;
				break;

			case Calendar.THURSDAY:
				workDay = THURSDAY;
				break;
				
			case Calendar.FRIDAY:
				workDay = FRIDAY;
				break;
				
			case Calendar.SATURDAY:
				workDay = SATURDAY;
				break;
				
			default:
				throw new IllegalArgumentException("Illegal Day of Week: " + javaCalendarMapping);
			}
			
			return workDay;
		}

		/* 
		 * return short display name
		 *
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			return this.shortDisplayName;
		}
		
	}

	
	/**
	 * 
	 * @param workDays
	 */
	public void setWorkDays(NSArray<WorkDay> workDays) {
		_workDays = workDays;
	}
	
	public NSArray<WorkDay> workDays() {
		// Lazily falls back to the shared Monday to Friday array.
		if (_workDays == null)
			_workDays = DEFAULT_WORK_DAYS;
		
		return _workDays;
	}
	
	
	public void setIncludeWeekends(boolean includeWeekends) {
		// Either way a new array is installed, replacing any custom work-day list.
		if (includeWeekends)
			setWorkDays( new NSArray<WorkDay>(
					new WorkDay[] {
							WorkDay.SUNDAY,
							WorkDay.MONDAY,
							WorkDay.TUESDAY,
							WorkDay.WEDNESDAY,
							WorkDay.THURSDAY,
							WorkDay.FRIDAY,
							WorkDay.SATURDAY
					}
			) );
		else
			setWorkDays( new NSArray<WorkDay>(
					new WorkDay[] {
							WorkDay.MONDAY,
							WorkDay.TUESDAY,
							WorkDay.WEDNESDAY,
							WorkDay.THURSDAY,
							WorkDay.FRIDAY
					}
			) );
	}
	
	
}
