/*
 * Web page component that lists lease types and edits one at a time in a private editing context.
 * The list is rebuilt on every render, and the editor shows while showEditor is true. Edit and new
 * actions set aLeaseTypeToEdit, which save, delete and cancel then act on. A successful save or
 * delete clears the session's cached lease type array and updates the subscriber's refresh flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.LeaseType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class LeaseTypesEditor extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(LeaseTypesEditor.class);
	
	/**
	 * editLeaseType copies this object into aLeaseTypeToEdit.
	 */
	public LeaseType aLeaseType;
	public boolean showEditor;
	public LeaseType aLeaseTypeToEdit;
	
	public LeaseTypesEditor(WOContext context) {
      super(context);
  }
	
	public void appendToResponse(WOResponse res, WOContext context) {
		refreshList();
		// The panel is created once, on the first render, after the list has been built.
		if (listPanel == null) {
			listPanel = new ListPanel("LeaseTypes", currentTech(), listDG, (Session)session());
		}
		super.appendToResponse(res, context);
	}
	
	private EOEditingContext _ec = null;
	
	/**
	 * Created on first use and kept for the component's life, so unsaved edits stay in it across
	 * requests until saved or reverted.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("leaseTypesEc");
		}
		return _ec;
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void refreshList() {
		buildList("LeaseType", "LeaseTypes", 25);
	}
	
	public WOComponent editLeaseType() {
		aLeaseTypeToEdit = aLeaseType;
		showEditor = true;
		return null;
	}
	
	public WOComponent cancel() {
		ec().revert();	
		showEditor = false;
		return null;
	}

	public WOComponent save() {
		
		// A missing name or expiration stops the save with an error, and nothing is written.
		if (aLeaseTypeToEdit.leaseType() == null || aLeaseTypeToEdit.timePeriodAmount() == null) {
			dialogMessageObject().displayErrorMessage("You must provide both Lease Name and Expiration.");
			return null;
		}		
		
		try {
			// A save failure is logged and reported. The editor stays open with the unsaved changes
			// still in the context.
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem saving Lease Type: " + ex);
			dialogMessageObject().displayErrorMessage("The Lease Type could not be saved.");
			return null;
		}
		
		dialogMessageObject().displayInfoMessage("The Lease Type was saved successfully.");
		((Session)session())._leaseTypeArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		refreshList();
		showEditor = false;
		return null;
	}
	
	public WOComponent saveAndNew() {
		save();
		// save reports failure only through the dialog, so its error state decides whether a new
		// record is started.
		if (dialogMessageObject().isShowingErrorMessage() == false) {
			newLeaseType();
			dialogMessageObject().appendInfoMessage("<br>Editing new Lease Type.");
		}
		return null;
	}
	
	public WOComponent delete() {
		// The record is marked deleted and saved rather than removed; on failure the change is
		// reverted and the editor closed.
		aLeaseTypeToEdit.setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem deleting Lease Type: " + ex);
			ec().revert();
			showEditor = false;
			dialogMessageObject().displayErrorMessage("The Lease Type could not be deleted.");
			return null;
		}
		showEditor = false;
		((Session)session())._leaseTypeArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		return null;
	}
	
	public WOComponent newLeaseType() {
		aLeaseTypeToEdit = new LeaseType();
		// The new object joins the shared context, so cancel's revert discards it.
		ec().insertObject(aLeaseTypeToEdit);
		aLeaseTypeToEdit.setSubscriber(subscriber());
		showEditor = true;
		return null;
	}
	
    
}
