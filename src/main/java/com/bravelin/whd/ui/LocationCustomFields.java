/*
 * Component that only turns off automatic binding synchronization and leaves everything else to
 * its template and superclass.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class LocationCustomFields extends ERXComponent {
    
    public LocationCustomFields(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
