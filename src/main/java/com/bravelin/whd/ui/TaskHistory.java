/*
 * Lists the visible runs of the task bound to "aTask" and lets the user clear them. The cached
 * task is re-read from the binding whenever it changes. Each render reloads the list display group
 * before the parent renders. Clearing flags every visible run and saves the editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskRun;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import java.util.Collection;

public class TaskHistory extends ListComponent
{

	/** holds the current TaskRun */
	public TaskRun aTaskRun;

	/** holds the current JobTicket */
	public JobTicket	aJobTicket;

	/** holds the current Task */
	public Task aTask;

	private static final String _TASK_KEY = "aTask";
	
    public TaskHistory(WOContext c) 
    {
        super(c);
    }

    /**
     * Reads the binding on first use, and again whenever the bound task no longer equals the
     * cached one, so the field follows the parent's current task.
     */
    public Task aTask()
    {
    	if (aTask == null) aTask = (Task) valueForBinding(_TASK_KEY);
    	else if (!aTask.equals(
    				(Task) valueForBinding(_TASK_KEY) ))
    	{
    		aTask = (Task) valueForBinding(_TASK_KEY);
    	}
    	return aTask;
    }
    
    /**
     * Returning false stops automatic copying of bindings into fields, so aTask() pulls the
     * binding itself.
     */
    public boolean synchronizesVariablesWithBindings() 
    { return false; }

	public void appendToResponse(WOResponse r, WOContext c)
	{
		if(listPanel == null)
		{
	    	listPanel = new ListPanel("TaskHistory",
				currentTech(), listDG(), (Session)session());
        }
        // The runs are reloaded on every render, so a task switched through the binding shows its
        // own history.
        listDG.setObjectArray(aTask().visibleTaskRuns());
		super.appendToResponse(r, c);
	}

	public WOComponent clearHistory()
	{
		Collection<TaskRun> taskRuns = aTask().visibleTaskRuns();
		for(TaskRun aTaskRun : taskRuns)
		{
			aTaskRun.setClearedInHistory(new Integer(1));
		}
		ec().saveChanges();
		return null;
	}
		
}
