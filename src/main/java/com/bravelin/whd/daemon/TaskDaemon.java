/*
 * Runs scheduled tasks and advances multi-step task ticket chains. Each run first fetches the
 * tasks due as of now within this daemon's subscriber range and runs each one, skipping
 * subscribers whose preference is Lite. It then fetches task tickets needing update. For every
 * ticket whose status is one of its task element's status types, it marks the element complete and
 * creates the ticket for the following element. Each task runs in its own try block, while the
 * ticket pass saves all its changes with one call at the end.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Email;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.TaskRun;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TaskDaemon extends DaemonTask {
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.task"); //$NON-NLS-1$

	// CONSTRUCTOR
	public TaskDaemon() {
    super("TaskDaemon"); //$NON-NLS-1$
	}


	@Override
	// SUPERCLASS ABSTRACT METHOD IMPLEMENTATION
	public void startDaemonTask(EOEditingContext ec) {
    executeTasks(ec);
    checkTaskTicketsNeedingUpdate(ec);
	}


	private void executeTasks(EOEditingContext ec) {
		_logger.info("Checking for due tasks..."); //$NON-NLS-1$
		new Email();

		//get tasks needing a reminder as of the current date
		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		// The current time is bound as curDate so the fetch returns tasks due as of this run.
		bindings.setObjectForKey(new NSTimestamp(), "curDate"); //$NON-NLS-1$

		//substitution variables to filter tasks by subscriber range
		bindings = addBindingsForSubscriberRange(bindings);

		NSArray tasks	= MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Task", "TasksNeedingReminder", bindings); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.info("found " + tasks.count() + " tasks needing reminder"); //$NON-NLS-1$ //$NON-NLS-2$
		Enumeration objectEnum = tasks.objectEnumerator();
		while (objectEnum.hasMoreElements()) {
			Task task = (Task)objectEnum.nextElement();

			try {
        // Disable for WHD Lite
        if (task.subscriber().preference().isLite()) {
          _logger.info("Tasks are disabled for " + task.subscriber().preference().whdLicenseName() + ". Skipping task '" + task.name() + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          continue;
        }

    		_logger.debug("Executing task '" + task.name() + "'..."); //$NON-NLS-1$ //$NON-NLS-2$

    		task.runTask(false, null);

			} catch (Throwable t) {
				// Catching Throwable keeps one failing task from stopping the tasks after it.
				_logger.error("An error occured while executing task '" + task.name() + "' for " + task.subscriber().preference().whdLicenseName() + ": " + t, t); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}


  private void checkTaskTicketsNeedingUpdate(EOEditingContext ec) {
    _logger.info("checkTaskTicketsNeedingUpdate"); //$NON-NLS-1$

    // No bindings are passed, so unlike the task fetch this one is not limited to the subscriber
    // range.
    NSArray taskTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "taskTicketsNeedingUpdate", null); //$NON-NLS-1$ //$NON-NLS-2$
    _logger.info("found: " + taskTickets.count() + " tickets"); //$NON-NLS-1$ //$NON-NLS-2$

    Enumeration objectEnum = taskTickets.objectEnumerator();
    while (objectEnum.hasMoreElements()) {
      JobTicket aTicket                 = (JobTicket)objectEnum.nextElement();
      TaskElement aTaskElement          = aTicket.taskelement();
      TaskRun aTaskRun                  = aTicket.taskRun();
      NSArray statusTypes               = null;
      _logger.info("statusTypes: " + (aTaskElement != null ? aTaskElement.statusTypes() : null)); //$NON-NLS-1$
      _logger.info("ticket status: " + aTicket.statustype()); //$NON-NLS-1$

      // A ticket advances only when it has a task element with status types and its current status
      // is one of them; a ticket without an element is left alone.
      if (aTaskElement != null && aTaskElement.statusTypes() != null && MDSUtils.eoArrayContainsEo(aTaskElement.statusTypes(), aTicket.statustype())) {
        aTicket.setTaskElementComplete(1);
        TaskElement nextElement = aTaskElement.getNextElement();
        if (nextElement != null) {
          _logger.info("found element and creating a ticket"); //$NON-NLS-1$
          // The next element's ticket keeps the same client reporter and task run, which links the
          // chain; the last element has no next element and just ends up complete.
          nextElement.createTicket(aTicket.clientReporter(), aTaskRun);
        }
      }
    }

    // One save covers every ticket handled above; if it throws, the exception leaves this method.
    ec.saveChanges();
  }

}
