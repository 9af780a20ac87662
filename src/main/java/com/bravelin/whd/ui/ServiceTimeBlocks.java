/*
 * Lists, creates, edits and deletes the service time blocks of the location selected in the detail
 * display group, all within the component's editing context. The list display group is refilled
 * from that location on each access. Create and edit set the block being edited and open the
 * editor, and cancel reverts the context. Save commits the context and closes the editor only when
 * the commit succeeds.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class ServiceTimeBlocks extends DetailComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ServiceTimeBlocks.class);
	
	public ServiceTimeBlocks(WOContext context) {
		super(context);
		// The list shows ten time blocks per batch.
		this.listDG.setNumberOfObjectsPerBatch(10);
	}

	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	
	private Location _selectedLocationLocalInstance = null;
	private Object _prevSelectedObject = null;
	public Location aLocation() {
		Object selectedObject = detailItemDG().selectedObject();
		// The local instance is fetched again only when the selected object changes, compared by
		// reference rather than equality.
		if (selectedObject != _prevSelectedObject) {
			_selectedLocationLocalInstance = MDSUtils.localInstanceOfObject(ec(), (Location)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		return _selectedLocationLocalInstance;
	}

	ListPanel _listPanel = null;
	public ListPanel listPanel() {
		if (_listPanel == null) {
			_listPanel = new ListPanel("ServiceTimeBlocks", currentTech(), listDG, (Session)session());
		}
		return _listPanel;
	}
	
	public WODisplayGroup listDG() {
		// The array is reset from the location on each call, so added or deleted blocks appear in
		// the list without a separate refresh.
		listDG.setObjectArray(aLocation().serviceTimeBlocks());
		return listDG;
	}

	public ServiceTimeBlock aServiceTimeBlock;
	public ServiceTimeBlock aServiceTimeBlockToEdit;
	public boolean showEditor;
	
	
	public WOComponent newTimeBlock() {
		aServiceTimeBlockToEdit = new ServiceTimeBlock();
		// The block is inserted into the context before its relationships are set, so the location
		// link and tech are both recorded in that context.
		ec().insertObject(aServiceTimeBlockToEdit);
		aServiceTimeBlockToEdit.addObjectToBothSidesOfRelationshipWithKey(aLocation(), "location");
		aServiceTimeBlockToEdit.setTech(currentTech());
		showEditor = true;
		return null;
	}
	
	public WOComponent editTimeBlock() {
		// The row's block is edited in place, so unsaved edits remain in the context until a save
		// or a revert.
		aServiceTimeBlockToEdit = aServiceTimeBlock;
		showEditor = true;
		return null;
	}
	
	public WOComponent delete() {
		ec().deleteObject(aServiceTimeBlock);
		// Deletion is committed at once, without going through the editor.
		ec().saveChanges();
		return null;
	}
	
	public WOComponent cancelEdit() {
		// Revert throws away every unsaved change in the context, including a block added by
		// newTimeBlock.
		ec().revert();		
		showEditor = false;
		return null;
	}
	
	@Override
	public WOComponent save() {
		try {
			ec().saveChanges();
		}
		catch(Exception ex) {
			dialogMessageObject().displayErrorMessage("Error adding Time Block: " + ex);
			// On failure the editor stays open, so the user can correct the block and save again.
			return null;
		}
		
		showEditor = false;
		return null;
	}
	
	public WOComponent saveAndNew() {
		save();
		// A new block is started only when the save shows no error, so a failed save keeps the
		// current block in the editor.
		if (!dialogMessageObject().isShowingErrorMessage())
			newTimeBlock();
		return null;
	}
	
}
