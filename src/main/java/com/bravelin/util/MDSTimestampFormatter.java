/*
 * Formats timestamps with a pattern whose 12-hour, am/pm and time-zone codes are swapped for
 * marker tokens before the superclass sees them. The markers are then filled in after formatting,
 * from ICU formatters and from either the zone abbreviation or, when enabled and found, a
 * converted Windows zone name. setPattern also builds a separate formatter from the original
 * codes, and parseObject hands all parsing to it. NSTimestamp.DistantFuture formats as "Never",
 * DistantPast or the database-safe past value as "Past", and null appends nothing.
 */
package com.bravelin.util;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.FieldPosition;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

public class MDSTimestampFormatter extends NSTimestampFormatter {
	private static Logger _logger = LoggerUtils.getLogger(MDSTimestampFormatter.class);
	/**
	 * The three markers hold only underscores and digits, so the replaceAll calls match them
	 * literally; they must not occur in real pattern text.
	 */
	private static final String _TWELVE_HOUR_MARKER = "__1__";
	private static final String _AM_PM_MARKER = "__2__";
	private static final String _TIME_ZONE_MARKER = "__3__";
	/**
	 * These are reused by every format call, and their time zone is reset to the display zone
	 * before each use.
	 */
	private com.ibm.icu.text.SimpleDateFormat _hourFormat = new com.ibm.icu.text.SimpleDateFormat("h");
	private com.ibm.icu.text.SimpleDateFormat _amPmFormat = new com.ibm.icu.text.SimpleDateFormat("a");
	private NSTimestampFormatter _parsingFormatter;
	
	private boolean convertOlsonToWindowsIfPossible = false;

	public MDSTimestampFormatter(String format) {
		this(format, false);
	}
	
	public MDSTimestampFormatter(String format, boolean convertOlsonToWindowsIfPossible) {
		super(format);
		setPattern(format);
		this.convertOlsonToWindowsIfPossible = convertOlsonToWindowsIfPossible;
	}

	public void setPattern(String format) {
		if (format.indexOf("%")!=-1) {
			// The parsing formatter keeps the real codes with the year narrowed, e.g. "%d/%m/%Y
			// %I:%M %p" parses as "%d/%m/%y %I:%M %p" while display uses "%d/%m/%Y __1__:%M
			// __2__".
			_parsingFormatter = new NSTimestampFormatter(format.replaceAll("%Y", "%y"));
			format = format.replaceAll("%I", _TWELVE_HOUR_MARKER);
			format = format.replaceAll("%p", _AM_PM_MARKER);
			format = format.replaceAll("%Z", _TIME_ZONE_MARKER);
		} else {
			_parsingFormatter = new NSTimestampFormatter(format.replaceAll("yyy+", "yy"));
			format = format.replaceAll("a", _AM_PM_MARKER);
			format = format.replaceAll("z+", _TIME_ZONE_MARKER);
		}
		super.setPattern(format);
	}
	
	public void setDefaultParseTimeZone(NSTimeZone zone) {
		super.setDefaultParseTimeZone(zone);
		// Parsing goes through the second formatter, so it must get the same default zone.
		_parsingFormatter.setDefaultParseTimeZone(zone);
	}
	
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (NSTimestamp.DistantFuture.equals(obj)) {
			toAppendTo.append("Never");
		} else if (NSTimestamp.DistantPast.equals(obj) || MDSDatabaseUtils.dbSafeDistantPast().equals(obj)) {
			toAppendTo.append("Past");
		} else if (obj!=null) { //not Past or Never
			StringBuffer newAppendTo = new StringBuffer();
			// Formatting into a separate buffer means marker replacement touches only this value,
			// not text already in toAppendTo.
			super.format(obj, newAppendTo, pos);
			
			String formatted = newAppendTo.toString();
			NSTimeZone nsTz = defaultFormatTimeZone();

			TimeZone tz = MDSCalendarUtils.calendarSafeTimeZone(nsTz);
			_hourFormat.setTimeZone(tz);
			_amPmFormat.setTimeZone(tz);
			formatted = formatted.replaceAll(_TWELVE_HOUR_MARKER, _hourFormat.format(obj));
			formatted = formatted.replaceAll(_AM_PM_MARKER, _amPmFormat.format(obj).toLowerCase());

			String windowsTzName = null;
			
			if (convertOlsonToWindowsIfPossible) {
				windowsTzName = OlsonToWindowsTZConverter.getDefault().windowsForOlson(tz.getID());
			}

			if (windowsTzName != null) {
				formatted = formatted.replaceAll(_TIME_ZONE_MARKER, windowsTzName);
			} else {
				formatted = formatted.replaceAll(_TIME_ZONE_MARKER, nsTz.abbreviation());
			}
	
			toAppendTo.append(formatted);
		}
		return toAppendTo;
	}

	public Object parseObject(String text, ParsePosition pos) {
		Object obj = _parsingFormatter.parseObject(text, pos);
		
		return obj;
	}
}
