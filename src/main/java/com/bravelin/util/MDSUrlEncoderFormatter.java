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
		// Decodes the whole source. status is neither read nor advanced.
		return MDSUtils.urlDecode(source);
	}
}
