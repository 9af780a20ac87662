/*
 * Component that only passes its context to ERXComponent and turns off automatic binding
 * synchronization.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class EmailStyleSheet extends ERXComponent {
	
    public EmailStyleSheet(WOContext context) {
        super(context);
    }

    /**
     * False stops instance variables being synced with bindings automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
