/*
 * Manages the list and the editing form for the elements of the Task from the aTask binding,
 * switching between them with listVisible. newTaskElement and editTaskElement open the form on a
 * new or existing element. save checks problem type, subject, detail and any asset number before
 * saving the shared editing context, and cancel reverts it. The taskElementsFirstView binding, set
 * by the container, forces the list to show on the first render after navigation and is then
 * cleared.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

public class TaskElements extends DetailComponent {
	/**
	 * Row variable for the list; aTaskElementToEdit is the element open in the form and is what
	 * save and delete act on.
	 */
	public TaskElement aTaskElement;
	public TaskElement aTaskElementToEdit;
	public ProblemType aProblemType;
	public Location aLocation;
	public Room aRoom;
	public NSArray roomArray = new NSArray();
	public boolean listVisible;
	public boolean defaultAction;
	public Tech aTechnician;
	/**
	 * Column count for the list table: one extra column when the session uses rooms, so 7 rather
	 * than 6.
	 */
	public int colCount = (((Session)session()).useRooms()) ? 7 : 6;
	public PriorityType aPriorityType;
	
	private static final String _TASK_KEY = "aTask";
	private static final String _TASK_ELEMENTS_FIRST_VIEW_KEY = "taskElementsFirstView";
	
	public Department aDepartment;
	public StatusType aStatusType;
	
	public TaskElements(WOContext context) {
        super(context);
    }
	
	public Task aTask() {
		return (Task)valueForBinding(_TASK_KEY);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		checkTaskElementFirstView();
		
		super.appendToResponse(aResponse, aContext);
	}
	
	// "new" and "edit" actions
	public WOComponent newTaskElement() {
		// New elements go after the visible ones: with 3 visible elements the new one gets display
		// order 4.
		int maxDisplayOrder = aTask().visibleTaskElements().count();
		aTaskElementToEdit = new TaskElement();
		ec().insertObject(aTaskElementToEdit); //MUST insert first
		aTaskElementToEdit.setDisplayOrder(new Integer(maxDisplayOrder + 1));
		// Links both sides so the task's element list includes the new element.
		aTaskElementToEdit.addObjectToBothSidesOfRelationshipWithKey(aTask(), "task");
		aTaskElementToEdit.setNextElementOption(new Integer(0));
	    setListVisible(false);
		return null;
	}
	
	public WOComponent editTaskElement() {
		aTaskElementToEdit = aTaskElement;
	    listVisible = false;
		return null;
	}
	
	// "save" action
	public WOComponent save() {
		if (aTaskElementToEdit.problemtype() == null) {
			dialogMessageObject().displayErrorMessage("The Task Element must have a Problem Type");
			return null;
		}
		
		// Subject and detail are both required; either missing stops the save.
		if (aTaskElementToEdit.subject() == null || aTaskElementToEdit.problemDetail() == null) {
			dialogMessageObject().displayErrorMessage("The Task Element must have both a Subject and Detail.");
			return null;
		}
		
		if (aTaskElementToEdit.assetNumber() != null) {
			// The fetch bindings start from this component's bindings with assetNumber added.
			NSMutableDictionary assetDict = new NSMutableDictionary(bindings());
			assetDict.setObjectForKey(aTaskElementToEdit.assetNumber(), "assetNumber");
			
			try {
				// Only whether the lookup throws matters here: an exception is reported as no such
				// asset and stops the save.
				Asset aAsset = (Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "Assets", assetDict);
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("There is no Asset with Asset Number " + aTaskElementToEdit.assetNumber());
				return null;
			}
		}
		
		// Saves the whole editing context, then returns to the list.
		ec().saveChanges();
		dialogMessageObject().displayInfoMessage("The Task Element was saved successfully.");
		setListVisible(true);
		
		return null;
	}
	
	// "save and new" action - runs the "save" action, then starts a new TaskElement
	public WOComponent saveAndNew() {
		// Save; the element stays open for editing when the save showed an error
		save();
		// A failed save leaves the element open so its errors can be corrected.
		if (dialogMessageObject().isShowingErrorMessage()) {
			return null;
		}
		
		// Create and display a new TaskElement
		newTaskElement();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			dialogMessageObject().appendInfoMessage("<br>Editing new Task Element.");
		}
		return null;
	}
	
	public WOComponent cancel() {
	    // Revert discards every unsaved change in the editing context, including a newly inserted
	    // element, before returning to the list.
	    ec().revert();
	    setListVisible(true);
		return null;
	}
	
	public void setListVisible(boolean newListVisible) {
	    listVisible = newListVisible;
	}
	
	public void checkTaskElementFirstView() {
		Boolean firstView = (Boolean)valueForBinding(_TASK_ELEMENTS_FIRST_VIEW_KEY);
		// Only an explicit TRUE counts; null or FALSE leaves the current view as it is.
		if (Boolean.TRUE.equals(firstView)) {
			listVisible = true;
			setValueForBinding(Boolean.FALSE, _TASK_ELEMENTS_FIRST_VIEW_KEY);
		}
	}

	public WOComponent deleteElement() {
		try {
			// Soft delete: the element is flagged with 1 and saved, and an error keeps the form
			// open.
			aTaskElementToEdit.setDeleted(new Integer(1));
			ec().saveChanges();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem deleting the element: " + ex);
			return null;
		}
		
		setListVisible(true);
		return null;
	}

}
