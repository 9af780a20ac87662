/* Part of the stand-in for WebObjects' EOControl EOQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads qualifier formats: comparisons "key op value" joined with and / or, not, parentheses.
 * Keys are key paths (or a %@ argument on the left); values are %@ arguments, 'quoted' or "quoted"
 * strings, numbers, nil/null, true/false, $variables, or another key path (a key comparison).
 * Operators: = == != &lt;&gt; &lt; &gt; &lt;= &gt;= like caseInsensitiveLike contains and the selector names.
 */
final class _EOQualifierParser {

	private static final int END = 0, LPAREN = 1, RPAREN = 2, OP = 3, ARG = 4, STRING = 5, NUMBER = 6, WORD = 7, VARIABLE = 8;

	private static final class Token {
		final int type;
		final String text;
		final Object value;

		Token(int type, String text, Object value) {
			this.type = type;
			this.text = text;
			this.value = value;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final String _format;
	private final NSArray<?> _arguments;
	private final List<Token> _tokens = new ArrayList<Token>();
	private int _pos;
	private int _argIndex;

	_EOQualifierParser(String format, NSArray<?> arguments) {
		_format = format == null ? "" : format;
		_arguments = arguments == null ? NSArray.EmptyArray : arguments;
	}

	EOQualifier parse() {
		_tokenize();
		if (_peek().type == END) {
			return null;
		}
		EOQualifier q = _parseOr();
		if (_peek().type != END) {
			throw _error("unexpected '" + _peek().text + "'");
		}
		return q;
	}

	private IllegalArgumentException _error(String message) {
		return new IllegalArgumentException("Bad qualifier format \"" + _format + "\": " + message);
	}

	// ---- tokenizer

	private void _tokenize() {
		String s = _format;
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(') {
				_tokens.add(new Token(LPAREN, "(", null));
				i++;
			} else if (c == ')') {
				_tokens.add(new Token(RPAREN, ")", null));
				i++;
			} else if (c == '%') {
				if (i + 1 < n && s.charAt(i + 1) == '%') {
					throw _error("'%%' is not supported");
				}
				if (i + 1 >= n) {
					throw _error("format ends with %");
				}
				_tokens.add(new Token(ARG, s.substring(i, i + 2), Character.valueOf(s.charAt(i + 1))));
				i += 2;
			} else if (c == '\'' || c == '"') {
				StringBuilder sb = new StringBuilder();
				int j = i + 1;
				boolean closed = false;
				while (j < n) {
					char d = s.charAt(j);
					if (d == '\\' && j + 1 < n) {
						sb.append(s.charAt(j + 1));
						j += 2;
					} else if (d == c) {
						closed = true;
						j++;
						break;
					} else {
						sb.append(d);
						j++;
					}
				}
				if (!closed) {
					throw _error("unterminated string");
				}
				_tokens.add(new Token(STRING, s.substring(i, j), sb.toString()));
				i = j;
			} else if (c == '<' || c == '>' || c == '=' || c == '!') {
				int j = i + 1;
				if (j < n && (s.charAt(j) == '=' || (c == '<' && s.charAt(j) == '>') || (c == '=' && (s.charAt(j) == '<' || s.charAt(j) == '>')))) {
					j++;
				}
				String op = s.substring(i, j);
				if (op.equals("!")) {
					throw _error("'!' must be followed by '='");
				}
				_tokens.add(new Token(OP, op, null));
				i = j;
			} else if (c == '$') {
				int j = i + 1;
				while (j < n && _isWordChar(s.charAt(j))) {
					j++;
				}
				if (j == i + 1) {
					throw _error("'$' without a variable name");
				}
				_tokens.add(new Token(VARIABLE, s.substring(i, j), s.substring(i + 1, j)));
				i = j;
			} else if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i + 1;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.' || s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
					j++;
				}
				String text = s.substring(i, j);
				_tokens.add(new Token(NUMBER, text, _number(text)));
				i = j;
			} else if (_isWordStart(c)) {
				int j = i + 1;
				while (j < n && _isWordChar(s.charAt(j))) {
					j++;
				}
				// a colon ends selector names such as isEqualTo:
				if (j < n && s.charAt(j) == ':') {
					j++;
				}
				_tokens.add(new Token(WORD, s.substring(i, j), null));
				i = j;
			} else {
				throw _error("unexpected character '" + c + "'");
			}
		}
		_tokens.add(new Token(END, "<end>", null));
	}

	private static boolean _isWordStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '@';
	}

	private static boolean _isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@';
	}

	private Object _number(String text) {
		try {
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
				String t = text.startsWith("+") ? text.substring(1) : text;
				long l = Long.parseLong(t);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) l);
				}
				return Long.valueOf(l);
			}
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw _error("bad number '" + text + "'");
		}
	}

	// ---- grammar

	private Token _peek() {
		return _tokens.get(_pos);
	}

	private Token _next() {
		return _tokens.get(_pos++);
	}

	private boolean _peekWord(String word) {
		Token t = _peek();
		return t.type == WORD && t.text.equalsIgnoreCase(word);
	}

	private EOQualifier _parseOr() {
		EOQualifier first = _parseAnd();
		if (!_peekWord("or")) {
			return first;
		}
		NSMutableArray<EOQualifier> list = new NSMutableArray<EOQualifier>(first);
		while (_peekWord("or")) {
			_next();
			list.addObject(_parseAnd());
		}
		return new EOOrQualifier(list);
	}

	private EOQualifier _parseAnd() {
		EOQualifier first = _parseNot();
		if (!_peekWord("and")) {
			return first;
		}
		NSMutableArray<EOQualifier> list = new NSMutableArray<EOQualifier>(first);
		while (_peekWord("and")) {
			_next();
			list.addObject(_parseNot());
		}
		return new EOAndQualifier(list);
	}

	private EOQualifier _parseNot() {
		if (_peekWord("not")) {
			_next();
			return new EONotQualifier(_parseNot());
		}
		return _parsePrimary();
	}

	private EOQualifier _parsePrimary() {
		if (_peek().type == LPAREN) {
			_next();
			EOQualifier q = _parseOr();
			if (_next().type != RPAREN) {
				throw _error("')' expected");
			}
			return q;
		}
		return _parseComparison();
	}

	private Object _argument() {
		if (_argIndex >= _arguments.count()) {
			throw _error("not enough arguments (" + _arguments.count() + ")");
		}
		return _arguments.objectAtIndex(_argIndex++);
	}

	private EOQualifier _parseComparison() {
		Token keyToken = _next();
		String key;
		switch (keyToken.type) {
		case WORD:
			key = keyToken.text;
			break;
		case STRING:
			key = (String) keyToken.value;
			break;
		case ARG:
			Object arg = _argument();
			if (arg == null || arg == NSKeyValueCoding.NullValue) {
				throw _error("a key argument is null");
			}
			key = arg.toString();
			break;
		default:
			throw _error("key expected, found '" + keyToken.text + "'");
		}
		Token opToken = _next();
		NSSelector selector;
		if (opToken.type == OP || opToken.type == WORD) {
			selector = EOQualifier.operatorSelectorForString(opToken.text);
		} else {
			selector = null;
		}
		if (selector == null) {
			throw _error("operator expected after '" + key + "', found '" + opToken.text + "'");
		}
		Token valueToken = _next();
		switch (valueToken.type) {
		case ARG: {
			Object value = _argument();
			char conversion = ((Character) valueToken.value).charValue();
			if (value != null && value != NSKeyValueCoding.NullValue && (conversion == 'd' || conversion == 'i' || conversion == 'f') && !(value instanceof Number)) {
				value = _number(value.toString().trim());
			} else if (value != null && conversion == 's' && !(value instanceof String)) {
				value = value.toString();
			}
			return new EOKeyValueQualifier(key, selector, value == null ? NSKeyValueCoding.NullValue : value);
		}
		case STRING:
		case NUMBER:
			return new EOKeyValueQualifier(key, selector, valueToken.value);
		case VARIABLE:
			return new EOKeyValueQualifier(key, selector, new EOQualifierVariable((String) valueToken.value));
		case WORD: {
			String w = valueToken.text;
			if (w.equalsIgnoreCase("nil") || w.equalsIgnoreCase("null")) {
				return new EOKeyValueQualifier(key, selector, NSKeyValueCoding.NullValue);
			}
			if (w.equalsIgnoreCase("true") || w.equals("YES")) {
				return new EOKeyValueQualifier(key, selector, Boolean.TRUE);
			}
			if (w.equalsIgnoreCase("false") || w.equals("NO")) {
				return new EOKeyValueQualifier(key, selector, Boolean.FALSE);
			}
			return new EOKeyComparisonQualifier(key, selector, w);
		}
		default:
			throw _error("value expected after '" + key + " " + opToken.text + "'");
		}
	}
}
