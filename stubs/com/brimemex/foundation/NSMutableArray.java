/* Stand-in for WebObjects' Foundation NSMutableArray (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A changeable ordered list of objects (no nulls).
 */
public class NSMutableArray<E> extends NSArray<E> {
	private static final long serialVersionUID = 1L;

	public NSMutableArray() {
		super();
	}

	public NSMutableArray(int capacity) {
		super();
		_objects.ensureCapacity(capacity);
	}

	public NSMutableArray(E object) {
		super(object);
	}

	public NSMutableArray(Object... objects) {
		super(objects);
	}

	public NSMutableArray(NSArray<? extends E> array) {
		super(array);
	}

	public NSMutableArray(Collection<? extends E> collection) {
		super(collection);
	}

	// ---- List (mutable)

	@Override
	public void add(int index, E element) {
		_objects.add(index, _checked(element));
		modCount++;
	}

	@Override
	public E set(int index, E element) {
		return _objects.set(index, _checked(element));
	}

	@Override
	public E remove(int index) {
		modCount++;
		return _objects.remove(index);
	}

	@Override
	public void clear() {
		modCount++;
		_objects.clear();
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		modCount++;
		_objects.subList(fromIndex, toIndex).clear();
	}

	// ---- NSMutableArray

	public void addObject(E object) {
		add(object);
	}

	@SuppressWarnings("unchecked")
	public void addObjects(E... objects) {
		if (objects != null) {
			for (E o : objects) {
				add(o);
			}
		}
	}

	public void addObjectsFromArray(NSArray<? extends E> array) {
		if (array != null) {
			modCount++;
			_objects.addAll(new ArrayList<E>(array._objects));
		}
	}

	public void insertObjectAtIndex(E object, int index) {
		if (index < 0 || index > _objects.size()) {
			throw new IllegalArgumentException("Index (" + index + ") out of bounds [0, " + _objects.size() + "]");
		}
		add(index, object);
	}

	public E removeObjectAtIndex(int index) {
		if (index < 0 || index >= _objects.size()) {
			throw new IllegalArgumentException("Index (" + index + ") out of bounds [0, " + (_objects.size() - 1) + "]");
		}
		return remove(index);
	}

	public E removeLastObject() {
		return _objects.isEmpty() ? null : remove(_objects.size() - 1);
	}

	/** Removes every occurrence of the object; true when something was removed. */
	public boolean removeObject(Object object) {
		boolean removed = false;
		if (object != null) {
			modCount++;
			while (_objects.remove(object)) {
				removed = true;
			}
		}
		return removed;
	}

	public boolean removeIdenticalObject(Object object) {
		boolean removed = false;
		for (int i = _objects.size() - 1; i >= 0; i--) {
			if (_objects.get(i) == object) {
				remove(i);
				removed = true;
			}
		}
		return removed;
	}

	public void removeObjectsInArray(NSArray<?> array) {
		if (array != null) {
			for (Object o : array.objects()) {
				removeObject(o);
			}
		}
	}

	public void removeObjectsInRange(NSRange range) {
		removeRange(range.location(), range.maxRange());
	}

	public void removeAllObjects() {
		clear();
	}

	/** Moves the object at one index to another, shifting those between. */
	public void _moveObjectAtIndexToIndex(int sourceIndex, int destinationIndex) {
		E o = _objects.remove(sourceIndex);
		_objects.add(destinationIndex, o);
		modCount++;
	}

	public void setArray(NSArray<? extends E> array) {
		if (array == this) {
			return;
		}
		ArrayList<E> copy = array == null ? new ArrayList<E>() : new ArrayList<E>(array._objects);
		clear();
		_objects.addAll(copy);
	}

	public void sortUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
		_sortUsingComparator(comparator);
	}

	void _sortUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
		if (comparator == null) {
			throw new IllegalArgumentException("Comparator cannot be null");
		}
		modCount++;
		// stable merge sort, so the comparator's ComparisonException passes straight through
		@SuppressWarnings("unchecked")
		E[] items = (E[]) _objects.toArray();
		@SuppressWarnings("unchecked")
		E[] buffer = (E[]) new Object[items.length];
		_mergeSort(items, buffer, 0, items.length, comparator);
		_objects.clear();
		for (E o : items) {
			_objects.add(o);
		}
	}

	private static <T> void _mergeSort(T[] a, T[] buf, int from, int to, NSComparator c) throws NSComparator.ComparisonException {
		if (to - from < 2) {
			return;
		}
		int mid = (from + to) >>> 1;
		_mergeSort(a, buf, from, mid, c);
		_mergeSort(a, buf, mid, to, c);
		int i = from, j = mid, k = from;
		while (i < mid && j < to) {
			if (c.compare(a[j], a[i]) < 0) {
				buf[k++] = a[j++];
			} else {
				buf[k++] = a[i++];
			}
		}
		while (i < mid) {
			buf[k++] = a[i++];
		}
		while (j < to) {
			buf[k++] = a[j++];
		}
		System.arraycopy(buf, from, a, from, to - from);
	}

	@Override
	public NSArray<E> immutableClone() {
		return new NSArray<E>(this);
	}

	@Override
	public Object clone() {
		return new NSMutableArray<E>(this);
	}

}
