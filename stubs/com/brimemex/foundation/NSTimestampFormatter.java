/* Stand-in for WebObjects' Foundation NSTimestampFormatter (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses timestamps. A pattern with '%' is strftime-style (%Y %y %m %d %e %H %I %M %S %p %b %B %a %A
 * %j %Z %z %X %x %c %F %%); any other pattern is a java.text.SimpleDateFormat pattern. Formatting is done in the
 * default format zone, parsing in the default parse zone (both the default time zone unless set).
 */
public class NSTimestampFormatter extends Format {
	private static final long serialVersionUID = 1L;

	/** The strftime-style pattern used when none is given. */
	public static final String DefaultPattern = "%Y-%m-%d %H:%M:%S %Z";

	private String _pattern;
	private String _javaPattern;
	private DateFormatSymbols _symbols;
	private NSTimeZone _formatZone;
	private NSTimeZone _parseZone;

	public NSTimestampFormatter() {
		this(DefaultPattern);
	}

	public NSTimestampFormatter(String pattern) {
		this(pattern, null);
	}

	public NSTimestampFormatter(String pattern, DateFormatSymbols symbols) {
		_symbols = symbols;
		_setPattern(pattern == null ? DefaultPattern : pattern);
	}

	private void _setPattern(String pattern) {
		_pattern = pattern;
		_javaPattern = pattern.indexOf('%') >= 0 ? _javaPatternForStrftime(pattern) : pattern;
	}

	/** The pattern as given. */
	public String pattern() {
		return _pattern;
	}

	public void setPattern(String pattern) {
		_setPattern(pattern == null ? DefaultPattern : pattern);
	}

	public NSTimeZone defaultFormatTimeZone() {
		return _formatZone != null ? _formatZone : NSTimeZone.defaultTimeZone();
	}

	public void setDefaultFormatTimeZone(NSTimeZone zone) {
		_formatZone = zone;
	}

	public NSTimeZone defaultParseTimeZone() {
		return _parseZone != null ? _parseZone : NSTimeZone.defaultTimeZone();
	}

	public void setDefaultParseTimeZone(NSTimeZone zone) {
		_parseZone = zone;
	}

	private SimpleDateFormat _format(NSTimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(_javaPattern, _symbols != null ? _symbols : new DateFormatSymbols(Locale.US));
		f.setTimeZone(zone);
		return f;
	}

	@Override
	public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
		if (object == null) {
			return toAppendTo;
		}
		if (!(object instanceof Date)) {
			throw new IllegalArgumentException("Cannot format " + object.getClass().getName() + " as a timestamp");
		}
		return _format(defaultFormatTimeZone()).format((Date) object, toAppendTo, pos);
	}

	/** The timestamp the text starts with; null (with the error index set) when it does not start with one. */
	@Override
	public Object parseObject(String text, ParsePosition pos) {
		if (text == null) {
			return null;
		}
		Date d = _format(defaultParseTimeZone()).parse(text, pos);
		return d == null ? null : new NSTimestamp(d);
	}

	@Override
	public Object parseObject(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Object result = parseObject(text, pos);
		if (result == null || pos.getIndex() == 0) {
			throw new ParseException("Unable to parse timestamp \"" + text + "\" with pattern \"" + _pattern + "\"", pos.getErrorIndex() < 0 ? 0 : pos.getErrorIndex());
		}
		return result;
	}

	/** The zone names for DateFormatSymbols.setZoneStrings: every JDK zone with its US English names. */
	public static String[][] _getDefaultZoneStrings() {
		return new DateFormatSymbols(Locale.US).getZoneStrings();
	}

	/** The java.text.SimpleDateFormat pattern for a strftime-style one. */
	private static String _javaPatternForStrftime(String pattern) {
		StringBuilder out = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c != '%' || i + 1 >= pattern.length()) {
				literal.append(c);
				continue;
			}
			char d = pattern.charAt(++i);
			String field;
			switch (d) {
			case 'a':
				field = "EEE";
				break;
			case 'A':
				field = "EEEE";
				break;
			case 'b':
			case 'h':
				field = "MMM";
				break;
			case 'B':
				field = "MMMM";
				break;
			case 'c':
				field = "EEE MMM dd HH:mm:ss zzz yyyy";
				break;
			case 'd':
				field = "dd";
				break;
			case 'e':
				field = "d";
				break;
			case 'F':
				field = "SSS";
				break;
			case 'H':
				field = "HH";
				break;
			case 'I':
				field = "hh";
				break;
			case 'j':
				field = "DDD";
				break;
			case 'm':
				field = "MM";
				break;
			case 'M':
				field = "mm";
				break;
			case 'p':
				field = "a";
				break;
			case 'S':
				field = "ss";
				break;
			case 'w':
				field = "u";
				break;
			case 'x':
				field = "MM/dd/yy";
				break;
			case 'X':
				field = "HH:mm:ss";
				break;
			case 'y':
				field = "yy";
				break;
			case 'Y':
				field = "yyyy";
				break;
			case 'Z':
				field = "zzz";
				break;
			case 'z':
				field = "Z";
				break;
			case '%':
				field = null;
				literal.append('%');
				break;
			default:
				field = null;
				literal.append('%').append(d);
			}
			if (field != null) {
				_appendLiteral(out, literal);
				out.append(field);
			}
		}
		_appendLiteral(out, literal);
		return out.toString();
	}

	private static void _appendLiteral(StringBuilder out, StringBuilder literal) {
		if (literal.length() == 0) {
			return;
		}
		boolean needsQuote = false;
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'') {
				needsQuote = true;
			}
		}
		if (needsQuote) {
			out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
		} else {
			out.append(literal);
		}
		literal.setLength(0);
	}

	@Override
	public Object clone() {
		return (NSTimestampFormatter) super.clone();
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " pattern=" + _pattern + ">";
	}
}
