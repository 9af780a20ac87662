package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSValidation;

import org.apache.log4j.Logger;

/**
 * Persistent element of a Task. The args and customFields attributes are stored as NSData, and
 * each has an unpacked dictionary view that validateForSave packs back into the data.
 */
public class TaskElement extends MDSGenericRecord implements CustomFieldsContainer {

	private static transient Logger _logger = LoggerUtils.getLogger(TaskElement.class);
	
	/**
	 * True from insertion until the first validateForSave that gets past both dictionary updates.
	 * Fetched objects never pass through awakeFromInsertion, so they report false.
	 */
	private boolean _isNew = false;
	
	public TaskElement() {
		super();
	}

	public void awakeFromInsertion(EOEditingContext ec) {
    	super.awakeFromInsertion(ec);
    	// New elements start visible (deleted 0) with option 0, which nextElementRuleString
    	// reports as "On Creation".
    	setDeleted(new Integer(0));
    	setNextElementOption(new Integer(0));
    	_isNew = true;
    }

    public void validateForSave() throws NSValidation.ValidationException {
        super.validateForSave();
        // The unpacked dictionaries are written back into NSData only after the superclass
        // validation passes. If it throws, neither attribute is rewritten.
        DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict", _dataSnapshots);
        DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _customFieldsSnapshots);
        // Reached only when validation and both updates succeed, so a failed save leaves isNew()
        // true.
        _isNew = false;
    }

	private CustomFieldHandler _customFieldHandler = null;

	public CustomFieldHandler customFieldHandler() {
		if (_customFieldHandler == null) {
			// Built lazily on first call and then kept. The first call needs task(), its
			// subscriber and its preference to be non-null. A later change of task does not
			// rebuild the handler.
			_customFieldHandler = new CustomFieldHandler(this, task().subscriber().preference()
				.customFieldDefinitionAccessors()
				.taskElementDefsAccessor());
		}
		return _customFieldHandler;
	}

    public void updateFromSnapshot(NSDictionary snapshot) {
    	// The superclass refreshes the stored values first. Dropping the cached dictionaries then
    	// makes the next argsDict() and customFieldsDict() unpack the refreshed data.
    	super.updateFromSnapshot(snapshot);
    	// clear the cached args and custom fields dictionaries
    	_argsDict = null;
    	_customFieldsDict = null;
	}

    public boolean isNew() {
    	return _isNew;
    }

	/**
	* Gets the value of the subject attribute
	* in the TaskElement entity.
	* 
	* @return value of subject attribute
	*/
	
	public String subject() {
	return (String)storedValueForKey("subject");
	}

	/**
	* Sets the value of the subject attribute
	* in the TaskElement entity.
	* 
	* @param value New value for subject
	*/
	
	public void setSubject(String value) {
		takeStoredValueForKey(value, "subject");
	}

	/**
	* Gets the value of the problemDetail attribute
	* in the TaskElement entity.
	* 
	* @return value of problemDetail attribute
	*/
	
	public String problemDetail() {
	return (String)storedValueForKey("problemDetail");
	}

	/**
	* Sets the value of the problemDetail attribute
	* in the TaskElement entity.
	* 
	* @param value New value for problemDetail
	*/
	
	public void setProblemDetail(String value) {
		takeStoredValueForKey(value, "problemDetail");
	}

	/**
	* Gets the value of the assetNumber attribute
	* in the TaskElement entity.
	* 
	* @return value of assetNumber attribute
	*/
	
	public String assetNumber() {
	return (String)storedValueForKey("assetNumber");
	}

	/**
	* Sets the value of the assetNumber attribute
	* in the TaskElement entity.
	* 
	* @param value New value for assetNumber
	*/
	
	public void setAssetNumber(String value) {
		takeStoredValueForKey(value, "assetNumber");
	}

	/**
	* Gets the value of the room relationship
	* in the TaskElement entity.
	* 
	* @return value of room relationship
	*/
	
	public Room room() {
	return (Room)storedValueForKey("room");
	}

	/**
	* Sets the value of the room relationship
	* in the TaskElement entity.
	* 
	* @param value New value of room relationship
	*/
	
	public void setRoom(Room value) {
		takeStoredValueForKey(value, "room");
	}

	/**
	* Gets the value of the location relationship
	* in the TaskElement entity.
	* 
	* @return value of location relationship
	*/
	
	public Location location() {
	return (Location)storedValueForKey("location");
	}

	/**
	* Sets the value of the location relationship
	* in the TaskElement entity.
	* 
	* @param value New value of location relationship
	*/
	
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}

	/**
	* Gets the value of the tech relationship
	* in the TaskElement entity.
	* 
	* @return value of tech relationship
	*/
	
	public Tech tech() {
	return (Tech)storedValueForKey("tech");
	}

	/**
	* Sets the value of the tech relationship
	* in the TaskElement entity.
	* 
	* @param value New value of tech relationship
	*/
	
	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}

	/**
	* Gets the value of the problemtype relationship
	* in the TaskElement entity.
	* 
	* @return value of problemtype relationship
	*/
	
	public ProblemType problemtype() {
	return (ProblemType)storedValueForKey("problemtype");
	}

	/**
	* Sets the value of the problemtype relationship
	* in the TaskElement entity.
	* 
	* @param value New value of problemtype relationship
	*/
	
	public void setProblemtype(ProblemType value) {
		takeStoredValueForKey(value, "problemtype");
	}

	/**
	* Gets the value of the task relationship
	* in the TaskElement entity.
	* 
	* @return value of task relationship
	*/
	
	public Task task() {
	return (Task)storedValueForKey("task");
	}

	/**
	* Sets the value of the task relationship
	* in the TaskElement entity.
	* 
	* @param value New value of task relationship
	*/
	
	public void setTask(Task value) {
		takeStoredValueForKey(value, "task");
	}

    public String subjectAndDetail() {
    	// A null subject or detail prints as "null" through string concatenation. For example,
    	// "Printer" and "jammed" give "Printer: jammed".
    	return subject() + ": " + problemDetail();
    }

     /**
	* Gets the value of the deleted attribute
	* in the TaskElement entity.
	* 
	* @return value of deleted attribute
	*/
	
	public Number deleted() {
	return (Number)storedValueForKey("deleted");
	}

	/**
	* Sets the value of the deleted attribute
	* in the TaskElement entity.
	* 
	* @param value New value for deleted
	*/
	
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

    /**
     * With no stored priority, this falls back to the subscriber's default priority without
     * storing it. If any link in the chain is missing, it logs a warning and returns null.
     */
    public PriorityType prioritytype() {
    	PriorityType value = (PriorityType)storedValueForKey("prioritytype");
    	if (value == null) {
            if (task() == null) {
                _logger.warn("TaskElement.prioritytype(): task() is null"); 
            } else if (task().subscriber() == null) {
                _logger.warn("TaskElement.prioritytype(): task().subscriber() is null"); 
            } else if (task().subscriber().preference() == null) {
            	_logger.warn("TaskElement.prioritytype(): task().subscriber().preference() is null");
            } else {
            	value = task().subscriber().preference().defaultPriority();
            	if (value == null) {
                    _logger.warn("TaskElement.prioritytype(): task().subscriber().preference().defaultPriority() is null");
            	}
            } 
    	}
    	return value;
    }

	/**
	* Sets the value of the prioritytype relationship
	* in the TaskElement entity.
	* 
	* @param value New value of prioritytype relationship
	*/
	
	public void setPrioritytype(PriorityType value) {
		takeStoredValueForKey(value, "prioritytype");
	}
	
	/**
	* Gets the value of the department relationship
	* in the TaskElement entity.
	* 
	* @return value of department relationship
	*/
	
	public Department department() {
	return (Department)storedValueForKey("department");
	}
	
	/**
	* Sets the value of the department relationship
	* in the TaskElement entity.
	* 
	* @param value New value of department relationship
	*/
	
	public void setDepartment(Department value) {
		takeStoredValueForKey(value, "department");
	}
	
	/**
	* Gets the value of the display order property
	* in the TaskElement entity.
	* 
	* @return value of display order property
	*/
	
	public Number displayOrder() {
	return (Number)storedValueForKey("displayOrder");
	}
	
	/**
	* Sets the value of the display order property
	* in the TaskElement entity.
	* 
	* @param value New value of display order property
	*/

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}
	
	/**
	* Gets the value of the next element option property
	* in the TaskElement entity.
	* 
	* @return value of next element option property
	*/
	
	public Number nextElementOption() {
	 // A null stored value reads as 0, matching the default set in awakeFromInsertion.
	 return storedValueForKey("nextElementOption") == null ? new Integer(0)
	 : (Number)storedValueForKey("nextElementOption");
	}
	
	/**
	* Sets the value of the next element option property
	* in the TaskElement entity.
	* 
	* @param value New value of next element option property
	*/

	public void setNextElementOption(Number value) {
		takeStoredValueForKey(value, "nextElementOption");
	}
	
	/**
	* Gets the value of the args property
	* in the TaskElement entity.
	* 
	* @return value of args
	*/
	
	public NSData args() {
	return (NSData)storedValueForKey("args");
	}
	
	/**
	* Sets the value of the args property
	* in the TaskElement entity.
	* 
	* @param value New value of args property
	*/

	public void setArgs(NSData value) {
		takeStoredValueForKey(value, "args");
	}

	/**
	 * Transient caches, so they are not serialized. argsDict() rebuilds the unpacked view from the
	 * args data and the snapshots.
	 */
	private transient NSMutableDictionary _argsDict = null;
    private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	
	/**
	* Sets the value of the unpacked args dictionary property
	* in the TaskElement entity.
	* 
	* @param dict New value of args dictionary property
	*/

	public void setArgsDict(NSMutableDictionary dict) {
		_argsDict = dict;
	}
	
	/**
	* Arguments to element processing functions.
	*  Primarily intended for status change values.
	*  This value is held in raw NSData and written
	*  through to _argsDict.
	* 
	* @return Unpacked args dictionary
	*/
    public NSMutableDictionary argsDict() {
    	// The utility receives the current cache and snapshots, and its result replaces the cache.
    	// Always read through this method rather than the field.
    	_argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "args", _argsDict, _dataSnapshots);
    	return _argsDict;
    }
    
    /**
     * Is this the first element in the parent Task?
     * @return true if this is the first element, false otherwise
     */
    public boolean isFirstElement() {
    	// Throws if the task has no visible elements, since index 0 does not exist. Matching uses
    	// equals, not position.
    	return task().visibleTaskElements().objectAtIndex(0).equals(this);
    }

    /**
     * Get the next element in the parent Task (if any).
     * @return next element, null if this is the last element
     */
    public TaskElement getNextElement() {
    	// The index is used only after isLastElement() confirms this element is not last, so
    	// taskIndex + 1 stays in range.
    	int taskIndex = task().visibleTaskElements().indexOfObject(this);
    	if (!isLastElement()) {
    		return (TaskElement)task().visibleTaskElements().objectAtIndex(taskIndex+1);
    	}
    	return null;
    }
    
    /**
     * Get the previous element in the parent Task (if any).
     * @return previous element, null if this is the first element
     */
    public TaskElement getPreviousElement() {
    	int taskIndex = task().visibleTaskElements().indexOfObject(this);
    	// Not being first means taskIndex is at least 1, so taskIndex - 1 is a valid index.
    	if (!isFirstElement()) {
    		return (TaskElement)task().visibleTaskElements().objectAtIndex(taskIndex-1);    		
    	}
    	return null;
    }
    
    /**
     * Is this the last element in the parent Task?
     * @return true if this is the last element, false otherwise
     */
    public boolean isLastElement() {
    	// we're the last element in the Task if we're the last item
    	// in the Task element array.
        return this.equals(task().visibleTaskElements().lastObject());
    }
    
    /** 
     * Create a job ticket for this task element.
     * @param aClient Client for which to create the job ticket
     * @param aTaskRun Task run the job ticket belongs to
     */
    public void createTicket(Client aClient, TaskRun aTaskRun) {
    	task().createTicketForTaskElement(this, aClient, null, aTaskRun);
    }
    
    /**
     * Get array of selected Status (job ticket) Types for this TaskElement.
     * 
     * @return Array of selected status types
     */
    public NSArray statusTypes() {
    	// Returns null when the args dictionary holds no "statusTypes" entry.
    	return (NSArray)argsDict().objectForKey("statusTypes");
    }
        
	/**
	* Name of next element rule to enforce.
	* 
	* @return English descriptor for next element firing rule
	*/
	public String nextElementRuleString() {
		String ruleString = "On Creation";
		// Option 0 means the next element fires on creation. Any other value builds the text from
		// the selected status types. For example, names Open and Closed give "Status is: Open or
		// Closed"; none selected gives "Status is: ".
		if ((new Integer(0)).equals(nextElementOption())) {
			return ruleString;
		} 
 		ruleString =  "Status is: ";
 		NSArray statusNames = (statusTypes() == null) ? NSArray.EmptyArray : (NSArray)statusTypes().valueForKey("statusTypeName");
 		ruleString += statusNames.componentsJoinedByString(" or ");
		return ruleString;
	}

    // Custom field dictionary helpers
	private transient NSMutableDictionary _customFieldsDict = null;
    /**
     * Transient like the args caches. customFieldsDict() rebuilds the view from the customFields
     * data and these snapshots.
     */
    private transient NSMutableDictionary _customFieldsSnapshots = new NSMutableDictionary();
	
	/**
	* Sets the value of the unpacked custom fields dictionary property
	* in the TaskElement entity.
	* 
	* @param dict New value of custom fields dictionary property
	*/

	public void setCustomFieldsDict(NSMutableDictionary dict) {
		_customFieldsDict = dict;
	}
	
	/**
	* Custom field values for this element.
	*  This value is held in raw NSData and written
	*  through to _customFieldsDict.
	* 
	* @return Unpacked customFields dictionary
	*/
    public NSMutableDictionary customFieldsDict() {
    	// The utility receives the current cache and snapshots, and its result replaces the cache.
    	// validateForSave writes the view back into customFields.
    	_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "customFields", _customFieldsDict, _customFieldsSnapshots);
    	return _customFieldsDict;
    }
    
	/**
	* Gets the value of the customFields property
	* in the TaskElement entity.
	* 
	* @return value of customFields
	*/
	
	public NSData customFields() {
	return (NSData)storedValueForKey("customFields");
	}
	
	/**
	* Sets the value of the customFields property
	* in the TaskElement entity.
	* 
	* @param value New value of customFields property
	*/

	public void setCustomFields(NSData value) {
		takeStoredValueForKey(value, "customFields");
	}

}
