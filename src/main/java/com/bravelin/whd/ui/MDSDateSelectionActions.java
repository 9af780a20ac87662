/*
 * Handles a direct action that builds the MDSDateSelectionPopup page and hands it the id and
 * datetime form values from the request.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

public class MDSDateSelectionActions extends WODirectAction {

	public MDSDateSelectionActions(WORequest aRequest) {
		super(aRequest);
	}
	
	public WOActionResults calendarPopupAction() {
		WOComponent popup = this.pageWithName("MDSDateSelectionPopup");
		
		// Both values pass through unparsed, as the submitted strings.
		popup.takeValueForKey((String) request().formValueForKey("id"), "id");
		popup.takeValueForKey((String) request().formValueForKey("datetime"), "datetime");
		
		return popup;
	}
}
