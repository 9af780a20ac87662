/*
 * Component with no fields or logic; synchronizesVariablesWithBindings returns false, so bindings
 * are not pushed into it automatically.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class POCustomFields extends ERXComponent {

    public POCustomFields(WOContext context) {
        super(context);
    }
    
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
