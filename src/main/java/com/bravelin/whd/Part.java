/*
 * Maps a stored part record onto typed accessors over key-value storage, with defaults that turn
 * missing numbers and costs into zero. Insertion sets deleted to 0 and marks the part new; a save
 * fills a missing number and clears the new flag, so isNew tells an unsaved dialog part from an
 * existing one. Relationship arrays are changed in place after willChange(), and the custom field
 * handler and Preference are fetched once and cached. Stock status, newest-first additions and the
 * marked-up customer price are computed from the stored fields.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * An EO class representing a part entity.
 *
 */
public class Part extends MDSGenericRecord {
    /** Logging support */
    private static Logger _logger = LoggerUtils.getLogger(Part.class);

    /** Sort ordering for dates */
    protected EOSortOrdering dateOrdering;
    /**
     * Sorts by addDate descending, so sortedPartAdds returns the newest addition first.
     */
    public Part() { dateOrdering = EOSortOrdering.sortOrderingWithKey("addDate", EOSortOrdering.CompareDescending); }

    /**
     * _isNew is used to differentiate a part with default values displayed in
     * an add part dialog box from a part that already exists in the database.
     */
    private boolean _isNew = false;
    /**
     * Runs only for newly inserted objects, not ones fetched from the database, so only new parts
     * start with deleted 0 and the new flag set.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        _isNew = true;
    }

    /**
      * Fills in a default part number if none is set and marks the
      * part as no longer new.
      */
    public void validateForSave() {
        super.validateForSave();
        // Handle the case where the part number is blank
        if (number() == null) { setNumber("Undefined"); }
        // The default replaces only null, so an empty-string number is kept. The flag is cleared
        // on each validation, so a part that has passed validateForSave reports as not new even if
        // the save itself then fails.
        _isNew = false;
    }

    /**
     * Test method to determine whether or not this is a
     * new part record to be saved.
     */
    public boolean isNew() { return _isNew; }

    /**
     * Method to set whether or not this is a
     * new part record to be saved.
     * @param newIsNew The new value.
     */
    public void setIsNew(boolean newIsNew) { _isNew = newIsNew; }

    /**
     * Plain Java fields, not kept through key-value storage, so they are not saved with the part;
     * the count starts at zero and the location at null.
     */
    public Number addPartCount = new Integer(0);
    public Location addPartLocation;

    /**
     * Custom field handler.
     */
    private CustomFieldHandler _customFieldHandler = null;
    /**
     * Built on the first call from the subscriber's preference and reused after that. A subscriber
     * must therefore be set before the first call, and a later subscriber change does not rebuild
     * the handler.
     */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = 
              new CustomFieldHandler
              (this, 
               subscriber().preference().customFieldDefinitionAccessors().partDefsAccessor());
        }
        return _customFieldHandler;
    }

    public Number id() {
        return (Number)storedValueForKey("id");
    }

    public void setId(Number value) {
        takeStoredValueForKey(value, "id");
    }

    public String number() {
        return (String)storedValueForKey("number");
    }

    public void setNumber(String value) {
        takeStoredValueForKey(value, "number");
    }

    /**
     * Hands the part number and a width of 50 to MDSUtils; a null number is passed on as is.
     */
    public String paddedPartNumber() {
        return MDSUtils.stringPrePaddedToWidthIfNumeric(number(), 50);
    }

    public String partDescription() {
        return (String)storedValueForKey("partDescription");
    }

    public void setPartDescription(String value) {
        takeStoredValueForKey(value, "partDescription");
    }

    public Number manufacturerId() {
        return (Number)storedValueForKey("manufacturerId");
    }

    public void setManufacturerId(Number value) {
        takeStoredValueForKey(value, "manufacturerId");
    }

    /**
     * Returns a new zero when nothing is stored, so callers such as customerCostWithMarkup can do
     * arithmetic without a null check.
     */
    public BigDecimal ourCost() {
        return
            ((BigDecimal)storedValueForKey("ourCost")) == null ?
            new BigDecimal(0) :
            (BigDecimal)storedValueForKey("ourCost");
    }

    public void setOurCost(BigDecimal value) {
        takeStoredValueForKey(value, "ourCost");
    }

    public BigDecimal customerCost() {
        return
            ((BigDecimal)storedValueForKey("customerCost")) == null ?
            new BigDecimal(0) :
            (BigDecimal)storedValueForKey("customerCost");
    }

    public void setCustomerCost(BigDecimal value) {
        _logger.debug("value = " + value);
        takeStoredValueForKey(value, "customerCost");
    }

    public boolean isTaxFreeBoolean() {
        // Integer.equals is true only for an Integer holding 1, so a stored 1 of another Number
        // class, or any other value, reads as not tax free; null reads as 0 through isTaxFree.
        return new Integer(1).equals(isTaxFree());
    }
    
    public Number isTaxFree() {
        return
            ((Number)storedValueForKey("isTaxFree")) == null ?
            new Integer(0) :
            (Number)storedValueForKey("isTaxFree");
    }

    public void setIsTaxFree(Number value) {
        takeStoredValueForKey(value, "isTaxFree");
    }

    public Manufacturer manufacturer() {
        return (Manufacturer)storedValueForKey("manufacturer");
    }

    public void setManufacturer(Manufacturer value) {
        takeStoredValueForKey(value, "manufacturer");
    }

    public NSArray partLocations() {
        return (NSArray)storedValueForKey("partLocations");
    }

    public void setPartLocations(NSArray value) {
        takeStoredValueForKey(value, "partLocations");
    }

    /**
     * The stored array must be an NSMutableArray or the cast throws. willChange() is called before
     * the in-place change so the editing context records the object's prior state, and the same
     * pattern applies to every addTo and removeFrom method below.
     */
    public void addToPartLocations(Location object) {
        NSMutableArray array = (NSMutableArray)partLocations();
        willChange();
        array.addObject(object);
    }

    public void removeFromPartLocations(Location object) {
        NSMutableArray array = (NSMutableArray)partLocations();
        willChange();
        array.removeObject(object);
    }

    public NSArray partLocationParts() {
        return (NSArray)storedValueForKey("partLocationParts");
    }

    public void setPartLocationParts(NSArray value) {
        takeStoredValueForKey(value, "partLocationParts");
    }

    public void addToPartLocationParts(PartLocationPart object) {
        NSMutableArray array = (NSMutableArray)partLocationParts();
        willChange();
        array.addObject(object);
    }

    public void removeFromPartLocationParts(PartLocationPart object) {
        NSMutableArray array = (NSMutableArray)partLocationParts();
        willChange();
        array.removeObject(object);
    }

    public NSArray partadds() {
        return (NSArray)storedValueForKey("partadds");
    }

    public void setPartadds(NSArray value) {
        takeStoredValueForKey(value, "partadds");
    }

    public void addToPartadds(PartAdd object) {
        NSMutableArray array = (NSMutableArray)partadds();
        willChange();
        array.addObject(object);
    }

    public void removeFromPartadds(PartAdd object) {
        NSMutableArray array = (NSMutableArray)partadds();
        willChange();
        array.removeObject(object);
    }

    public NSArray jobTickets() {
        return (NSArray)storedValueForKey("jobTickets");
    }

    public void setJobTickets(NSArray value) {
        takeStoredValueForKey(value, "jobTickets");
    }

    public void addToJobTickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobTickets();
        willChange();
        array.addObject(object);
    }

    public void removeFromJobTickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobTickets();
        willChange();
        array.removeObject(object);
    }

    /** Convenience accessor for UI display part availability status */
    public String partStatus() {
        String status = "Available";
        // Sums count over all location join records. For example, counts 4 and 0 give 4 and
        // Available, while an empty list, a null sum or a total of zero or less gives Backorder.
        Number partTotal = (Number)partLocationParts().valueForKeyPath("@sum.count");
        if (partTotal == null || partTotal.intValue() <= 0) { status = "Backorder"; }
        return status;
    }

    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Number deleted() {
        Number deleted = (Number)storedValueForKey("deleted");
        // Defaults to 0 when no value is stored.
        return deleted == null ? new Integer(0) : deleted;
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public NSTimestamp lastUpdated() {
        return (NSTimestamp)storedValueForKey("lastUpdated");
    }

    public void setLastUpdated(NSTimestamp value) {
        takeStoredValueForKey(value, "lastUpdated");
    }

    /** Method to return all partadds for a part sorted by add date */
    public NSArray sortedPartAdds() {
        // Returns a sorted copy, newest first, leaving the order of partadds() unchanged.
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(partadds(), new NSArray(dateOrdering));
    }

    /** Property to cache Preference object */
    protected Preference aPreference = null;
    /**
     * Fetched once by subscriber and cached in aPreference, so a later subscriber change is not
     * picked up. The lookup runs in the part's own editing context, separately from the
     * subscriber().preference() used by customFieldHandler.
     */
    public Preference preference() {
        if (aPreference == null) {
            aPreference =
                (Preference)EOUtilities.objectMatchingKeyAndValue
                (editingContext(),
                 "Preference",
                 "subscriber",
                 subscriber());
        }
        return aPreference;
    }

    /**
     * Utility method to get the "customer cost", or what the customer
     * will actually pay for a part after the markup amount is added to its price.
     *
     * @return BigDecimal The customer cost plus the markup amount.
     */
    public BigDecimal customerCostWithMarkup() {
        // Adds customerCost times the markup rate over 100. The division keeps the rate's scale
        // with half-up rounding: for example, cost 20.00 and rate 15.00 give 15.00/100 = 0.15,
        // then 20.00 + 20.00*0.15 = 23.0000. A null cost counts as zero.
        return
            customerCost()
            .add(customerCost()
                 .multiply
                 (preference().partMarkupRate()
                  .divide(new BigDecimal(100),
                          BigDecimal.ROUND_HALF_UP)
                  )
                 );
    }

    /**
     * Model object accessor.
     */
    public Model model() {
        return (Model)storedValueForKey("model");
    }

    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }

    /**
     * Notes accessor.
     */
    public String notes() {
        return (String)storedValueForKey("notes");
    }

    public void setNotes(String value) {
        takeStoredValueForKey(value, "notes");
    }

    /**
     * Inventory alerts enabled accessor.
     */
    public Number inventoryAlertsEnabled() {
        // A missing flag reads as 0; the threshold below defaults the same way.
        Number value = (Number)storedValueForKey("inventoryAlertsEnabled");
        return value == null ?
            new Integer(0) :
            value;
    }

    public void setInventoryAlertsEnabled(Number value) {
        takeStoredValueForKey(value, "inventoryAlertsEnabled");
    }

    /**
     * Inventory alert threshold accessor.
     */
    public Number inventoryAlertThreshold() {
        Number value = (Number)storedValueForKey("inventoryAlertThreshold");
        return value == null ?
            new Integer(0) :
            value;
    }

    public void setInventoryAlertThreshold(Number value) {
        takeStoredValueForKey(value, "inventoryAlertThreshold");
    }
}
