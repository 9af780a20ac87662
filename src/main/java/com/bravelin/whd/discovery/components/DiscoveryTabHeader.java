package com.bravelin.whd.discovery.components;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Tab header component that does not synchronize its variables with its
 * bindings; bindings are read explicitly (via valueForBinding() and the like).
 */
public class DiscoveryTabHeader extends WOComponent {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    //
    public DiscoveryTabHeader(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false also keeps values from being pushed back to the parent's bindings after each
     * request phase.
     */
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}
    
}
