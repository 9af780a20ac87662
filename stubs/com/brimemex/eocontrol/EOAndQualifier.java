/* Stand-in for WebObjects' EOControl EOAndQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableSet;

/** All of its qualifiers must match (an empty one matches everything). */
public class EOAndQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	protected NSArray<EOQualifier> _qualifiers;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EOAndQualifier(NSArray qualifiers) {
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

	@Override
	public boolean evaluateWithObject(Object object) {
		for (EOQualifier q : _qualifiers) {
			if (q != null && !q.evaluateWithObject(object)) {
				return false;
			}
		}
		return true;
	}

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
		return new EOAndQualifier(bound);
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

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOAndQualifier((NSArray) unarchiver.decodeObjectForKey("qualifiers"));
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && _qualifiers.equals(((EOAndQualifier) other)._qualifiers);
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
				sb.append(" and ");
			}
			sb.append(_qualifiers.objectAtIndex(i));
		}
		return sb.append(")").toString();
	}
}
