/*
 * Holds the component name and the selected tab, by both name and index, for a tabbed container
 * component.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/** 
 * The container for multiple tabs of related components.
 */ 
public class AssetTypesContainer extends ERXComponent {
	//~ Static/Instance variables ..............................................

	public String componentName;
	public String selectedTabName;
	public int selectedTabIndex;
	
	//~ Constructor ...........................................................
	
	public AssetTypesContainer(WOContext aContext) {
		super(aContext);
	}

	//~ Methods ...............................................................
	public boolean synchronizesVariablesWithBindings(){
		// Bindings are not pushed into these fields automatically.
		return false;
	}

}
