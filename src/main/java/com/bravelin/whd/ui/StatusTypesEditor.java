package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class StatusTypesEditor extends DetailComponent {

    static protected Logger _logger = LoggerUtils.getLogger(StatusTypesEditor.class);

	/*------------------------------------------------------------
	 |   Bindings 
	 ------------------------------------------------------------*/
	public AssetStatus aAssetStatusTypeToEdit;
	public AssetStatus aAssetStatusType;                  // iterator for dgStatusTypeLoop
	public boolean showEditor; // Use to hide the empty table cell row when there's no selected object. 


	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public StatusTypesEditor (WOContext context) {
		super(context);
	}

	public void appendToResponse( WOResponse res, WOContext context ) {
		// Built only while the display group is empty, so later renders reuse the list.
		if ( MDSUtils.isEmptyOrNullArray(listDG.allObjects()) ) {
			refreshList();
		}
		// Created once, on the first render of this component instance.
		if (listPanel==null) {
			listPanel = new ListPanel("StatusTypes", currentTech(), listDG, ((Session)session()));
		}
		super.appendToResponse(res, context);
	}
	
	private EOEditingContext _ec = null;
	/**
	 * Replaces ec() with a private editing context, created on first use and kept for the life of
	 * this component. Save, revert and insert here all go through it.
	 */
	public EOEditingContext ec() {
		if (_ec==null) {
			_ec = MDSEditingContext.newEditingContext("statusTypesEditorEc");
		}
		return _ec;	
	}

	public void refreshList() {
		buildList("AssetStatus", "AssetStatus", 10);
	}

	/**
	 * The "edit" button in the list.
	 */
	public WOComponent edit() {
		// The listed object is edited directly, without making a local instance.
		aAssetStatusTypeToEdit = aAssetStatusType;
		showEditor = true;
		return null;
	}

	/**
	 * The "Add" button.
	 */
	public WOComponent newStatusType() {

		aAssetStatusTypeToEdit = new AssetStatus();
		ec().insertObject( aAssetStatusTypeToEdit );
		// The new object is not added to listDG. It appears only when a successful save rebuilds
		// the list.
		aAssetStatusTypeToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
	}

	public WOComponent save() {

		// Only a null name is rejected. Names are not checked for uniqueness here.
		if ( aAssetStatusTypeToEdit.name() == null) { 
			dialogMessageObject().displayErrorMessage("You must give the Status Type a name.");
			return null;  // STAY ON PAGE 
		}
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving the Status Type: " + ex );
			// A failed save leaves the edits pending in ec() and keeps the editor open.
			_logger.error("Problem saving the Status Type: " + ex);
			return null;
		}
		(( Session)session())._assetStatusArray = null;  // Refetch on next use.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);   // Signal that the display needs refreshing.

        dialogMessageObject().displayInfoMessage("The Status Type was saved successfully.");
		showEditor = false;
		refreshList();
		return null;  // STAY ON PAGE 
	}

	/**
	 * Save, then create a new Status Type.
	 */
	public WOComponent saveAndNew() {

		// save() reports failure only through the dialog message, so its error flag decides
		// whether a new type is started.
		save();  // Only start a new Status Type if the save succeeded.
		if ( ! dialogMessageObject().isShowingErrorMessage() ) {
			newStatusType();
			dialogMessageObject().appendInfoMessage("<br>Editing new Status Type.");
		}
		return null;
	}



	/**
	 * Flags the Status Type as deleted rather than removing it.
	 */
	public WOComponent delete() {

		try {	
			// This is a soft delete that sets the flag to 1. If the save fails, nothing is logged
			// and the flag stays set until cancel reverts it.
			aAssetStatusTypeToEdit.setDeleted(new Integer(1));
			ec().saveChanges(); 
		} catch (Exception ex) { 
			dialogMessageObject().displayErrorMessage("Problem deleting the Status Type: " + ex ); 
			return null;  
		}
		showEditor = false;
		(( Session)session())._assetStatusArray = null;  // Refetch on next use.
        RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);   // Signal that the display needs refreshing.
        refreshList();
		return null;  // STAY ON PAGE 
	}

	/**
	 * Cancels the action and undoes any edits.
	 */
	public WOComponent cancel() {
		// This also discards a new unsaved object, which needs no list cleanup because it was
		// never put in listDG.
		ec().revert();
		showEditor = false;
		return null;  // STAY ON PAGE 
	}


}
