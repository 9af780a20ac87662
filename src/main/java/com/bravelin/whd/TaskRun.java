package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Persistent record of one run of a Task, holding the job tickets created during that run along
 * with its dates, completion flag and counters.
 */
public class TaskRun extends MDSGenericRecord {

    protected static Logger _logger = LoggerUtils.getLogger(TaskRun.class);

    public TaskRun() {
        super();
    }

    /**
     * Gets the value of the id attribute
     * for this task run.
     * 
     * @return value of task run id
     */

    public Number id() {
        return (Number) storedValueForKey("id");
    }
    
   	/**
	* Gets the value of the task relationship
	* for this task run
	* 
	* @return value of task relationship
	*/
	
	public Task task() {
	return (Task)storedValueForKey("task");
	}

	/**
	* Sets the value of the task relationship
	* for this task run
	* 
	* @param value New value of task relationship
	*/
	
	public void setTask(Task value) {
		takeStoredValueForKey(value, "task");
	}
	
	 /**
	 * Gets the value of the creationDate attribute for this task run
	 * 
	 * @return value of creationDate attribute
	 */
	
	public NSTimestamp creationDate() {
	return (NSTimestamp)storedValueForKey("creationDate");
	}
	
	/**
	* Sets the value of the creationDate attribute for this task run
	* 
	* @param value New value for creationDate
	*/
	
	public void setCreationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "creationDate");
	}
	
	/**
	 * Gets the value of the completionDate attribute for this task run
	 * 
	 * @return value of completionDate attribute
	 */
	
	public NSTimestamp completionDate() {
	return (NSTimestamp)storedValueForKey("completionDate");
	}
	
	/**
	* Sets the value of the completionDate attribute for this task run
	* 
	* @param value New value for completionDate
	*/
	
	public void setCompletionDate(NSTimestamp value) {
		takeStoredValueForKey(value, "completionDate");
	}
	
    /**
	* Gets the value of the isComplete attribute
	* for this task run
	* 
	* @return value of isComplete attribute
	*/
	
	public Number isComplete() {
	return (Number)storedValueForKey("isComplete");
	}
	
	/**
	* Sets the value of the isComplete attribute
	* for this task run
	* 
	* @param value New value for isComplete
	*/
	
	public void setIsComplete(Number value) {
		takeStoredValueForKey(value, "isComplete");
	}
	
    /**
	* Gets the value of the elementCount attribute
	* for this task run
	* 
	* @return value of elementCount attribute
	*/
	
	public Number elementCount() {
	return (Number)storedValueForKey("elementCount");
	}
	
	/**
	* Sets the value of the elementCount attribute
	* for this task run
	* 
	* @param value New value for elementCount
	*/
	
	public void setElementCount(Number value) {
		takeStoredValueForKey(value, "elementCount");
	}
	
    /**
	* Gets the value of the clearedInHistory attribute
	* for this task run
	* 
	* @return value of clearedInHistory attribute
	*/
	
	public Number clearedInHistory() {
	return (Number)storedValueForKey("clearedInHistory");
	}
	
	/**
	* Sets the value of the clearedInHistory attribute
	* for this task run
	* 
	* @param value New value for clearedInHistory
	*/
	
	public void setClearedInHistory(Number value) {
		takeStoredValueForKey(value, "clearedInHistory");
	}
	
	/**
	* Gets the value of the jobTickets relationship
	* for this task run
	* 
	* @return value of jobTickets relationship
	*/
	
	public NSArray<JobTicket> jobTickets() {
	// Returns the stored to-many array itself. The add and remove methods below mutate it in
	// place.
	return (NSArray)storedValueForKey("jobTickets");
	}

	/**
	* Sets the value of the jobTickets relationship
	* for this task run
	* 
	* @param value Value of jobTickets relationship
	*/
	
	public void setJobTicket(NSArray value) {
		takeStoredValueForKey(value, "jobTickets");
	}

    /**
     * Array of visible (non-deleted) job tickets for this
     * task run, sorted by job ticket id.
     * @return Array of visible job tickets for this task run
     */
    public NSMutableArray visibleJobTickets() {
        // Builds a new array, so filtering and sorting never reorder the stored relationship.
        NSMutableArray visibleElements = new NSMutableArray();
        Enumeration enumerator = jobTickets().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            JobTicket aJobTicket = (JobTicket)enumerator.nextElement();
            // Only a value equal to Integer 1 counts as deleted. A null value, or a value of
            // another Number type such as a Long 1, is treated as visible.
            if (!new Integer(1).equals(aJobTicket.deleted())) {
                visibleElements.addObject(aJobTicket);
            }
        }
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        // Sorts the new array in place by ascending jobTicketId.
        EOSortOrdering.sortArrayUsingKeyOrderArray(visibleElements, orderings);
        return visibleElements;
    }

    /**
     * Adds the JobTicket object to the end of the jobTickets array relationship.
     * 
     * @param object JobTicket to append to the jobTickets relationship
     */
    public void addTojobTickets(JobTicket object) {
        // Assumes the stored relationship array is mutable.
        NSMutableArray<JobTicket> array = (NSMutableArray)jobTickets();
        // willChange comes before the mutation so the editing context records the object's state
        // ahead of the change.
        willChange();
        array.addObject(object);
    }    

    /**
     * Removes the JobTicket object from the jobTickets array relationship.
     * 
     * @param object JobTicket to remove from the jobTickets relationship
     */
    public void removeFromJobTickets(JobTicket object) {
        // The same mutable-array assumption and willChange ordering apply as in addTojobTickets.
        NSMutableArray<JobTicket> array = (NSMutableArray)jobTickets();
        willChange();
        array.removeObject(object);
    }

}
