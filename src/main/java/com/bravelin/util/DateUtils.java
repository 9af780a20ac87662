package com.bravelin.util;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Date;

/**
 * Collection of useful date utility methods.
 */
public class DateUtils {

    /**
     * Tests if a date occurs on or before another date.
     *
     * @return true if the date occurs on or before other.
     */
    public static boolean dayOnOrBeforeDay( Date date, Date other ) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime( date );
        Calendar otherCal = Calendar.getInstance();
        otherCal.setTime( other );

        int dateYear = dateCal.get( Calendar.YEAR );
        int otherYear = otherCal.get( Calendar.YEAR );
        if( dateYear < otherYear ) {
            return true;
        } else if( dateYear > otherYear ) {
            return false;
        } else {
            int dateDay = dateCal.get( Calendar.DAY_OF_YEAR );
            int otherDay = otherCal.get( Calendar.DAY_OF_YEAR );
            return dateDay <= otherDay;
        }
    }

    /**
     * Tests if a date occurs before another date.
     *
     * @return true if the date occurs before other.
     */
    public static boolean dayIsBeforeDay( Date date, Date other ) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime( date );
        Calendar otherCal = Calendar.getInstance();
        otherCal.setTime( other );

        int dateYear = dateCal.get( Calendar.YEAR );
        int otherYear = otherCal.get( Calendar.YEAR );
        if( dateYear < otherYear ) {
            return true;
        } else if( dateYear > otherYear ) {
            return false;
        } else {
            int dateDay = dateCal.get( Calendar.DAY_OF_YEAR );
            int otherDay = otherCal.get( Calendar.DAY_OF_YEAR );
            return dateDay < otherDay;
        }
    }

    /**
     * Given a date, returns a date with the same calendar day and a time value of "23:59:59.999".
     *
     * @param date  The date to roll to end of day.
     * @return      A date object representing the last millisecond of the calendar day of the given date.
     */
    public static <T extends Date>
    T lastMillisecondOfDay( T date ) {
        if( date == null ) {
            throw new IllegalArgumentException( "Received null date. Cannot roll to end of day." );
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime( date );
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        cal.set( Calendar.MILLISECOND, 999 );

        try {
            @SuppressWarnings("unchecked")
            Constructor<T> constructor = (Constructor<T>) date.getClass().getConstructor(long.class);
            return constructor.newInstance(cal.getTimeInMillis());
        } catch( Exception e ) {
            throw new RuntimeException( "Unable to create new instance of " + date.getClass() + " using parameter: " + cal.getTimeInMillis(), e );
        }
    }
}
