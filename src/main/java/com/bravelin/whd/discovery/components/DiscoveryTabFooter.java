/*
 * Footer component for discovery tabs that reads its parent's bindings on demand. One binding
 * decides whether a reset-mappings button appears. Another supplies the component that the reset
 * action returns.
 */
package com.bravelin.whd.discovery.components;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class DiscoveryTabFooter extends ERXComponent {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Keys
    //
    public static final String RESET_MAPPINGS_ACTION_KEY = "resetMappingsAction";
    public static final String SHOW_RESET_MAPPINGS_BUTTON_KEY = "showResetMappingsButton";
    

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    //
    public DiscoveryTabFooter(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
		// Returning false turns off automatic pushing and pulling of bindings, so each value is
		// fetched explicitly through the binding keys.
		return false;
	}
    
	//////////////////////////////////////////////////////////////////////////////////////////////
    // Display Logic
	//
	public boolean showResetMappingsButton() {
		// When the parent does not bind this key, the button stays hidden because the default is
		// false.
		return booleanValueForBinding(SHOW_RESET_MAPPINGS_BUTTON_KEY, false);
	}

	
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Action Methods
    //
    public WOComponent resetMappingsAction() {
    	// Evaluating the binding runs whatever the parent bound here, and its result must be a
    	// WOComponent for the cast to succeed.
    	return (WOComponent)valueForBinding(RESET_MAPPINGS_ACTION_KEY);
    }
    
}
