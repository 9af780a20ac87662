package com.bravelin.whd;

/**
 * A selectable date format: the text shown in pop-ups (e.g. "mm/dd/yyyy") and the matching
 * strftime pattern (e.g. "%m/%d/%Y"). Legacy target of BusinessZone.dateformat and
 * Preference.dateformat, which now keep a custom pattern of their own.
 */
public class DateFormat extends MDSGenericRecord {

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String displayString() {
		return (String) storedValueForKey("displayString");
	}

	public void setDisplayString(String value) {
		takeStoredValueForKey(value, "displayString");
	}

	public String formatString() {
		return (String) storedValueForKey("formatString");
	}

	public void setFormatString(String value) {
		takeStoredValueForKey(value, "formatString");
	}
}
