/* Stand-in for WebObjects' EOControl EOKeyValueQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation.NSSelector;

/**
 * key (a key path) compared with a constant value by an operator selector (EOQualifier.QualifierOperator...).
 * A nil value is NSKeyValueCoding.NullValue; an EOQualifierVariable value is a binding placeholder.
 * When the key path runs through a to-many relationship (the value found is an array), the object matches
 * when one element matches, as the SQL translation does.
 */
public class EOKeyValueQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	protected String _key;
	protected NSSelector _selector;
	protected Object _value;
	/** Lower-cased pattern cache that subclasses may use for case-insensitive matching. */
	protected transient String _lowercaseCache;

	public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
		if (key == null) {
			throw new IllegalArgumentException("EOKeyValueQualifier needs a key");
		}
		if (selector == null) {
			throw new IllegalArgumentException("EOKeyValueQualifier needs an operator selector");
		}
		_key = key;
		_selector = selector;
		_value = (value == null) ? NSKeyValueCoding.NullValue : value;
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public Object value() {
		return _value;
	}

	@Override
	public boolean evaluateWithObject(Object object) {
		if (_value instanceof EOQualifierVariable) {
			throw new IllegalStateException("Qualifier " + this + ": the variable $" + ((EOQualifierVariable) _value).key() + " must be bound before evaluation");
		}
		Object objectValue = _valueForKeyPath(object, _key);
		if (objectValue instanceof NSArray && !(_value instanceof NSArray) && _key.indexOf('.') > 0 && !"doesContain".equals(_selector.name())) {
			return _anyMatches((NSArray<?>) objectValue);
		}
		return ComparisonSupport.compareValues(objectValue, _value, _selector);
	}

	/** One element (of nested arrays too, for paths through several to-many relationships) matches. */
	private boolean _anyMatches(NSArray<?> values) {
		for (Object element : values) {
			if (element instanceof NSArray ? _anyMatches((NSArray<?>) element) : ComparisonSupport.compareValues(element, _value, _selector)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		if (!(_value instanceof EOQualifierVariable)) {
			return this;
		}
		String variable = ((EOQualifierVariable) _value).key();
		Object bound = _bindingValue(bindings, variable);
		if (bound == _NO_BINDING) {
			if (requiresAll) {
				throw new QualifierVariableSubstitutionException("Missing binding for variable $" + variable + " in qualifier " + this);
			}
			return null;
		}
		return new EOKeyValueQualifier(_key, _selector, bound);
	}

	@Override
	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		keys.addObject(_key);
	}

	@Override
	void _addBindingKeys(NSMutableArray<String> names, java.util.Map<String, String> keyPaths) {
		if (_value instanceof EOQualifierVariable) {
			String name = ((EOQualifierVariable) _value).key();
			if (!names.containsObject(name)) {
				names.addObject(name);
			}
			keyPaths.put(name, _key);
		}
	}

	@Override
	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_selector.name() + ":", "selectorName");
		archiver.encodeObject(_value, "value");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		String key = (String) unarchiver.decodeObjectForKey("key");
		Object selectorName = unarchiver.decodeObjectForKey("selectorName");
		NSSelector selector = _operatorSelectorNamed(selectorName == null ? "=" : selectorName.toString());
		if (selector == null) {
			throw new IllegalArgumentException("Unknown qualifier operator " + selectorName);
		}
		return new EOKeyValueQualifier(key, selector, unarchiver.decodeObjectForKey("value"));
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		EOKeyValueQualifier q = (EOKeyValueQualifier) other;
		return _key.equals(q._key) && _selector.name().equals(q._selector.name()) && (_value == null ? q._value == null : _value.equals(q._value));
	}

	@Override
	public int hashCode() {
		return _key.hashCode() ^ _selector.name().hashCode();
	}

	@Override
	public String toString() {
		return "(" + _key + " " + stringForOperatorSelector(_selector) + " " + _formatValue(_value) + ")";
	}
}
