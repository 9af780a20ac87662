package com.bravelin.whd.discovery;

import com.brimemex.foundation.NSDictionary;

/**
 * Reads the value of a DiscoveryAttribute and adds it to an AccessedValuesStore.
 *
 */
public interface DiscoveryAttributeAccessor {
	/**
	 * args is the dictionary given to AccessedValuesStore.addValuesAccessedByDiscoveryAttributes,
	 * and the same dictionary is passed for every attribute in that call.
	 */
	public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String,Object> args);
	/**
	 * True if attribute is derived, false otherwise.  A derived attribute is one that is
	 * computed from other attributes, so it is added to the AccessedValuesStore only after
	 * all non-derived attributes.
	 */
	public boolean isDerivedAttribute();
}
