/*
 * Shows the problem types whose isParent is true, sorted by problemTypeName and not split into
 * batches, and switches an editor on and off through showEditor. newProblem and edit fill
 * allProblemTypesDG and set aProblemTypeToEdit for the editor. hideDetail and a true defaultAction
 * binding close the editor and reload the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

public class ProblemList extends ListComponent {
    public ProblemType aProblemType;
    public ProblemType aProblemTypeToEdit;
    public WODisplayGroup detailItemDG;
    public DialogMessage dialogMessage;
    public String callBackAction;
    public boolean showEditor;
    public WODisplayGroup allProblemTypesDG = new WODisplayGroup(); // Related to the displayGroup, not the array.  Used in editors.
    public NSMutableArray parentList;
    
    /** Creates a new instance of ProblemList */
    public ProblemList(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
        // The list reloads only when listDG has no objects, so a filled list is kept across
        // requests.
        if (MDSUtils.isEmptyOrNullArray(listDG.allObjects()))
            refreshList();
        super.appendToResponse(aResponse, aContext);
    }
    
    //read the 'defaultAction' property and work on it.
    @Override
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            showEditor = false;
            refreshList();
            // The inner call stores false and skips the branch, so each true binding runs the
            // reload once.
            setDefaultAction(false);
        }
    }
    
    public void refreshList() {
        // This local list shadows the parentList field, which this method leaves as it is.
        NSMutableArray parentList = allProblemTypesArray().mutableClone();
        // The filter drops every type whose isParent is not true from the cloned list.
        ERXQ.filter(parentList, ERXQ.isTrue("isParent"));
        listDG.setObjectArray(MDSUtils.localInstancesOfObjects(ec(), parentList));
        problemSort();
    }

    public WOComponent hideDetail() {
        refreshList();
        showEditor = false;
        return null;
    }
    
    public String callBackAction() {
        return callBackAction;
    }
    public void setCallBackAction(String newCallBackAction) {
        callBackAction = newCallBackAction;
    }
    
    public ProblemType aProblemType() {
        return aProblemType;
    }
    public void setAProblemType(ProblemType newAProblemType) {
        aProblemType = newAProblemType;
    }
    
    public ProblemType aProblemTypeToEdit() {
        return aProblemTypeToEdit;
    }
    public void setAProblemTypeToEdit(ProblemType newAProblemTypeToEdit) {
        aProblemTypeToEdit = newAProblemTypeToEdit;
    }
    
    public WOComponent newProblem() {
        // Unsaved changes in ec() are discarded first, so an abandoned edit is not saved along
        // with the new type.
        ec().revert();
        setAProblemTypeToEdit(new ProblemType());
        ec().insertObject(aProblemTypeToEdit());
        aProblemTypeToEdit().setSubscriber(subscriber);
        // Index 0 puts the new type first in the editor's list.
        allProblemTypesDG.insertObjectAtIndex(aProblemTypeToEdit(), 0);
        showEditor = true;
        return null;
    }
    
    public WOComponent edit() {
        // The editor gets every problem type, not only the parents shown in listDG.
        allProblemTypesDG.setObjectArray(MDSUtils.localInstancesOfObjects(ec(), allProblemTypesArray()));
        // A batch size of 0 puts all objects in a single batch.
        allProblemTypesDG.setNumberOfObjectsPerBatch(0);// this one is used in the editor.
        // aProblemTypeToEdit must already be set, for example through its binding, before this
        // action runs.
        allProblemTypesDG.setSelectedObject(aProblemTypeToEdit());
        showEditor = true;
        return null;
    }
    
    public WOComponent problemSort() {resetColumnHeaders();
    col1 = true;
    sortDescending = true;
    // listDG is sorted by problemTypeName after the column flags are set.
    clientSort(listDG, "problemTypeName", null, null);
    listDG.setNumberOfObjectsPerBatch(0);
    return null;
}

}
