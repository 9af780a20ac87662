/*
 * Enterprise record for a named group of locations that belongs to a subscriber. It has to-many
 * relationships to locations and to techs (under the key "clients") and a to-one manager, all
 * reached through MDSGenericRecord's stored-value accessors. A transient new flag and an openTotal
 * string live only on the instance. The new flag is set on insertion and cleared during save
 * validation, which also fills in a missing name.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class LocationGroup extends MDSGenericRecord {

    /**
     * A plain field that is held only on this instance. Nothing here reads or writes it through
     * the key-value storage.
     */
    protected String openTotal;

    private boolean _isNew = false;

    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // Marks records created in an editing context, as opposed to fetched ones.
        _isNew = true;
    }

    @Override
    public void validateForSave() {
        super.validateForSave();
        // A null name is replaced with "Undefined" before saving.
        if (name() == null) {
            setName("Undefined");
        }

        // After a first validation isNew() returns false, unless setIsNew sets it again.
        _isNew = false;
    }

    //Note that _isNew is actually cleared in the call to validateForSave()
    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public Number id() {
        return (Number)storedValueForKey("id");
    }

    public void setId(Number value) {
        takeStoredValueForKey(value, "id");
    }

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    public NSArray sortedLocations(){
    	// Sorts by each location's locationName, ascending, into a new array, so the order of
    	// locations() is left unchanged.
    	EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("locationName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(locations(), orderings);
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray locations() {
        return (NSArray)storedValueForKey("locations");
    }

    public void setLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "locations");
    }

    public void addToLocations(Location object) {
        // The cast assumes the relationship array is mutable. willChange() is called before the
        // edit so the editing context records the prior state.
        NSMutableArray array = (NSMutableArray)locations();
        willChange();
        array.addObject(object);
    }

    public void removeFromLocations(Location object) {
        NSMutableArray array = (NSMutableArray)locations();
        willChange();
        array.removeObject(object);
    }

    public NSArray<Tech> clients() {
        return (NSArray<Tech>) storedValueForKey("clients");
    }
    
    public NSArray sortedTechs() {
    	// Sorts the "clients" techs by lastName, ascending, into a new array.
    	EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), orderings);
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Tech object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.addObject(object);
    }

    public void removeFromClients(Tech object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.removeObject(object);
    }
    public void setOpenTotal(String newOpenTotal) {
      openTotal = newOpenTotal;
    }
    public String openTotal() {
      return openTotal;
    }

    public Tech manager() {
        return (Tech)storedValueForKey("manager");
    }

    public void setManager(Tech value) {
        takeStoredValueForKey(value, "manager");
    }

}
