package com.bravelin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads delimited text (tab- or comma-separated, as the importers take it) one record at a time.
 * <ul>
 * <li>A field in double quotes may hold the separator, line breaks and doubled quotes
 * (<code>"a""b"</code> is <code>a"b</code>). The Excel text form <code>="..."</code> is read the
 * same way.</li>
 * <li>Records end with CRLF, LF or CR. Empty lines are skipped. A byte-order mark at the start is
 * dropped.</li>
 * <li>When a column count is given, shorter records are padded with empty strings up to it.</li>
 * </ul>
 */
public class CSVReader {

	/**
	 * Separator value that stands for a file converted from Excel (.xls) to comma-separated text.
	 * Such data is read with ",".
	 */
	public static final char EXCEL_FILE_SEPARATOR_FLAG = '\u0000';

	private final BufferedReader _reader;
	private final char _separator;
	private final int _numColumns;
	private boolean _atStart = true;
	private boolean _eof = false;
	/** a character read ahead and not yet used (-2 when none) */
	private int _pushedBack = -2;

	/**
	 * @param reader
	 *            the text to read
	 * @param separator
	 *            the field separator, e.g. '\t' or ','
	 */
	public CSVReader(Reader reader, char separator) {
		this(reader, separator, 0);
	}

	/**
	 * @param reader
	 *            the text to read
	 * @param separator
	 *            the field separator, e.g. '\t' or ','
	 * @param numColumns
	 *            the number of columns expected; records with fewer fields are padded with ""
	 */
	public CSVReader(Reader reader, char separator, int numColumns) {
		_reader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
		_separator = (separator == EXCEL_FILE_SEPARATOR_FLAG) ? ',' : separator;
		_numColumns = numColumns;
	}

	private int _read() throws IOException {
		if (_pushedBack != -2) {
			int c = _pushedBack;
			_pushedBack = -2;
			return c;
		}
		int c = _reader.read();
		if (_atStart) {
			_atStart = false;
			if (c == '\uFEFF') {
				c = _reader.read();
			}
		}
		return c;
	}

	/**
	 * Reads the next record.
	 *
	 * @return the fields of the next non-empty record, or <code>null</code> at the end of the data
	 */
	public String[] getLine() throws IOException {
		if (_eof) {
			return null;
		}
		java.util.ArrayList<String> fields = new java.util.ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean fieldWasQuoted = false;
		boolean recordHasContent = false;

		while (true) {
			int c = _read();
			if (c == -1) {
				_eof = true;
				if (!recordHasContent && field.length() == 0 && fields.isEmpty()) {
					return null;
				}
				break;
			}
			if (inQuotes) {
				if (c == '"') {
					int next = _read();
					if (next == '"') {
						field.append('"');
					} else {
						inQuotes = false;
						_pushedBack = next;
					}
				} else {
					field.append((char) c);
				}
				continue;
			}
			if (c == '\r' || c == '\n') {
				if (c == '\r') {
					int next = _read();
					if (next != '\n') {
						_pushedBack = next;
					}
				}
				if (!recordHasContent && field.length() == 0 && fields.isEmpty()) {
					// empty line
					continue;
				}
				break;
			}
			recordHasContent = true;
			if (c == _separator) {
				fields.add(field.toString());
				field.setLength(0);
				fieldWasQuoted = false;
				continue;
			}
			if (c == '"' && field.length() == 0 && !fieldWasQuoted) {
				inQuotes = true;
				fieldWasQuoted = true;
				continue;
			}
			if (c == '=' && field.length() == 0 && !fieldWasQuoted) {
				int next = _read();
				if (next == '"') {
					// Excel text form ="..."
					inQuotes = true;
					fieldWasQuoted = true;
					continue;
				}
				_pushedBack = next;
			}
			field.append((char) c);
		}
		fields.add(field.toString());
		while (fields.size() < _numColumns) {
			fields.add("");
		}
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Closes the underlying reader.
	 */
	public void close() throws IOException {
		_eof = true;
		_reader.close();
	}
}
