/*
 * A plug-in component that reads two values from its bindings and casts them to
 * DiscoveryConnection and DisplayGroupItemHandler.
 */
package com.bravelin.whd.discovery.sccm;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOContext;

/**
 * Provides additional GUI elements to extend the DiscoveryConfigPanel.
 */
public class SCCMConfigPanelExtensions extends MDSPlugInComponent {

    public SCCMConfigPanelExtensions(WOContext context) {
        super(context);
    }

    // Binding-related
    // ---------------

    public DiscoveryConnection discoveryConnection() {
        // The cast is unchecked, so a bound value of another type throws ClassCastException, while
        // a null value passes through as null.
        return (DiscoveryConnection)valueForBinding("discoveryConnection");
    }
    
    public DisplayGroupItemHandler displayGroupItemHandler() {
        // Works like discoveryConnection(): a null value returns null and a wrongly typed one
        // fails the cast.
        return (DisplayGroupItemHandler)valueForBinding("displayGroupItemHandler");
    }
    
}
