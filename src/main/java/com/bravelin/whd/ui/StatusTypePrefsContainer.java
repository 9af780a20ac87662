/*
 * Component that keeps the selected tab's name and index in public fields, with automatic binding
 * synchronization turned off.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class StatusTypePrefsContainer extends ERXComponent {
   
	public String selectedTabName;
	public int selectedTabIndex;


	/** 
     * Default constructor.
     * 
     * @param context The context
     */
    public StatusTypePrefsContainer(WOContext context) {
        super(context);
    }

	/**
	 * Returning false stops the parent's bindings from being copied into these fields
	 * automatically.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	} 
}
