/* Stand-in for WebObjects' Foundation NSTimestamp (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A point in time (a java.sql.Timestamp), with calendar arithmetic in the default time zone.
 */
public class NSTimestamp extends Timestamp {
	private static final long serialVersionUID = 1L;

	/** A time far in the past (year 1, January 1st, GMT). */
	public static final NSTimestamp DistantPast = new NSTimestamp(-62135769600000L);
	/** A time far in the future (year 4001, January 1st, GMT). */
	public static final NSTimestamp DistantFuture = new NSTimestamp(64092211200000L);

	public NSTimestamp() {
		super(System.currentTimeMillis());
	}

	public NSTimestamp(long milliseconds) {
		super(milliseconds);
	}

	/** The time given in milliseconds after another timestamp. */
	public NSTimestamp(long milliseconds, NSTimestamp date) {
		super((date == null ? 0L : date.getTime()) + milliseconds);
	}

	public NSTimestamp(Date date) {
		super(date.getTime());
		if (date instanceof Timestamp) {
			setNanos(((Timestamp) date).getNanos());
		}
	}

	private Calendar _calendar() {
		GregorianCalendar cal = new GregorianCalendar(NSTimeZone.defaultTimeZone());
		cal.setTimeInMillis(getTime());
		return cal;
	}

	/** This time moved by calendar units in the default time zone (negative values move back). */
	public NSTimestamp timestampByAddingGregorianUnits(int years, int months, int days, int hours, int minutes, int seconds) {
		Calendar cal = _calendar();
		cal.add(Calendar.YEAR, years);
		cal.add(Calendar.MONTH, months);
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		cal.add(Calendar.MINUTE, minutes);
		cal.add(Calendar.SECOND, seconds);
		NSTimestamp result = new NSTimestamp(cal.getTimeInMillis());
		result.setNanos(getNanos());
		return result;
	}

	/** Ascending (-1) when this time is earlier than the other, Same (0), Descending (1). */
	public int compare(NSTimestamp other) {
		int r = compareTo(other);
		return r < 0 ? NSComparator.OrderedAscending : (r > 0 ? NSComparator.OrderedDescending : NSComparator.OrderedSame);
	}

	@Override
	public Object clone() {
		return new NSTimestamp(this);
	}

	/** "yyyy-MM-dd HH:mm:ss Etc/GMT". */
	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'Etc/GMT'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(this);
	}
}
