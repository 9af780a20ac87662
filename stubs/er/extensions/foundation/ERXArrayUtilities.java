/* Stand-in for Project Wonder's ERXArrayUtilities (er.extensions.foundation), written for this project from its callers. */
package er.extensions.foundation;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;

/** Array helpers the application calls. Null arrays count as empty; results keep the order of the input. */
public class ERXArrayUtilities {

	private static int count(NSArray<?> array) {
		return array == null ? 0 : array.count();
	}

	private static Object valueForKeyPath(Object object, String keyPath) {
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
		return value == NSKeyValueCoding.NullValue ? null : value;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The first element, or null for an empty or null array. */
	public static <T> T firstObject(NSArray<T> array) {
		return count(array) == 0 ? null : array.objectAtIndex(0);
	}

	/** The elements of both arrays, each once, first array first. */
	public static <T> NSArray<T> arrayByAddingObjectsFromArrayWithoutDuplicates(NSArray<? extends T> a1, NSArray<? extends T> a2) {
		Set<T> seen = new LinkedHashSet<T>();
		for (int i = 0; i < count(a1); i++) {
			seen.add(a1.objectAtIndex(i));
		}
		for (int i = 0; i < count(a2); i++) {
			seen.add(a2.objectAtIndex(i));
		}
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (T o : seen) {
			result.addObject(o);
		}
		return result;
	}

	/** The array with each element once, in first-seen order. */
	public static <T> NSArray<T> arrayWithoutDuplicates(NSArray<T> array) {
		return arrayByAddingObjectsFromArrayWithoutDuplicates(array, null);
	}

	/** The array keeping only the first element for each value at the key path. */
	public static <T> NSArray<T> arrayWithoutDuplicateKeyValue(NSArray<T> array, String keyPath) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		Set<Object> seen = new HashSet<Object>();
		for (int i = 0; i < count(array); i++) {
			T o = array.objectAtIndex(i);
			if (seen.add(valueForKeyPath(o, keyPath))) {
				result.addObject(o);
			}
		}
		return result;
	}

	/** The elements of the first array that are also in the second. */
	public static <T> NSArray<T> intersectingElements(NSArray<? extends T> array1, NSArray<? extends T> array2) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (count(array1) == 0 || count(array2) == 0) {
			return result;
		}
		Set<Object> other = new HashSet<Object>();
		for (int i = 0; i < array2.count(); i++) {
			other.add(array2.objectAtIndex(i));
		}
		Set<Object> added = new HashSet<Object>();
		for (int i = 0; i < array1.count(); i++) {
			T o = array1.objectAtIndex(i);
			if (other.contains(o) && added.add(o)) {
				result.addObject(o);
			}
		}
		return result;
	}

	/** Whether the array holds at least one element of the other array. */
	public static boolean arrayContainsAnyObjectFromArray(NSArray<?> array, NSArray<?> objects) {
		for (int i = 0; i < count(objects); i++) {
			if (count(array) > 0 && array.containsObject(objects.objectAtIndex(i))) {
				return true;
			}
		}
		return false;
	}

	/** A copy of the array without any occurrence of the object. */
	public static <T> NSArray<T> arrayMinusObject(NSArray<T> array, Object object) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 0; i < count(array); i++) {
			T o = array.objectAtIndex(i);
			if (!same(o, object)) {
				result.addObject(o);
			}
		}
		return result;
	}

	/** A copy of the array without its first element. */
	public static <T> NSArray<T> arrayByRemovingFirstObject(NSArray<T> array) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 1; i < count(array); i++) {
			result.addObject(array.objectAtIndex(i));
		}
		return result;
	}

	/** The array in reverse order. */
	public static <T> NSArray<T> reverse(NSArray<T> array) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = count(array) - 1; i >= 0; i--) {
			result.addObject(array.objectAtIndex(i));
		}
		return result;
	}

	/** The elements whose value at the key path equals the value (null matches null). */
	public static <T> NSArray<T> objectsWithValueForKeyPath(NSArray<T> array, Object value, String keyPath) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 0; i < count(array); i++) {
			T o = array.objectAtIndex(i);
			if (same(valueForKeyPath(o, keyPath), value)) {
				result.addObject(o);
			}
		}
		return result;
	}

	/** The first element whose value at the key path equals the value (null matches null), or null. */
	public static <T> T firstObjectWithValueForKeyPath(NSArray<T> array, Object value, String keyPath) {
		for (int i = 0; i < count(array); i++) {
			T o = array.objectAtIndex(i);
			if (same(valueForKeyPath(o, keyPath), value)) {
				return o;
			}
		}
		return null;
	}

	/** A copy sorted ascending by the value at the key. */
	public static <T> NSArray<T> sortedArraySortedWithKey(NSArray<T> array, String key) {
		return sortedArraySortedWithKey(array, key, EOSortOrdering.CompareAscending);
	}

	/** A copy sorted by the value at the key with the selector (e.g. EOSortOrdering.CompareAscending). */
	@SuppressWarnings("unchecked")
	public static <T> NSArray<T> sortedArraySortedWithKey(NSArray<T> array, String key, NSSelector selector) {
		if (array == null) {
			return new NSMutableArray<T>();
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(array, new NSArray<EOSortOrdering>(EOSortOrdering.sortOrderingWithKey(key, selector)));
	}

	/** Sorts the mutable array in place by the value at the key with the selector. */
	public static void sortArrayWithKey(NSMutableArray<?> array, String key, NSSelector selector) {
		EOSortOrdering.sortArrayUsingKeyOrderArray(array, new NSArray<EOSortOrdering>(EOSortOrdering.sortOrderingWithKey(key, selector)));
	}
}
