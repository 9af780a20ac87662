/*
 * Formats a signed count of minutes as hours and minutes ("h:mm") and parses either that form or a
 * plain minute count back into a Long.
 */
package com.bravelin.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class MDSMinutesFormatter extends NumberFormat {
	
	private int _minutesInDay;
	
	public MDSMinutesFormatter() {
		this(0);
	}
	
	public MDSMinutesFormatter(int minutesInDay) {
		// Zero or a negative value falls back to 1440, the number of minutes in a day.
		if (minutesInDay <= 0) minutesInDay = 1440;
		this._minutesInDay = minutesInDay;
	}
	
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
    {
		// The cast truncates toward zero, so 90.9 formats as 90 minutes.
		return this.format((long)number, toAppendTo, pos);
    }
	
	public StringBuffer format(long minutes, StringBuffer toAppendTo, FieldPosition pos) {
			
		String str = "";
		        
        // For example, -75 gives "-1:15" and 1500 gives "25:00", since hours are not wrapped at a
        // day.
        String sign = minutes < 0 ? "-" : "";
        long absMinutes = Math.abs(minutes);
        int minsRemainder = (int)(absMinutes % 60);
        int hours = (int)(absMinutes / 60);
        str += sign + hours + ":" + (minsRemainder < 10 ? "0" : "") + minsRemainder;
		
		toAppendTo.append(str);
		
		return toAppendTo;

	}
	
	public Number parse(String source, ParsePosition status) {
		int start = status.getIndex();
		String text = source.substring(start);
		try {
			long result;
			int colon = text.indexOf(':');
			if (colon < 0) {
				result = Long.parseLong(text.trim());
			} else {
				String hoursText = text.substring(0, colon).trim();
				long hours = Long.parseLong(hoursText);
				long mins = Long.parseLong(text.substring(colon + 1).trim());
				// The minutes take the sign of the hours text, so "-0:15" gives -15 and "-1:15"
				// gives -75.
				result = hours * 60 + (hoursText.startsWith("-") ? -mins : mins);
			}
			// On success the whole rest of the string is consumed. On failure only the error index
			// is set and null is returned.
			status.setIndex(source.length());
			return Long.valueOf(result);
		} catch (NumberFormatException e) {
			status.setErrorIndex(start);
			return null;
		}
	}
	
}
