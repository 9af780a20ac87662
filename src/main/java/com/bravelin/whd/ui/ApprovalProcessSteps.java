/*
 * Edits the ordered steps of the approval process selected in the detail grid, with listDG showing
 * those steps. newApprovalProcessStep adds a step numbered after the existing ones, and edit opens
 * an existing step; save checks the approver type and commits. A deleted step is flagged and its
 * step number negated, then the remaining steps are renumbered from one. checkApproverType turns
 * the edited step's approverType into four flags that pick the matching editor section. Everything
 * uses one lazily created editing context, and cancelEdit reverts it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.CAB;
import com.bravelin.whd.Client;
import com.bravelin.whd.DepartmentApproverType;
import com.bravelin.whd.LocationApproverType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

public class ApprovalProcessSteps extends DetailComponent {

	public boolean showEditor;
	public ApprovalProcessStep aApprovalProcessStep;
	/**
	 * This is the step open in the editor. newApprovalProcessStep or edit sets it, and save,
	 * deleteStep, assignClient and checkApproverType read it.
	 */
	public ApprovalProcessStep aApprovalProcessStepToEdit;
	public Client selectedClient;
	
	/**
	 * After checkApproverType runs, exactly one of these four flags is true.
	 */
	public boolean clientApproverSelected;
	public boolean CABApproverSelected;
	public boolean locationApproverSelected;
	public boolean departmentApproverSelected;
	
	public LocationApproverType aLocationApproverType;
	public DepartmentApproverType aDepartmentApproverType;
	public CAB aCab;
	
	public ApprovalProcessSteps(WOContext context) {
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if (_ecCache == null)
			_ecCache = MDSEditingContext.newEditingContext("approvalProcessStepEc");
		return _ecCache;
	}

	// ApprovalProcess stuff
	private ApprovalProcess _selectedApprovalProcessLocalInstance = null;
	private Object _prevSelectedObject = null;
	public ApprovalProcess aApprovalProcess() {
		Object selectedObject = detailItemDG().selectedObject();
		// When the selection changes, the grid is also reloaded so it lists the new process's
		// steps.
		if (selectedObject != _prevSelectedObject) {
			_selectedApprovalProcessLocalInstance = MDSUtils.localInstanceOfObject(ec(), (ApprovalProcess) selectedObject);
			_prevSelectedObject = selectedObject;
			refreshListDG();
			showEditor = false;
		}
		return _selectedApprovalProcessLocalInstance;
	}
	
	public WOComponent newApprovalProcessStep() {
		aApprovalProcessStepToEdit = new ApprovalProcessStep();
		ec().insertObject(aApprovalProcessStepToEdit);
		// The new step takes the next number and goes at the end. For example, with 3 existing
		// steps it gets step number 4 and is inserted at index 3.
		int maxDisplayOrder = aApprovalProcess().sortedAppovalProcessSteps().count();
		aApprovalProcessStepToEdit.setStepNumber(new Integer(maxDisplayOrder + 1));
		// Setting both sides makes the new step part of the process's steps before it is saved.
		aApprovalProcessStepToEdit.addObjectToBothSidesOfRelationshipWithKey(aApprovalProcess(), "approvalProcess");
		listDG.insertObjectAtIndex(aApprovalProcessStepToEdit, maxDisplayOrder);
		listDG.setSelectedObject(aApprovalProcessStepToEdit);
		checkApproverType();
		showEditor = true;
		return null;
	}
	
	public void refreshListDG(){
	    // The grid is filled from the approvalProcessSteps relationship, not from the sorted list.
	    listDG.setObjectArray(aApprovalProcess().approvalProcessSteps());
	}
	
	public WOComponent cancelEdit(){
	    // revert discards every unsaved change in ec, including a step inserted by
	    // newApprovalProcessStep. The grid is then refreshed so that step disappears.
	    ec().revert();
	    refreshListDG();
	    showEditor = false;
	    return null;
	}
	
	public WOComponent assignClient(){
	    // The client is set only on client-approver steps. Calling equals on the constant also
	    // copes with a null approverType.
	    if(selectedClient != null && new Integer(ApprovalProcessStep.CLIENT_APPROVER).equals(aApprovalProcessStepToEdit.approverType())){
	        aApprovalProcessStepToEdit.setClient(selectedClient);
	    }
	    return null;
	}
	
	public WOComponent edit() {
	    // The shared instance is edited in place. Changes stay unsaved until save, and cancelEdit
	    // reverts them.
	    aApprovalProcessStepToEdit = aApprovalProcessStep;
	    checkApproverType();
	    showEditor = true;
	    return null;
	}
	
	public WOComponent save(){
	    try{
	        if(aApprovalProcessStepToEdit.approverType() == null ){
	            dialogMessageObject().displayErrorMessage("Please select an approver type.");
	            return null;
	        }else{
	            // Location and department steps also need their approver type object. For example,
	            // a LOCATION_APPROVER step with a null locationApproverType blocks the save.
	            boolean needsLocationApprover = aApprovalProcessStepToEdit.approverType().intValue() == ApprovalProcessStep.LOCATION_APPROVER && aApprovalProcessStepToEdit.locationApproverType() == null;
	            boolean needsDepartmentApprover = aApprovalProcessStepToEdit.approverType().intValue() == ApprovalProcessStep.DEPARTMENT_APPROVER && aApprovalProcessStepToEdit.departmentApproverType() == null;
	            if( needsLocationApprover || needsDepartmentApprover){
	                dialogMessageObject().displayErrorMessage("Please select an approver type. (New approver types can be created at Approvals > Approver Types.)");
	                return null;
	            }
	        }
	        ec().saveChanges();
	    }catch(Exception ex){
	        _logger.debug("Problem saving ApprovalProcessStep: " + ex);
	        dialogMessageObject().displayErrorMessage("Problem saving ApprovalProcessStep: " + ex);
	        return null;
	    }
	    // This is reached only after saveChanges has succeeded.
	    dialogMessageObject().displayInfoMessage("Approval Process Step saved successfully");
	    refreshListDG();
	    showEditor = false;
	    return null;
	}
	
	public WOComponent deleteStep(){
	    // The step is flagged as deleted rather than removed, so its row is kept.
	    aApprovalProcessStepToEdit.setDeleted(new Integer(1));
	    // The number is negated, so step 2 becomes -2. ApprovalStepIndicator shows any negative
	    // number as "D".
	    aApprovalProcessStepToEdit.setStepNumber(new Integer(aApprovalProcessStepToEdit.stepNumber().intValue() * -1));
	    try{
	        ec().saveChanges();
	    }catch(Exception ex){
	        _logger.debug("Problem deleting ApprovalProcessStep: " + ex);
	        dialogMessageObject().displayErrorMessage("Problem deleting ApprovalProcessStep: " + ex);
	        return null;
	    }
	    // Renumbering needs a second commit, made after the delete has been saved.
	    updateStepNumbers();
	    refreshListDG();
	    dialogMessageObject().displayInfoMessage("Approval Process Step deleted successfully");
	    showEditor = false;
	    return null;
	}
	
	private void updateStepNumbers(){
        int i = 1;
        // Whatever sortedAppovalProcessSteps returns is renumbered from 1 in that order. For
        // example, steps numbered 1, 3 and 4 become 1, 2 and 3.
        for (ApprovalProcessStep aApprovalProcessStep : aApprovalProcess().sortedAppovalProcessSteps()) {
           aApprovalProcessStep.setStepNumber(i);
           i++;
        }
        ec().saveChanges();
	}
	
	public WOComponent checkApproverType(){
	    resetApproverSelections();
	    // approverType is unboxed here, so it must be non-null. Any value other than the four
	    // known types falls back to the client section.
	    switch(aApprovalProcessStepToEdit.approverType().intValue()){
	        case ApprovalProcessStep.CLIENT_APPROVER: //Client
	            clientApproverSelected = true;
	            break;

	        case ApprovalProcessStep.CAB_APPROVER: //CAB
	            CABApproverSelected = true;
	            break;
	            
	        case ApprovalProcessStep.LOCATION_APPROVER: //Location Approver
	            locationApproverSelected = true;
	            break;
	            
	        case ApprovalProcessStep.DEPARTMENT_APPROVER: //Department Approver 
	            departmentApproverSelected = true;
	            break;
	        default:
	            clientApproverSelected = true;
	            break;
	    }
	    
	    return null;
	}
	
	public void resetApproverSelections(){
	    // All four flags are cleared first, so only the flag set afterwards stays true.
	    departmentApproverSelected = false;
	    locationApproverSelected = false;
	    CABApproverSelected = false;
	    clientApproverSelected = false;
	}
	
	public NSArray locationApproverTypes() {
       // Each call runs the named fetch specification with the parent's bindings() and fetches
       // into ec. The two methods below work the same way.
       return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "LocationApproverType", "LocationApproverTypes", bindings());
    }
	
	public NSArray departmentApproverTypes() {
       return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "DepartmentApproverType", "DepartmentApproverTypes", bindings());
    }
		
	public NSArray cabs() {
       return EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "CAB", "CABs", bindings());
    }

	
}
