/*
 * Tech-level preference-panel component that reads VNC tech properties and an edit-mode flag from
 * its bindings. synchronizesVariablesWithBindings returns false, so values are fetched through
 * valueForBinding when asked.
 */
package com.bravelin.whd.discovery.vnc;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

public class VNCTechPrefPanelExtensions extends MDSPlugInComponent {

	/** public constructor */
    public VNCTechPrefPanelExtensions(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public VNCDiscoveryEngine.VNCTechProperties perTechProperties() {
        return (VNCDiscoveryEngine.VNCTechProperties)valueForBinding("perTechProperties");
    }

    public boolean isEditMode() {
    	// Edit mode is off only for an explicit Boolean.FALSE; null or any other value leaves the
    	// panel editable.
    	return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
    }
    
}
