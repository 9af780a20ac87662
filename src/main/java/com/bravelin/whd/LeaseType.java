/*
 * Models a lease type record whose fields live in its base record's key-value store, plus an
 * in-memory flag marking an object that was inserted but has not yet passed validation for save.
 * Insertion sets deleted to 0 and raises the flag, and validateForSave fills a missing name with
 * "Undefined" and lowers the flag. The lease period is stored as separate amount and unit values,
 * which timePeriod combines into an MDSTimePeriod and setTimePeriod splits back apart.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSTimePeriod;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class LeaseType extends MDSGenericRecord {
    
    // is this EOObject a completely new instance?
    private boolean _isNew = false;
    
    
    // __________________________________________________
    // EC editability
    
    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        // The superclass runs first, so the defaults set below are not overwritten by its setup.
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        _isNew = true;
    }
    
    @Override
    public void validateForSave() {
        super.validateForSave();
        // Runs after the superclass validation, so a missing name is filled in only when that
        // validation did not throw.
        if ( leaseType() == null ) {
            setLeaseType("Undefined");
        }
        // Cleared here, so isNew stays true from insertion until the first validation for save.
        _isNew = false;
    }
    
    
    // __________________________________________________
    // public getter(s)/setter(s)
    
    public boolean isNew() { return _isNew; }
    public void setIsNew(boolean newIsNew) { _isNew = newIsNew; }
    
    public Number leaseTypeId() {
        return (Number)storedValueForKey("leaseTypeId");
    }
    
    public void setLeaseTypeId(Number value) {
        takeStoredValueForKey(value, "leaseTypeId");
    }
    
    public String leaseType() {
        return (String)storedValueForKey("leaseType");
    }
    
    public void setLeaseType(String value) {
        takeStoredValueForKey(value, "leaseType");
    }
    
    public Number timePeriodMinutes() {
        return new Integer( timePeriod().inMinutes() );
    }
    
    public MDSTimePeriod timePeriod() {
        // The amount and unit are cast to Integer, so a stored number of another Number type
        // throws a ClassCastException, while an unset unit falls back to days.
        MDSTimePeriod value = new MDSTimePeriod(
                (Integer)timePeriodAmount(),
                (Integer)timePeriodUnit()
                );
        return value;
    }
    
    public void setTimePeriod(MDSTimePeriod value) {
        // A null period clears both stored values, but timePeriodUnit will still read back as
        // days.
        Number amount = (value == null) ? null : value.amount();
        Number unit = (value == null) ? null : value.unit();
        setTimePeriodAmount(amount);
        setTimePeriodUnit(unit);
    }
    
    public Number timePeriodUnit() {
        Number value = (Number)storedValueForKey("timePeriodUnit");
        // defaults to DAYS
        if (value == null) {
            value = MDSTimePeriod.DAYS;
        }
        return value;
    }
    
    public void setTimePeriodUnit(Number value) {
        takeStoredValueForKey(value, "timePeriodUnit");
    }
    
    public Number timePeriodAmount() {
        return (Number)storedValueForKey("timePeriodAmount");
    }
    
    public void setTimePeriodAmount(Number value) {
        takeStoredValueForKey(value, "timePeriodAmount");
    }
    
    public Number deleted() {
        return (Number)storedValueForKey("deleted");
    }
    
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }
    
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
    
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }
    
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
    public NSArray purchaseorders() {
        return (NSArray)storedValueForKey("purchaseorders");
    }
    
    public void setPurchaseorders(NSMutableArray value) {
        takeStoredValueForKey(value, "purchaseorders");
    }
    
    public void addToPurchaseorders(PurchaseOrder object) {
        // The relationship array is cast to NSMutableArray, so the stored array must be mutable
        // for adds and removes to work.
        NSMutableArray array = (NSMutableArray)purchaseorders();
        // willChange is called before the array is changed, so the editing context sees the record
        // as modified.
        willChange();
        array.addObject(object);
    }
    
    public void removeFromPurchaseorders(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray)purchaseorders();
        willChange();
        array.removeObject(object);
    }
}
