package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * The Formatter that keeps the layout of plain text in HTML without escaping anything else: line
 * breaks become <code>&lt;br&gt;</code>, tabs and runs of spaces become non-breaking spaces. Use
 * it for text that is already HTML (or already escaped); MDSHtmlFormatter also escapes.
 */
public class MDSWhitespaceOnlyHtmlFormatter extends Format {

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj != null) {
			toAppendTo.append(formatWhitespace(obj.toString()));
		}
		return toAppendTo;
	}

	/**
	 * Line breaks (CRLF, CR or LF) become "&lt;br&gt;\n"; a tab becomes four non-breaking spaces;
	 * in a run of spaces every second space becomes "&amp;nbsp;", so the browser keeps the run.
	 */
	public static String formatWhitespace(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\r':
				if (i + 1 < len && text.charAt(i + 1) == '\n') {
					i++;
				}
				sb.append("<br>\n");
				break;
			case '\n':
				sb.append("<br>\n");
				break;
			case '\t':
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				break;
			case ' ':
				if (i > 0 && text.charAt(i - 1) == ' ' && (sb.length() == 0 || sb.charAt(sb.length() - 1) == ' ')) {
					sb.append("&nbsp;");
				} else {
					sb.append(' ');
				}
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the source unchanged.
	 */
	@Override
	public Object parseObject(String source, ParsePosition status) {
		if (source != null) {
			status.setIndex(source.length());
		}
		return source;
	}
}
