/*
 * Preference-panel component that reads VNC subscriber properties and an edit-mode flag from its
 * bindings. synchronizesVariablesWithBindings returns false, so each value is pulled on demand
 * through valueForBinding.
 */
package com.bravelin.whd.discovery.vnc;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

public class VNCPrefPanelExtensions extends MDSPlugInComponent {

	/** public constructor */
    public VNCPrefPanelExtensions(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public VNCDiscoveryEngine.VNCSubscriberProperties perSubscriberProperties() {
        return (VNCDiscoveryEngine.VNCSubscriberProperties)valueForBinding("perSubscriberProperties");
    }
    
    public boolean isEditMode() {
    	// Only an explicit Boolean.FALSE turns edit mode off; an unbound (null) or non-Boolean
    	// value counts as editable.
    	return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
    }
    
}
