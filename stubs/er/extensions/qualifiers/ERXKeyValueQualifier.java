/* Stand-in for Project Wonder's ERXKeyValueQualifier (er.extensions.qualifiers), written for this project from its callers. */
package er.extensions.qualifiers;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.regex.Pattern;

import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSSelector;

import er.extensions.eof.ERXQ;

/**
 * A key / operator / value qualifier, chainable with others. In memory it also copes with key
 * paths that run through to-many relationships (any element may match), with Booleans compared
 * to 0/1 numbers, and with the "has any of these values" form that {@link ERXQ#hasValues} builds
 * (operator Contains with an array value).
 */
public class ERXKeyValueQualifier extends EOKeyValueQualifier implements ERXChainableQualifier {
	private static final long serialVersionUID = 1L;

	public ERXKeyValueQualifier(String key, NSSelector selector, Object value) {
		super(key, selector, value);
	}

	public ERXAndQualifier and(EOQualifier... qualifiers) {
		return ERXQ.and(ERXQ.prepend(this, qualifiers));
	}

	public ERXOrQualifier or(EOQualifier... qualifiers) {
		return ERXQ.or(ERXQ.prepend(this, qualifiers));
	}

	public ERXNotQualifier not() {
		return new ERXNotQualifier(this);
	}

	@Override
	public boolean evaluateWithObject(Object object) {
		Object actual = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, key());
		return matches(normal(actual), selector(), normal(value()));
	}

	private static Object normal(Object value) {
		return value == NSKeyValueCoding.NullValue ? null : value;
	}

	private static boolean matches(Object actual, NSSelector selector, Object expected) {
		if (selector.equals(EOQualifier.QualifierOperatorContains) && expected instanceof Collection<?>) {
			for (Object e : (Collection<?>) expected) {
				if (matches(actual, EOQualifier.QualifierOperatorContains, e)) {
					return true;
				}
			}
			return false;
		}
		if (actual instanceof Collection<?>) {
			Collection<?> values = (Collection<?>) actual;
			if (selector.equals(EOQualifier.QualifierOperatorContains)) {
				for (Object v : values) {
					if (same(normal(v), expected)) {
						return true;
					}
				}
				return false;
			}
			for (Object v : values) {
				if (matches(normal(v), selector, expected)) {
					return true;
				}
			}
			return false;
		}
		if (selector.equals(EOQualifier.QualifierOperatorEqual) || selector.equals(EOQualifier.QualifierOperatorContains)) {
			return same(actual, expected);
		}
		if (selector.equals(EOQualifier.QualifierOperatorNotEqual)) {
			return !same(actual, expected);
		}
		if (selector.equals(EOQualifier.QualifierOperatorLike) || selector.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike)) {
			if (actual == null || expected == null) {
				return actual == expected;
			}
			return like(actual.toString(), expected.toString(), selector.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike));
		}
		int c;
		if (actual == null || expected == null) {
			return false;
		}
		c = compare(actual, expected);
		if (selector.equals(EOQualifier.QualifierOperatorLessThan)) {
			return c < 0;
		}
		if (selector.equals(EOQualifier.QualifierOperatorLessThanOrEqualTo)) {
			return c <= 0;
		}
		if (selector.equals(EOQualifier.QualifierOperatorGreaterThan)) {
			return c > 0;
		}
		if (selector.equals(EOQualifier.QualifierOperatorGreaterThanOrEqualTo)) {
			return c >= 0;
		}
		throw new IllegalArgumentException("Unknown qualifier operator " + selector.name());
	}

	private static Object comparable(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		return value;
	}

	/** Equality that treats equal numbers of any class, and Booleans and 0/1, as the same. */
	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		Object ca = comparable(a);
		Object cb = comparable(b);
		if (ca instanceof BigDecimal && cb instanceof BigDecimal) {
			BigDecimal da = (BigDecimal) ca;
			BigDecimal db = (BigDecimal) cb;
			if (a instanceof Boolean || b instanceof Boolean) {
				return (da.signum() != 0) == (db.signum() != 0);
			}
			return da.compareTo(db) == 0;
		}
		return a.equals(b);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		Object ca = comparable(a);
		Object cb = comparable(b);
		if (ca instanceof Comparable && ca.getClass().isInstance(cb)) {
			return ((Comparable) ca).compareTo(cb);
		}
		if (ca instanceof java.util.Date && cb instanceof java.util.Date) {
			return ((java.util.Date) ca).compareTo((java.util.Date) cb);
		}
		return ca.toString().compareTo(cb.toString());
	}

	/** Wildcard match: * any run of characters, ? one character. */
	private static boolean like(String value, String pattern, boolean caseInsensitive) {
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if (ch == '*') {
				regex.append(".*");
			}
			else if (ch == '?') {
				regex.append('.');
			}
			else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		int flags = Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(value).matches();
	}
}
