/*
 * Supplies a constant for a discovery attribute: the value given at construction is written into
 * the store under the attribute's tag on each addToStore call, and the accessor reports itself as
 * not derived.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.AccessedValuesStore;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryAttributeAccessor;
import com.brimemex.foundation.NSDictionary;

public class FixedAttributeAccessor implements DiscoveryAttributeAccessor {
    private Object fixedValue;
    
    public FixedAttributeAccessor(Object fixedValue) {
        this.fixedValue = fixedValue;
    }
    
    /* (non-Javadoc)
     * @see com.bravelin.whd.discovery.DiscoveryAttributeAccessor#isDerivedAttribute()
     */
    public boolean isDerivedAttribute() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.bravelin.whd.discovery.DiscoveryAttributeAccessor#addToStore(com.bravelin.whd.discovery.DiscoveryAttribute, com.bravelin.whd.discovery.AccessedValuesStore, com.brimemex.foundation.NSDictionary)
     */
    public void addToStore(DiscoveryAttribute attrDescriptor, AccessedValuesStore valuesStore, NSDictionary<String,Object> userInfo) {
        // The userInfo dictionary is not consulted, and a null fixedValue is handed to the store
        // as is.
        valuesStore.setValueForTag(fixedValue, attrDescriptor.attributeTag());
    }

}
