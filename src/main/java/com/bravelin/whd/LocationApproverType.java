package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Approver type owned by a subscriber. Its new flag is set on insertion and cleared once it passes
 * validation.
 */
public class LocationApproverType extends MDSGenericRecord 
{
	// Log4J Logger
	protected static Logger _logger = LoggerUtils.getLogger(LocationApproverType.class);

	// Instance Variables
	private boolean _isNew = false;

    // If this is a new LocationApproverType, mark it as new
	public void awakeFromInsertion(EOEditingContext ec) 
	{
		super.awakeFromInsertion(ec);
		
		// This would be an Add function
		_isNew = true;		
	}
 
	// Don't allow null for Name field
    public void validateForSave()
    {
        // super validates first, then the name default and the flag reset follow.
        super.validateForSave();

		// Don't allow a null business value here...
		if(storedValueForKey("name") == null) {
			setName("Undefined");
		}
		
		// No longer a new objects so reset the flag
		_isNew = false;
    }
    

	public boolean isNew()
	{
		return _isNew;
	}
	public void setIsNew(boolean newIsNew)
	{
		_isNew = newIsNew;
	}
    

	// Relationships
    public Subscriber subscriber()
    {
        return (Subscriber) storedValueForKey("subscriber");
    }
    public void setSubscriber(Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }


	public String name()
	{
		// Never returns null: a missing name reads as "Undefined", the same text validateForSave
		// stores.
		return (String)storedValueForKey("name") == null ? "Undefined" : (String)storedValueForKey("name");
	}
	public void setName(String value)
	{
		takeStoredValueForKey(value, "name");
	}


}
