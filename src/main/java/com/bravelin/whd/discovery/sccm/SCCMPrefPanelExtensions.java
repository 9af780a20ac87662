package com.bravelin.whd.discovery.sccm;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

/**
 * Provides additional GUI elements inside a subscriber-specific preferences panel.
 */
public class SCCMPrefPanelExtensions extends MDSPlugInComponent {


    public SCCMPrefPanelExtensions(WOContext context) {
        super(context);
    }
    
    /**
     * Turned off so WebObjects does not copy bindings into instance variables. Each accessor below
     * reads its binding fresh through valueForBinding instead.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public SCCMDiscoveryEngine.SCCMSubscriberProperties perSubscriberProperties() {
        return (SCCMDiscoveryEngine.SCCMSubscriberProperties)valueForBinding("perSubscriberProperties");
    }
    
    public boolean isEditMode() {
        // Only an explicit FALSE turns edit mode off; a missing or null binding counts as edit mode.
        return !Boolean.FALSE.equals(valueForBinding("isEditMode"));
    }
}
