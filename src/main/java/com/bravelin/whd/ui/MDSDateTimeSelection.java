/*
 * Binds one timestamp to two edit values, a day and a minute of the day, in the time zone of the
 * required "timeZoneProvider" binding. appendToResponse clears the cached bindings, copies the
 * bound date into day and derives minuteOfDay from it. takeValuesFromRequest then combines day and
 * minuteOfDay back into a timestamp and pushes it to the "date" binding, but only in edit mode.
 * The binding getters read their binding once and cache the result until the next render clears
 * it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;


import org.apache.log4j.Logger;

public class MDSDateTimeSelection extends ERXComponent {

	private Logger _logger = LoggerUtils.getLogger(MDSDateTimeSelection.class);
	
	/* Bindings */
	private static final String _TIME_ZONE_PROVIDER_KEY = "timeZoneProvider";
	private static final String _DATE_VALUE_KEY = "date";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _DISPLAY_STRING_IF_NULL_KEY =
		"displayStringIfNull";
		
	/* Values for bindings */
	private Boolean _editMode;
	NSTimestamp _dateValue;
	private String _displayStringIfNull;
	
	/* Other instance variables */
	public Number minuteOfDay;
	public NSTimestamp day;
	private TimeZoneProvider _timeZoneProvider;

	public MDSDateTimeSelection(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}	

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		
		/* Set other instance variables. */
		if (Boolean.TRUE.equals(editMode())) {
			// The super call above runs first, so this combines the day and minuteOfDay values it
			// leaves; a null day writes null to the "date" binding.
			setValueForBinding(_dateFromDayAndTimeBindings(), _DATE_VALUE_KEY);
		}
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		/* Reset value holders so they are re-fetched. */
		_dateValue = null;
		_timeZoneProvider = null;
		_editMode = null;
		_displayStringIfNull = null;
		
		// A copy, so day never shares an instance with the bound timestamp.
		day = (dateValue() == null) ? null : (NSTimestamp)dateValue().clone();
		// A null date gives minuteOfDay 0, which is midnight.
		minuteOfDay = new Integer(
			_minuteOfDayFromTimestampAndTimeZone(dateValue()));

		super.appendToResponse(aResponse, aContext);
	}
	
	public Boolean editMode() {
		if (_editMode == null) {
			_editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
			// An unbound or null "editMode" counts as editing.
			if (_editMode == null) {
				_editMode = Boolean.TRUE;
			}
		}
		return _editMode;
	}
	
	public NSTimestamp dateValue() {
		if (_dateValue == null) {
			_dateValue = (NSTimestamp)valueForBinding(_DATE_VALUE_KEY);
		}
		return _dateValue;
	}

	public boolean noDateValue() {
		// NSTimestamp.DistantFuture is treated the same as no date at all.
		return ((dateValue() == null)
			|| (dateValue().equals(NSTimestamp.DistantFuture)));
	}
	
	public String displayStringIfNull() {
		if (_displayStringIfNull == null) {
			_displayStringIfNull =
				(String)valueForBinding(_DISPLAY_STRING_IF_NULL_KEY);
			if (_displayStringIfNull == null) {
				_displayStringIfNull = "";
			}
		}
		return _displayStringIfNull;
	}

	public TimeZoneProvider timeZoneProvider() {
		if (_timeZoneProvider == null) {
			_timeZoneProvider = (TimeZoneProvider)valueForBinding(
				_TIME_ZONE_PROVIDER_KEY);	
			if (_timeZoneProvider == null) {
				throw new RuntimeException("INTERNAL ERROR: '"
					+ _TIME_ZONE_PROVIDER_KEY
					+ "' is a required binding for MDSDateTimeSelection.");
			}
		}
		return _timeZoneProvider;
	}

	/**
	 * Example: day on 2 March at 17:45 and minuteOfDay 90 give 2 March 01:30 in the provider's
	 * time zone; a null minuteOfDay keeps day's own time.
	 */
	private NSTimestamp _dateFromDayAndTimeBindings() {
		_logger.debug(
			"MDSDateTimeSelection._dateFromDayAndTimeBindings():"
			+ " day = " + day + " _minuteOfDay = " + minuteOfDay);
		NSTimestamp date = null;
		WorkCalendar cal = null;
		if (day != null) {
			cal = timeZoneProvider().newWorkCalendarForTimestamp(day);
			if (minuteOfDay != null) {
				cal.setTimeOfDayInMinutes(minuteOfDay.intValue());
			}
			date = new NSTimestamp(cal.getTime());
		}
		_logger.debug("MDSDateTimeSelection._dateFromDayAndTimeBindings() = "
			+ cal);
		return date;
	}

	/** Returns minute of day or 0 if <code>timestamp</code> is null. */
	private int _minuteOfDayFromTimestampAndTimeZone(NSTimestamp timestamp) {
		int minuteOfDay = 0;
		if (timestamp != null) {
			WorkCalendar cal =
				timeZoneProvider().newWorkCalendarForTimestamp(timestamp);
			// Minutes since midnight in the provider's time zone, so 09:15 gives 555.
			minuteOfDay = cal.timeOfDayInMinutes();
		}
		_logger.debug(
			"MDSDateTimeSelection._minuteOfDayFromTimestampAndTimeZone() = "
			+ minuteOfDay);
		return minuteOfDay;
	}
}
