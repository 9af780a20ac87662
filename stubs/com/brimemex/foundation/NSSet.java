/* Stand-in for WebObjects' Foundation NSSet (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An unordered collection of distinct objects (no nulls). Immutable; {@link NSMutableSet} is the mutable one.
 */
public class NSSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	protected LinkedHashSet<E> _set;

	public NSSet() {
		_set = new LinkedHashSet<E>();
	}

	public NSSet(E object) {
		this();
		_set.add(NSArray._checked(object));
	}

	@SafeVarargs
	public NSSet(E... objects) {
		this();
		if (objects != null) {
			for (E o : objects) {
				_set.add(NSArray._checked(o));
			}
		}
	}

	public NSSet(NSArray<? extends E> array) {
		this();
		if (array != null) {
			_set.addAll(array);
		}
	}

	public NSSet(NSSet<? extends E> set) {
		this();
		if (set != null) {
			_set.addAll(set._set);
		}
	}

	public NSSet(Collection<? extends E> collection) {
		this();
		if (collection != null) {
			for (E o : collection) {
				_set.add(NSArray._checked(o));
			}
		}
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableSet(_set).iterator();
	}

	@Override
	public int size() {
		return _set.size();
	}

	@Override
	public boolean contains(Object o) {
		return o != null && _set.contains(o);
	}

	public int count() {
		return _set.size();
	}

	public boolean containsObject(Object object) {
		return contains(object);
	}

	public NSArray<E> allObjects() {
		return new NSArray<E>(_set);
	}

	public Enumeration<E> objectEnumerator() {
		return Collections.enumeration(new LinkedHashSet<E>(_set));
	}

	public NSSet<E> setBySubtractingSet(NSSet<?> other) {
		NSMutableSet<E> result = new NSMutableSet<E>(this);
		result.subtractSet(other);
		return result.immutableClone();
	}

	public NSSet<E> immutableClone() {
		return getClass() == NSSet.class ? this : new NSSet<E>(this);
	}

	public NSMutableSet<E> mutableClone() {
		return new NSMutableSet<E>(this);
	}

	@Override
	public Object clone() {
		return immutableClone();
	}

	@Override
	public String toString() {
		return NSPropertyListSerialization._compactString(allObjects());
	}
}
