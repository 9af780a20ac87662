/*
 * Shows the problem types linked to the approval process selected in the detail grid, and lets the
 * user link unassigned problem types or unlink existing ones. Before each render it rebuilds
 * filteredProblems, which holds the subscriber's problem types that have no approval process.
 * aApprovalProcess keeps a local copy of the grid selection in this component's own editing
 * context, and hides the editor whenever the selection changes. Adds and removals are saved
 * through that same editing context, and the filtered list is rebuilt after each successful save.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ApprovalProcessProblemTypes extends DetailComponent {
    
    /**
     * deleteProblem unlinks this problem type, so it must be set before that action runs.
     */
    public ProblemType aProblemType;
    public ProblemType aProblemTypeToAdd;
    public boolean showEditor;
    /**
     * This list is rebuilt by qualifyProblems and only ever holds problem types whose
     * approvalProcess is null.
     */
    public NSMutableArray filteredProblems;
    /**
     * addProblem creates this list as empty and save iterates it, so addProblem has to run before
     * save.
     */
    public NSMutableArray selectedProblemTypes;
    
    public ApprovalProcessProblemTypes(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false turns off automatic binding sync, so no values flow in or out through
     * bindings.
     */
    public boolean synchronizesVariablesWithBindings(){
        return false;
    }
    
    protected static Logger _logger = LoggerUtils.getLogger(ApprovalProcessProblemTypes.class); 
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The list is rebuilt before rendering, so it reflects saves made by earlier actions.
        qualifyProblems();
        super.appendToResponse(aResponse, aContext);
    }
    
    //================ ApprovalProcess stuff =================
    private ApprovalProcess _selectedApprovalProcessLocalInstance = null;
    private Object _prevSelectedObject = null;
    /**
     * Selections are compared by reference. The cached local instance is reused until the grid
     * selection changes.
     */
    public ApprovalProcess aApprovalProcess() {
        Object selectedObject = detailItemDG().selectedObject();
        if (selectedObject != _prevSelectedObject) {
            // we have a new selected object so lets get a local instance of it in our ec
            _selectedApprovalProcessLocalInstance = MDSUtils.localInstanceOfObject(ec(), (ApprovalProcess)selectedObject);
            // update our prevSelectedObject var so that we cache our current selected approval process
            _prevSelectedObject = selectedObject;
            // a new item is selected so lets hide the editor
            showEditor = false;
        }
        return _selectedApprovalProcessLocalInstance;
    }
    
    //================ EDITING CONTEXT ================
    private EOEditingContext _ecCache = null;
    /**
     * One editing context is created lazily per component instance. Every fetch and save in this
     * component goes through it.
     */
    public EOEditingContext ec(){
        if(_ecCache == null){
            _ecCache = MDSEditingContext.newEditingContext("approvalProcessProblemTypesEc");
        }
        return _ecCache;
    }
    
    public void qualifyProblems() {
        filteredProblems = new NSMutableArray();
        // keep only the problem types that have no approval process yet
        NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec(), ((Session)this.session()).subscriber().id(),  false , null);
       
        for (Enumeration enumenator = leafChildrenProblemTypes.objectEnumerator(); enumenator.hasMoreElements();) {
            ProblemType aProblemType = (ProblemType)enumenator.nextElement();
            // For example, if the subscriber has types A, B and C and only B is already linked,
            // filteredProblems ends up as A and C.
            if(aProblemType.approvalProcess() == null){
                filteredProblems.addObject(aProblemType);
            }
        }
    }
    
    public WOComponent addProblem() {
        showEditor = true;
        selectedProblemTypes = new NSMutableArray();
        return null;
    }
    
    // add the selected problem types to the approval process
    public WOComponent save() {
        try{
            // Each type is linked and saved on its own. If the third save fails, the first two are
            // already committed, the error is shown and the editor stays open.
            for (Enumeration enumenator = selectedProblemTypes.objectEnumerator(); enumenator.hasMoreElements();) {
               ProblemType aProblemTypeToAdd = (ProblemType)enumenator.nextElement();
               // Both sides of the relationship are set, so the type's approvalProcess becomes
               // non-null and qualifyProblems drops it from the list.
               aApprovalProcess().addObjectToBothSidesOfRelationshipWithKey(aProblemTypeToAdd, "problemTypes");
               ec().saveChanges();
            }
        }catch(Exception ex){
            _logger.error("Error inserting problemtype: " + ex);
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        showEditor = false;
        qualifyProblems();
        return null;
    }
    
    public WOComponent deleteProblem(){
        // The unlink is applied before the try block, so if the save fails the change is left
        // pending in ec.
        aApprovalProcess().removeObjectFromBothSidesOfRelationshipWithKey(aProblemType, "problemTypes");
        try{
            ec().saveChanges();
        }catch(Exception ex){
             _logger.error("Error while deleting problem type: " + ex);
             dialogMessageObject().displayErrorMessage("Error: " + ex);
             return null;
        }
        qualifyProblems();
        return null;
    }
    
    public WOComponent cancelAdd(){
        // This only hides the editor. selectedProblemTypes keeps its contents until addProblem
        // replaces it.
        showEditor = false;
        return null;
    }
    
    
}
