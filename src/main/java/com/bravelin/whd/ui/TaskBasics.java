/*
 * Handles the edit actions for a single Task bound in through the aTask binding: saving with name
 * and scheduling rules, save-and-new, soft delete, running the task now, scheduling defaults and
 * choosing the task's client. It reads the task from the binding on every call instead of caching
 * it, and works through the editing context, detail display group and dialog message supplied by
 * the parent detail component. Outcomes are reported through dialog messages, and every action
 * returns null so the same page is shown again.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSTimestamp;

// *** This is the logic for the WOD component "TaskBasics" ***
public class TaskBasics extends DetailComponent {
	public Client aClient;
	public String lastName;
	public String email;
	public boolean clientResults;
	
	private static final String _TASK_KEY = "aTask";
	private static final String _FIRST_VIEW_KEY = "firstView";
	
	public TaskBasics(WOContext context) {
        super(context);
    }
	
	/**
	 * Read straight from the binding each time, since automatic binding sync is turned off below.
	 */
	public Task aTask() {
		return (Task)valueForBinding(_TASK_KEY);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public WOComponent save() {
		// A missing name stops the save with an error and nothing is written.
		if (aTask().name() == null) {
			dialogMessageObject().displayErrorMessage("The Task must have a name.");
			return null;
		}
		
		// Only a task flagged scheduled (value 1) with a start date gets a next trigger date,
		// computed with the current tech's time zone provider; otherwise any stored trigger is
		// cleared.
		if (aTask().startDate() != null && new Integer(1).equals(aTask().scheduled())) {
			aTask().scheduleNextTriggerDate(((Session)session()).currentTech().timeZoneProvider());
		} else {
			aTask().setNextTriggerDate(null);
		}
		
		// isNew is checked before saving; a new task that saves is then inserted first in the
		// display group's list.
		if (aTask().isNew()) {
			try {
				ec().saveChanges();
				dialogMessageObject().displayInfoMessage("The Task was created successfully.  You may now add Elements.");
			} catch (Exception ex) {
				dialogMessageObject().displayErrorMessage("Error inserting new Task: " + ex);
				return null;
			}
			
			detailItemDG().insertObjectAtIndex(aTask(), 0);
		} else {
			ec().saveChanges();
			dialogMessageObject().displayInfoMessage("The Task was saved successfully.");
		}
		
		return null;
	}
	
	public WOComponent saveAndNew() {
		// A failed save leaves its error showing and returns here, so the current task stays open;
		// otherwise clearing the selection moves on to a new task.
		save();
		if (dialogMessageObject().isShowingErrorMessage()) {
			return null;
		}
		
		// Create and display a new Task
		detailItemDG().setSelectedObject(null);
		if (!dialogMessageObject().isShowingErrorMessage()) {
			dialogMessageObject().appendInfoMessage("<br>Editing new Task.");
		}
		return null;
	}
	
	public WOComponent deleteTask() {
		// Soft delete: the task is flagged with 1 and saved, then removed from the display group
		// before returning to the parent.
		aTask().setDeleted(new Integer(1));
		
		try {
			ec().saveChanges();
			detailItemDG().deleteSelection();
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving the record: " + ex);
			return null;
		}
		
		parentCancel();
		return null;
	}
	
	public WOComponent runTask() {
		// A task with no elements is not run, since no tickets would be created.
		if (aTask().taskelements().count() ==0) {
			dialogMessageObject().displayWarningMessage("There are no Elements in this Task -- no Tickets were created.");
			return null;
		}
		
		try {
			aTask().runTask(true, this.currentTech());
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem executing the Task: " + ex);
			return null;
		}
		
		dialogMessageObject().displayInfoMessage("The Task was run successfully.");
		return null;
	}
	
	public WOComponent updateDisplay() {
		// apply scheduling defaults
		if (new Integer(1).equals(aTask().scheduled()) && aTask().startDate() == null) {
			aTask().setStartDate(new NSTimestamp());
		}
		
		return null;
	}
	
	public WOComponent assignClient() {
		aTask().setClient(aClient);
		
		// Hide the client search results once one is picked.
		clientResults = false;
		return null;
	}
	
	public WOComponent removeClient() {
		aTask().setClient(null);
		return null;
	}
	
	public boolean disableSharedCheckbox() {
		// The shared checkbox is enabled only when the task belongs to the current tech.
		return !aTask().tech().equals(currentTech());
	}
	
}
