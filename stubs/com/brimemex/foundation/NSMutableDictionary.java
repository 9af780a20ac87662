/* Stand-in for WebObjects' Foundation NSMutableDictionary (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.util.Map;
import java.util.Set;

/**
 * A changeable dictionary; setObjectForKey takes the value first and the key second.
 */
public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
	private static final long serialVersionUID = 1L;

	public NSMutableDictionary() {
		super();
	}

	public NSMutableDictionary(int capacity) {
		// The capacity is ignored in this stub; in WebObjects it only sets how much room is
		// allocated up front, so the dictionary's contents behave the same either way.
		super();
	}

	public NSMutableDictionary(V object, K key) {
		super(object, key);
	}

	public NSMutableDictionary(V[] objects, K[] keys) {
		super(objects, keys);
	}

	public NSMutableDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
		super(objects, keys);
	}

	public NSMutableDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
		super(dictionary);
	}

	public NSMutableDictionary(Map<? extends K, ? extends V> map) {
		super(map);
	}

	// ---- Map (mutable)

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return _map.entrySet();
	}

	@Override
	public Set<K> keySet() {
		return _map.keySet();
	}

	@Override
	public V put(K key, V value) {
		return _map.put(_checkedKey(key), _checkedValue(value, key));
	}

	@Override
	public V remove(Object key) {
		return key == null ? null : _map.remove(key);
	}

	@Override
	public void clear() {
		_map.clear();
	}

	// ---- NSMutableDictionary

	public void setObjectForKey(V object, K key) {
		put(key, object);
	}

	public V removeObjectForKey(Object key) {
		return remove(key);
	}

	public void removeAllObjects() {
		_map.clear();
	}

	public void removeObjectsForKeys(NSArray<?> keys) {
		if (keys != null) {
			for (Object k : keys) {
				remove(k);
			}
		}
	}

	public void addEntriesFromDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
		if (dictionary != null && dictionary != this) {
			_map.putAll(dictionary._map);
		}
	}

	@Override
	public NSDictionary<K, V> immutableClone() {
		return new NSDictionary<K, V>(this);
	}

	@Override
	public Object clone() {
		return new NSMutableDictionary<K, V>(this);
	}

	/** A null value removes the key. */
	@SuppressWarnings("unchecked")
	@Override
	public void takeValueForKey(Object value, String key) {
		if (value == null) {
			removeObjectForKey(key);
		} else {
			setObjectForKey((V) value, (K) key);
		}
	}
}
