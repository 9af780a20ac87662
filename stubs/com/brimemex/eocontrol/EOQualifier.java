/* Stand-in for WebObjects' EOControl EOQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A condition on objects: evaluated in memory (evaluateWithObject) and, by eoaccess, turned into SQL.
 * The concrete kinds are EOKeyValueQualifier (key op value), EOKeyComparisonQualifier (key op key),
 * EOAndQualifier, EOOrQualifier and EONotQualifier; their getters (key(), selector(), value(),
 * leftKey(), rightKey(), qualifiers(), qualifier()) are what SQL generation reads.
 * <p>
 * Operators are NSSelectors; operatorSelectorForString / stringForOperatorSelector map them to the
 * format strings (=, !=, &lt;, &gt;, &lt;=, &gt;=, like, caseInsensitiveLike, contains).
 */
public abstract class EOQualifier implements Serializable, Cloneable, EOQualifierEvaluation, EOKeyValueArchiving {
	private static final long serialVersionUID = 1L;

	private static final Class<?>[] _ObjectArg = new Class<?>[] { Object.class };

	public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", _ObjectArg);
	public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo", _ObjectArg);
	public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan", _ObjectArg);
	public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan", _ObjectArg);
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo", _ObjectArg);
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo", _ObjectArg);
	public static final NSSelector QualifierOperatorContains = new NSSelector("doesContain", _ObjectArg);
	public static final NSSelector QualifierOperatorLike = new NSSelector("isLike", _ObjectArg);
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike", _ObjectArg);

	private static final NSSelector[] _operators = { QualifierOperatorEqual, QualifierOperatorNotEqual, QualifierOperatorLessThan, QualifierOperatorGreaterThan, QualifierOperatorLessThanOrEqualTo,
			QualifierOperatorGreaterThanOrEqualTo, QualifierOperatorLike, QualifierOperatorCaseInsensitiveLike, QualifierOperatorContains };
	private static final String[] _operatorStrings = { "=", "!=", "<", ">", "<=", ">=", "like", "caseInsensitiveLike", "contains" };

	/** Thrown by qualifierWithBindings when a required binding is missing. */
	public static class QualifierVariableSubstitutionException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public QualifierVariableSubstitutionException(String message) {
			super(message);
		}
	}

	public EOQualifier() {
	}

	// ---- evaluation

	public abstract boolean evaluateWithObject(Object object);

	/**
	 * A copy with every EOQualifierVariable replaced by its value in bindings (looked up as a key path).
	 * A missing binding throws when requiresAll, else the part of the qualifier that uses it is left out;
	 * the result is null when nothing is left.
	 */
	public abstract EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll);

	/** Adds the keys (key paths) this qualifier tests to the set. */
	public abstract void addQualifierKeysToSet(NSMutableSet<String> keys);

	/** Adds the binding variable names with the key paths they stand for (none by default). */
	void _addBindingKeys(NSMutableArray<String> names, java.util.Map<String, String> keyPaths) {
	}

	/** True for a qualifier that tests nothing (an AND or OR without parts). */
	public boolean _isEmpty() {
		return false;
	}

	public NSSet<String> allQualifierKeys() {
		NSMutableSet<String> keys = new NSMutableSet<String>();
		addQualifierKeysToSet(keys);
		return keys;
	}

	public NSArray<String> bindingKeys() {
		NSMutableArray<String> names = new NSMutableArray<String>();
		_addBindingKeys(names, new java.util.HashMap<String, String>());
		return names;
	}

	public String keyPathForBindingKey(String bindingKey) {
		java.util.Map<String, String> keyPaths = new java.util.HashMap<String, String>();
		_addBindingKeys(new NSMutableArray<String>(), keyPaths);
		return keyPaths.get(bindingKey);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- statics

	public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
		return new _EOQualifierParser(format, arguments).parse();
	}

	public static <T> NSArray<T> filteredArrayWithQualifier(NSArray<T> array, EOQualifier qualifier) {
		if (array == null) {
			return null;
		}
		if (qualifier == null) {
			return new NSArray<T>(array);
		}
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (Enumeration<T> e = array.objectEnumerator(); e.hasMoreElements();) {
			T object = e.nextElement();
			if (qualifier.evaluateWithObject(object)) {
				result.addObject(object);
			}
		}
		return result;
	}

	public static <T> void filterArrayWithQualifier(NSMutableArray<T> array, EOQualifier qualifier) {
		if (array == null || qualifier == null) {
			return;
		}
		NSArray<T> kept = filteredArrayWithQualifier(array, qualifier);
		array.setArray(kept);
	}

	public static NSSelector operatorSelectorForString(String operator) {
		if (operator == null) {
			return null;
		}
		String op = operator.trim();
		if (op.endsWith(":")) {
			op = op.substring(0, op.length() - 1);
		}
		if (op.equals("==")) {
			return QualifierOperatorEqual;
		}
		if (op.equals("<>")) {
			return QualifierOperatorNotEqual;
		}
		if (op.equals("=<")) {
			return QualifierOperatorLessThanOrEqualTo;
		}
		if (op.equals("=>")) {
			return QualifierOperatorGreaterThanOrEqualTo;
		}
		for (int i = 0; i < _operators.length; i++) {
			if (_operatorStrings[i].equalsIgnoreCase(op) || _operators[i].name().equals(op)) {
				return _operators[i];
			}
		}
		return null;
	}

	public static String stringForOperatorSelector(NSSelector selector) {
		if (selector == null) {
			return null;
		}
		for (int i = 0; i < _operators.length; i++) {
			if (_operators[i].name().equals(selector.name())) {
				return _operatorStrings[i];
			}
		}
		return selector.name();
	}

	/** The operator selector with the name given (with or without a trailing colon), or null. */
	static NSSelector _operatorSelectorNamed(String name) {
		return operatorSelectorForString(name);
	}

	public static NSArray<String> allQualifierOperators() {
		return new NSArray<String>(_operatorStrings);
	}

	/** key = value for every entry, joined with AND (null for an empty dictionary). */
	public static EOQualifier qualifierToMatchAllValues(NSDictionary values) {
		NSMutableArray<EOQualifier> quals = _qualifiersForValues(values);
		if (quals.count() == 0) {
			return null;
		}
		return quals.count() == 1 ? quals.objectAtIndex(0) : new EOAndQualifier(quals);
	}

	private static NSMutableArray<EOQualifier> _qualifiersForValues(NSDictionary values) {
		NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();
		if (values != null) {
			for (Object entryObject : values.entrySet()) {
				java.util.Map.Entry entry = (java.util.Map.Entry) entryObject;
				Object value = entry.getValue();
				quals.addObject(new EOKeyValueQualifier(entry.getKey().toString(), QualifierOperatorEqual, value == null ? NSKeyValueCoding.NullValue : value));
			}
		}
		return quals;
	}

	// ---- archiving

	public abstract void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver);

	// ---- comparison

	/**
	 * In-memory comparison of two values with an operator selector: null and NullValue are equal to each
	 * other only; numbers compare by value whatever their class; strings, dates and other Comparables by
	 * compareTo; like / caseInsensitiveLike match * (any run) and ? (one character); contains works on
	 * strings (substring) and collections (membership).
	 */
	public static class ComparisonSupport {

		public static boolean compareValues(Object left, Object right, NSSelector selector) {
			if (selector == null) {
				throw new IllegalArgumentException("No operator selector");
			}
			String name = selector.name();
			if (name.endsWith(":")) {
				name = name.substring(0, name.length() - 1);
			}
			Object l = (left == NSKeyValueCoding.NullValue) ? null : left;
			Object r = (right == NSKeyValueCoding.NullValue) ? null : right;
			if (name.equals("isEqualTo")) {
				return _isEqual(l, r);
			}
			if (name.equals("isNotEqualTo")) {
				return !_isEqual(l, r);
			}
			if (name.equals("isLessThan")) {
				return l != null && r != null && _compare(l, r) < 0;
			}
			if (name.equals("isGreaterThan")) {
				return l != null && r != null && _compare(l, r) > 0;
			}
			if (name.equals("isLessThanOrEqualTo")) {
				return (l == null && r == null) || (l != null && r != null && _compare(l, r) <= 0);
			}
			if (name.equals("isGreaterThanOrEqualTo")) {
				return (l == null && r == null) || (l != null && r != null && _compare(l, r) >= 0);
			}
			if (name.equals("isLike")) {
				return l != null && r != null && _like(l.toString(), r.toString(), false);
			}
			if (name.equals("isCaseInsensitiveLike")) {
				return l != null && r != null && _like(l.toString(), r.toString(), true);
			}
			if (name.equals("doesContain")) {
				if (l == null) {
					return false;
				}
				if (r instanceof Collection) {
					// the value (or one of the values) at the key is one of the values given
					if (l instanceof Collection) {
						for (Object o : (Collection<?>) l) {
							if (_isMember(o, (Collection<?>) r)) {
								return true;
							}
						}
						return false;
					}
					return _isMember(l, (Collection<?>) r);
				}
				if (l instanceof Collection) {
					return _isMember(r, (Collection<?>) l);
				}
				return r != null && l.toString().contains(r.toString());
			}
			throw new IllegalArgumentException("Unknown qualifier operator " + selector.name());
		}

		static boolean _isMember(Object value, Collection<?> values) {
			Object v = value == NSKeyValueCoding.NullValue ? null : value;
			for (Object o : values) {
				if (_isEqual(v, o == NSKeyValueCoding.NullValue ? null : o)) {
					return true;
				}
			}
			return false;
		}

		static boolean _isEqual(Object l, Object r) {
			if (l == r) {
				return true;
			}
			if (l == null || r == null) {
				return false;
			}
			if (l instanceof EOEnterpriseObject && r instanceof EOEnterpriseObject) {
				// the same stored object seen from two editing contexts
				EOEnterpriseObject a = (EOEnterpriseObject) l;
				EOEnterpriseObject b = (EOEnterpriseObject) r;
				if (a.editingContext() != null && b.editingContext() != null && a.editingContext() != b.editingContext()) {
					EOGlobalID ga = a.editingContext().globalIDForObject(a);
					return ga != null && ga.equals(b.editingContext().globalIDForObject(b));
				}
				return l.equals(r);
			}
			if (l instanceof Boolean && r instanceof Number) {
				return ((Boolean) l).booleanValue() == (((Number) r).intValue() != 0);
			}
			if (r instanceof Boolean && l instanceof Number) {
				return ((Boolean) r).booleanValue() == (((Number) l).intValue() != 0);
			}
			if (l instanceof Number && r instanceof Number) {
				return _compareNumbers((Number) l, (Number) r) == 0;
			}
			if (l instanceof Number && r instanceof String) {
				try {
					return _compareNumbers((Number) l, new BigDecimal(((String) r).trim())) == 0;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			if (r instanceof Number && l instanceof String) {
				return _isEqual(r, l);
			}
			if (l instanceof Date && r instanceof Date) {
				return ((Date) l).getTime() == ((Date) r).getTime();
			}
			return l.equals(r);
		}

		static int _compareNumbers(Number a, Number b) {
			if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
				try {
					return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
				} catch (NumberFormatException e) {
					return Double.compare(a.doubleValue(), b.doubleValue());
				}
			}
			return Long.compare(a.longValue(), b.longValue());
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		static int _compare(Object l, Object r) {
			if (l instanceof Number && r instanceof Number) {
				return _compareNumbers((Number) l, (Number) r);
			}
			if (l instanceof Number && r instanceof String) {
				try {
					return _compareNumbers((Number) l, new BigDecimal(((String) r).trim()));
				} catch (NumberFormatException e) {
					return l.toString().compareTo((String) r);
				}
			}
			if (l instanceof String && r instanceof Number) {
				return -_compare(r, l);
			}
			if (l instanceof Date && r instanceof Date) {
				return Long.compare(((Date) l).getTime(), ((Date) r).getTime());
			}
			if (l instanceof Comparable && l.getClass().isInstance(r)) {
				return ((Comparable) l).compareTo(r);
			}
			if (r instanceof Comparable && r.getClass().isInstance(l)) {
				return -((Comparable) r).compareTo(l);
			}
			return l.toString().compareTo(r.toString());
		}

		static boolean _like(String value, String pattern, boolean caseInsensitive) {
			return _likePattern(pattern, caseInsensitive).matcher(value).matches();
		}

		private static final java.util.Map<String, Pattern> _patterns = new java.util.concurrent.ConcurrentHashMap<String, Pattern>();

		static Pattern _likePattern(String pattern, boolean caseInsensitive) {
			String cacheKey = (caseInsensitive ? "i:" : "s:") + pattern;
			Pattern p = _patterns.get(cacheKey);
			if (p == null) {
				StringBuilder regex = new StringBuilder();
				StringBuilder literal = new StringBuilder();
				for (int i = 0; i < pattern.length(); i++) {
					char c = pattern.charAt(i);
					if (c == '*' || c == '?') {
						if (literal.length() > 0) {
							regex.append(Pattern.quote(literal.toString()));
							literal.setLength(0);
						}
						regex.append(c == '*' ? ".*" : ".");
					} else if (c == '\\' && i + 1 < pattern.length()) {
						literal.append(pattern.charAt(++i));
					} else {
						literal.append(c);
					}
				}
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
				}
				p = Pattern.compile(regex.toString(), Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
				if (_patterns.size() > 2000) {
					_patterns.clear();
				}
				_patterns.put(cacheKey, p);
			}
			return p;
		}
	}

	// ---- helpers shared by the subclasses

	/** The value at a key path of an object (null for NullValue). */
	static Object _valueForKeyPath(Object object, String keyPath) {
		if (object == null) {
			return null;
		}
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
		return value == NSKeyValueCoding.NullValue ? null : value;
	}

	/** The value of a binding variable, looked up as a key path in the bindings; NONE when absent. */
	static final Object _NO_BINDING = new Object();

	static Object _bindingValue(NSDictionary bindings, String key) {
		if (bindings == null || key == null) {
			return _NO_BINDING;
		}
		if (bindings.containsKey(key)) {
			Object v = bindings.objectForKey(key);
			return v == null ? _NO_BINDING : v;
		}
		if (key.indexOf('.') > 0) {
			Object v = NSKeyValueCodingAdditions.Utility.valueForKeyPath(bindings, key);
			return v == null ? _NO_BINDING : v;
		}
		return _NO_BINDING;
	}

	/** Text of a value inside a format string (what the parser reads back). */
	static String _formatValue(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return "nil";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof EOQualifierVariable) {
			return "$" + ((EOQualifierVariable) value).key();
		}
		if (value instanceof String) {
			return "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
		if (value instanceof EOEnterpriseObject) {
			return "(" + value.getClass().getName() + ")" + value;
		}
		return "(" + value.getClass().getName() + ")'" + value + "'";
	}

	static <T> Iterator<T> _iterator(NSArray<T> array) {
		return array.iterator();
	}
}
