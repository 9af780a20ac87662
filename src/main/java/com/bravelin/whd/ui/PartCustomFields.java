/*
 * Component with no logic of its own that reads its bindings only on request, because it returns
 * false from synchronizesVariablesWithBindings.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class PartCustomFields extends ERXComponent
{
    /**
     * Constructor
     */
    public PartCustomFields(WOContext aContext) {
        super(aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
