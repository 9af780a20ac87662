/*
 * Hosts the task detail view. It owns a private editing context, picks or creates the Task being
 * shown from the detail display group's selection, and decides edit mode and the starting tab.
 * Before each render it consumes the firstView binding, setting it back to false so first-view
 * setup happens once. After each action it writes editMode back to its binding. nextItem and
 * previousItem move the selection and set firstView to true so the next render repeats that setup
 * for the new task.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Task;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;

public class TaskContainer extends DetailComponent {
    public boolean taskElementsFirstView;
    
	private static final String _FIRST_VIEW_KEY = "firstView";
	
	public TaskContainer(WOContext context) {
        super(context);
    }
    
	private EOEditingContext _ec = null;
	private Boolean _firstView;
	
	/**
	 * Created lazily on first use and kept for the component's life, so new tasks and local
	 * instances share one context.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("taskContainerEc");
		}
		
		return _ec;
	}
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		checkFirstView();
		
		// A new task is always edited; otherwise edit mode follows the editMode binding, with a
		// missing value treated as false.
		if (aTask().isNew()) {
			editMode = true;
		} else {
			Boolean editModeBinding = (Boolean)valueForBinding("editMode");
			if (editModeBinding == null) {
				editModeBinding = Boolean.FALSE;
			}
			
			editMode = editModeBinding;
		}
		super.appendToResponse(aResponse, aContext);
    }
	
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);
		
		// push the current editMode back to the editMode binding
		if (canSetValueForBinding("editMode")) {
			setValueForBinding(new Boolean(editMode), "editMode");
		}
		
		return results;
	}
	
	public Boolean firstView() {
		return (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	public void setFirstView() {
		_firstView = (Boolean)valueForBinding(_FIRST_VIEW_KEY);
	}
	
	/**
	 * True once after navigation: it marks the elements list for its own first view, opens the
	 * Task Info tab for a new task, and clears the binding so later renders skip this.
	 */
	public void checkFirstView() {
		if (Boolean.TRUE.equals(firstView())) {
			taskElementsFirstView = true;
			if (aTask().isNew()) {
				selectedTabName = "Task Info";
			}
			setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
		}
	}

	private Task _aTaskLocalInstance = null;
	private Object _prevSelectedObject = null;
	
	/**
	 * Caches a local instance keyed by the identity of the selected object: a different selection
	 * makes a new local copy in this component's context, and the same selection reuses it.
	 */
	public Task aTask() {
		Object selectedObject = detailItemDG().selectedObject();
		
		// With no selection a new task is made; _createNewTask selects it, so the next call takes
		// the cached path instead of creating another.
		if (selectedObject == null) {
			// new Task
			_aTaskLocalInstance = _createNewTask();
			_prevSelectedObject = _aTaskLocalInstance;
			
			// force task info sheet to display edit-mode
			editMode = true;
			selectedTabName = "Task Info";
		} else if (selectedObject != _prevSelectedObject) {
			_aTaskLocalInstance = EOUtilities.localInstanceOfObject(ec(), (Task)selectedObject);
			_prevSelectedObject = selectedObject;
		}
		
		return _aTaskLocalInstance;
	}
	
	private Task _createNewTask() {
		// The subscriber and tech are taken as local instances so the related objects live in the
		// same context as the new task.
		Subscriber localSubscriber = EOUtilities.localInstanceOfObject(ec(), ((Session)session()).subscriber());
		
		Task newTask = new Task();
		ec().insertObject(newTask); // MUST insert first
		newTask.setSubscriber(localSubscriber);
		newTask.setTech(EOUtilities.localInstanceOfObject(ec(), currentUser));
		
		detailItemDG().setSelectedObject(newTask);
		return newTask;
	}
	
	public WOComponent deleteTask() {
		// Deletion runs the parent's delete action.
		performParentAction(deleteAction());
		return null;
	}
	
	public WOComponent nextItem() {
		detailItemDG().selectNext();
		
		Boolean firstView = Boolean.TRUE;
		// Setting firstView to true makes the next render redo first-view setup for the newly
		// selected task.
		setValueForBinding(firstView, "firstView");
		
		return null;
	}
	
	public WOComponent previousItem() {
		detailItemDG().selectPrevious();
		
		Boolean firstView = Boolean.TRUE;
		setValueForBinding(firstView, "firstView");
		
		return null;
	}

}
