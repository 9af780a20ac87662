/*
 * Component that adds only the switch-off of automatic binding synchronization to its superclass.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class AlertListDisplay extends MDSDynamicBindingsComponent {

	public AlertListDisplay(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

}
