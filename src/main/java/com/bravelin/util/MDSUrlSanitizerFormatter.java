package com.bravelin.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Formatter escapes a URL and, if it is well-formed, wraps it
 * in an <a href=""> tag.
 */
public class MDSUrlSanitizerFormatter extends java.text.Format {
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		if ((obj == null) || !(obj instanceof String)) {
			return toAppendTo;
		}

		String rawUrl = (String) obj;
		if (rawUrl.indexOf("://") == -1) {
			rawUrl = "http://" + rawUrl;
		}

		try {
			// Built only to check the syntax. A malformed URL is shown as escaped text with no
			// link.
			new URL(rawUrl);
			// escape the URL for use inside the href attribute
			String hrefUrl = rawUrl.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			toAppendTo.append("<a href=\"" + hrefUrl + "\" target=\"_new\">"
					+ (new MDSHtmlFormatter()).format(rawUrl) + "</a>");
		} catch (MalformedURLException e) {
			toAppendTo.append((new MDSHtmlFormatter()).format(rawUrl));
		}

		return toAppendTo;
	}

	public Object parseObject(String source, ParsePosition status) {
		// Returns source unchanged.
		return source;
	}
}
