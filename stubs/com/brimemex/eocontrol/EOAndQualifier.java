/* Stand-in for WebObjects' EOControl EOAndQualifier (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

/** All of its qualifiers must match (an empty one matches everything). */
public class EOAndQualifier extends _EOJunctionQualifier {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public EOAndQualifier(NSArray qualifiers) {
		super(qualifiers, "and");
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
	EOQualifier _junctionOf(NSArray<EOQualifier> qualifiers) {
		return new EOAndQualifier(qualifiers);
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOAndQualifier((NSArray) unarchiver.decodeObjectForKey("qualifiers"));
	}
}
