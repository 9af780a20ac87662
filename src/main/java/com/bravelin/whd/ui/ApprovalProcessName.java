/*
 * Backs the screen for creating, editing, saving and soft-deleting one approval process, always
 * working on the object currently selected in detailItemDG. Changes are committed through ec(),
 * and results are shown to the user through dialogMessageObject(), whose error state saveAndNew
 * reads to decide whether to start a new record.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ApprovalProcessName extends DetailComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcessName.class);
		
	public ApprovalProcessName(WOContext context) {
		super(context);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// An object that has not been saved yet is rendered in edit mode so its fields can be
		// filled in.
		if (aApprovalProcess().isNew()) {
			editMode = true;
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public ApprovalProcess aApprovalProcess() {
		return (ApprovalProcess)detailItemDG().selectedObject();
	}
	
	public WOComponent save() {
		// Only a null name is rejected; nothing is saved in that case.
		if (aApprovalProcess().name() == null) {
			dialogMessageObject().displayErrorMessage("You must provide an Approval Process Name.");
			return null;
		}
		aApprovalProcess().setLastUpdated(new NSTimestamp());
		ec().saveChanges();
		dialogMessageObject().displayInfoMessage("The Approval Process was saved successfully.");
		return null;
	}
	
	public WOComponent saveAndNew() {
		save();
		// save reports failure only through the error message, so it is checked here before the
		// selection is replaced.
		if (!dialogMessageObject().isShowingErrorMessage()) {
			ApprovalProcess aApprovalProcess = new ApprovalProcess();
			ec().insertObject(aApprovalProcess);
			aApprovalProcess.setSubscriber(subscriber());
			detailItemDG().setSelectedObject(aApprovalProcess);
			dialogMessageObject().appendInfoMessage("<br>Editing new Approval Process.");
			setEditMode(true);
		}
		return null;
	}
	
	public WOComponent deleteApprovalProcess() {
		aApprovalProcess().setDeleted(new Integer(1));
		// The loop walks a copy of the array, because each removal changes the relationship
		// itself.
		NSArray problemTypes = new NSArray(aApprovalProcess().problemTypes());
		Enumeration problemTypesEnum = problemTypes.objectEnumerator();
		while (problemTypesEnum.hasMoreElements()) {
			ProblemType aProblemType = (ProblemType)problemTypesEnum.nextElement();
			aApprovalProcess().removeObjectFromBothSidesOfRelationshipWithKey(aProblemType, "problemTypes");
		}
		ec().saveChanges();
		cancel();
		return null;
	}
}
