/* Stand-in for WebObjects' EOAccess (com.brimemex.eoaccess), written for this project from its callers: a reader of the classic ASCII property lists of .eomodeld folders. */
package com.brimemex.eoaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an ASCII property list into java.util.Map (dictionaries), List (arrays) and String
 * (strings and data blocks, the latter as their hex text).
 */
final class _EOPlistReader {
	private final String _s;
	private int _i;

	private _EOPlistReader(String s) {
		_s = s;
	}

	static Object read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	static Object parse(String s) {
		_EOPlistReader r = new _EOPlistReader(s);
		r.skip();
		if (r._i >= s.length())
			return null;
		return r.value();
	}

	private void skip() {
		while (_i < _s.length()) {
			char c = _s.charAt(_i);
			if (Character.isWhitespace(c) || c == '\uFEFF') {
				_i++;
			} else if (c == '/' && _i + 1 < _s.length() && _s.charAt(_i + 1) == '/') {
				while (_i < _s.length() && _s.charAt(_i) != '\n')
					_i++;
			} else if (c == '/' && _i + 1 < _s.length() && _s.charAt(_i + 1) == '*') {
				int end = _s.indexOf("*/", _i + 2);
				_i = end < 0 ? _s.length() : end + 2;
			} else {
				break;
			}
		}
	}

	private RuntimeException error(String msg) {
		int line = 1;
		for (int k = 0; k < _i && k < _s.length(); k++)
			if (_s.charAt(k) == '\n')
				line++;
		return new IllegalArgumentException("Property list parse error at line " + line + ": " + msg);
	}

	private Object value() {
		skip();
		if (_i >= _s.length())
			throw error("unexpected end");
		char c = _s.charAt(_i);
		if (c == '{') {
			_i++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (true) {
				skip();
				if (_i >= _s.length())
					throw error("unterminated dictionary");
				if (_s.charAt(_i) == '}') {
					_i++;
					return map;
				}
				Object key = value();
				skip();
				if (_i >= _s.length() || _s.charAt(_i) != '=')
					throw error("'=' expected");
				_i++;
				Object v = value();
				map.put(String.valueOf(key), v);
				skip();
				if (_i < _s.length() && _s.charAt(_i) == ';')
					_i++;
			}
		}
		if (c == '(') {
			_i++;
			List<Object> list = new ArrayList<Object>();
			while (true) {
				skip();
				if (_i >= _s.length())
					throw error("unterminated array");
				if (_s.charAt(_i) == ')') {
					_i++;
					return list;
				}
				list.add(value());
				skip();
				if (_i < _s.length() && _s.charAt(_i) == ',')
					_i++;
			}
		}
		if (c == '"' || c == '\'')
			return quoted(c);
		// Data blocks come back here as their hex text with whitespace removed, unlike WebObjects'
		// NSPropertyListSerialization, which turns them into NSData.
		if (c == '<') {
			int end = _s.indexOf('>', _i);
			if (end < 0)
				throw error("unterminated data");
			String hex = _s.substring(_i + 1, end).replaceAll("\\s", "");
			_i = end + 1;
			return hex;
		}
		int start = _i;
		while (_i < _s.length()) {
			char d = _s.charAt(_i);
			if (Character.isLetterOrDigit(d) || "_$+/:.-".indexOf(d) >= 0)
				_i++;
			else
				break;
		}
		if (start == _i)
			throw error("unexpected character '" + c + "'");
		return _s.substring(start, _i);
	}

	private String quoted(char q) {
		_i++;
		StringBuilder sb = new StringBuilder();
		while (_i < _s.length()) {
			char c = _s.charAt(_i++);
			if (c == q)
				return sb.toString();
			if (c == '\\' && _i < _s.length()) {
				char e = _s.charAt(_i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'a': sb.append('\007'); break;
				case 'v': sb.append('\013'); break;
				case 'U':
				case 'u': {
					int end = Math.min(_i + 4, _s.length());
					sb.append((char) Integer.parseInt(_s.substring(_i, end), 16));
					_i = end;
					break;
				}
				default:
					if (e >= '0' && e <= '7') {
						int end = _i - 1;
						int v = 0;
						int k = 0;
						while (end < _s.length() && k < 3 && _s.charAt(end) >= '0' && _s.charAt(end) <= '7') {
							v = v * 8 + (_s.charAt(end) - '0');
							end++;
							k++;
						}
						_i = end;
						sb.append((char) v);
					} else {
						sb.append(e);
					}
				}
			} else {
				sb.append(c);
			}
		}
		throw error("unterminated string");
	}

	// Helpers for reading parsed values

	@SuppressWarnings("unchecked")
	static Map<String, Object> dict(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
	}

	static String str(Map<String, Object> d, String key) {
		Object o = d.get(key);
		return o == null ? null : o.toString();
	}

	static boolean bool(Map<String, Object> d, String key, boolean dflt) {
		String s = str(d, key);
		if (s == null)
			return dflt;
		s = s.trim().toUpperCase();
		return s.equals("Y") || s.equals("YES") || s.equals("TRUE") || s.equals("1");
	}

	static int integer(Map<String, Object> d, String key, int dflt) {
		String s = str(d, key);
		if (s == null || s.trim().length() == 0)
			return dflt;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
