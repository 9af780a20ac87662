package com.bravelin.util;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.brimemex.foundation.NSTimeZone;

public class MDSCalendarUtils {
	/**
	 * Returns a new ICU4J GregorianCalendar for time zone specified.
	 */
	public static Calendar newGregorialCalendarFromNSTimeZone(final NSTimeZone timeZone) {
		return new GregorianCalendar(calendarSafeTimeZone(timeZone)) {
			/**
			 * Override toString() method for easy, meaningful debug/log output.
			 */
			@Override
			public String toString() {
				return getTime().toString();
			}
		};
	}

	public static TimeZone calendarSafeTimeZone(final NSTimeZone timeZone) {
		// a null time zone argument falls back to the Java VM default time zone;
		// otherwise the ICU4J time zone with the same ID is returned
		if (timeZone == null) {
			return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(timeZone.getID());
	}
	
	public static void setCalendarToMinuteOfDay(final Calendar cal, final int minuteOfDay) {
		cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		cal.set(Calendar.MINUTE, minuteOfDay % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public static int minuteOfDay(final Calendar cal) {
		final int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		final int minuteOfHour = cal.get(Calendar.MINUTE);
		return (hourOfDay * 60) + minuteOfHour;
	}

}
