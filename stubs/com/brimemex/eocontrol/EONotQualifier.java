/* Stand-in for WebObjects' EOControl EONotQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;

/** Matches what its qualifier does not match. */
public class EONotQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	protected EOQualifier _qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	@Override
	public boolean _isEmpty() {
		return _qualifier == null || _qualifier._isEmpty();
	}

	@Override
	public boolean evaluateWithObject(Object object) {
		return _qualifier == null || !_qualifier.evaluateWithObject(object);
	}

	@Override
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		EOQualifier bound = _qualifier == null ? null : _qualifier.qualifierWithBindings(bindings, requiresAll);
		if (bound == _qualifier) {
			return this;
		}
		return bound == null ? null : new EONotQualifier(bound);
	}

	@Override
	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		if (_qualifier != null) {
			_qualifier.addQualifierKeysToSet(keys);
		}
	}

	@Override
	void _addBindingKeys(NSMutableArray<String> names, java.util.Map<String, String> keyPaths) {
		if (_qualifier != null) {
			_qualifier._addBindingKeys(names, keyPaths);
		}
	}

	@Override
	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_qualifier, "qualifier");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EONotQualifier((EOQualifier) unarchiver.decodeObjectForKey("qualifier"));
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && String.valueOf(_qualifier).equals(String.valueOf(((EONotQualifier) other)._qualifier));
	}

	@Override
	public int hashCode() {
		return _qualifier == null ? 0 : _qualifier.hashCode() + 1;
	}

	@Override
	public String toString() {
		return "(not " + _qualifier + ")";
	}
}
