package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

/**
 * This action class handles popup requests for the MDSLargeListPopUpButton
 * and returns its associated MDSLargeListPopUpButtonPanel.
 * 
 * The panel gets its parameters from the form values of the request.
 * 
 */

public class MDSLargeListPopUpButtonActions extends WODirectAction {

	public MDSLargeListPopUpButtonActions(WORequest aRequest) {
		super(aRequest);
	}

	//-----------------------------------------------------------------------
	public WOActionResults popupAction() {
		// The parameters must all be set before initialize(), which reads selectionIdx and
		// cacheKey.
		MDSLargeListPopUpButtonPanel page = (MDSLargeListPopUpButtonPanel) pageWithName("MDSLargeListPopUpButtonPanel");
		page.takeValueForKey((String) request().formValueForKey("id"), "id");
		page.takeValueForKey((String) request().formValueForKey("cacheId"), "cacheKey");
		// Must be a number; initialize() parses it and throws otherwise.
		page.takeValueForKey((String) request().formValueForKey("selectionIdx"), "selectionIdx");
		page.takeValueForKey((String) request().formValueForKey("formName"), "formName");
		
		// 'initialize()' parses the selection index and looks up the cache
		// of the button that opened the panel.
		page.initialize();
		
		return page;
	}
}
