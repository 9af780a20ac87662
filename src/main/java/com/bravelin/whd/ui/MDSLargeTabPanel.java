/*
 * Reuses MDSTabPanel unchanged, except that it opts out of automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MDSLargeTabPanel extends MDSTabPanel {
	public MDSLargeTabPanel(WOContext context) {
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
}
