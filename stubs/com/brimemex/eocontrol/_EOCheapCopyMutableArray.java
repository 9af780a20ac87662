/* Stand-in for WebObjects' EOControl _EOCheapCopyMutableArray (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The array that holds a to-many relationship of an enterprise object. It can be a fault: created with a
 * fault handler (EOObjectStore.arrayFaultWithSourceGlobalID), it fetches its objects on first access of
 * any kind (every read and write of the contents goes through the list below, which fills it first).
 */
public class _EOCheapCopyMutableArray<E> extends NSMutableArray<E> implements EOFaulting {
	private static final long serialVersionUID = 1L;

	private transient volatile EOFaultHandler _handler;

	public _EOCheapCopyMutableArray() {
		super();
		_objects = new _FaultingList();
	}

	public _EOCheapCopyMutableArray(NSArray<? extends E> array) {
		super();
		_objects = new _FaultingList();
		if (array != null) {
			_objects.addAll(array);
		}
	}

	/** A fault: empty until first accessed, then filled by the handler. */
	public _EOCheapCopyMutableArray(EOFaultHandler handler) {
		super();
		_objects = new _FaultingList();
		_handler = handler;
	}

	public boolean isFault() {
		return _handler != null;
	}

	public void turnIntoFault(EOFaultHandler handler) {
		((_FaultingList) _objects)._clearWithoutFiring();
		_handler = handler;
	}

	public EOFaultHandler faultHandler() {
		return _handler;
	}

	public void clearFault() {
		_handler = null;
	}

	public void willRead() {
		EOFaultHandler h = _handler;
		if (h != null) {
			synchronized (this) {
				h = _handler;
				if (h == null) {
					return;
				}
				_handler = null;
				try {
					h.completeInitializationOfObject(this);
				} catch (RuntimeException e) {
					((_FaultingList) _objects)._clearWithoutFiring();
					_handler = h;
					throw e;
				}
			}
		}
	}

	/** Replaces the contents without firing (used by the fault handlers to fill the array). */
	public void _setArrayFromFault(NSArray<? extends E> objects) {
		_FaultingList list = (_FaultingList) _objects;
		list._clearWithoutFiring();
		if (objects != null) {
			for (E o : objects) {
				list._addWithoutFiring(o);
			}
		}
	}

	@Override
	public NSArray<E> immutableClone() {
		return new NSArray<E>(this);
	}

	@Override
	public Object clone() {
		return new NSMutableArray<E>(this);
	}

	@Override
	public String toString() {
		if (isFault()) {
			return "<array fault " + Integer.toHexString(System.identityHashCode(this)) + ">";
		}
		return super.toString();
	}

	/** The storage: fills the fault before any access. */
	private final class _FaultingList extends ArrayList<E> {
		private static final long serialVersionUID = 1L;

		void _clearWithoutFiring() {
			super.clear();
		}

		void _addWithoutFiring(E o) {
			super.add(o);
		}

		private void f() {
			willRead();
		}

		@Override
		public int size() {
			f();
			return super.size();
		}

		@Override
		public boolean isEmpty() {
			f();
			return super.isEmpty();
		}

		@Override
		public boolean contains(Object o) {
			f();
			return super.contains(o);
		}

		@Override
		public int indexOf(Object o) {
			f();
			return super.indexOf(o);
		}

		@Override
		public int lastIndexOf(Object o) {
			f();
			return super.lastIndexOf(o);
		}

		@Override
		public Object clone() {
			f();
			return new ArrayList<E>(this);
		}

		@Override
		public Object[] toArray() {
			f();
			return super.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			f();
			return super.toArray(a);
		}

		@Override
		public E get(int index) {
			f();
			return super.get(index);
		}

		@Override
		public E set(int index, E element) {
			f();
			return super.set(index, element);
		}

		@Override
		public boolean add(E e) {
			f();
			return super.add(e);
		}

		@Override
		public void add(int index, E element) {
			f();
			super.add(index, element);
		}

		@Override
		public E remove(int index) {
			f();
			return super.remove(index);
		}

		@Override
		public boolean remove(Object o) {
			f();
			return super.remove(o);
		}

		@Override
		public void clear() {
			f();
			super.clear();
		}

		@Override
		public boolean addAll(Collection<? extends E> c) {
			f();
			return super.addAll(c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends E> c) {
			f();
			return super.addAll(index, c);
		}

		@Override
		protected void removeRange(int fromIndex, int toIndex) {
			f();
			super.removeRange(fromIndex, toIndex);
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			f();
			return super.removeAll(c);
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			f();
			return super.retainAll(c);
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			f();
			return super.containsAll(c);
		}

		@Override
		public ListIterator<E> listIterator(int index) {
			f();
			return super.listIterator(index);
		}

		@Override
		public ListIterator<E> listIterator() {
			f();
			return super.listIterator();
		}

		@Override
		public Iterator<E> iterator() {
			f();
			return super.iterator();
		}

		@Override
		public java.util.List<E> subList(int fromIndex, int toIndex) {
			f();
			return super.subList(fromIndex, toIndex);
		}

		@Override
		public void forEach(Consumer<? super E> action) {
			f();
			super.forEach(action);
		}

		@Override
		public Spliterator<E> spliterator() {
			f();
			return super.spliterator();
		}

		@Override
		public boolean removeIf(Predicate<? super E> filter) {
			f();
			return super.removeIf(filter);
		}

		@Override
		public void replaceAll(UnaryOperator<E> operator) {
			f();
			super.replaceAll(operator);
		}

		@Override
		public void sort(Comparator<? super E> c) {
			f();
			super.sort(c);
		}

		@Override
		public boolean equals(Object o) {
			f();
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			f();
			return super.hashCode();
		}

		@Override
		public String toString() {
			f();
			return super.toString();
		}
	}
}
