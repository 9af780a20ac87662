package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * The Formatter that shows plain text safely in HTML: &amp; &lt; &gt; and &quot; are escaped,
 * then the layout is kept as MDSWhitespaceOnlyHtmlFormatter does (line breaks, tabs, runs of
 * spaces). Parsing turns such HTML back into the plain text.
 */
public class MDSHtmlFormatter extends Format {

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Null appends nothing; other values are shown through toString().
		if (obj != null) {
			toAppendTo.append(MDSWhitespaceOnlyHtmlFormatter.formatWhitespace(escape(obj.toString())));
		}
		return toAppendTo;
	}

	/**
	 * Escapes the characters that HTML gives a meaning: &amp; &lt; &gt; &quot;.
	 */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns HTML written by <code>format</code> back into plain text: "&lt;br&gt;" line breaks
	 * become newlines and the entities are unescaped.
	 */
	@Override
	public Object parseObject(String source, ParsePosition status) {
		if (source == null) {
			return null;
		}
		status.setIndex(source.length());
		String text = source.replaceAll("(?i)<br\\s*/?>\\n?", "\n");
		text = text.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
		return text;
	}
}
