package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * The Formatter that shows a value in upper case (e.g. ticket status names in message headings).
 */
public class MDSUpperCaseFormatter extends Format {

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Null appends nothing; other values are shown through toString().
		if (obj != null) {
			toAppendTo.append(obj.toString().toUpperCase());
		}
		return toAppendTo;
	}

	/**
	 * Returns the source unchanged and consumes it whole; the original case cannot be recovered.
	 */
	@Override
	public Object parseObject(String source, ParsePosition status) {
		if (source != null) {
			status.setIndex(source.length());
		}
		return source;
	}
}
