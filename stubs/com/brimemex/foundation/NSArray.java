/* Stand-in for WebObjects' Foundation NSArray (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.RandomAccess;
import java.util.Vector;

/**
 * An ordered list of objects (no nulls). Immutable; {@link NSMutableArray} is the mutable one.
 */
public class NSArray<E> extends AbstractList<E> implements RandomAccess, Cloneable, Serializable, NSKeyValueCoding, NSKeyValueCodingAdditions {
	private static final long serialVersionUID = 1L;

	/** The index returned when an object is not in the array. */
	public static final int NotFound = -1;

	@SuppressWarnings("rawtypes")
	public static final NSArray EmptyArray = new NSArray();

	/** The contents; subclasses that change it go through the methods of NSMutableArray. */
	protected ArrayList<E> _objects;

	public NSArray() {
		_objects = new ArrayList<E>(0);
	}

	public NSArray(E object) {
		_objects = new ArrayList<E>(1);
		_objects.add(_checked(object));
	}

	/** The objects of an array (of any element type, as callers pass e.g. Address[] for NSArray&lt;InternetAddress&gt;). */
	@SuppressWarnings("unchecked")
	public NSArray(Object... objects) {
		_objects = new ArrayList<E>(objects == null ? 0 : objects.length);
		if (objects != null) {
			for (Object o : objects) {
				_objects.add((E) _checked(o));
			}
		}
	}

	public NSArray(NSArray<? extends E> array) {
		_objects = new ArrayList<E>(array == null ? 0 : array._objects.size());
		if (array != null) {
			_objects.addAll(array._objects);
		}
	}

	public NSArray(Collection<? extends E> collection) {
		_objects = new ArrayList<E>(collection == null ? 0 : collection.size());
		if (collection != null) {
			for (E o : collection) {
				_objects.add(_checked(o));
			}
		}
	}

	static <T> T _checked(T object) {
		if (object == null) {
			throw new IllegalArgumentException("Attempt to insert null into an NSArray");
		}
		return object;
	}

	/** The shared empty array (raw, so that both NSArray.&lt;T&gt;emptyArray() and a cast to any NSArray&lt;T&gt; compile). */
	@SuppressWarnings("rawtypes")
	public static <T> NSArray emptyArray() {
		return EmptyArray;
	}

	/** Splits a string at every occurrence of the separator. */
	public static NSMutableArray<String> componentsSeparatedByString(String string, String separator) {
		NSMutableArray<String> result = new NSMutableArray<String>();
		if (string == null) {
			return result;
		}
		if (separator == null || separator.length() == 0) {
			result.addObject(string);
			return result;
		}
		int start = 0;
		int at;
		while ((at = string.indexOf(separator, start)) >= 0) {
			result.addObject(string.substring(start, at));
			start = at + separator.length();
		}
		result.addObject(string.substring(start));
		return result;
	}

	// ---- List

	@Override
	public E get(int index) {
		return _objects.get(index);
	}

	@Override
	public int size() {
		return _objects.size();
	}

	@Override
	public int indexOf(Object o) {
		return _objects.indexOf(o);
	}

	@Override
	public boolean contains(Object o) {
		return _objects.contains(o);
	}

	@Override
	public Object[] toArray() {
		return _objects.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return _objects.toArray(a);
	}

	// ---- NSArray

	public int count() {
		return _objects.size();
	}

	public E objectAtIndex(int index) {
		if (index < 0 || index >= _objects.size()) {
			throw new IllegalArgumentException("Index (" + index + ") out of bounds [0, " + (_objects.size() - 1) + "]");
		}
		return _objects.get(index);
	}

	public E lastObject() {
		return _objects.isEmpty() ? null : _objects.get(_objects.size() - 1);
	}

	public boolean containsObject(Object object) {
		return object != null && _objects.contains(object);
	}

	public int indexOfObject(Object object) {
		return object == null ? NotFound : _objects.indexOf(object);
	}

	public int indexOfIdenticalObject(Object object) {
		for (int i = 0; i < _objects.size(); i++) {
			if (_objects.get(i) == object) {
				return i;
			}
		}
		return NotFound;
	}

	public E firstObjectCommonWithArray(NSArray<?> other) {
		if (other == null) {
			return null;
		}
		for (E o : _objects) {
			if (other.containsObject(o)) {
				return o;
			}
		}
		return null;
	}

	public Object[] objects() {
		return _objects.toArray();
	}

	public Enumeration<E> objectEnumerator() {
		return Collections.enumeration(new ArrayList<E>(_objects));
	}

	public Enumeration<E> reverseObjectEnumerator() {
		ArrayList<E> copy = new ArrayList<E>(_objects);
		Collections.reverse(copy);
		return Collections.enumeration(copy);
	}

	public NSArray<E> arrayByAddingObject(E object) {
		NSMutableArray<E> result = new NSMutableArray<E>(this);
		result.addObject(object);
		return result.immutableClone();
	}

	public NSArray<E> arrayByAddingObjectsFromArray(NSArray<? extends E> array) {
		NSMutableArray<E> result = new NSMutableArray<E>(this);
		if (array != null) {
			result.addObjectsFromArray(array);
		}
		return result.immutableClone();
	}

	public NSArray<E> subarrayWithRange(NSRange range) {
		if (range == null) {
			return new NSArray<E>();
		}
		if (range.location() < 0 || range.maxRange() > _objects.size()) {
			throw new IllegalArgumentException("Range " + range + " out of bounds [0, " + _objects.size() + "]");
		}
		return new NSArray<E>(_objects.subList(range.location(), range.maxRange()));
	}

	public NSArray<E> sortedArrayUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
		NSMutableArray<E> result = new NSMutableArray<E>(this);
		result._sortUsingComparator(comparator);
		return result.immutableClone();
	}

	public String componentsJoinedByString(String separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < _objects.size(); i++) {
			if (i > 0 && separator != null) {
				b.append(separator);
			}
			b.append(_objects.get(i));
		}
		return b.toString();
	}

	public NSArray<E> immutableClone() {
		return getClass() == NSArray.class ? this : new NSArray<E>(this);
	}

	public NSMutableArray<E> mutableClone() {
		return new NSMutableArray<E>(this);
	}

	@Override
	public Object clone() {
		return getClass() == NSArray.class ? this : new NSArray<E>(this);
	}

	public Vector<E> vector() {
		return new Vector<E>(_objects);
	}

	// ---- equality and printing

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other instanceof NSArray) {
			return _objects.equals(((NSArray<?>) other)._objects);
		}
		return other instanceof List && _objects.equals(other);
	}

	@Override
	public int hashCode() {
		return _objects.hashCode();
	}

	@Override
	public String toString() {
		return NSPropertyListSerialization._compactString(this);
	}

	// ---- key-value coding

	/** Operators: a key starting with @ (@count, @sum, @max, @min, @avg, @sortAsc, @sortDesc); any other key maps over the elements. */
	public Object valueForKey(String key) {
		if (key != null && key.startsWith("@")) {
			return valueForKeyPath(key);
		}
		if ("count".equals(key)) {
			return Integer.valueOf(count());
		}
		NSMutableArray<Object> result = new NSMutableArray<Object>(_objects.size());
		for (E o : _objects) {
			// a NullValue element (from a null earlier in a key path) stays NullValue; a dotted key
			// is followed as a key path on each element
			Object v = o == NSKeyValueCoding.NullValue ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, key);
			result.addObject(v == null ? NSKeyValueCoding.NullValue : v);
		}
		return result;
	}

	public void takeValueForKey(Object value, String key) {
		for (E o : _objects) {
			NSKeyValueCoding.Utility.takeValueForKey(o, value, key);
		}
	}

	public Object valueForKeyPath(String keyPath) {
		if (keyPath == null) {
			return null;
		}
		if (keyPath.startsWith("@")) {
			int dot = keyPath.indexOf('.');
			if (dot < 0) {
				return _operate(keyPath.substring(1), null);
			}
			return _operate(keyPath.substring(1, dot), keyPath.substring(dot + 1));
		}
		int dot = keyPath.indexOf('.');
		if (dot < 0) {
			return valueForKey(keyPath);
		}
		Object first = valueForKey(keyPath.substring(0, dot));
		return NSKeyValueCodingAdditions.Utility.valueForKeyPath(first, keyPath.substring(dot + 1));
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		for (E o : _objects) {
			NSKeyValueCodingAdditions.Utility.takeValueForKeyPath(o, value, keyPath);
		}
	}

	/** The values of the key path for each element (the elements themselves when there is no key path). */
	private List<Object> _values(String keyPath) {
		List<Object> values = new ArrayList<Object>(_objects.size());
		for (E o : _objects) {
			values.add(keyPath == null || o == NSKeyValueCoding.NullValue ? o : NSKeyValueCodingAdditions.Utility.valueForKeyPath(o, keyPath));
		}
		return values;
	}

	private static BigDecimal _decimal(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String s = value.toString().trim();
		return s.length() == 0 ? null : new BigDecimal(s);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object _operate(String operator, String keyPath) {
		if (operator.equals("count")) {
			return Integer.valueOf(count());
		}
		if (operator.equals("sum") || operator.equals("avg")) {
			BigDecimal sum = BigDecimal.ZERO;
			int n = 0;
			for (Object v : _values(keyPath)) {
				BigDecimal d = _decimal(v);
				if (d != null) {
					sum = sum.add(d);
					n++;
				}
			}
			if (operator.equals("sum")) {
				return sum;
			}
			return n == 0 ? null : sum.divide(BigDecimal.valueOf(n), java.math.MathContext.DECIMAL128);
		}
		if (operator.equals("max") || operator.equals("min")) {
			Comparable best = null;
			for (Object v : _values(keyPath)) {
				if (v == null || v == NSKeyValueCoding.NullValue) {
					continue;
				}
				Comparable c = (Comparable) v;
				if (best == null || (operator.equals("max") ? c.compareTo(best) > 0 : c.compareTo(best) < 0)) {
					best = c;
				}
			}
			return best;
		}
		// The @sortAsc and @sortDesc operators here, and @unique and @distinct below, are built
		// into this stub, whereas the library's own array defines only @count, @sum, @avg, @max
		// and @min and handles any other operator only after it has been registered with the
		// class.
		if (operator.equals("sortAsc") || operator.equals("sortDesc")) {
			final String path = keyPath;
			final boolean asc = operator.equals("sortAsc");
			ArrayList<E> sorted = new ArrayList<E>(_objects);
			Collections.sort(sorted, (a, b) -> {
				Object va = path == null ? a : NSKeyValueCodingAdditions.Utility.valueForKeyPath(a, path);
				Object vb = path == null ? b : NSKeyValueCodingAdditions.Utility.valueForKeyPath(b, path);
				int r;
				if (va == null || va == NSKeyValueCoding.NullValue) {
					r = (vb == null || vb == NSKeyValueCoding.NullValue) ? 0 : -1;
				} else if (vb == null || vb == NSKeyValueCoding.NullValue) {
					r = 1;
				} else {
					r = ((Comparable) va).compareTo(vb);
				}
				return asc ? r : -r;
			});
			return new NSArray<E>(sorted);
		}
		if (operator.equals("unique") || operator.equals("distinct")) {
			NSMutableArray<Object> result = new NSMutableArray<Object>();
			for (Object v : _values(keyPath)) {
				if (v != null && !result.containsObject(v)) {
					result.addObject(v);
				}
			}
			return result;
		}
		throw new NSKeyValueCoding.UnknownKeyException("Unknown array operator @" + operator, this, "@" + operator);
	}
}
