/* Stand-in for WebObjects' Foundation NSPropertyListSerialization (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * The classic ASCII property-list form: dictionaries <code>{ key = value; }</code>, arrays <code>( a, b )</code>,
 * strings (quoted when needed, with backslash escapes) and data <code>&lt;0fa3 9b&gt;</code>.
 * Reading gives NSMutableDictionary, NSMutableArray, String and NSData.
 */
public class NSPropertyListSerialization {

	private NSPropertyListSerialization() {
	}

	// ---- reading

	/** The property list a string holds; null for null or blank text. */
	public static Object propertyListFromString(String string) {
		if (string == null) {
			return null;
		}
		return new Parser(string).parseTopLevel();
	}

	public static NSDictionary<String, Object> dictionaryForString(String string) {
		Object plist = propertyListFromString(string);
		if (plist == null) {
			return new NSMutableDictionary<String, Object>();
		}
		if (!(plist instanceof NSDictionary)) {
			throw new IllegalArgumentException("Property list is not a dictionary: " + string);
		}
		@SuppressWarnings("unchecked")
		NSDictionary<String, Object> dict = (NSDictionary<String, Object>) plist;
		return dict;
	}

	public static NSArray<Object> arrayForString(String string) {
		Object plist = propertyListFromString(string);
		if (plist == null) {
			return new NSMutableArray<Object>();
		}
		if (!(plist instanceof NSArray)) {
			throw new IllegalArgumentException("Property list is not an array: " + string);
		}
		@SuppressWarnings("unchecked")
		NSArray<Object> array = (NSArray<Object>) plist;
		return array;
	}

	/** True for "YES", "true", "Y" or a non-zero integer (any case); false otherwise and for null. */
	public static boolean booleanForString(String string) {
		if (string == null) {
			return false;
		}
		String s = string.trim();
		if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y")) {
			return true;
		}
		try {
			return Long.parseLong(s) != 0L;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Reads a property-list file (UTF-8). */
	public static Object propertyListWithPathURL(URL url) {
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return propertyListFromString(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new NSForwardException(e, "Unable to read property list at " + url);
		}
	}

	// ---- writing

	/** The ASCII form of a property list (dictionaries, arrays, sets, strings, data; anything else by its string). */
	public static String stringFromPropertyList(Object plist) {
		if (plist == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		_append(b, plist, 0, true);
		return b.toString();
	}

	/** A compact single-line form, used by the collections' toString(). */
	static String _compactString(Object plist) {
		StringBuilder b = new StringBuilder();
		_append(b, plist, 0, false);
		return b.toString();
	}

	private static void _indent(StringBuilder b, int level) {
		for (int i = 0; i < level; i++) {
			b.append('\t');
		}
	}

	private static void _append(StringBuilder b, Object o, int level, boolean pretty) {
		if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			b.append('{');
			if (pretty) {
				b.append('\n');
			}
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (pretty) {
					_indent(b, level + 1);
				}
				_appendString(b, String.valueOf(e.getKey()));
				b.append(" = ");
				_append(b, e.getValue(), level + 1, pretty);
				b.append(pretty ? ";\n" : "; ");
			}
			if (pretty) {
				_indent(b, level);
			}
			b.append('}');
		} else if (o instanceof Collection) {
			Collection<?> c = (Collection<?>) o;
			b.append('(');
			if (pretty && !c.isEmpty()) {
				b.append('\n');
			}
			int i = 0;
			for (Object item : c) {
				if (pretty) {
					_indent(b, level + 1);
				}
				_append(b, item, level + 1, pretty);
				if (++i < c.size()) {
					b.append(pretty ? ",\n" : ", ");
				} else if (pretty) {
					b.append('\n');
				}
			}
			if (pretty && !c.isEmpty()) {
				_indent(b, level);
			}
			b.append(')');
		} else if (o instanceof Object[]) {
			_append(b, new NSArray<Object>((Object[]) o), level, pretty);
		} else if (o instanceof NSData) {
			byte[] bytes = ((NSData) o)._bytesNoCopy();
			b.append('<');
			for (int i = 0; i < bytes.length; i++) {
				if (i > 0 && i % 4 == 0) {
					b.append(' ');
				}
				b.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
			}
			b.append('>');
		} else if (o == null) {
			b.append("\"\"");
		} else {
			_appendString(b, o.toString());
		}
	}

	private static boolean _isUnquotedChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '.' || c == '/' || c == ':' || c == '-';
	}

	private static void _appendString(StringBuilder b, String s) {
		boolean quote = s.isEmpty() || s.contains("//") || s.contains("/*");
		for (int i = 0; i < s.length() && !quote; i++) {
			quote = !_isUnquotedChar(s.charAt(i));
		}
		if (!quote) {
			b.append(s);
			return;
		}
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				b.append("\\\"");
				break;
			case '\\':
				b.append("\\\\");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\t':
				b.append("\\t");
				break;
			case '\r':
				b.append("\\r");
				break;
			default:
				if (c < 0x20 || c == 0x7f) {
					b.append(String.format("\\U%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		b.append('"');
	}

	// ---- parser

	private static final class Parser {
		private final String _s;
		private int _pos;

		Parser(String s) {
			_s = s;
		}

		private IllegalArgumentException _error(String message) {
			int line = 1;
			for (int i = 0; i < _pos && i < _s.length(); i++) {
				if (_s.charAt(i) == '\n') {
					line++;
				}
			}
			return new IllegalArgumentException("Property list parsing failed: " + message + " at line " + line);
		}

		private void _skip() {
			while (_pos < _s.length()) {
				char c = _s.charAt(_pos);
				if (Character.isWhitespace(c) || c == '\uFEFF') {
					_pos++;
				} else if (c == '/' && _pos + 1 < _s.length() && _s.charAt(_pos + 1) == '/') {
					while (_pos < _s.length() && _s.charAt(_pos) != '\n' && _s.charAt(_pos) != '\r') {
						_pos++;
					}
				} else if (c == '/' && _pos + 1 < _s.length() && _s.charAt(_pos + 1) == '*') {
					int end = _s.indexOf("*/", _pos + 2);
					if (end < 0) {
						throw _error("unterminated comment");
					}
					_pos = end + 2;
				} else {
					break;
				}
			}
		}

		private boolean _atEnd() {
			_skip();
			return _pos >= _s.length();
		}

		private char _peek() {
			_skip();
			if (_pos >= _s.length()) {
				throw _error("unexpected end");
			}
			return _s.charAt(_pos);
		}

		private void _expect(char c) {
			if (_peek() != c) {
				throw _error("expected '" + c + "' but found '" + _s.charAt(_pos) + "'");
			}
			_pos++;
		}

		Object parseTopLevel() {
			if (_atEnd()) {
				return null;
			}
			Object value = parseValue();
			if (!_atEnd() && _s.charAt(_pos) == '=' && value instanceof String) {
				// a strings file: key = value; pairs without the braces
				NSMutableDictionary<Object, Object> dict = new NSMutableDictionary<Object, Object>();
				Object key = value;
				while (true) {
					_expect('=');
					dict.setObjectForKey(parseValue(), key);
					if (_atEnd()) {
						break;
					}
					if (_s.charAt(_pos) == ';') {
						_pos++;
					}
					if (_atEnd()) {
						break;
					}
					key = parseValue();
				}
				return dict;
			}
			if (!_atEnd()) {
				throw _error("unexpected text after the property list");
			}
			return value;
		}

		Object parseValue() {
			char c = _peek();
			switch (c) {
			case '{':
				return _parseDictionary();
			case '(':
				return _parseArray();
			case '<':
				return _parseData();
			case '"':
			case '\'':
				return _parseQuoted(c);
			default:
				return _parseUnquoted();
			}
		}

		private NSMutableDictionary<Object, Object> _parseDictionary() {
			_expect('{');
			NSMutableDictionary<Object, Object> dict = new NSMutableDictionary<Object, Object>();
			while (_peek() != '}') {
				Object key = parseValue();
				_expect('=');
				Object value = parseValue();
				dict.setObjectForKey(value, key);
				char c = _peek();
				if (c == ';') {
					_pos++;
				} else if (c != '}') {
					throw _error("expected ';' or '}' in a dictionary");
				}
			}
			_pos++;
			return dict;
		}

		private NSMutableArray<Object> _parseArray() {
			_expect('(');
			NSMutableArray<Object> array = new NSMutableArray<Object>();
			while (_peek() != ')') {
				array.addObject(parseValue());
				char c = _peek();
				if (c == ',') {
					_pos++;
				} else if (c != ')') {
					throw _error("expected ',' or ')' in an array");
				}
			}
			_pos++;
			return array;
		}

		private NSData _parseData() {
			_expect('<');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int high = -1;
			while (true) {
				if (_pos >= _s.length()) {
					throw _error("unterminated data");
				}
				char c = _s.charAt(_pos++);
				if (c == '>') {
					break;
				}
				if (Character.isWhitespace(c)) {
					continue;
				}
				int d = Character.digit(c, 16);
				if (d < 0) {
					throw _error("bad character '" + c + "' in data");
				}
				if (high < 0) {
					high = d;
				} else {
					out.write((high << 4) | d);
					high = -1;
				}
			}
			if (high >= 0) {
				throw _error("odd number of hex digits in data");
			}
			return new NSData(out.toByteArray());
		}

		private String _parseQuoted(char quote) {
			_pos++;
			StringBuilder b = new StringBuilder();
			while (true) {
				if (_pos >= _s.length()) {
					throw _error("unterminated string");
				}
				char c = _s.charAt(_pos++);
				if (c == quote) {
					break;
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				if (_pos >= _s.length()) {
					throw _error("unterminated string");
				}
				char e = _s.charAt(_pos++);
				switch (e) {
				case 'n':
					b.append('\n');
					break;
				case 't':
					b.append('\t');
					break;
				case 'r':
					b.append('\r');
					break;
				case 'a':
					b.append('\u0007');
					break;
				case 'b':
					b.append('\b');
					break;
				case 'f':
					b.append('\f');
					break;
				case 'v':
					b.append('\u000b');
					break;
				case 'U':
				case 'u': {
					int end = Math.min(_pos + 4, _s.length());
					int start = _pos;
					while (_pos < end && Character.digit(_s.charAt(_pos), 16) >= 0) {
						_pos++;
					}
					if (_pos == start) {
						throw _error("bad \\U escape");
					}
					b.append((char) Integer.parseInt(_s.substring(start, _pos), 16));
					break;
				}
				default:
					if (e >= '0' && e <= '7') {
						int start = _pos - 1;
						while (_pos < _s.length() && _pos < start + 3 && _s.charAt(_pos) >= '0' && _s.charAt(_pos) <= '7') {
							_pos++;
						}
						b.append((char) Integer.parseInt(_s.substring(start, _pos), 8));
					} else {
						b.append(e);
					}
				}
			}
			return b.toString();
		}

		private String _parseUnquoted() {
			int start = _pos;
			while (_pos < _s.length()) {
				char c = _s.charAt(_pos);
				if (Character.isWhitespace(c) || "{}()<>=;,\"'".indexOf(c) >= 0) {
					break;
				}
				_pos++;
			}
			if (start == _pos) {
				throw _error("unexpected character '" + _s.charAt(_pos) + "'");
			}
			return _s.substring(start, _pos);
		}
	}
}
