/*
 * Detail component that turns off automatic binding sync and lazily builds its own editing
 * context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

public class ApproverTypes extends DetailComponent {

	public ApproverTypes(WOContext context) {
		super(context);
	}
	
	/**
	 * Returning false stops the framework from syncing binding values with this component's
	 * variables automatically.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}	

	private EOEditingContext _ec = null;
	/**
	 * Built on first call, then reused, so later calls share one context.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("ApproverTypesEc");
		}
		return _ec;
	}		
}
