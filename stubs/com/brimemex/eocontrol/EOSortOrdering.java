/* Stand-in for WebObjects' EOControl EOSortOrdering (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A key path and a comparison selector (CompareAscending, CompareDescending and their case-insensitive
 * variants). In memory, nulls sort before every other value in ascending order; eoaccess turns the
 * orderings into ORDER BY (selector() and key() are what it reads).
 */
public class EOSortOrdering implements Serializable, EOKeyValueArchiving {
	private static final long serialVersionUID = 1L;

	private static final Class<?>[] _ObjectArg = new Class<?>[] { Object.class };

	public static final NSSelector CompareAscending = new NSSelector("compareAscending", _ObjectArg);
	public static final NSSelector CompareDescending = new NSSelector("compareDescending", _ObjectArg);
	public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending", _ObjectArg);
	public static final NSSelector CompareCaseInsensitiveDescending = new NSSelector("compareCaseInsensitiveDescending", _ObjectArg);

	protected String _key;
	protected NSSelector _selector;

	public EOSortOrdering(String key, NSSelector selector) {
		_key = key;
		_selector = selector == null ? CompareAscending : selector;
	}

	public static EOSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new EOSortOrdering(key, selector);
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public boolean isAscending() {
		String name = _selector.name();
		return name.startsWith("compareAscending") || name.startsWith("compareCaseInsensitiveAscending");
	}

	public boolean isCaseInsensitive() {
		return _selector.name().startsWith("compareCaseInsensitive");
	}

	/** A sorted copy of array by the orderings, the first ordering first; a stable sort. */
	public static <T> NSArray<T> sortedArrayUsingKeyOrderArray(NSArray<T> array, NSArray<? extends EOSortOrdering> sortOrderings) {
		if (array == null) {
			return null;
		}
		if (sortOrderings == null || sortOrderings.count() == 0 || array.count() < 2) {
			return new NSArray<T>(array);
		}
		List<T> list = new ArrayList<T>(array);
		Collections.sort(list, comparatorForOrderings(sortOrderings));
		return new NSArray<T>(list);
	}

	/** Sorts array in place by the orderings. */
	public static <T> void sortArrayUsingKeyOrderArray(NSMutableArray<T> array, NSArray<? extends EOSortOrdering> sortOrderings) {
		if (array == null || sortOrderings == null || sortOrderings.count() == 0 || array.count() < 2) {
			return;
		}
		array.setArray(sortedArrayUsingKeyOrderArray(array, sortOrderings));
	}

	/** A Comparator applying the orderings in turn. */
	public static <T> Comparator<T> comparatorForOrderings(final NSArray<? extends EOSortOrdering> sortOrderings) {
		final List<EOSortOrdering> orderings = new ArrayList<EOSortOrdering>(sortOrderings);
		return new Comparator<T>() {
			public int compare(T a, T b) {
				for (EOSortOrdering o : orderings) {
					int c = o.compareObjects(a, b);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		};
	}

	/** Compares two objects by this ordering's key and direction. */
	public int compareObjects(Object a, Object b) {
		Object va = EOQualifier._valueForKeyPath(a, _key);
		Object vb = EOQualifier._valueForKeyPath(b, _key);
		int c = compareValues(va, vb, isCaseInsensitive());
		return isAscending() ? c : -c;
	}

	/** Ascending comparison of two values: nulls first, numbers by value, strings optionally ignoring case. */
	public static int compareValues(Object va, Object vb, boolean caseInsensitive) {
		if (va == NSKeyValueCoding.NullValue) {
			va = null;
		}
		if (vb == NSKeyValueCoding.NullValue) {
			vb = null;
		}
		if (va == vb) {
			return 0;
		}
		if (va == null) {
			return -1;
		}
		if (vb == null) {
			return 1;
		}
		if (caseInsensitive && va instanceof String && vb instanceof String) {
			int c = ((String) va).compareToIgnoreCase((String) vb);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		if (va instanceof Boolean && vb instanceof Boolean) {
			return Boolean.compare((Boolean) va, (Boolean) vb);
		}
		if ((va instanceof Number || va instanceof String || va instanceof java.util.Date || va instanceof Comparable) && !(va instanceof EOEnterpriseObject)) {
			int c = EOQualifier.ComparisonSupport._compare(va, vb);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		return 0;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_selector.name() + ":", "selectorName");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		String key = (String) unarchiver.decodeObjectForKey("key");
		Object name = unarchiver.decodeObjectForKey("selectorName");
		NSSelector selector = CompareAscending;
		if (name != null) {
			String n = name.toString();
			if (n.endsWith(":")) {
				n = n.substring(0, n.length() - 1);
			}
			for (NSSelector s : new NSSelector[] { CompareAscending, CompareDescending, CompareCaseInsensitiveAscending, CompareCaseInsensitiveDescending }) {
				if (s.name().equals(n)) {
					selector = s;
				}
			}
		}
		return new EOSortOrdering(key, selector);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EOSortOrdering && String.valueOf(_key).equals(String.valueOf(((EOSortOrdering) other)._key)) && _selector.name().equals(((EOSortOrdering) other)._selector.name());
	}

	@Override
	public int hashCode() {
		return String.valueOf(_key).hashCode() ^ _selector.name().hashCode();
	}

	@Override
	public String toString() {
		return "(" + _key + ", " + _selector.name() + ")";
	}
}
