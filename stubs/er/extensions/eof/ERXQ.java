/* Stand-in for Project Wonder's ERXQ (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;

import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXKeyValueQualifier;
import er.extensions.qualifiers.ERXNotQualifier;
import er.extensions.qualifiers.ERXOrQualifier;

/**
 * Short-hand builders of qualifiers (real EOQualifiers that filter in memory and that the EOF
 * layer turns into SQL), and in-memory filtering.
 */
public class ERXQ {
	public static final NSSelector EQ = EOQualifier.QualifierOperatorEqual;
	public static final NSSelector NE = EOQualifier.QualifierOperatorNotEqual;
	public static final NSSelector LT = EOQualifier.QualifierOperatorLessThan;
	public static final NSSelector GT = EOQualifier.QualifierOperatorGreaterThan;
	public static final NSSelector LTEQ = EOQualifier.QualifierOperatorLessThanOrEqualTo;
	public static final NSSelector GTEQ = EOQualifier.QualifierOperatorGreaterThanOrEqualTo;
	public static final NSSelector LIKE = EOQualifier.QualifierOperatorLike;
	public static final NSSelector ILIKE = EOQualifier.QualifierOperatorCaseInsensitiveLike;
	public static final NSSelector CONTAINS = EOQualifier.QualifierOperatorContains;

	// ---- helpers for the chainable qualifiers

	/** The qualifiers without the null ones. */
	public static NSMutableArray<EOQualifier> nonNull(EOQualifier[] qualifiers) {
		NSMutableArray<EOQualifier> result = new NSMutableArray<EOQualifier>();
		if (qualifiers != null) {
			for (EOQualifier q : qualifiers) {
				if (q != null) {
					result.addObject(q);
				}
			}
		}
		return result;
	}

	/** The first qualifier followed by the others. */
	public static EOQualifier[] prepend(EOQualifier first, EOQualifier[] others) {
		int n = others == null ? 0 : others.length;
		EOQualifier[] all = new EOQualifier[n + 1];
		all[0] = first;
		if (n > 0) {
			System.arraycopy(others, 0, all, 1, n);
		}
		return all;
	}

	private static NSMutableArray<EOQualifier> nonNull(NSArray<? extends EOQualifier> qualifiers) {
		NSMutableArray<EOQualifier> result = new NSMutableArray<EOQualifier>();
		for (int i = 0; qualifiers != null && i < qualifiers.count(); i++) {
			if (qualifiers.objectAtIndex(i) != null) {
				result.addObject(qualifiers.objectAtIndex(i));
			}
		}
		return result;
	}

	// ---- filtering

	/** The objects of the array that the qualifier accepts (all of them for a null qualifier). */
	public static <T> NSArray<T> filtered(NSArray<T> array, EOQualifier qualifier) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 0; array != null && i < array.count(); i++) {
			T o = array.objectAtIndex(i);
			if (qualifier == null || qualifier.evaluateWithObject(o)) {
				result.addObject(o);
			}
		}
		return result;
	}

	/** Removes from the mutable array, in place, the objects the qualifier does not accept. */
	public static void filter(NSMutableArray<?> array, EOQualifier qualifier) {
		if (array == null || qualifier == null) {
			return;
		}
		for (int i = array.count() - 1; i >= 0; i--) {
			if (!qualifier.evaluateWithObject(array.objectAtIndex(i))) {
				array.removeObjectAtIndex(i);
			}
		}
	}

	// ---- combinations

	/** All the qualifiers (null ones skipped). */
	public static ERXAndQualifier and(EOQualifier... qualifiers) {
		return new ERXAndQualifier(nonNull(qualifiers));
	}

	public static ERXAndQualifier and(NSArray<? extends EOQualifier> qualifiers) {
		return new ERXAndQualifier(nonNull(qualifiers));
	}

	/** Any of the qualifiers (null ones skipped). */
	public static ERXOrQualifier or(EOQualifier... qualifiers) {
		return new ERXOrQualifier(nonNull(qualifiers));
	}

	public static ERXOrQualifier or(NSArray<? extends EOQualifier> qualifiers) {
		return new ERXOrQualifier(nonNull(qualifiers));
	}

	public static ERXNotQualifier not(EOQualifier qualifier) {
		return new ERXNotQualifier(qualifier);
	}

	// ---- comparisons

	public static ERXKeyValueQualifier compare(String key, NSSelector selector, Object value) {
		return new ERXKeyValueQualifier(key, selector, value);
	}

	public static ERXKeyValueQualifier equals(String key, Object value) {
		return compare(key, EQ, value);
	}

	public static ERXKeyValueQualifier notEquals(String key, Object value) {
		return compare(key, NE, value);
	}

	public static ERXKeyValueQualifier isNull(String key) {
		return compare(key, EQ, null);
	}

	public static ERXKeyValueQualifier isNotNull(String key) {
		return compare(key, NE, null);
	}

	public static ERXKeyValueQualifier isTrue(String key) {
		return compare(key, EQ, Boolean.TRUE);
	}

	public static ERXKeyValueQualifier isFalse(String key) {
		return compare(key, EQ, Boolean.FALSE);
	}

	public static ERXKeyValueQualifier greaterThan(String key, Object value) {
		return compare(key, GT, value);
	}

	public static ERXKeyValueQualifier greaterThanOrEqualTo(String key, Object value) {
		return compare(key, GTEQ, value);
	}

	public static ERXKeyValueQualifier lessThan(String key, Object value) {
		return compare(key, LT, value);
	}

	public static ERXKeyValueQualifier lessThanOrEqualTo(String key, Object value) {
		return compare(key, LTEQ, value);
	}

	/** Case-insensitive match of a pattern with * and ? wildcards. */
	public static ERXKeyValueQualifier likeInsensitive(String key, String pattern) {
		return compare(key, ILIKE, pattern);
	}

	/** The value contains the text, ignoring case. */
	public static ERXKeyValueQualifier contains(String key, String text) {
		return compare(key, ILIKE, "*" + text + "*");
	}

	private static NSMutableArray<EOQualifier> containsEachWord(String key, String text) {
		NSMutableArray<EOQualifier> result = new NSMutableArray<EOQualifier>();
		if (text != null) {
			for (String word : text.trim().split("\\s+")) {
				if (word.length() > 0) {
					result.addObject(contains(key, word));
				}
			}
		}
		return result;
	}

	/** The value contains each word of the text (ignoring case). */
	public static ERXAndQualifier containsAll(String key, String text) {
		return new ERXAndQualifier(containsEachWord(key, text));
	}

	/** The value contains at least one word of the text (ignoring case). */
	public static ERXOrQualifier containsAny(String key, String text) {
		return new ERXOrQualifier(containsEachWord(key, text));
	}

	/** The value is one of the values (an empty list matches nothing). */
	public static ERXOrQualifier in(String key, NSArray<?> values) {
		NSMutableArray<EOQualifier> result = new NSMutableArray<EOQualifier>();
		for (int i = 0; values != null && i < values.count(); i++) {
			result.addObject(equals(key, values.objectAtIndex(i)));
		}
		return new ERXOrQualifier(result);
	}

	/**
	 * The value at the key (an attribute or a to-one, or a to-many's objects) is, or has, any of the
	 * values: the Contains operator with an array value.
	 */
	public static ERXKeyValueQualifier hasValues(String key, NSArray<?> values) {
		return compare(key, CONTAINS, values);
	}

	/** Same as {@link #hasValues}. */
	public static ERXKeyValueQualifier has(String key, NSArray<?> values) {
		return hasValues(key, values);
	}

	/** The to-many relationship at the key contains the object. */
	public static ERXKeyValueQualifier containsObject(String key, Object object) {
		return compare(key, CONTAINS, object);
	}
}
