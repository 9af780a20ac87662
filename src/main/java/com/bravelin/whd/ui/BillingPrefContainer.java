package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/** 
 * The container for multiple tabs of billing preference components.
 */ 
public class BillingPrefContainer extends DetailComponent {
	//~ Static/Instance variables ..............................................

	public String componentName;
	/**
	 * Tab selection state for the billing preference tabs.
	 */
	public String selectedTabName;
	public int selectedTabIndex;
	
	//~ Constructor ...........................................................
	
	public BillingPrefContainer(WOContext aContext) {
		super(aContext);
	}

	//~ Methods ...............................................................
	public boolean synchronizesVariablesWithBindings(){
		// Bindings are read explicitly, not synchronized with fields automatically.
		return false;
	}
}
