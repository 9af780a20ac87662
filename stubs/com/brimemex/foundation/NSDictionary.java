/* Stand-in for WebObjects' Foundation NSDictionary (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Objects by key (no null keys or values). Immutable; {@link NSMutableDictionary} is the mutable one.
 * Keys keep the order they were added in.
 */
public class NSDictionary<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable, NSKeyValueCoding, NSKeyValueCodingAdditions {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public static final NSDictionary EmptyDictionary = new NSDictionary();

	/**
	 * The LinkedHashMap makes allKeys, allValues, both enumerators and toString follow insertion
	 * order in this stub, while WebObjects' NSDictionary leaves the order of its keys undefined.
	 */
	protected LinkedHashMap<K, V> _map;

	public NSDictionary() {
		_map = new LinkedHashMap<K, V>();
	}

	public NSDictionary(V object, K key) {
		this();
		_map.put(_checkedKey(key), _checkedValue(object, key));
	}

	public NSDictionary(V[] objects, K[] keys) {
		this();
		if (objects == null || keys == null) {
			if (objects != keys) {
				throw new IllegalArgumentException("Objects and keys must both be given");
			}
			return;
		}
		if (objects.length != keys.length) {
			throw new IllegalArgumentException("Attempt to create an NSDictionary with a different number of objects and keys");
		}
		for (int i = 0; i < keys.length; i++) {
			_map.put(_checkedKey(keys[i]), _checkedValue(objects[i], keys[i]));
		}
	}

	public NSDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
		this();
		int n = objects == null ? 0 : objects.count();
		if (n != (keys == null ? 0 : keys.count())) {
			throw new IllegalArgumentException("Attempt to create an NSDictionary with a different number of objects and keys");
		}
		for (int i = 0; i < n; i++) {
			_map.put(_checkedKey(keys.objectAtIndex(i)), _checkedValue(objects.objectAtIndex(i), keys.objectAtIndex(i)));
		}
	}

	public NSDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
		this();
		if (dictionary != null) {
			_map.putAll(dictionary._map);
		}
	}

	public NSDictionary(Map<? extends K, ? extends V> map) {
		this();
		if (map != null) {
			for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
				_map.put(_checkedKey(e.getKey()), _checkedValue(e.getValue(), e.getKey()));
			}
		}
	}

	static <T> T _checkedKey(T key) {
		if (key == null) {
			throw new IllegalArgumentException("Attempt to insert null key into an NSDictionary");
		}
		return key;
	}

	static <T> T _checkedValue(T value, Object key) {
		if (value == null) {
			throw new IllegalArgumentException("Attempt to insert null object into an NSDictionary for key " + key);
		}
		return value;
	}

	// ---- Map

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(_map).entrySet();
	}

	@Override
	public V get(Object key) {
		return key == null ? null : _map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return key != null && _map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _map.containsValue(value);
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public boolean isEmpty() {
		return _map.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(_map.keySet());
	}

	// ---- NSDictionary

	public int count() {
		return _map.size();
	}

	public V objectForKey(Object key) {
		return key == null ? null : _map.get(key);
	}

	public NSArray<K> allKeys() {
		return new NSArray<K>(_map.keySet());
	}

	public NSArray<V> allValues() {
		return new NSArray<V>(_map.values());
	}

	public NSArray<K> allKeysForObject(Object object) {
		NSMutableArray<K> keys = new NSMutableArray<K>();
		if (object != null) {
			for (Map.Entry<K, V> e : _map.entrySet()) {
				if (object.equals(e.getValue())) {
					keys.addObject(e.getKey());
				}
			}
		}
		return keys;
	}

	public NSArray<V> objectsForKeys(NSArray<? extends K> keys, V notFoundMarker) {
		NSMutableArray<V> result = new NSMutableArray<V>();
		if (keys != null) {
			for (K k : keys) {
				V v = _map.get(k);
				if (v != null) {
					result.addObject(v);
				} else if (notFoundMarker != null) {
					result.addObject(notFoundMarker);
				}
			}
		}
		return result;
	}

	public Enumeration<K> keyEnumerator() {
		return Collections.enumeration(new ArrayList<K>(_map.keySet()));
	}

	public Enumeration<V> objectEnumerator() {
		return Collections.enumeration(new ArrayList<V>(_map.values()));
	}

	public NSDictionary<K, V> immutableClone() {
		return getClass() == NSDictionary.class ? this : new NSDictionary<K, V>(this);
	}

	public NSMutableDictionary<K, V> mutableClone() {
		return new NSMutableDictionary<K, V>(this);
	}

	@Override
	public Object clone() {
		return getClass() == NSDictionary.class ? this : new NSDictionary<K, V>(this);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other instanceof NSDictionary) {
			return _map.equals(((NSDictionary<?, ?>) other)._map);
		}
		return other instanceof Map && _map.equals(other);
	}

	@Override
	public int hashCode() {
		return _map.hashCode();
	}

	@Override
	public String toString() {
		return NSPropertyListSerialization._compactString(this);
	}

	// ---- key-value coding

	/** The object for the key; "allKeys", "allValues" and "count" when there is none by those names. */
	public Object valueForKey(String key) {
		Object value = objectForKey(key);
		if (value == null && key != null) {
			if (key.equals("allKeys") || key.equals("@allKeys")) {
				return allKeys();
			}
			if (key.equals("allValues") || key.equals("@allValues")) {
				return allValues();
			}
			if (key.equals("count") || key.equals("@count")) {
				return Integer.valueOf(count());
			}
		}
		return value;
	}

	public void takeValueForKey(Object value, String key) {
		throw new IllegalStateException(getClass().getName() + " is immutable.");
	}

	public Object valueForKeyPath(String keyPath) {
		if (keyPath == null) {
			return null;
		}
		Object flat = objectForKey(keyPath);
		if (flat != null) {
			return flat;
		}
		int dot = keyPath.indexOf('.');
		if (dot < 0) {
			return valueForKey(keyPath);
		}
		Object value = valueForKey(keyPath.substring(0, dot));
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return null;
		}
		return NSKeyValueCodingAdditions.Utility.valueForKeyPath(value, keyPath.substring(dot + 1));
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}
}
