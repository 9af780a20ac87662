/*
 * Maps a stored warranty-type record onto named keys, with typed accessors that read and write
 * each key through storedValueForKey and takeStoredValueForKey. Insertion into an editing context
 * marks the record as not deleted and flags it as new. Save validation fills in a default name and
 * clears that flag. The warranty period is stored as two numbers, an amount and a unit: timePeriod
 * combines them into one MDSTimePeriod, and setTimePeriod splits a period back into them. The
 * assets and models relations are read as arrays and changed in place by the add and remove
 * methods.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class WarrantyType extends MDSGenericRecord {

    /**
     * Used only by timePeriod and setTimePeriod, which log at debug level.
     */
    Logger _logger = LoggerUtils.getLogger(WarrantyType.class);

	/**
	 * True from insertion until the first validateForSave call; records that were not inserted
	 * here keep the false default unless setIsNew changes it.
	 */
	private boolean _isNew = false;
    
    /* (non-Javadoc)
     * @see com.brimemex.eocontrol.EOCustomObject#awakeFromInsertion(com.brimemex.eocontrol.EOEditingContext)
     */
    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        // Every inserted record starts with deleted set to 0 rather than null.
        setDeleted(new Integer(0));
        _isNew = true;
    }
    
    /* (non-Javadoc)
     * @see com.brimemex.eocontrol.EOGenericRecord#validateForSave()
     */
    @Override
    public void validateForSave() {
        // The superclass checks run first; if they throw, the name is not defaulted and _isNew
        // stays true.
        super.validateForSave();
        // insert "Undefined" if no warranty name was set.
        if (warrantyName() == null) {
            setWarrantyName("Undefined");
        }
        // This flag is cleared once validation passes, not after the save completes, so isNew is
        // already false even if the save itself later fails.
        _isNew = false;
    }

    /**
     * @return the _isNew
     */
    public boolean isNew() {
        return _isNew;
    }

    /**
     * @param newIsNew the _isNew to set
     */
    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }
   
    // Convenience methods
    public Number warrantyTypeId() {
        return (Number) storedValueForKey("warrantyTypeId");
    }

    public void setWarrantyTypeId(Number value) {
        takeStoredValueForKey(value, "warrantyTypeId");
    }

    /**
     * Time period built from the stored amount and unit.
     */
    public MDSTimePeriod timePeriod() {
    	// Both stored values are cast to Integer, so they must be Integer instances or null. A
    	// record with no stored unit gets DAYS from timePeriodUnit, while a missing amount is
    	// passed on as null.
    	MDSTimePeriod value = new MDSTimePeriod((Integer) timePeriodAmount(), (Integer) timePeriodUnit());
    	_logger.debug("WarrantyType.timePeriod() = " + value + "...");
    	return value;
    }
    
    public void setTimePeriod(MDSTimePeriod value) {
    	_logger.debug("In WarrantyType.setTimePeriod( " + value + " )...");
    	// A null period clears both keys, after which timePeriodUnit reports DAYS again rather
    	// than null.
    	Number amount = (value == null ? null : value.amount());
    	Number unit = (value == null ? null : value.unit());
        
        setTimePeriodAmount(amount);
        setTimePeriodUnit(unit);
    }
    
    /**
     * Returns minutes corresponding to the period stored by the record.
     */
    public Number timePeriodMinutes() {
        // A new period is built on each call from the amount and unit stored at that moment.
        return new Integer(timePeriod().inMinutes());
    }
    
    public Number timePeriodUnit() {
    	// defaults to days when no unit is stored
        Number value = (Number) storedValueForKey("timePeriodUnit");
        
    	if (value == null) {
    		value = MDSTimePeriod.DAYS;
    	}
    	return value;
    }

    public void setTimePeriodUnit(Number value) {
        takeStoredValueForKey(value, "timePeriodUnit");
    }

    public Number timePeriodAmount() {
        return (Number) storedValueForKey("timePeriodAmount");
    }

    public void setTimePeriodAmount(Number value) {
        takeStoredValueForKey(value, "timePeriodAmount");
    }
    
    public String warrantyName() {
        return (String) storedValueForKey("warrantyName");
    }

    public void setWarrantyName(String value) {
        takeStoredValueForKey(value, "warrantyName");
    }

    public Number displayOrder() {
        return (Number) storedValueForKey("displayOrder");
    }

    public void setDisplayOrder(Number value) {
        takeStoredValueForKey(value, "displayOrder");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray assets() {
        return (NSArray) storedValueForKey("assets");
    }

    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        // The related array is cast to NSMutableArray and edited in place, so the relation must
        // already hold a mutable, non-null array or this call throws.
        NSMutableArray array = (NSMutableArray) assets();
        // willChange runs before the array is edited, so the record is marked as changing before
        // its contents differ.
        willChange();
        array.addObject(object);
    }

    public void removeFromAssets(Asset object) {
        NSMutableArray array = (NSMutableArray) assets();
        willChange();
        array.removeObject(object);
    }

    public NSArray models() {
        return (NSArray) storedValueForKey("models");
    }

    public void setModels(NSMutableArray value) {
        takeStoredValueForKey(value, "models");
    }

    public void addToModels(Model object) {
        // This follows the same pattern as addToAssets: the models relation must hold a mutable,
        // non-null array.
        NSMutableArray array = (NSMutableArray) models();
        willChange();
        array.addObject(object);
    }

    public void removeFromModels(Model object) {
        NSMutableArray array = (NSMutableArray) models();
        willChange();
        array.removeObject(object);
    }
   

}
