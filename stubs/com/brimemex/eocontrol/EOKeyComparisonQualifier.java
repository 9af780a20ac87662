/* Stand-in for WebObjects' EOControl EOKeyComparisonQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation.NSSelector;

/** Two key paths of the same object compared by an operator selector ("a = b" in a format). */
public class EOKeyComparisonQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	protected String _leftKey;
	protected NSSelector _selector;
	protected String _rightKey;

	public EOKeyComparisonQualifier(String leftKey, NSSelector selector, String rightKey) {
		_leftKey = leftKey;
		_selector = selector;
		_rightKey = rightKey;
	}

	public String leftKey() {
		return _leftKey;
	}

	public String rightKey() {
		return _rightKey;
	}

	public NSSelector selector() {
		return _selector;
	}

	@Override
	public boolean evaluateWithObject(Object object) {
		return ComparisonSupport.compareValues(_valueForKeyPath(object, _leftKey), _valueForKeyPath(object, _rightKey), _selector);
	}

	@Override
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		return this;
	}

	@Override
	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		keys.addObject(_leftKey);
		keys.addObject(_rightKey);
	}

	@Override
	void _addBindingKeys(NSMutableArray<String> names, java.util.Map<String, String> keyPaths) {
	}

	@Override
	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_leftKey, "leftKey");
		archiver.encodeObject(_selector.name() + ":", "selectorName");
		archiver.encodeObject(_rightKey, "rightKey");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		Object selectorName = unarchiver.decodeObjectForKey("selectorName");
		NSSelector selector = _operatorSelectorNamed(selectorName == null ? "=" : selectorName.toString());
		return new EOKeyComparisonQualifier((String) unarchiver.decodeObjectForKey("leftKey"), selector, (String) unarchiver.decodeObjectForKey("rightKey"));
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		EOKeyComparisonQualifier q = (EOKeyComparisonQualifier) other;
		return _leftKey.equals(q._leftKey) && _rightKey.equals(q._rightKey) && _selector.name().equals(q._selector.name());
	}

	@Override
	public int hashCode() {
		return _leftKey.hashCode() ^ _rightKey.hashCode();
	}

	@Override
	public String toString() {
		return "(" + _leftKey + " " + stringForOperatorSelector(_selector) + " " + _rightKey + ")";
	}
}
