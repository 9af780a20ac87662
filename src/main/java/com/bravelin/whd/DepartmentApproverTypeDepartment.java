package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Links one Department, one DepartmentApproverType and one Client. There is no name default here,
 * so validation only clears the new flag.
 */
public class DepartmentApproverTypeDepartment
    extends MDSGenericRecord
{
    protected static Logger _logger = LoggerUtils.getLogger(DepartmentApproverTypeDepartment.class);


    private boolean _isNew = false;



    public DepartmentApproverTypeDepartment() {
        super();
    }


    /**
     * For adding the record to an editing context.
     *
     * @param  ec The editing context to which the department approver type department record is
     *         to be added.
     */
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        // Set on insertion. It is not stored, so a record fetched from the database reports false.
        _isNew = true;
    }


    /**
     * Validates the Department Approver Type Department record before it is
     * saved to the database.
     *
     * @throws NSValidation.ValidationException
     */
    public void validateForSave()
    {
        super.validateForSave();
        // Cleared only if super.validateForSave did not throw.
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



    public com.bravelin.whd.Department department()
    {
        return (com.bravelin.whd.Department)storedValueForKey("department");
    }

    public void setDepartment(com.bravelin.whd.Department value)
    {
        takeStoredValueForKey(value, "department");
    }



    public com.bravelin.whd.DepartmentApproverType departmentApproverType()
    {
        return (com.bravelin.whd.DepartmentApproverType)storedValueForKey("departmentApproverType");
    }

    public void setDepartmentApproverType(com.bravelin.whd.DepartmentApproverType value)
    {
        takeStoredValueForKey(value, "departmentApproverType");
    }



    public com.bravelin.whd.Client client()
    {
        return (com.bravelin.whd.Client)storedValueForKey("client");
    }

    public void setClient(com.bravelin.whd.Client value)
    {
        takeStoredValueForKey(value, "client");
    }

}
