/*
 * Record for a group that ties a manager tech, a set of techs and a set of departments to a
 * subscriber, all read and written through keyed stored values of the parent record type. A
 * lifecycle flag marks the record new when it is inserted into an editing context and clears it
 * once save validation runs, so isNew is true between insertion and save validation unless
 * setIsNew overrides it. Save validation also fills in a default group name. The two sorted
 * accessors return the related departments by name and the techs by last name, each ascending.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

public class DepartmentGroup
    extends MDSGenericRecord
{
    
    /**
     * Starts false, so a record that never passes through awakeFromInsertion reports not new.
     */
    private boolean _isNew = false;
    
                 
                 
    public DepartmentGroup() {
        super();
    }
    
    
    /**
     * For adding the record to an editing context.
     * 
     * @param  ec The editing context to which the departmentgroup is 
     *         to be added.
     */
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }
  
   
    /**
     * Validates the DepartmentGroup record before it is 
     * saved to the database.
     *
     * @throws NSValidation.ValidationException 
     */    
    public void validateForSave()
    {
        // Parent validation runs first; if it throws, the default name below is not applied and
        // the new flag stays set.
        super.validateForSave();
        // Only a null name is replaced by the literal Undefined; an empty string is kept as it is.
        if ( groupName() == null )    
            setGroupName("Undefined");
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
    
    
    public String groupName()
    {
        return (String)storedValueForKey("groupName");
    }
    
    public void setGroupName(String value)
    {
        takeStoredValueForKey(value, "groupName");
    }
        
        
    public com.bravelin.whd.Tech manager()
    {
        return (com.bravelin.whd.Tech)storedValueForKey("manager");
    }
    
    public void setManager(com.bravelin.whd.Tech value)
    {
        takeStoredValueForKey(value, "manager");
    }
        
    
    public NSArray techs()
    {
        return (NSArray)storedValueForKey("techs");
    }
    
    public void setTechs(NSArray value){
        takeStoredValueForKey(value, "techs");
    }
    
    /**
     * Adds one tech through the parent's include helper instead of replacing the whole array as
     * setTechs does.
     */
    public void addToTechs(com.bravelin.whd.Tech object){
        includeObjectIntoPropertyWithKey(object, "techs");
    }
    
    public void removeFromTechs(com.bravelin.whd.Tech object){
        excludeObjectFromPropertyWithKey(object, "techs");
    }


    public NSArray departments()
    {
        return (NSArray)storedValueForKey("departments");
    }
    
    public void setDepartments(NSArray value){
        takeStoredValueForKey(value, "departments");
    }
    
    public void addToDepartments(com.bravelin.whd.Department object){
        includeObjectIntoPropertyWithKey(object, "departments");
    }
    
    public void removeFromDepartments(com.bravelin.whd.Department object){
        excludeObjectFromPropertyWithKey(object, "departments");
    }


    public com.bravelin.whd.Subscriber subscriber()
    {
        return (com.bravelin.whd.Subscriber)storedValueForKey("subscriber");
    }
    
    public void setSubscriber(com.bravelin.whd.Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }


    public Number subscriberId()
    {
        return (Number)storedValueForKey("subscriberId");
    }
    
    public void setSubscriberId(Number value)
    {
        takeStoredValueForKey(value, "subscriberId");
    }     
       
    
    /**
     * Builds a single ascending ordering on the name key and applies it to the departments
     * relationship.
     */
    public NSArray sortedDepartments()
    {
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("name", 
                                                                      EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(departments(), orderings );
    }
    
    
    /**
     * Orders on lastName alone, so techs who share a last name get no further ordering by any
     * other key.
     */
    public NSArray sortedTechs()
    {
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", 
                                                                      EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings );
    }
    
    
}
