/*
 * Client import page that keeps one HelpDeskImporter per component and rebuilds it when needed.
 * The constructor registers the page as a refresh listener for the subscriber, and performRefresh
 * drops the importer. appendToResponse recreates it from the session preference and technician
 * before rendering, and also starts fresh when the isFirstView binding is true.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.ClientImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class ClientImport
	extends DetailComponent
	implements RefreshFlagListener
{
	
	public static String IS_FIRST_VIEW_KEY = "isFirstView";
	public HelpDeskImporter helpDeskImporter = null;
	
	// RefreshFlagListener Protocol method.
	public void performRefresh() {
		System.err.println("ClientImport.performRefresh()");
		helpDeskImporter = null;
	}

	
	// constructor
	public ClientImport(WOContext context) {
		super(context);
		RefreshFlagHandler.addToRefreshFlagListeners("Client Importer",this,((Session)session()).subscriber().id());
	}
	
	
	public boolean synchronizesVariablesWithBindings() {return false;}
	

	public boolean isFirstView() {
		return Boolean.TRUE.equals(valueForBinding(IS_FIRST_VIEW_KEY));
	}
	
	
	// Overrides method in WOComponent.
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {

		Integer.parseInt(aContext.contextID());
		if (isFirstView()) {
			helpDeskImporter = null;
			// Clearing the binding keeps later renders on the same importer until a refresh or a
			// new first view.
			setValueForBinding(Boolean.FALSE, ClientImport.IS_FIRST_VIEW_KEY);
		}
		if (helpDeskImporter == null) {
			helpDeskImporter = 
				new ClientImporter(((Session)session()).aPreference(),
						((Session)session()).currentTech());
		}
		super.appendToResponse(aResponse, aContext);
		
	}
	
	
	public void displayMessage(String message, int messageType, boolean showButton) {
		// The showButton argument is ignored; false is always passed on.
		dialogMessageObject().displayMessage(message, messageType, false);
	}

}
