/*
 * Popup page holding the id and datetime strings that MDSDateSelectionActions assigns before
 * returning it.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class MDSDateSelectionPopup extends ERXComponent {

	public String id;
	public String datetime;
	
	public MDSDateSelectionPopup(WOContext context) {
		super(context);
	}

}
