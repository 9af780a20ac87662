/*
 * Page controller that lists the current technician's tasks in a display group batched 20 to a
 * page, and switches to an editor view for a new or selected task. The list is reloaded on
 * construction, on reset and before filtering, each time through the "TasksForTech" fetch
 * specification with "tech" set to the current technician. newTask and editTask clear or set the
 * selection, hide the list and set firstView and editMode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSMutableDictionary;

/**
 This implements the Page Controller for viewing and managing tasks.
 */

public class TaskManager extends ListComponent implements ResettableComponent {
	// component-level variables
	public boolean defaultAction;
	public Task aTask;
    public boolean firstView;
    public EOFetchSpecification taskFetchSpec;

	//--------------------------------------------------------------------------
	/** 
	 Constructor.
	 @param context the context for this object.
	 @see WOComponent#WOComponent
	 */
    public TaskManager(WOContext context) {
        super(context);
        listPanel = new ListPanel("TaskManager", currentTech(), listDG(), (Session)session());  
        // Loads the tasks at once, so the first render already shows the list.
        refreshList();
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {   
        if (hasBinding("currentResettableComponent")) {
            // Registers this component with the parent before rendering, so the parent can later
            // call resetComponent on it.
            setValueForBinding(this, "currentResettableComponent");
        }

        super.appendToResponse(aResponse, aContext);
    } 
    
	public boolean synchronizesVariablesWithBindings() {
		// Returning false turns off automatic binding sync, so bindings are pushed explicitly, as
		// in appendToResponse.
		return false;
	}	
    
    public WOComponent resetComponent() {
        return refreshList();
    } 
    
    public WOComponent refreshList() {
        int currentBatch = listDG.currentBatchIndex();
        // Batching is turned off while the array is replaced, then set back to 20 and the saved
        // batch index restored, so the user stays on the same page.
        listDG.setNumberOfObjectsPerBatch(0);
        // Works on a copy, so adding "tech" leaves the component's own bindings unchanged.
        NSMutableDictionary dict = bindings().mutableClone();
        dict.setObjectForKey(currentTech(), "tech");
        listDG.setObjectArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Task", "TasksForTech", dict));  
        listDG.setNumberOfObjectsPerBatch(20);
        listDG.setCurrentBatchIndex(currentBatch);
        return null; 
    }
    
    public WOComponent filterTasks() {
        refreshList();
        // The list is reloaded before qualifying, so the filter runs over fresh data.
        listDG().qualifyDisplayGroup();
        rowColorGenerator.setStartRowShaded(false);
        return null;
    }
                
    public WOComponent newTask() {
        // Clearing the selection tells the editor that no existing task is being edited.
        listDG().setSelectedObject(null);
        setListVisible(false);
        firstView = true;
        editMode = true;
        return null;
    }

    public WOComponent editTask() {
        // Selects aTask, the current task variable, so the editor opens on it, with editMode
        // false, unlike newTask.
        listDG().setSelectedObject(aTask);
        setListVisible(false);
        firstView = true;
        editMode = false;
        return null;
    }
}
