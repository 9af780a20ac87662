package com.bravelin.util;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOQualifierSQLGeneration;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eocontrol.EOKeyValueArchiver;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableSet;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * "The value at the key path is one of the values". The key path may end in an attribute (the
 * value is one of the values), a to-one relationship (the object is one of the objects) or run
 * through a to-many relationship (one of the related objects is one of the objects), e.g.
 * new MDSInQualifier("problemtype.locations", client.locations()).
 * In SQL it is an IN list; for a to-many relationship a sub-select, so that an object without
 * related objects stays available to an OR around it.
 */
public class MDSInQualifier extends EOQualifier implements EOQualifierSQLGeneration {

	private static final long serialVersionUID = 1L;

	protected static Logger _logger = LoggerUtils.getLogger(MDSInQualifier.class);

	private final String _key;
	private final NSArray _values;

	public MDSInQualifier(String key, NSArray values) {
		if (key == null) {
			throw new IllegalArgumentException("MDSInQualifier needs a key");
		}
		_key = key;
		_values = values == null ? NSArray.EmptyArray : values;
	}

	public String key() {
		return _key;
	}

	public NSArray values() {
		return _values;
	}

	/**
	 * True when the value at the key path (or, through a to-many relationship, any of its
	 * elements) is among the values. A null value matches only a null among the values.
	 */
	@Override
	public boolean evaluateWithObject(Object object) {
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, _key);
		return _matches(value);
	}

	private boolean _matches(Object value) {
		if (value instanceof Collection && !(value instanceof NSDictionary)) {
			for (Object element : (Collection) value) {
				if (_matches(element)) {
					return true;
				}
			}
			return false;
		}
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return _values.containsObject(NSKeyValueCoding.NullValue);
		}
		for (int i = 0; i < _values.count(); i++) {
			Object candidate = _values.objectAtIndex(i);
			if (candidate == value || candidate.equals(value)) {
				return true;
			}
			if (candidate instanceof Number && value instanceof Number && ((Number) candidate).doubleValue() == ((Number) value).doubleValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		return this;
	}

	@Override
	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		keys.addObject(_key);
	}

	@Override
	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_values, "values");
	}

	// EOQualifierSQLGeneration

	public String sqlStringForSQLExpression(EOSQLExpression expression) {
		return expression.sqlStringForKeyPathInValues(_key, _values);
	}

	public EOQualifier schemaBasedQualifierWithRootEntity(EOEntity entity) {
		return this;
	}

	public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOEntity entity, String relationshipPath) {
		return new MDSInQualifier(relationshipPath + "." + _key, _values);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MDSInQualifier)) {
			return false;
		}
		MDSInQualifier q = (MDSInQualifier) other;
		return _key.equals(q._key) && _values.equals(q._values);
	}

	@Override
	public int hashCode() {
		return _key.hashCode();
	}

	@Override
	public String toString() {
		return "(" + _key + " in " + _values + ")";
	}
}
