package com.bravelin.whd.ui;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSTimestamp;

/**
 * A single, non-repeating calendar event (a ticket's due date or work time in the calendar feeds
 * and the HTML calendar). eventObject holds the object the event stands for, e.g. its JobTicket.
 */
public class SimpleEvent implements CalendarEvent {

	/** The object this event was made for (the ticket), set by the creator. */
	public Object eventObject;

	private final NSTimestamp _startTime;
	private final NSTimestamp _endTime;
	private final String _summary;
	private final String _uniqueId;
	private final String _description;

	public SimpleEvent(NSTimestamp startTime, NSTimestamp endTime, String summary, String uniqueId, String description) {
		_startTime = startTime;
		_endTime = endTime;
		_summary = summary;
		_uniqueId = uniqueId;
		_description = description;
	}

	public String description() { return _description; }

	/** Events have times of day; none lasts the whole day. */
	public boolean wholeDay() { return false; }

	public NSTimestamp startTime() { return _startTime; }

	public NSTimestamp endTime() { return _endTime; }

	public int sequence() { return 0; }

	public String status() { return "CONFIRMED"; }

	public String summary() { return _summary; }

	public String uniqueId() { return _uniqueId; }

	/** A simple event never repeats. */
	public int repeatFrequency() { return 0; }

	public int repeatCount() { return 0; }

	public int repeatDayOfWeek() { return 0; }

	public int repeatDayOfWeekInMonth() { return 0; }

	public NSArray repeatDaysOfMonth() { return NSArray.EmptyArray; }

	public String toString() {
		return "<SimpleEvent " + _uniqueId + " " + _startTime + " - " + _endTime + ": " + _summary + ">";
	}

	/**
	 * Orders calendar events by start time (events without one first), then by summary, then by
	 * unique id.
	 */
	public static class Comparator extends NSComparator {
		public int compare(Object object1, Object object2) throws NSComparator.ComparisonException {
			if (!(object1 instanceof CalendarEvent) || !(object2 instanceof CalendarEvent)) {
				throw new NSComparator.ComparisonException("Unable to compare objects as calendar events: " + object1 + ", " + object2);
			}
			CalendarEvent event1 = (CalendarEvent) object1;
			CalendarEvent event2 = (CalendarEvent) object2;
			int result = _compare(event1.startTime(), event2.startTime());
			if (result == OrderedSame) result = _compare(event1.summary(), event2.summary());
			if (result == OrderedSame) result = _compare(event1.uniqueId(), event2.uniqueId());
			return result;
		}

		private static <T extends Comparable<? super T>> int _compare(T value1, T value2) {
			if (value1 == null) return (value2 == null) ? OrderedSame : OrderedAscending;
			if (value2 == null) return OrderedDescending;
			int result = value1.compareTo(value2);
			return (result < 0) ? OrderedAscending : ((result > 0) ? OrderedDescending : OrderedSame);
		}
	}
}
