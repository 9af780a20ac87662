/*
 * Container component that keeps a component name and a selected tab's name and index in public
 * fields.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class DateAndTimePrefsContainer extends DetailComponent
{
	public String componentName;
	public String selectedTabName;
	public int selectedTabIndex;

//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public DateAndTimePrefsContainer(WOContext context)
	{
		super(context);
	}

	
	/**
	 * Turns off automatic binding synchronization, so these fields are not copied to or from the
	 * parent's bindings.
	 */
	public boolean synchronizesVariablesWithBindings()
	{ return false; }

//----------------------------------------------------------
} // End of class DateAndTimePrefsContainer
