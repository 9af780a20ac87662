/* Stand-in for WebObjects' EOControl EOKeyGlobalID (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

import java.util.Arrays;

/**
 * Global ID of a stored row: the entity name (the root entity of an inheritance tree, as eoaccess
 * chooses) and the primary key values in the order of the entity's primary key attributes.
 */
public class EOKeyGlobalID extends EOGlobalID {
	private static final long serialVersionUID = 1L;

	private final String _entityName;
	private final Object[] _keyValues;
	private final int _hash;

	public EOKeyGlobalID(String entityName, Object[] keyValues) {
		if (entityName == null) {
			throw new IllegalArgumentException("EOKeyGlobalID needs an entity name");
		}
		_entityName = entityName;
		_keyValues = keyValues == null ? new Object[0] : keyValues.clone();
		for (int i = 0; i < _keyValues.length; i++) {
			_keyValues[i] = _normalized(_keyValues[i]);
		}
		_hash = _entityName.hashCode() * 31 + Arrays.hashCode(_keyValues);
	}

	public static EOKeyGlobalID globalIDWithEntityName(String entityName, Object[] keyValues) {
		return new EOKeyGlobalID(entityName, keyValues);
	}

	/** Integral numbers are kept as Integer (or Long when too large), so 5, 5L and 5.0 give one ID. */
	private static Object _normalized(Object value) {
		if (value instanceof Number && !(value instanceof Integer)) {
			Number n = (Number) value;
			double d = n.doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				long l = n.longValue();
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) l);
				}
				return Long.valueOf(l);
			}
		}
		return value;
	}

	public String entityName() {
		return _entityName;
	}

	public Object[] keyValues() {
		return _keyValues.clone();
	}

	public NSArray<Object> keyValuesArray() {
		return new NSArray<Object>(_keyValues);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof EOKeyGlobalID)) {
			return false;
		}
		EOKeyGlobalID gid = (EOKeyGlobalID) other;
		return _hash == gid._hash && _entityName.equals(gid._entityName) && Arrays.equals(_keyValues, gid._keyValues);
	}

	@Override
	public int hashCode() {
		return _hash;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("_EOKeyGlobalID:").append(_entityName);
		for (Object v : _keyValues) {
			sb.append(':').append(v);
		}
		return sb.toString();
	}
}
