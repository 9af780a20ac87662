package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * The Formatter that writes a value as one cell of a tab-separated file that Excel reads: the
 * text is put in double quotes, with each double quote in it doubled, so tabs and line breaks
 * stay inside the cell: <code>a"b</code> becomes <code>"a""b"</code>. A null value is written as
 * an empty cell.
 * <p>
 * Exporters may put "=" before a cell (<code>="00123"</code>) so Excel keeps it as text;
 * <code>parse</code> reads both forms back.
 */
public class TSVFormatter extends Format {

	private static final long serialVersionUID = 1L;

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj != null) {
			String text = obj.toString();
			toAppendTo.append('"');
			toAppendTo.append(text.replace("\"", "\"\""));
			toAppendTo.append('"');
		}
		return toAppendTo;
	}

	/**
	 * Reads a cell written by <code>format</code> back into its text. Surrounding line-break
	 * characters are ignored; a leading "=" before the quotes is dropped. A cell that is not quoted
	 * is returned as it is.
	 *
	 * @throws ParseException
	 *             if the cell opens a quote that it does not close, or has a lone quote inside
	 */
	public String parse(String source) throws ParseException {
		if (source == null) {
			return null;
		}
		String cell = source;
		// a cell at the end of a line may carry the line's CR or LF
		int end = cell.length();
		while (end > 0 && (cell.charAt(end - 1) == '\r' || cell.charAt(end - 1) == '\n')) {
			end--;
		}
		int start = 0;
		while (start < end && (cell.charAt(start) == '\r' || cell.charAt(start) == '\n')) {
			start++;
		}
		cell = cell.substring(start, end);
		int offset = 0;
		if (cell.startsWith("=\"")) {
			offset = 1;
		}
		if (cell.length() <= offset || cell.charAt(offset) != '"') {
			return cell;
		}
		if (cell.length() < offset + 2 || cell.charAt(cell.length() - 1) != '"') {
			throw new ParseException("Unterminated quoted value: " + source, cell.length());
		}
		String inner = cell.substring(offset + 1, cell.length() - 1);
		StringBuilder sb = new StringBuilder(inner.length());
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c == '"') {
				if (i + 1 < inner.length() && inner.charAt(i + 1) == '"') {
					i++;
				} else {
					throw new ParseException("Unescaped quote in quoted value: " + source, offset + 1 + i);
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		String text = source.substring(pos.getIndex());
		try {
			String value = parse(text);
			pos.setIndex(source.length());
			return value;
		} catch (ParseException e) {
			pos.setErrorIndex(pos.getIndex() + e.getErrorOffset());
			return null;
		}
	}
}
