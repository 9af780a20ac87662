package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * The Formatter that converts a String to a URL encoded String, and vice versa
 */
public class MDSUrlEncoderFormatter extends java.text.Format {
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		// Null or non-String input appends nothing.
		if ((obj != null) && (obj instanceof String)) {
			toAppendTo.append(MDSUtils.urlEncode((String) obj));
		}

		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition status) {
		// Decodes the whole source. status is advanced to the end of source.
		Object result = MDSUtils.urlDecode(source);
		if (source != null) {
			status.setIndex(source.length());
		}
		return result;
	}
}
