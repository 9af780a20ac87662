/*
 * Component with no logic of its own; turning off synchronization leaves bindings to be read on
 * request.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class DepartmentCustomFields extends ERXComponent {

    public DepartmentCustomFields(WOContext aContext) {
        super(aContext);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
}
