package com.bravelin.whd;

import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;
import com.bravelin.util.BitSet;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSCurrencyFormatter;
import com.bravelin.util.MDSTimestampFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.util.WorkCalendar.WorkDay;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;

import org.apache.log4j.Logger;

/**
 * Class provides support for Helpdesk accounts with multiple business offices in different time zones.  Each business zone
 * can have its own open hours, work days, time zone and locale.
 * <p>
 * The BusinessZone class implements TimeZoneProvider.
 */
public class BusinessZone extends MDSGenericRecord implements Cloneable, TimeZoneProvider
{
    /** Five-day work week bit packed (Monday through Friday) **/
    private final static int FIVE_DAY_WORK_WEEK = 62;
    
    /** Full seven-day work week bit packed **/
    private final static int FULL_WORK_WEEK = 127;
    
    private static Logger _logger = LoggerUtils.getLogger(BusinessZone.class);    
     
    /**
     * The value of this field will not be retained in the database but is tracked
     * while the enterprise object is "in flight". 
     */
    private boolean _isNew = false;
    
    /**
     * A freshly inserted zone is never the default, and it counts as new until its first
     * successful validation.
     */
    public void awakeFromInsertion(EOEditingContext ec) 
    {        
        // Runs before the flags below, so the values set here are the ones the new record keeps.
        super.awakeFromInsertion(ec);
        
        setIsDefaultBoolean(false);
        _isNew = true;
    }    
    
    public void validateForSave()
    {        
        super.validateForSave();
        // Cleared only after the superclass validation returns, so a zone that fails validation
        // still reports isNew() true.
        _isNew = false;
    } 
    
    public boolean isNew()
    {
        return _isNew;
    }
    
    public void setIsNew(boolean newIsNew)
    {
        this._isNew = newIsNew;
    }
    
   /**
     * Returns a WorkCalendar for the specified timestamp.
     */
    public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time)
    {
        // A null time skips setTime, so the calendar keeps whatever time it was created with.
        WorkCalendar cal = newWorkCalendar();
        if (time != null)
        {   
            cal.setTime(time);
        }
        return cal;
    }
     
    /**
     * Returns the number of minutes in the configured work day.
     */
    public int minutesInWorkDay()
    {
        // Both values are minutes after midnight. An overnight shift from 1320 (22:00) to 360
        // (06:00) gives 360 + 1440 - 1320 = 480. The defaults 0 and 1440, or equal start and end,
        // give a full 1440-minute day.
        int bizStartTime = this.bizStartTime().intValue();
        int bizEndTime = this.bizEndTime().intValue();
        
        // an end time at or before the start time means the work day
        // runs past midnight
        if (bizEndTime <= bizStartTime)
        {
            bizEndTime += 1440;
        }
        
        return bizEndTime - bizStartTime;
    }        
    
    /**
     * Returns a new WorkCalendar generated from the business zone's work day period, work days, etc.
     */
    public WorkCalendar newWorkCalendar()
    {
        WorkCalendar cal = new WorkCalendar();
        // timeZoneObject falls back to the default time zone when no name is stored, so the
        // calendar always gets a zone.
        cal.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(timeZoneObject()));
        cal.setWorkDays(workDays());
        // Start and end are passed as stored, without the midnight wrap that minutesInWorkDay
        // applies.
        cal.setWorkTimeStartMinute(bizStartTime().intValue());
        cal.setWorkTimeEndMinute(bizEndTime().intValue());
        return cal;
    }    
    
    /**
     * Returns the business zone's custom date and time formatter.  The time zone
     * of the format is set to the local business time.
     */
    public NSTimestampFormatter dateTimeFormatter()
    {
        return dateTimeFormatter(false);
    }
    
    /**
     * Returns the business zone's custom time formatter.  The time zone
     * of the format is set to the local business time.
     */
    public NSTimestampFormatter timeFormatter()
    {
        return timeFormatter(false);
    }
    
    /**
     * Returns the business zone's custom date formatter.
     */
    public NSTimestampFormatter dateFormatter()
    {
        NSTimestampFormatter formatter = new MDSTimestampFormatter(customDateFormat());
        // An empty zone name passes this test and timeZoneObject then returns the default zone;
        // only a null name leaves the formatter's own zones in place.
        if (timeZone() != null)
        {
            formatter.setDefaultFormatTimeZone(timeZoneObject());
            formatter.setDefaultParseTimeZone(timeZoneObject());
        }
        
        return formatter;
    }    
    
    /**
     * Returns the business zone's custom time formatter.
     * <p>
     * @param includeTimeZone set <code>true</code> to append the business zone's time zone
     * abbreviation to each formatted time value returned by the formatter.
     * <p>
     */
    public NSTimestampFormatter timeFormatter(boolean includeTimeZone)
    {
        NSTimestampFormatter formatter = new MDSTimestampFormatter(customTimeFormat());

        // our format includes the timezone if the formatter is already
        // configured to do so by its SimpleDateFormat pattern or if
        // this method's parameter is set accordingly

        String pattern = formatter.pattern();
        // A "%" marks a %-style pattern, where %Z is the zone; anything else is read as a
        // SimpleDateFormat pattern, where z is the zone. The zone is appended only when absent, so
        // "h:mm a" becomes "h:mm a z" and an existing zone is not doubled. Any z in the pattern,
        // even inside quoted text, counts as present.
        if (includeTimeZone)
        {
            // use a sensible default time zone abbreviation pattern
            if (pattern.indexOf("%") != -1)
            {
                if (pattern.indexOf("%Z") == -1)
                {
                    formatter.setPattern(pattern + " %Z");
                }
            }
            else if (pattern.indexOf("z") == -1)
            {
                formatter.setPattern(pattern + " z");
            }            
        }

        if (timeZone() != null)
        {
            formatter.setDefaultFormatTimeZone(timeZoneObject());
            formatter.setDefaultParseTimeZone(timeZoneObject());
        }      
        
        return formatter;
    }
    

    /**
     * Returns the business zone's custom date/time formatter.
     * <p>
     * @param includeTimeZone set <code>true</code> to append the business zone's time zone
     * abbreviation to each formatted time value returned by the formatter.
     * <p>
     */
    public NSTimestampFormatter dateTimeFormatter(boolean includeTimeZone)
    {
        // Only the patterns of the two sub-formatters are used, joined by one space, for example
        // "M/d/yy" and "h:mm a" give "M/d/yy h:mm a". The zones are therefore set again here.
        NSTimestampFormatter formatter = new MDSTimestampFormatter(dateFormatter().pattern() + " " + timeFormatter(includeTimeZone).pattern());
        if (timeZone() != null)
        {
            formatter.setDefaultFormatTimeZone(timeZoneObject());
            formatter.setDefaultParseTimeZone(timeZoneObject());
        }                       
                
        return formatter;
    }    

    /**
     * Returns a currency formatter for the business' locale.
     */
    public Format currencyFormatter()
    {
        return new MDSCurrencyFormatter(NumberFormat.getCurrencyInstance(localeObject()));
    }

    /**
     * Returns an integer formatter for the business' locale.
     */
    public Format integerFormatter()
    {
        return NumberFormat.getIntegerInstance(localeObject());
    }

    public Format percentFormatter()
    {
        return NumberFormat.getPercentInstance(localeObject());
    }
    
    /**
     * Returns a big decimal or decimal formatter of scale 2 for the business' locale.
     */
    public Format decimalFormatter()
    {
        return decimalFormatter(2);
    }
    
    /**
     * Returns a big decimal or decimal formatter for the business' locale.
     * @param scale Specifies the number of digits following the decimal point
     */
    public Format decimalFormatter(int scale)
    {
        // Only the maximum is set, so trailing zeros are not forced: with scale 2, 3.14159 shows
        // as "3.14" but 3.5 stays "3.5".
        NumberFormat format = NumberFormat.getNumberInstance(localeObject());
        format.setMaximumFractionDigits(scale);
        return format;
    }

    /**
     * The stored string is split on "_": "en" gives a language only, "en_US" adds a country, and
     * three parts add a variant. Parts beyond the third are ignored. A null or empty value uses
     * ULocale.getDefault().
     */
    public ULocale localeObject() 
    {
      ULocale value = null;
      
      String localeStr = locale_2();
      if (MDSUtils.isEmptyOrNullString(localeStr))
      {
          value = ULocale.getDefault();
      }
      else
      {
          NSArray localeComponents = NSArray.componentsSeparatedByString(localeStr, "_");
          if (localeComponents.count() == 1)
          {
              value = new ULocale((String)localeComponents.objectAtIndex(0));
          }
          else if (localeComponents.count() == 2)
          {
              value = new ULocale((String)localeComponents.objectAtIndex(0), (String)localeComponents.objectAtIndex(1));
          }
          else
          {
              value = new ULocale((String)localeComponents.objectAtIndex(0), (String)localeComponents.objectAtIndex(1), (String)localeComponents.objectAtIndex(2));
          }
      }

      return value; 
    }    
    
    public void setLocaleObject(ULocale value) 
    {   
        if (value == null)
        {
            setLocale(null);
        }
        else
        {
            // ULocale.toString uses the same "_" separated form, so the value round-trips through
            // localeObject.
            setLocale(value.toString());
        }
    }    

    /**
     * Raw stored value, which may be null. Callers that need a usable locale go through
     * localeObject.
     */
    public String locale_2() 
    {
      return (String) storedValueForKey("locale");
    }
    
    public void setLocale(String value) 
    {    
        takeStoredValueForKey(value, "locale");
    }    

    public NSTimeZone timeZoneObject()
    {
        if (!MDSUtils.isEmptyOrNullString(timeZone()))
        {
            return NSTimeZone.timeZoneWithName(timeZone(), true);
        }
        else
        {
            return NSTimeZone.defaultTimeZone();
        }
    }    
    
    public Number deleted() 
    {
        return (Number)storedValueForKey("deleted");
    }    
    
    public void setDeleted(Number value) 
    {
        takeStoredValueForKey(value, "deleted");
    }

    public Number isDefault() 
    {
        return (Number)storedValueForKey("isDefault");
    }    
    
    public void setIsDefault(Number value) 
    {
        takeStoredValueForKey(value, "isDefault");
    } 
    
    public boolean isDefaultBoolean()
    {
        // Only an Integer equal to 1 counts. Null, 0, or a 1 held in another Number type such as
        // Long or BigDecimal yields false, because Integer.equals compares the type too.
        return new Integer(1).equals(isDefault());
    }    
    
    public void setIsDefaultBoolean(boolean value)
    {
        setIsDefault(new Integer(value?1:0));        
    }    
    
    public Number useCustomFormat() 
    {
        // A missing value reads as 0, so callers never see null.
        Number value = (Number)storedValueForKey("useCustomFormat");
        if (value == null)
        {
            value = new Integer(0);
        }
        return value;
    }    
    
    public void setUseCustomFormat(Number value) 
    {
        takeStoredValueForKey(value, "useCustomFormat");
    }   
    
    public String customDateFormat()
    {
        // An empty value is replaced by the locale's SHORT date pattern, for example "M/d/yy" for
        // en_US. The fallback is computed on each call and never stored.
        String value = (String)storedValueForKey("customDateFormat");
        if (MDSUtils.isEmptyOrNullString(value))
        {
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, localeObject());
            value = format.toPattern();
            
            _logger.debug("localeObject = " + localeObject() + " new format: " + value);
        }
        return value;
    }    
    
    public void setCustomDateFormat(String value)     
    {    
        takeStoredValueForKey(value, "customDateFormat");
    }   
    
    public String customTimeFormat()
    {
        String value = (String)storedValueForKey("customTimeFormat");
        // Same fallback as customDateFormat, using the locale's SHORT time pattern, and likewise
        // not stored.
        if (MDSUtils.isEmptyOrNullString(value))
        {
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, localeObject());
            value = format.toPattern();
        }
        return value;
    }    
    
    public void setCustomTimeFormat(String value)     
    {    
        takeStoredValueForKey(value, "customTimeFormat");
    }       

    public DateFormat __dateformat() 
    {
        return (DateFormat)storedValueForKey("dateformat");
    }

    public void __setDateformat(DateFormat value) 
    {
        takeStoredValueForKey(value, "dateformat");
    }

    public Number __use24HourTime() 
    {
        Number value = (Number)storedValueForKey("use24HourTime");
        // A missing value reads as 0.
        return value!=null?value:new Integer(0);
    }

    public void __setUse24HourTime(Number value) 
    {
        takeStoredValueForKey(value, "use24HourTime");
    }    
    
    public String timeZone() 
    {
        return (String)storedValueForKey("timeZone");
    }    
    
    public void setTimeZone(String value) 
    {
        takeStoredValueForKey(value, "timeZone");
    }  
    
    public Number bizEndTime() 
    {
        Number value = (Number)storedValueForKey("bizEndTime");
        if (value == null)
        {
            value = new Integer(1440); // by default midnight to midnight = 24 hr
        }
        return value;
    }    
    
    public void setBizEndTime(Number value) 
    {
        takeStoredValueForKey(value, "bizEndTime");
    }    
    
    public Number bizStartTime() 
    {
        Number value = (Number)storedValueForKey("bizStartTime");
        if (value == null)
        {
            // Together with the 1440 default end time, this yields a whole-day work period.
            value = new Integer(0);
        }        
        return value;
    }    
    
    public void setBizStartTime(Number value) 
    {
        takeStoredValueForKey(value, "bizStartTime");
    }     
    
    public Number bizWeekendsIncluded() 
    {
        Number value = (Number)storedValueForKey("bizWeekendsIncluded");
        if (value == null)
        {
            value = new Integer(0);
        }
        return value;
    }    
    
    public void setBizWeekendsIncluded(Number value) 
    {
        takeStoredValueForKey(value, "bizWeekendsIncluded");
    }      
    
    public Number id() 
    {
      return (Number) storedValueForKey("id");
    }

    public void setId(Number value) 
    {
      takeStoredValueForKey(value, "id");
    }     

    public String name() 
    {
        return (String)storedValueForKey("name");
    }    
    
    public void setName(String value) 
    {
        takeStoredValueForKey(value, "name");
    }
    
    public Number subscriberId() 
    {
        return (Number)storedValueForKey("subscriberId");
    }    
    
    public void setSubscriberId(Number value) 
    {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    public Subscriber subscriber() 
    {
        return (Subscriber)storedValueForKey("subscriber");
    }    
    
    public void setSubscriber(Subscriber value) 
    {
        takeStoredValueForKey(value, "subscriber");
    }    
    
    public Number workDaysFlags()
    {
        // An explicit flags value wins over bizWeekendsIncluded. Only when no flags are stored is
        // the week derived: 127 sets all seven bits, and 62 = 2+4+8+16+32 is Monday through
        // Friday.
        Number value = (Number)storedValueForKey("workDaysFlags");
        if (value == null)
        {
            Number bizWeekendsIncluded = bizWeekendsIncluded();
            if (NumberHelper.booleanValue(bizWeekendsIncluded))
            {   
                value = FULL_WORK_WEEK; 
            }
            else
            {
                value = FIVE_DAY_WORK_WEEK;
            }   
        }
        return value;
    } 
    
    public void setWorkDaysFlags(Number value)
    {
        takeStoredValueForKey(value, "workDaysFlags");
    }
    
    /**
     * Bit packed value
     * 
     * 01 = Sunday
     * 02 = Monday
     * 04 = Tuesday
     * 08 = Wednesday
     * 16 = Thursday
     * 32 = Friday
     * 64 = Saturday
     */
    public NSArray<WorkDay> workDays()
    {
        // Days are always added Sunday first, whatever order the bits were set in. A zero value
        // gives an empty array.
        NSArray<WorkDay> workDays = new NSMutableArray<WorkDay>();
        
        int intValue = workDaysFlags().intValue();
        
        BitSet bitField = new BitSet(intValue);
        
        // Each day is tested by its WorkDay ordinal as the bit index, so the bit table above holds
        // only while WorkDay declares SUNDAY first and SATURDAY last. Reordering that enum changes
        // how stored flags decode.
        if(bitField.get(WorkDay.SUNDAY.ordinal()))
        {
            workDays.add(WorkDay.SUNDAY);
        }
        
        if(bitField.get(WorkDay.MONDAY.ordinal()))
        {
            workDays.add(WorkDay.MONDAY);
        }
        
        if(bitField.get(WorkDay.TUESDAY.ordinal()))
        {
            workDays.add(WorkDay.TUESDAY);
        }
        
        if(bitField.get(WorkDay.WEDNESDAY.ordinal()))
        {
            workDays.add(WorkDay.WEDNESDAY);
        }
        
        if(bitField.get(WorkDay.THURSDAY.ordinal()))
        {
            workDays.add(WorkDay.THURSDAY);
        }
        
        if(bitField.get(WorkDay.FRIDAY.ordinal()))
        {
            workDays.add(WorkDay.FRIDAY);
        }
        
        if(bitField.get(WorkDay.SATURDAY.ordinal()))
        {
            workDays.add(WorkDay.SATURDAY);
        }
        
        return workDays;
    }    
}
