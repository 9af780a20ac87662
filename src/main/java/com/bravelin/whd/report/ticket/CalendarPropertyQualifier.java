package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * A qualifier that compares a calendar field of the timestamp(s) found at a key
 * with a given value.
 */


public class CalendarPropertyQualifier extends EOKeyValueQualifier {

	static final long serialVersionUID = 1L;

	private static Logger _logger = LoggerUtils.getLogger(CalendarPropertyQualifier.class);

	/**
	 * Shared by every evaluation and changed by setTime, so all use of it holds its lock.
	 */
	private Calendar _cal;
	private int _calKey;
	
	/**
	 * Constructs a qualifier that will determine equality between
	 * the calendar field of the object evaluated and the qualifier value.
	 * @param key key path to the timestamp or array of timestamps
	 * @param qualifier value to match
	 * @param cal calendar used to extract the field
	 * @param calKey Calendar field to compare
	 */
	public CalendarPropertyQualifier(String key, int qualifier, Calendar cal, int calKey) {
		// The match value is boxed here and compared with Integer.equals against the extracted
		// calendar field.
		super(key, EOQualifier.QualifierOperatorEqual, new Integer(qualifier));
		this._cal = cal;
		this._calKey = calKey;
	}


	/*
	 * (non-Javadoc)
	 * @see com.brimemex.eocontrol.EOKeyValueQualifier#evaluateWithObject(java.lang.Object)
	 */
	public boolean evaluateWithObject(Object object) {
		boolean isEqual = false;
		// An object without key-value coding throws ClassCastException. A null object never
		// matches.
		NSKeyValueCodingAdditions container = (NSKeyValueCodingAdditions)object;

		if(container != null) {
			_logger.debug("CalendarPropertyQualifier.evaluateWithObject(): key = " + key() + " container = "
					+ container + " container.valueForKeyPath() = "
					+ container.valueForKeyPath(key()));
			Object objectValue = container.valueForKeyPath(key());
			NSArray<NSTimestamp> objects;
			// A single timestamp is wrapped so single values and to-many arrays share one loop.
			// The object matches if any timestamp's field equals the value.
			if(objectValue instanceof NSTimestamp) {
				objects = new NSArray<NSTimestamp>((NSTimestamp) objectValue);
			}
			else if(objectValue instanceof NSArray) {
				objects = (NSArray<NSTimestamp>) objectValue;
			}
			else if(objectValue == null) {
				objects = new NSArray<NSTimestamp>();
			}
			else {
				// Any other type of value at the key is rejected.
				throw new RuntimeException("Unrecognized type for '" + key() + "' attribute: "
						+ objectValue.getClass().getName() + " -- " + objectValue);
			}
	
			boolean foundMatch = false;
			for(NSTimestamp aTimestamp : objects) {
				boolean isMatch = false;
				synchronized(_cal) {
					_cal.setTime(aTimestamp);
					// With Calendar.MONTH a January timestamp gives 0, so the value must follow
					// the calendar's own numbering.
					int calValue = _cal.get(_calKey);
					isMatch = new Integer(calValue).equals(value());
				}
				if(isMatch) {
					foundMatch = true;
					break;
				}
			}
	
			isEqual = foundMatch;
		}
		return isEqual;
	}



}
