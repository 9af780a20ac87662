/*
 * Persistent record of a client's admin permissions tied to a location or department, read and
 * written through stored key-value access. Each numeric flag getter returns its stored value. When
 * that value is null, it falls back to the attribute of the same name on the linked location, or
 * on the department when no location is set. The fallback is read on each call and never stored,
 * so setting a flag to null makes it inherit again.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;

public class ClientAdminPermission extends MDSGenericRecord
{
    public Number id() 
    {
        return (Number)storedValueForKey("id");
    }
    
    public void setId(Number value) 
    {
        takeStoredValueForKey(value, "id");
    }
    
    public Number adminReportForOthers() 
    {
        // Null means this record has no override of its own; a non-null stored value, even 0,
        // always wins over the inherited one.
        Number value = (Number)storedValueForKey("adminReportForOthers");
        if (value == null)
        {
            value = defaultValueForKey("adminReportForOthers");
        }
        return value;
    }
    
    public void setAdminReportForOthers(Number value) 
    {
        takeStoredValueForKey(value, "adminReportForOthers");
    }      
    
    public Number adminTicketEdit() 
    {
        Number value = (Number)storedValueForKey("adminTicketEdit");
        if (value == null)
        {
            value = defaultValueForKey("adminTicketEdit");
        }
        return value;
    }
    
    public void setAdminTicketEdit(Number value) 
    {
        takeStoredValueForKey(value, "adminTicketEdit");        
    }    
    
    public Number costVisible()
    {
        // Example: a stored null with a linked location whose costVisible is 1 returns 1; storing
        // 0 afterwards returns 0 regardless of the location.
        Number value = (Number)storedValueForKey("costVisible");
        if (value == null)
        {
            value = defaultValueForKey("costVisible");
        }
        return value;
    } 
    
    public void setCostVisible(Number value)
    {
        takeStoredValueForKey(value, "costVisible");        
    }
    
    /**
     * Indicates that emails for ticket updates are sent to the ticket client's supervisor
     */
    public Number sendSupervisorTktUpdates() 
    {
        Number value = (Number)storedValueForKey("sendSupervisorTktUpdates");
        if (value == null)
        {
            value = defaultValueForKey("sendSupervisorTktUpdates");
        }
        return value;
    }
    
    public void setSendSupervisorTktUpdates(Number value) 
    {
        takeStoredValueForKey(value, "sendSupervisorTktUpdates");        
    }   
    
    /**
     * Indicates that reservations may be created for other clients
     */
    public Number createReservationsForOthers() 
    {
        Number value = (Number)storedValueForKey("createReservationsForOthers");        
        if (value == null)
        {
            value = defaultValueForKey("createReservationsForOthers");
        }
        return value;
    }
    
    public void setCreateReservationsForOthers(Number value) 
    {
        takeStoredValueForKey(value, "createReservationsForOthers");        
    }           
    
    public Client client() 
    {
        return (Client)storedValueForKey("client");
    }    
    
    public void setClient(Client value) 
    {
        takeStoredValueForKey(value, "client");
    }     
    
    public Location location() 
    {
        return (Location)storedValueForKey("location");
    }
    
    public void setLocation(Location value) 
    {
        takeStoredValueForKey(value, "location");
    }

    public Department department() 
    {
        return (Department)storedValueForKey("department");
    }

    public void setDepartment(Department value) 
    {
        takeStoredValueForKey(value, "department");
    }
    
    /**
     * Location takes precedence: when both are set, only the location's value is read and the
     * department is ignored. One of the two must be set, otherwise valueForKey is called on null
     * and throws. The cast requires the location or department to expose each flag key as a
     * Number.
     */
    private Number defaultValueForKey(String attributeKey)
    {
        EOEnterpriseObject eo = location();
        if (eo == null)
        {
            eo = department();
        }        
        
        return (Number)eo.valueForKey(attributeKey);
    }    
}
