package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Approver type record. The new flag is set on insertion, cleared in validateForSave, and never
 * stored.
 */
public class DepartmentApproverType
    extends MDSGenericRecord
{
    protected static Logger _logger = LoggerUtils.getLogger(DepartmentApproverType.class);


    private boolean _isNew = false;



    public DepartmentApproverType() {
        super();
    }


    /**
     * For adding the record to an editing context.
     *
     * @param  ec The editing context to which the department approver type record is
     *         to be added.
     */
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }


    /**
     * Validates the Department Approver Type record before it is
     * saved to the database.
     *
     * @throws NSValidation.ValidationException
     */
    public void validateForSave()
    {
        super.validateForSave();
        // name() never returns null, so the stored value is checked directly.
        if ( storedValueForKey("name") == null )
        {
            setName("Undefined");
        }
        _isNew = false;
    }



    public boolean isNew()
    {
        return _isNew;
    }


    public void setIsNew( boolean newIsNew )
    {
        _isNew = newIsNew;
    }



    public com.bravelin.whd.Subscriber subscriber()
    {
        return (com.bravelin.whd.Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(com.bravelin.whd.Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }



    public String name()
    {
        // A null stored name is read as "Undefined", so this getter never returns null.
        return (storedValueForKey("name")==null)?"Undefined":(String)storedValueForKey("name");
    }

    public void setName(String value)
    {
        takeStoredValueForKey(value, "name");
    }


}
