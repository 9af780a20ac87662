/*
 * A Company business record whose attributes and relationships are read and written through stored
 * key-value coding under fixed keys. An inserted record starts with deleted set to 0 and an
 * in-memory "new" flag, and it keeps that flag until its save validation completes. Save
 * validation also fills in a missing company name. The to-many lists are changed in place after
 * willChange(). defaultLocation falls back to the name-sorted locations when no default is stored.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.foundation.ERXArrayUtilities;

public class Company extends MDSGenericRecord {
      
  /**
   * Held only in this object and not under any stored key. It is true from insertion until
   * validateForSave finishes, unless setIsNew changes it, so a fetched record starts as false.
   */
  private boolean _isNew = false;
  
  
  @Override
  public void awakeFromInsertion(EOEditingContext ec) {
    super.awakeFromInsertion(ec);
    // Each inserted record begins with deleted equal to 0, stored as an Integer behind the Number
    // accessor.
    this.setDeleted(new Integer(0));
    this._isNew = true;
  }
  
  @Override
  public void validateForSave() {
    super.validateForSave();
        
    // Only a null name is replaced; an empty string is saved unchanged.
    if (companyName() == null) {
      setCompanyName("Undefined");
    }
    // This runs after super.validateForSave(), so if that call throws, the record stays flagged as
    // new.
    this._isNew = false;
  }
  
  public boolean isNew() {
    return this._isNew;
  }
  
  public void setIsNew(boolean newIsNew) {
    this._isNew = newIsNew;
  }  

  public Number deleted() {
     return (Number)storedValueForKey("deleted");
  }
  public void setDeleted(Number value) {
     takeStoredValueForKey(value, "deleted");
  }
  
  public String companyName() {
     return (String)storedValueForKey("companyName");
  }
  public void setCompanyName(String value) {
     takeStoredValueForKey(value, "companyName");
  }
  
  public String address1() {
     return (String)storedValueForKey("address1");
  }
  public void setAddress1(String value) {
     takeStoredValueForKey(value, "address1");
  }
  
  public String address2() {
     return (String)storedValueForKey("address2");
  }
  public void setAddress2(String value) {
     takeStoredValueForKey(value, "address2");
  }
  
  public String city() {
     return (String)storedValueForKey("city");
  }
  public void setCity(String value) {
     takeStoredValueForKey(value, "city");
  }
  
  public String state() {
     return (String)storedValueForKey("state");
  }
  public void setState(String value) {
     takeStoredValueForKey(value, "state");
  }
  
  public String postalCode() {
     return (String)storedValueForKey("postalCode");
  }
  public void setPostalCode(String value) {
     takeStoredValueForKey(value, "postalCode");
  }
  
  public String country() {
     return (String)storedValueForKey("country");
  }
  public void setCountry(String value) {
     takeStoredValueForKey(value, "country");
  }
  
  public String phone() {
     return (String)storedValueForKey("phone");
  }
  public void setPhone(String value) {
     takeStoredValueForKey(value, "phone");
  }
  
  public String phone2() {
     return (String)storedValueForKey("phone2");
  }
  public void setPhone2(String value) {
     takeStoredValueForKey(value, "phone2");
  }
  
  public String note() {
     return (String)storedValueForKey("note");
  }
  public void setNote(String value) {
     takeStoredValueForKey(value, "note");
  }
  
  public String fax() {
     return (String)storedValueForKey("fax");
  }
  public void setFax(String value) {
     takeStoredValueForKey(value, "fax");
  }
  
  public String domainName() {
     return (String)storedValueForKey("domainName");
  }
  public void setDomainName(String value) {
     takeStoredValueForKey(value, "domainName");
  }
  
  /**
   * Returns the default location, falling back to the first location by name if none is set.
   */
	public Location defaultLocation() {
    Location aLocation = null;
    // Example: with no stored default and locations named "B" and "A", the fallback returns "A".
    // The fallback is not written back, so the defaultLocation key stays null.
    if ( (Location)storedValueForKey("defaultLocation") == null  ){
      aLocation = (Location)ERXArrayUtilities.firstObject(sortedLocations());
    }
    else {
      aLocation = (Location)storedValueForKey("defaultLocation");
    }
		return aLocation;
	}
  
	public void setDefaultLocation(Location value) {
		takeStoredValueForKey(value, "defaultLocation");
	}

  public NSArray clients() {
     return (NSArray)storedValueForKey("clients");
  }
  public void setClients(NSMutableArray value) {
     takeStoredValueForKey(value, "clients");
  }
  public void addToClients(Client object) {
      // The cast requires the stored clients value to be an NSMutableArray. willChange() comes
      // before the mutation so the editing context records the object's prior state. Only this
      // side of the relationship is changed here.
      NSMutableArray array = (NSMutableArray)clients();
      willChange();
      array.addObject(object);
  }
  public void removeFromClients(Client object) {
      NSMutableArray  array = (NSMutableArray )clients();
      willChange();
      array.removeObject(object);
  }

  public NSArray techs() {
     return (NSArray)storedValueForKey("techs");
  }
  public void setTechs(NSMutableArray value) {
     takeStoredValueForKey(value, "techs");
  }
  /**
   * Same in-place pattern as addToClients, applied to the techs array.
   */
  public void addToTechs(Tech object) {
      NSMutableArray array = (NSMutableArray)techs();
      willChange();
      array.addObject(object);
  }
  public void removeFromTechs(Tech object) {
      NSMutableArray  array = (NSMutableArray )techs();
      willChange();
      array.removeObject(object);
  }
  
	public NSArray locations() {
		return (NSArray)storedValueForKey("locations");
	}
  
	public void setLocations(NSMutableArray value) {
		takeStoredValueForKey(value, "locations");
	}
  
	/**
	 * Same in-place pattern as addToClients, applied to the locations array; the defaultLocation
	 * fallback sees the change on its next call.
	 */
	public void addToLocations(Location object) {
      NSMutableArray array = (NSMutableArray)locations();
      willChange();
      array.addObject(object);
  }
  
	public void removeFromLocations(Location object) {
      NSMutableArray  array = (NSMutableArray )locations();
      willChange();
      array.removeObject(object);
  }
  
  public Subscriber subscriber() {
     return (Subscriber)storedValueForKey("subscriber");
  }
  public void setSubscriber(Subscriber value) {
     takeStoredValueForKey(value, "subscriber");
  }
  
  /**
   * Returns the techs for this company sorted by last name.
   */
  public NSArray sortedTechs(){
    // Sorts ascending by the lastName key and returns the sorted result, leaving the techs
    // relationship in its own order.
    EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
    
    NSArray orderings = new NSArray(nameOrder);
    return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(), orderings);
  }
  
  /**
   * Returns the locations for this company sorted by location name.  
   */
  public NSArray sortedLocations(){
    // Sorted by locationName ascending; defaultLocation takes the first entry of this result when
    // no default is stored.
    EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("locationName", EOSortOrdering.CompareAscending);
    
    NSArray orderings = new NSArray(nameOrder);
    return EOSortOrdering.sortedArrayUsingKeyOrderArray(locations(), orderings);
  }

  /**
   * Only a getter is defined here for faqs; there is no setter or add and remove method in this
   * class.
   */
  public NSArray faqs() {
     return (NSArray)storedValueForKey("faqs");
  }
  
  /**
   * The manager relationship is typed as a Tech, the same type held in the techs list.
   */
  public Tech manager() {
     return (Tech)storedValueForKey("manager");
  }
  public void setManager(Tech value) {
     takeStoredValueForKey(value, "manager");
  }
  


}
