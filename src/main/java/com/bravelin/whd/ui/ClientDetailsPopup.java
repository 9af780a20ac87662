/*
 * Hosts client or asset details in a popup whose mode comes from the bound targetType. On each
 * render, CLIENT_TARGET and ASSET_TARGET set the matching flag and the window title before the
 * superclass renders.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;

import er.extensions.components.ERXComponent;

public class ClientDetailsPopup
	extends ERXComponent
// -------------------------------------------------------------------------

{
	
	// Instance variables
	public WODisplayGroup detailItemDG;
	public EOEnterpriseObject parentObject;
	public int targetType;
	public static final int CLIENT_TARGET = 1;
	public static final int ASSET_TARGET = 2;	
	public boolean assetTarget;
	public boolean clientTarget;
	public String windowName;
	public boolean editMode;
	public boolean firstView;
	public boolean forceAssetsToBeReservable = false;
	public DialogMessage dialogMessageObject;
	
	
	public ClientDetailsPopup(WOContext context) {
		super(context);
	}

	
	// Overrides method in WOComponent.
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		
		// Any other targetType value leaves both flags and the window name as they were.
		switch(targetType) {
			case CLIENT_TARGET:
				assetTarget = false;
				clientTarget = true;
				windowName = "Client Detail";
				break;
			case ASSET_TARGET:
				assetTarget = true;
				clientTarget = false;
				windowName = "Asset Detail";
		}
		super.appendToResponse(aResponse, aContext);
		
	}
	

	/**
	 * Automatic binding synchronization is turned off for this component.
	 */
	public boolean synchronizesVariablesWithBindings() {return false;}
	
	
}
