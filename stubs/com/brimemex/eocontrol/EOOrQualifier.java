/* Stand-in for WebObjects' EOControl EOOrQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

/** One of its qualifiers must match (an empty one matches nothing). */
public class EOOrQualifier extends _EOJunctionQualifier {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public EOOrQualifier(NSArray qualifiers) {
		super(qualifiers, "or");
	}

	@Override
	public boolean evaluateWithObject(Object object) {
		for (EOQualifier q : _qualifiers) {
			if (q != null && q.evaluateWithObject(object)) {
				return true;
			}
		}
		return false;
	}

	@Override
	EOQualifier _junctionOf(NSArray<EOQualifier> qualifiers) {
		return new EOOrQualifier(qualifiers);
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOOrQualifier((NSArray) unarchiver.decodeObjectForKey("qualifiers"));
	}
}
