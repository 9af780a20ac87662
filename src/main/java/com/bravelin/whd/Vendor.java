/*
 * Represents a vendor record held in an editing context. Each attribute getter and setter reads or
 * writes a stored value under its key. The purchase-order relationship is edited in place on the
 * stored array. Insertion sets the deleted value to 0 and raises an in-memory new flag, and
 * validateForSave gives a missing name a default and clears that flag. Unless setIsNew intervenes,
 * isNew is therefore true only from insertion until the first successful save validation. Derived
 * getters build display text from the stored fields.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class Vendor extends MDSGenericRecord {

    /**
     * Plain field, not a stored value, so it is not persisted and starts false on any instance
     * that did not pass through awakeFromInsertion.
     */
    private boolean _isNew = false; 
		
	public void awakeFromInsertion(EOEditingContext ec) {
			
		// Superclass setup runs first so the defaults below are applied on top of it.
		super.awakeFromInsertion(ec);

		// new objects are visible by default
		setDeleted(new Integer(0));
		
		// new object - set flag (so we can tell when it's been saved)
		_isNew = true;
						
	}	
	
	/**
	 * Runs when the object is validated for saving; a null name becomes "Undefined", while an
	 * empty string is kept as is.
	 */
	public void validateForSave() {
		// If superclass validation throws, the name default and the flag reset below never happen,
		// so the object still reports itself as new.
		super.validateForSave();
		if (vendorName() == null)
			setVendorName("Undefined");
		_isNew = false; // no longer a new object		
	}
	
    public Number vendorId() {
        return (Number) storedValueForKey("vendorId");
    }

    public void setVendorId(Number value) {
        takeStoredValueForKey(value, "vendorId");
    }

    public String vendorName() {
        return (String) storedValueForKey("vendorName");
    }

    public void setVendorName(String value) {
        takeStoredValueForKey(value, "vendorName");
    }

    public String contact() {
        return (String) storedValueForKey("contact");
    }

    public void setContact(String value) {
        takeStoredValueForKey(value, "contact");
    }

    public String email() {
        return (String) storedValueForKey("email");
    }

    public void setEmail(String value) {
        takeStoredValueForKey(value, "email");
    }

    public String url() {
        return (String) storedValueForKey("url");
    }

    public void setUrl(String value) {
        takeStoredValueForKey(value, "url");
    }

    public String notes() {
        return (String) storedValueForKey("notes");
    }

    public void setNotes(String value) {
        takeStoredValueForKey(value, "notes");
    }

    public String address() {
        return (String) storedValueForKey("address");
    }

    public void setAddress(String value) {
        takeStoredValueForKey(value, "address");
    }

    public String city() {
        return (String) storedValueForKey("city");
    }

    public void setCity(String value) {
        takeStoredValueForKey(value, "city");
    }

    public String postalCode() {
        return (String) storedValueForKey("postalCode");
    }

    public void setPostalCode(String value) {
        takeStoredValueForKey(value, "postalCode");
    }

    public String country() {
        return (String) storedValueForKey("country");
    }

    public void setCountry(String value) {
        takeStoredValueForKey(value, "country");
    }

    public String phone() {
        return (String) storedValueForKey("phone");
    }

    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    public String fax() {
        return (String) storedValueForKey("fax");
    }

    public void setFax(String value) {
        takeStoredValueForKey(value, "fax");
    }

    public String state() {
        return (String) storedValueForKey("state");
    }

    public void setState(String value) {
        takeStoredValueForKey(value, "state");
    }

    /**
     * Number rather than boolean; awakeFromInsertion stores 0 here for every newly inserted
     * vendor.
     */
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

    public String contact2() {
        return (String) storedValueForKey("contact2");
    }

    public void setContact2(String value) {
        takeStoredValueForKey(value, "contact2");
    }

    public String contact3() {
        return (String) storedValueForKey("contact3");
    }

    public void setContact3(String value) {
        takeStoredValueForKey(value, "contact3");
    }
    
    public String contactPhone() {
        return (String) storedValueForKey("contactPhone");
    }

    public void setContactPhone(String value) {
        takeStoredValueForKey(value, "contactPhone");
    }

    public String contact2Phone() {
        return (String) storedValueForKey("contact2Phone");
    }

    public void setContact2Phone(String value) {
        takeStoredValueForKey(value, "contact2Phone");
    }

    public String contact3Phone() {
        return (String) storedValueForKey("contact3Phone");
    }

    public void setContact3Phone(String value) {
        takeStoredValueForKey(value, "contact3Phone");
    }

    public String email2() {
        return (String) storedValueForKey("email2");
    }

    public void setEmail2(String value) {
        takeStoredValueForKey(value, "email2");
    }

    public String email3() {
        return (String) storedValueForKey("email3");
    }

    public void setEmail3(String value) {
        takeStoredValueForKey(value, "email3");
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

    /**
     * Takes a mutable array because addToPurchaseorders and removeFromPurchaseorders cast the
     * stored value to NSMutableArray; storing an immutable NSArray under this key would make those
     * casts fail.
     */
    public void setPurchaseorders(NSMutableArray value) {
        takeStoredValueForKey(value, "purchaseorders");
    }

    /**
     * Mutates the stored array in place, with willChange called first so the editing context sees
     * the change before it happens; only this side of the relationship is updated.
     */
    public void addToPurchaseorders(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray)purchaseorders();
        willChange();
        array.addObject(object);
    }

    /**
     * Same in-place pattern as addToPurchaseorders, with willChange called before the removal.
     */
    public void removeFromPurchaseorders(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray)purchaseorders();
        willChange();
        array.removeObject(object);
    }

    /**
     * Java string concatenation turns a null email into the text "null", giving "mailto:null"; the
     * other two mailto getters behave the same way for email2 and email3.
     */
    public String contact1Mailto() {
        return "mailto:" + email();
    }
    
    public String contact2Mailto() {
        return "mailto:" + email2();
    }

    public String contact3Mailto() {
        return "mailto:" + email3();
    }
    
    /**
     * A city of "Springfield" yields "Springfield,", and a null city yields an empty string so no
     * stray comma appears.
     */
    public String cityWithComma() {
    	return (city() != null) ? city()+"," : "";
    }
    
    /**
     * A phone of "555-0100" gives "phone: 555-0100", and a null phone gives "phone:" with no
     * trailing space; faxString follows the same pattern.
     */
    public String phoneString() {
    	return (phone() != null) ? "phone: "+phone() : "phone:";
    }
    
    public String faxString() {
    	return (fax() != null) ? "fax: "+fax() : "fax:";
    }
    
	/**
	 * True after insertion until save validation clears it or setIsNew changes it.
	 */
	public boolean isNew() {
		return _isNew;
	}

	/**
	 * Overrides the flag directly, bypassing the insertion and validation lifecycle that normally
	 * sets and clears it.
	 */
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

}
