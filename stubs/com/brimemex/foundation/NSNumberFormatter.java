/* Stand-in for WebObjects' Foundation NSNumberFormatter (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses numbers with a java.text.DecimalFormat pattern such as "#,##0.0", "0.#" or "00";
 * a '$' in the pattern stands for the currency symbol ("$" unless set). Parsing gives a BigDecimal.
 */
public class NSNumberFormatter extends Format {
	private static final long serialVersionUID = 1L;

	/** The pattern used when none is given. */
	public static final String DefaultPattern = "#,##0.##";

	private String _pattern;
	private String _currencySymbol = "$";

	public NSNumberFormatter() {
		this(DefaultPattern);
	}

	public NSNumberFormatter(String pattern) {
		_pattern = pattern == null ? DefaultPattern : pattern;
		_decimalFormat();
	}

	public String pattern() {
		return _pattern;
	}

	public void setPattern(String pattern) {
		_pattern = pattern == null ? DefaultPattern : pattern;
		_decimalFormat();
	}

	public String currencySymbol() {
		return _currencySymbol;
	}

	public void setCurrencySymbol(String symbol) {
		_currencySymbol = symbol == null ? "" : symbol;
	}

	/** The pattern with each '$' outside quotes turned into the quoted currency symbol. */
	private String _javaPattern() {
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < _pattern.length(); i++) {
			char c = _pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
				b.append(c);
			} else if (c == '$' && !quoted) {
				if (_currencySymbol.length() > 0) {
					b.append('\'').append(_currencySymbol.replace("'", "''")).append('\'');
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** The formatted text of a number (or of a string holding one); null for null. */
	public String stringForObjectValue(Object object) {
		return object == null ? null : format(object);
	}

	private DecimalFormat _decimalFormat() {
		DecimalFormat f = new DecimalFormat(_javaPattern(), DecimalFormatSymbols.getInstance(Locale.US));
		f.setParseBigDecimal(true);
		f.setRoundingMode(java.math.RoundingMode.HALF_UP);
		return f;
	}

	@Override
	public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
		if (object == null) {
			return toAppendTo;
		}
		Object number = object;
		if (object instanceof String) {
			try {
				number = new BigDecimal(((String) object).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot format \"" + object + "\" as a number");
			}
		}
		if (!(number instanceof Number)) {
			throw new IllegalArgumentException("Cannot format " + object.getClass().getName() + " as a number");
		}
		return _decimalFormat().format(number, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String text, ParsePosition pos) {
		if (text == null) {
			return null;
		}
		return _decimalFormat().parse(text, pos);
	}

	@Override
	public Object parseObject(String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Object result = parseObject(text, pos);
		if (result == null || pos.getIndex() == 0) {
			throw new ParseException("Unable to parse number \"" + text + "\" with pattern \"" + _pattern + "\"", pos.getErrorIndex() < 0 ? 0 : pos.getErrorIndex());
		}
		return result;
	}
}
