/* Part of the stand-in for WebObjects' EOControl (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;

/** What EOAndQualifier and EOOrQualifier share: the list of joined qualifiers and the word joining them. */
abstract class _EOJunctionQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	protected NSArray<EOQualifier> _qualifiers;
	private final String _operator;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	_EOJunctionQualifier(NSArray qualifiers, String operator) {
		_operator = operator;
		NSMutableArray<EOQualifier> list = new NSMutableArray<EOQualifier>();
		if (qualifiers != null) {
			for (Object q : (NSArray<Object>) qualifiers) {
				if (q instanceof EOQualifier) {
					list.addObject((EOQualifier) q);
				} else if (q != null) {
					throw new IllegalArgumentException("Not a qualifier: " + q);
				}
			}
		}
		_qualifiers = list.immutableClone();
	}

	/** The qualifiers joined (typed as the caller needs: they are all EOQualifiers). */
	@SuppressWarnings("unchecked")
	public <T extends EOQualifier> NSArray<T> qualifiers() {
		return (NSArray<T>) _qualifiers;
	}

	/** True when nothing is joined (or every part is empty). */
	@Override
	public boolean _isEmpty() {
		for (EOQualifier q : _qualifiers) {
			if (!q._isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** A new qualifier of this kind joining the given qualifiers. */
	abstract EOQualifier _junctionOf(NSArray<EOQualifier> qualifiers);

	@Override
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		NSMutableArray<EOQualifier> bound = new NSMutableArray<EOQualifier>();
		boolean changed = false;
		for (EOQualifier q : _qualifiers) {
			EOQualifier b = q.qualifierWithBindings(bindings, requiresAll);
			if (b != q) {
				changed = true;
			}
			if (b != null) {
				bound.addObject(b);
			}
		}
		if (!changed) {
			return this;
		}
		if (bound.count() == 0) {
			return null;
		}
		if (bound.count() == 1) {
			return bound.objectAtIndex(0);
		}
		return _junctionOf(bound);
	}

	@Override
	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		for (EOQualifier q : _qualifiers) {
			q.addQualifierKeysToSet(keys);
		}
	}

	@Override
	void _addBindingKeys(NSMutableArray<String> names, java.util.Map<String, String> keyPaths) {
		for (EOQualifier q : _qualifiers) {
			q._addBindingKeys(names, keyPaths);
		}
	}

	@Override
	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_qualifiers, "qualifiers");
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && _qualifiers.equals(((_EOJunctionQualifier) other)._qualifiers);
	}

	@Override
	public int hashCode() {
		return _qualifiers.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < _qualifiers.count(); i++) {
			if (i > 0) {
				sb.append(" ").append(_operator).append(" ");
			}
			sb.append(_qualifiers.objectAtIndex(i));
		}
		return sb.append(")").toString();
	}
}
