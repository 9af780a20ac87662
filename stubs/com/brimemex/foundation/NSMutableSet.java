/* Stand-in for WebObjects' Foundation NSMutableSet (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.util.Collection;
import java.util.Iterator;

/**
 * A changeable set of distinct objects.
 */
public class NSMutableSet<E> extends NSSet<E> {
	private static final long serialVersionUID = 1L;

	public NSMutableSet() {
		super();
	}

	public NSMutableSet(int capacity) {
		// The capacity is ignored in this stub; in WebObjects it only sets how much room is
		// allocated up front, so the set's contents behave the same either way.
		super();
	}

	public NSMutableSet(E object) {
		super(object);
	}

	@SafeVarargs
	public NSMutableSet(E... objects) {
		super(objects);
	}

	public NSMutableSet(NSArray<? extends E> array) {
		super(array);
	}

	public NSMutableSet(NSSet<? extends E> set) {
		super(set);
	}

	public NSMutableSet(Collection<? extends E> collection) {
		super(collection);
	}

	@Override
	public Iterator<E> iterator() {
		return _set.iterator();
	}

	@Override
	public boolean add(E object) {
		return _set.add(NSArray._checked(object));
	}

	@Override
	public boolean remove(Object object) {
		return _set.remove(object);
	}

	@Override
	public void clear() {
		_set.clear();
	}

	public void addObject(E object) {
		add(object);
	}

	public void addObjectsFromArray(NSArray<? extends E> array) {
		if (array != null) {
			for (E o : array) {
				add(o);
			}
		}
	}

	public void removeObject(Object object) {
		_set.remove(object);
	}

	public void removeAllObjects() {
		_set.clear();
	}

	public void unionSet(NSSet<? extends E> other) {
		if (other != null) {
			_set.addAll(other._set);
		}
	}

	public void subtractSet(NSSet<?> other) {
		if (other != null) {
			_set.removeAll(other._set);
		}
	}

	@Override
	public NSSet<E> immutableClone() {
		return new NSSet<E>(this);
	}

	@Override
	public Object clone() {
		return new NSMutableSet<E>(this);
	}
}
