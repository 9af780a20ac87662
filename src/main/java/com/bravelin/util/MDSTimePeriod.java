package com.bravelin.util;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Represents a length of time: an amount of some unit (MINUTES, HOURS, DAYS,
 * WEEKS, MONTHS or YEARS).<br><br>
 * Can also be "never", which is represented by a NEVER (or null) amount.
 */
public class MDSTimePeriod implements Serializable, Cloneable {
    private static transient Logger _logger = LoggerUtils.getLogger(MDSTimePeriod.class);
	private static final long serialVersionUID = 5670940709304933437L;

    public static final transient Integer NEVER = new Integer(-1);
    public static final transient Integer HOURS = new Integer(1);
    public static final transient Integer DAYS = new Integer(2);
    public static final transient Integer WEEKS = new Integer(3);
    public static final transient Integer MONTHS = new Integer(4);
    public static final transient Integer MINUTES = new Integer(5);
    public static final transient Integer YEARS = new Integer(6);

    /**
     * Enum listing the possible units. Maps between the stored integer
     * values and a more useable enum value. The order of the values matters
     * for determining if any one unit is greater than another (see
     * unitsGreaterThanUnit(), nextHigherUnit() and nextLowerUnit()).
     * maxAmountBeforeOverflow is the number of this unit that make up one
     * of the next higher unit.
     */
    public static enum Unit {
        MINUTES(MDSTimePeriod.MINUTES, 60),
        HOURS(MDSTimePeriod.HOURS, 24),
        DAYS(MDSTimePeriod.DAYS, 7),
        /**
         * Weeks per month: 365 / 12 / 7 = 4.3452...
         */
        WEEKS(MDSTimePeriod.WEEKS, 4.345238095238096),
        MONTHS(MDSTimePeriod.MONTHS, 12),
        /**
         * MAX_VALUE stops the higher-synonym search from stepping past YEARS into NEVER for any
         * smaller amount.
         */
        YEARS(MDSTimePeriod.YEARS, Integer.MAX_VALUE),
        NEVER(MDSTimePeriod.NEVER, 0);
        
        public Integer storableValue;
        public double maxAmountBeforeOverflow;
        
        Unit(Integer v, double maxAmount) {
            storableValue = v;
            maxAmountBeforeOverflow = maxAmount;
        }
        
        public static NSArray<Unit> unitsGreaterThanUnit(Unit u) {
            Unit allUnits[] = values();
            // The end index is exclusive, so NEVER, the last constant, is always left out. MINUTES
            // yields HOURS through YEARS, and YEARS yields an empty array.
            return new NSArray(ArrayUtils.subarray(allUnits, u.ordinal()+1, allUnits.length-1));
        }
        
        public static NSArray<Unit> unitsLessThanUnit(Unit u) {
            Unit allUnits[] = values();
            // This returns every unit declared before u. MINUTES yields an empty array, and NEVER
            // yields all six real units.
            return new NSArray(ArrayUtils.subarray(allUnits, 0, u.ordinal()));
        }
        
        public static Unit unitForStorableValue(Integer value) {
            if (value == null) { return NEVER; }
            Unit u;
            if (MINUTES.storableValue.equals(value)) {
                u = MINUTES;
            } else if (HOURS.storableValue.equals(value)) {
                u = HOURS;
            } else if (DAYS.storableValue.equals(value)) {
                u = DAYS;
            } else if (WEEKS.storableValue.equals(value)) {
                u = WEEKS;
            } else if (MONTHS.storableValue.equals(value)) {
                u = MONTHS;
            } else if (YEARS.storableValue.equals(value)) {
                u = YEARS;
            } else if (NEVER.storableValue.equals(value)) {
                u = NEVER;
            } else {
                throw new IllegalArgumentException("Unrecognized Unit value: '" + value + "'");
            }
            return u;
        }
        
        private Unit nextHigherUnit() {
            int i = this.ordinal();
            Unit u;
            // The next higher unit after YEARS is NEVER; only NEVER returns null.
            if (i < Unit.values().length - 1) { u = Unit.values()[i+1]; }
            else { u = null; }
            return u;
        }
        
        public Unit nextLowerUnit() {
            int i = this.ordinal();
            Unit u;
            // MINUTES returns null, and the next lower unit below NEVER is YEARS.
            if (i > 0) { u = Unit.values()[i-1]; }
            else { u = null; }
            return u;
        }
        
    }    
    
    /**
     * Direction only matters for WEEKS, MONTHS and YEARS; smaller units give the same count either
     * way.
     */
    public static final transient int FORWARD = 1;
    public static final transient int BACKWARD = 2;
    
    /**
     * 0 uses the work calendar for every unit, 1 uses it only for minutes, hours and days, and 2
     * never uses it.
     */
    public static final transient int MODE_USE_WORK_CALENDAR_FOR_MINUTES_HOURS_AND_DAYS_ONLY = 1;
    public static final transient int MODE_USE_WORK_CALENDAR_FOR_ALL_UNITS = 0;
    public static final transient int MODE_DO_NOT_USE_WORK_CALENDAR = 2;
    
    private Integer _amount;  // number of _units represented by this object
    private Integer _unit;    // HOURS, DAYS, NEVER, etc
    private Double _amountDouble; // if set, our amount is a double, otherwise use _amount
    
    /**
     * A new period is never, with HOURS as its unit.
     */
    public MDSTimePeriod() {
        super();
        setAmount(NEVER);
        setUnit(HOURS);                     
    }
    
    /**
     * This one instance is shared, so calling a setter on it changes what every later never() call
     * returns.
     */
    private static final transient MDSTimePeriod NEVER_PERIOD = new MDSTimePeriod();
    public static MDSTimePeriod never() {  return NEVER_PERIOD; }
    
    public MDSTimePeriod(Integer amt, Integer unit) {
        super();
        setAmount(amt);
        setUnit(unit);
    }
    
    public MDSTimePeriod(Integer amt, Unit u) {
        this(amt, u.storableValue);
        _unitObj = u;
    }
    
    public MDSTimePeriod(Double amt, Unit u) {
        setAmountDouble(amt);
        // The integer amount is the rounded double, so 4.6 gives 5 while amountDouble() keeps 4.6.
        setAmount((int)Math.round(amt));
        setUnit(u.storableValue);
        _unitObj = u;
    }
    
    public Object clone() {       
        // Only the amount and unit are copied, so the clone's amountDouble() is the rounded
        // integer.
        return new MDSTimePeriod(amount(), unit());
    }
    
    public boolean equals(Object other) {
    	if (other == null || !(other instanceof MDSTimePeriod)) { return false; }
    	MDSTimePeriod otherTimePeriod = (MDSTimePeriod)other;
    	// Only the integer amount and unit are compared, so 1.4 wks and 1.2 wks are equal because
    	// both round to 1.
    	return (ObjectUtils.equals(this.amount(),otherTimePeriod.amount()) && ObjectUtils.equals(this.unit(),otherTimePeriod.unit()));
    }
    
    public int hashCode() {
        return 31 * amount().hashCode() + (unit() == null ? 0 : unit().hashCode());
    }
    
    public Integer amount() { return _amount == null ? NEVER : _amount; }
    
    public Double amountDouble() {
        return _amountDouble == null ? (double)amount().intValue() : _amountDouble.doubleValue();
    }

    public Integer unit() {
        // Only a never period gets its unit filled in here. A non-never period with a null unit
        // keeps returning null.
        if (isNever() && _unit == null) { 
            _unit = defaultUnit();
        }
        return _unit; 
    }
    public static Integer defaultUnit() { return HOURS; }
    
    private MDSTimePeriod.Unit _unitObj = null;
    public MDSTimePeriod.Unit unitObj() {
        if (_unitObj == null) {
            _unitObj = MDSTimePeriod.Unit.unitForStorableValue(unit());
        }
        return _unitObj;    
    }
    
    /**
     * Null is stored as NEVER, so amount() never yields null and passing null makes the period
     * never.
     */
    public void setAmount(Integer amount) { _amount = amount == null ? NEVER : amount; }
    public void setAmountDouble(Double amountDbl) { _amountDouble = amountDbl == null ? (double)NEVER.intValue() : amountDbl; }
    public void setUnit(Integer unit) { _unit = unit; _unitObj=null; }
    
    /**
     * Any period with an amount of -1 is never, whatever its unit; other negative amounts are not.
     */
    public boolean isNever() { return amount().equals(NEVER); }
    
    public String unitString() {
        // Singular only for exactly 1, so 0 gives "0 hrs".
        boolean isSingular = new Integer(1).equals(amount());
        String timeUnitString = "";
        if (isNever()) { timeUnitString = ""; }
        else if (unit() == null) { timeUnitString = "hrs"; }
        else if (MINUTES.equals(unit())) { timeUnitString = isSingular ? "min" : "mins"; }
        else if (HOURS.equals(unit())) { timeUnitString = isSingular ? "hr" : "hrs"; }
        else if (DAYS.equals(unit())) { timeUnitString = isSingular ? "day" : "days"; }
        else if (WEEKS.equals(unit())) { timeUnitString = isSingular ? "wk" : "wks"; }
        else if (MONTHS.equals(unit())) { timeUnitString = isSingular ? "month" : "months"; }
        else if (YEARS.equals(unit())) { timeUnitString = isSingular ? "year" : "years"; }
        else { 
            throw new IllegalStateException("Unit id " + unit() + " not recognized.");
        }
        return timeUnitString;

    }
    
    /**
     * @return True only if the unit is minutes, hour, or day. False for units
     * larger than days (including never).
     */
    public boolean isUnitMinuteHourOrDay() { 
        return MINUTES.equals(unit()) || HOURS.equals(unit()) || DAYS.equals(unit()); 
    }
    
    public String toString() { 
        String desc;
        if (isNever()) {
            desc = "Never";
        } else {
            desc = "" + amount() + " " + unitString();        
        }
        return desc;
    }
    
    public int inMinutes() {
        // uses a full (non-work) calendar
        return this.convertedToUnit(MDSTimePeriod.MINUTES, new GregorianCalendar()).amount();
    }
    
    public MDSTimePeriod convertedToUnit(Integer toUnit, Calendar cal) {
        return ((MDSTimePeriod)this.clone()).convertedToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
    }
    
    public MDSTimePeriod convertedToUnit(Integer toUnit, Calendar cal, int roundingMode) {
        MDSTimePeriod converted = (MDSTimePeriod)this.clone();
        converted.convertToUnit(toUnit, cal, roundingMode);
        return converted;
    }

    public void convertToUnit(Integer toUnit, Calendar cal) {
        this.convertToUnit(toUnit, cal, BigDecimal.ROUND_HALF_UP);
    }
    
    /**
     * Converts this timePeriod to the specified unit. The calendar is used
     * to calculate the corresponding number of minutes. If it is a
     * WorkCalendar instance, its work day and work week settings are used,
     * otherwise the full calendar (including weekends) is used.
     * @param toUnit Unit to convert to
     * @param cal Specifies the min/hour/day settings to use.
     * @param roundingMode one of the BigDecimal.ROUND_* constants
     */ 
    public void convertToUnit(Integer toUnit, Calendar cal, int roundingMode) {
        WorkCalendar workCal = cal instanceof WorkCalendar ? (WorkCalendar)cal : null;
        // This returns before toUnit is validated, so an unrecognized unit is not rejected when
        // the period is never or already in that unit.
        if (isNever() || unit().equals(toUnit)) { return; }
        BigDecimal conversion = null;
        if (MINUTES.equals(toUnit)) { conversion = new BigDecimal(1); }
        else if (HOURS.equals(toUnit)) { conversion = new BigDecimal(60); }
        else if (DAYS.equals(toUnit)) {
            if (cal instanceof WorkCalendar) {
                conversion = new BigDecimal(workCal.minutesInWorkDay());
            } else {
                conversion = new BigDecimal(60*24); // use full day, w/o ignoring weekends, holidays, etc                
            }
        }
        else if (WEEKS.equals(toUnit)) { 
            if (cal instanceof WorkCalendar) {
                conversion = new BigDecimal(workCal.minutesInWorkDay()*workCal.workDaysInWeek());
            } else {
                conversion = new BigDecimal(60*24*7); // use full week, w/o ignoring weekends, etc
            }
        }
        else if (MONTHS.equals(toUnit)) { 
            if (cal instanceof WorkCalendar) {
                // Here a month counts as the average weeks per month (Unit.WEEKS), about 4.345
                // weeks.
                conversion = new BigDecimal(workCal.minutesInWorkDay()*workCal.workDaysInWeek()*Unit.WEEKS.maxAmountBeforeOverflow);
            } else {
                conversion = new BigDecimal(60*24*7*Unit.WEEKS.maxAmountBeforeOverflow); // use average full weeks per month, w/o ignoring weekends, etc
            }            
        }
        else if (YEARS.equals(toUnit)) { 
            if (cal instanceof WorkCalendar) {
                conversion = new BigDecimal(workCal.minutesInWorkDay()*workCal.workDaysInWeek()*52.177457); 
            } else {
                // 52.177457 weeks × 7 ≈ 365.24 days. A fractional divisor is fine because the
                // result's scale comes from the dividend.
                conversion = new BigDecimal(60*24*7*52.177457); // about 365 days
            }
        }
        else { 
            throw new IllegalArgumentException("Attempt to convert to unrecognized unit type '" + toUnit + "'");
        }
        // Minutes are measured forward from the calendar's date. On a plain calendar, MONTHS and
        // YEARS therefore convert differently depending on that date.
        double minutes = minutesFromCalendarDate(cal);
        // divide(divisor, roundingMode) keeps the dividend's scale, which is 0 for this
        // whole-number minute count, so the rounding mode decides the integer amount. For example,
        // 90 minutes to HOURS is 1.5, which gives 2 with ROUND_HALF_UP and 1 with ROUND_DOWN.
        setAmount(new Integer(new BigDecimal(minutes).divide(conversion, roundingMode).intValue()));
        setUnit(toUnit);
    }
    
    /** Returns a time this period represents, starting from the current date and time */
    public NSTimestamp timeFromNow() {
        return timeFromDate(new NSTimestamp());
    }
    
    /**
     * Given a calendar, will first compute the exact time this period before the
     * date represented by the specified calendar, then move it back to the
     * beginning of the unit it falls in (e.g. the start of the day for DAYS).
     * @param cal 
     * @return The rounded time, or DistantPast if this is never.
     */
    public NSTimestamp timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(Calendar cal) {
        // This is computed before the never check. For a never period it is DistantPast and is
        // used only in the log line.
        NSTimestamp t = this.timeBeforeCalendarDate(cal);
        // A clone is used so the caller's calendar is not moved.
        Calendar normalizedCal = (Calendar)cal.clone();
        normalizedCal.setTime(t);
        NSTimestamp d;
        if (isNever()) {
            d = NSTimestamp.DistantPast;
        } else {
            if (unit() == null) {// do nothing            
            } else if (MINUTES.equals(unit())) {
                normalizedCal.set(Calendar.SECOND, 0);
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else if (HOURS.equals(unit())) {
                normalizedCal.set(Calendar.MINUTE, 0);
                normalizedCal.set(Calendar.SECOND, 0);                
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else if (DAYS.equals(unit())) {
                normalizedCal.set(Calendar.HOUR_OF_DAY, 0);
                normalizedCal.set(Calendar.MINUTE, 0);
                normalizedCal.set(Calendar.SECOND, 0);
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else if (WEEKS.equals(unit())) {
                // The calendar's own first day of the week is used.
                normalizedCal.set(Calendar.DAY_OF_WEEK, normalizedCal.getFirstDayOfWeek()); // first day.
                normalizedCal.set(Calendar.HOUR_OF_DAY, 0);
                normalizedCal.set(Calendar.MINUTE, 0);
                normalizedCal.set(Calendar.SECOND, 0);                
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else if (MONTHS.equals(unit())) {
                normalizedCal.set(Calendar.DAY_OF_MONTH,1);
                normalizedCal.set(Calendar.HOUR_OF_DAY,0);
                normalizedCal.set(Calendar.MINUTE, 0);
                normalizedCal.set(Calendar.SECOND, 0);                
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else if (YEARS.equals(unit())) {
                normalizedCal.set(Calendar.DAY_OF_YEAR, 1);
                normalizedCal.set(Calendar.HOUR_OF_DAY,0);
                normalizedCal.set(Calendar.MINUTE, 0);
                normalizedCal.set(Calendar.SECOND, 0);                
                normalizedCal.set(Calendar.MILLISECOND, 0);
            } else { 
                throw new IllegalStateException("Unit id " + unit() + " not recognized.");
            }
            d = new NSTimestamp(normalizedCal.getTime());
        }
        
        _logger.debug("MDSTimePeriod.timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(): Rounded from " + t + " to " + d);
        return d;
    }
    
    public NSTimestamp timeFromDate(NSTimestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return timeFromCalendarDate(cal);
    }
    
    /** Returns the time this period before the current date and time */
    public NSTimestamp timeBeforeNow() {
        return timeBeforeDate(new NSTimestamp());
    }
    
    public NSTimestamp timeBeforeDate(NSTimestamp date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return timeBeforeCalendarDate(cal);                
    }
    
    public NSTimestamp timeFromCalendarDate(Calendar startCalendar) {
        // 0 is MODE_USE_WORK_CALENDAR_FOR_ALL_UNITS, so a WorkCalendar is used for every unit.
        // Only a plain calendar counts full days.
        return timeFromCalendarDate(startCalendar, 0 /* full calendar */);
    }
    
    /**
     * Given a calendar, computes the time this period after the calendar's
     * date. If the calendar is a WorkCalendar, the period is counted in work
     * minutes and the result is that many work minutes ahead.
     * 
     * If it is a regular calendar, it simply adds that many minutes
     * to the start date and returns that.
     * @param startCalendar input calendar
     * @param workingCalMode one of:
     *  <ul>
     *  <li>MODE_USE_WORK_CALENDAR_FOR_MINUTES_HOURS_AND_DAYS_ONLY</li>
     *  <li>MODE_USE_WORK_CALENDAR_FOR_ALL_UNITS</li>
     *  <li>MODE_DO_NOT_USE_WORK_CALENDAR</li>
     *  </ul>
     * @return Date this period after the given start date, or DistantFuture if never.
     */
    public NSTimestamp timeFromCalendarDate(Calendar startCalendar, int workingCalMode) { 
        NSTimestamp t;
        if (isNever()) {
            t = NSTimestamp.DistantFuture;
        } else {
            // This may swap in a non-work copy. The same calendar then both counts the minutes and
            // moves the date, so the two steps agree.
            startCalendar = calendarForMode(startCalendar, workingCalMode);
            int minutesFromCal = (int)minutesFromCalendarDate(startCalendar);
            if (startCalendar instanceof WorkCalendar) {
                t = new NSTimestamp(((WorkCalendar)startCalendar).dateForWorkMinutesAhead(minutesFromCal));
            } else {
                // A clone is used so adding minutes leaves the caller's calendar unchanged.
                Calendar cal = (Calendar)startCalendar.clone();
                cal.add(Calendar.MINUTE, minutesFromCal);
                t = new NSTimestamp(cal.getTime());
            }
        }
        return t;
    }
    
    public NSTimestamp timeBeforeCalendarDate(Calendar startCalendar) {
        // 0 is MODE_USE_WORK_CALENDAR_FOR_ALL_UNITS, so a WorkCalendar passed in is used as is.
        return timeBeforeCalendarDate(startCalendar, 0 /* full calendar */);        
    }
    
    private Calendar calendarForMode(Calendar startCalendar, int workingCalMode) {
        // A plain calendar passes through unchanged in every mode.
        if (startCalendar instanceof WorkCalendar 
                && workingCalMode != MODE_USE_WORK_CALENDAR_FOR_ALL_UNITS) 
        {
            // Switch to a non-work calendar when the work calendar is not to be
            // used at all, or when it is only to be used for minutes, hours and
            // days and this period has a larger unit.
            if (workingCalMode == MODE_DO_NOT_USE_WORK_CALENDAR
                    || 
                   (workingCalMode == MODE_USE_WORK_CALENDAR_FOR_MINUTES_HOURS_AND_DAYS_ONLY
                       &&!isUnitMinuteHourOrDay()))
            {
                startCalendar = ((WorkCalendar)startCalendar).cloneAsNonWorkCalendar();
            }
        }
        return startCalendar;
    }
    
    /**
     * Given a calendar, computes the time this period before the calendar's
     * date. If the calendar is a WorkCalendar, the period is counted in work
     * minutes and the result is that many work minutes behind.
     * 
     * If it is a regular calendar, it simply subtracts that many minutes
     * from the start date and returns that.
     * 
     * @param startCalendar input calendar
     * @param workingCalMode see timeFromCalendarDate(Calendar, int)
     * @return Date this period before the given start date, or DistantPast if never.
     */
    public NSTimestamp timeBeforeCalendarDate(Calendar startCalendar, int workingCalMode) {
        NSTimestamp t;
        if (isNever()) {
            t = NSTimestamp.DistantPast;
        } else {
            startCalendar = calendarForMode(startCalendar, workingCalMode);
            // Counting backward measures the span that ends at the start date. For WEEKS, MONTHS
            // and YEARS this can differ from the span going forward.
            int minutes = (int)minutesBeforeCalendarDate(startCalendar);
            _logger.debug("MDSTimePeriod.timeBeforeCalendarDate(): date = " + startCalendar.getTime() + ", minutes = " + minutes);
            if (startCalendar instanceof WorkCalendar) {
                t = new NSTimestamp(((WorkCalendar)startCalendar).dateForWorkMinutesBehind(minutes));
                _logger.debug("  time = " + t);
            } else {
                Calendar cal = (Calendar)startCalendar.clone();
                cal.add(Calendar.MINUTE, -minutes); // backwards
                t = new NSTimestamp(cal.getTime());
            }
         }
        return t;
    }
    
    public long minutesFromCalendarDate(Calendar startCalendar) {
        return minutesFromCalendarDate(startCalendar, FORWARD);
    }
    
    public long minutesBeforeCalendarDate(Calendar startCalendar) {
        return minutesFromCalendarDate(startCalendar, BACKWARD);
    }
    
    /** Returns the number of minutes this period spans from the calendar date,
     * going forward (FORWARD) or backwards (BACKWARD); -1 if never.
     */
    public long minutesFromCalendarDate(Calendar startCalendar, int direction) {
        if (unit() == null || amount() == null) {
            throw new IllegalArgumentException("Attempt to calculate minutes without unit and amount.");
        }
        long minutes = 0;
        int timeNumber = amount().intValue();
        WorkCalendar workCal = startCalendar instanceof WorkCalendar ? (WorkCalendar)startCalendar : null;
        // A never period reports -1 minutes for every unit and direction.
        if (isNever()) { 
            minutes = -1; 
        } else if (MINUTES.equals(unit())) { 
            minutes = timeNumber; 
        } else if (HOURS.equals(unit())) { 
            minutes = timeNumber * 60; 
        } else if (DAYS.equals(unit())) { 
            int minutesPerDay = 0;
            if (startCalendar instanceof WorkCalendar) {
                // Only the span from work start to work end counts toward a day. For example, 540
                // to 1020 gives 480 minutes per day.
                int minutesLeftInDay = workCal.workTimeEndMinute() - workCal.workTimeStartMinute();
                minutesPerDay += minutesLeftInDay;
            } else {
                minutesPerDay = 60*24;
            }
            minutes = minutesPerDay * timeNumber; 
        } else if (WEEKS.equals(unit())) { 
            if (startCalendar instanceof WorkCalendar) {
                // On a work calendar, weeks, months and years have no fixed factor. The code finds
                // the date that many units away and counts the work minutes between it and the
                // start. MONTHS and YEARS below follow the same pattern.
                NSTimestamp weeksFromEndTime = new NSTimestamp(direction == FORWARD ? workCal.dateForWeeksAhead(timeNumber) : workCal.dateForWeeksBehind(timeNumber));
                // now compute how many minutes that actually spans (in work time)
                if (direction == FORWARD) {
                    minutes = workCal.minutesOfWorkTimeUntilDate(weeksFromEndTime);
                } else {
                    minutes = workCal.minutesOfWorkTimeAfterDate(weeksFromEndTime);
                }
            } else {
                minutes = 60*24*7*timeNumber; // timeNumber full weeks
            }
        } else if (MONTHS.equals(unit())) { 
            if (startCalendar instanceof WorkCalendar) {
                NSTimestamp monthsFromEndTime = new NSTimestamp(direction == FORWARD ? workCal.dateForMonthsAhead(timeNumber) : workCal.dateForMonthsBehind(timeNumber));
                // now compute how many minutes that actually spans (in work time)
                _logger.debug("MDSTimePeriod.minutesFromCalendarDate(): startCal = " + startCalendar.getTime() + " timeNumber = " + timeNumber + " endTime = " + monthsFromEndTime);
                if (direction == FORWARD) {
                    minutes = workCal.minutesOfWorkTimeUntilDate(monthsFromEndTime);
                } else {
                    minutes = workCal.minutesOfWorkTimeAfterDate(monthsFromEndTime);
                }
                _logger.debug("  minutesOfWorkTimeUntil/AfterDate = " + monthsFromEndTime);
            } else {
                Calendar cal = (Calendar)startCalendar.clone();
                cal.add(Calendar.MONTH, timeNumber * (direction == FORWARD ? 1 : -1)); 
                // This is the real elapsed time, so a month's length depends on the start date and
                // on any time-zone shifts in between. Math.abs keeps BACKWARD counts positive, and
                // the division drops leftover seconds.
                minutes = Math.abs((cal.getTime().getTime() - startCalendar.getTime().getTime())/60000);
            }
        } else if (YEARS.equals(unit())) { 
            if (startCalendar instanceof WorkCalendar) {
                NSTimestamp yearsFromEndTime = new NSTimestamp(direction == FORWARD ? workCal.dateForYearsAhead(timeNumber) : workCal.dateForYearsBehind(timeNumber));
                // now compute how many minutes that actually spans (in work time)
                if (direction == FORWARD) {
                    minutes = workCal.minutesOfWorkTimeUntilDate(yearsFromEndTime);
                } else {
                    minutes = workCal.minutesOfWorkTimeAfterDate(yearsFromEndTime);
                }
            } else {
                Calendar cal = (Calendar)startCalendar.clone();
                cal.add(Calendar.YEAR, timeNumber * (direction == FORWARD ? 1 : -1)); 
                minutes = Math.abs((cal.getTime().getTime() - startCalendar.getTime().getTime())/60000);
            }
        }
        return minutes;
    }    
    
    /**
     * Returns an array of the "synonyms" of this time period, ordered by unit
     * from small to large: the equivalent periods in lower units (while their
     * amount stays at most 100), this period, then the equivalent periods in
     * higher units (while the amount reaches at least one of the next unit).
     */
    public NSArray<MDSTimePeriod> synonymTimePeriodsOrderedByUnit() {
        // For example, 2 DAYS gives [48 hrs, 2 days]. 48 hours is within 100, but 2880 minutes is
        // not, and 2 is below the 7 days of a week.
        NSArray<MDSTimePeriod> synonyms = new NSMutableArray<MDSTimePeriod>();
        
        // intValue() drops any fraction of a double amount before the search.
        NSArray<MDSTimePeriod> synonymsWithLowerUnit = synonymsWithLowerUnitForAmount(amount().intValue());
        // Lower synonyms come back largest unit first, so reversing them gives small-to-large
        // order.
        for (int i=(synonymsWithLowerUnit.size()-1); i >= 0; i--) {
            synonyms.add(synonymsWithLowerUnit.get(i));
        }
        synonyms.add(this);
        NSArray<MDSTimePeriod> synonymsWithHigherUnit = synonymsWithHigherUnitForAmount(amount().intValue());
        synonyms.addAll(synonymsWithHigherUnit);
        return synonyms;
    }
    
    NSArray<MDSTimePeriod> synonymsWithHigherUnitForAmount(double amount) {
        NSArray<MDSTimePeriod> synonyms = new NSMutableArray<MDSTimePeriod>();
        MDSTimePeriod.Unit currentUnit = unitObj();
        // The amount is compared with this unit's count per next unit. For example, 14 DAYS
        // reaches 7 and gives 2 wks, and since 2 is below 4.345 the chain stops there.
        if(amount >= currentUnit.maxAmountBeforeOverflow) {
            Unit nextUnit = currentUnit.nextHigherUnit();
            if (nextUnit != null) {
                // The recursion passes the unrounded amount, so 1440 MINUTES gives 24 hrs and then
                // 1 day with no rounding drift. Each period still shows a rounded integer amount;
                // for example, 10 days appears as 1 wk, with 1.43 kept in amountDouble.
                double amountInNextUnit = amount / currentUnit.maxAmountBeforeOverflow;
                MDSTimePeriod nextHigherTimePeriod = new MDSTimePeriod(amountInNextUnit, nextUnit);
                synonyms.add(nextHigherTimePeriod);
                NSArray<MDSTimePeriod> nextLevelSynonyms = nextHigherTimePeriod.synonymsWithHigherUnitForAmount(amountInNextUnit);
                synonyms.addAll(nextLevelSynonyms);                
            }
        }
        return synonyms;
    }

    /**
     * Reverses the logic of synonymsWithHigherUnitForAmount, going down to
     * lower units as long as the amount in the lower unit is 100 or less.
     */
    NSArray<MDSTimePeriod> synonymsWithLowerUnitForAmount(double amount) {
        NSArray<MDSTimePeriod> synonyms = new NSMutableArray<MDSTimePeriod>();
        MDSTimePeriod.Unit currentUnit = unitObj();
        Unit prevLevelUnit = currentUnit.nextLowerUnit();
        if (prevLevelUnit != null) {
            // there is a lower level to our unit -- only allow that lower
            // level unit if our amount in the lower units is 100 or less
            double amountInPrevLevelUnits = amount * prevLevelUnit.maxAmountBeforeOverflow;            
            if (amountInPrevLevelUnits <= 100) {
                MDSTimePeriod prevLevelTimePeriod = new MDSTimePeriod(amountInPrevLevelUnits, prevLevelUnit);
                synonyms.add(prevLevelTimePeriod);
                NSArray<MDSTimePeriod> nextLevelSynonyms = prevLevelTimePeriod.synonymsWithLowerUnitForAmount(amountInPrevLevelUnits);
                synonyms.addAll(nextLevelSynonyms);                
            }
        }
        return synonyms;        
    }
    
}
