/*
 * Asset model record read and written by key. It links to a manufacturer, asset type, warranty
 * type and subscriber, and holds to-many assets, PO items, job tickets, FAQs and attachments.
 * Insertion sets deleted to 0 and raises an in-memory "new" flag; validateForSave supplies a
 * placeholder name and lowers the flag. The display strings combine the manufacturer name, model
 * name and asset type, each tolerating a missing manufacturer or type.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class Model extends MDSGenericRecord {
    /**
     * Not a stored key. It is true only between awakeFromInsertion and a completed
     * validateForSave.
     */
    private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec){
        super.awakeFromInsertion(ec);
        setDeleted(new Integer(0));
        _isNew = true;
    }

    public void validateForSave(){
        super.validateForSave();
        // This runs after the superclass validation, so that validation sees the name as it was. A
        // null name is then stored as "Undefined".
        if (this.modelName() == null){
            this.setModelName("Undefined");
        }
        _isNew = false;
    }

	public Number modelId() {
		return (Number) this.storedValueForKey("modelId");
	}

	public void setModelId(Number value) {
		this.takeStoredValueForKey(value, "modelId");
	}

	public String modelName() {
		return (String) this.storedValueForKey("modelName");
	}

	public void setModelName(String value) {
		this.takeStoredValueForKey(value, "modelName");
	}

	public Number manufacturerId() {
		return (Number) this.storedValueForKey("manufacturerId");
	}

	public void setManufacturerId(Number value) {
		this.takeStoredValueForKey(value, "manufacturerId");
	}

	public Number assetTypeId() {
		return (Number) this.storedValueForKey("assetTypeId");
	}

	public void setAssetTypeId(Number value) {
		this.takeStoredValueForKey(value, "assetTypeId");
	}

	public Number warrantyTypeId() {
		return (Number) this.storedValueForKey("warrantyTypeId");
	}

	public void setWarrantyTypeId(Number value) {
		this.takeStoredValueForKey(value, "warrantyTypeId");
	}

	public Number deleted() {
		return (Number) this.storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		this.takeStoredValueForKey(value, "deleted");
	}

	public Number subscriberId() {
		return (Number) this.storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		this.takeStoredValueForKey(value, "subscriberId");
	}

	public Manufacturer manufacturer() {
		return (Manufacturer) this.storedValueForKey("manufacturer");
	}

	public void setManufacturer(Manufacturer value) {
		this.takeStoredValueForKey(value, "manufacturer");
	}

	public AssetType assettype() {
		return (AssetType) this.storedValueForKey("assettype");
	}

	public void setAssettype(AssetType value) {
		this.takeStoredValueForKey(value, "assettype");
	}

	public WarrantyType warrantyType() {
		return (WarrantyType) this.storedValueForKey("warrantyType");
	}

	public void setWarrantyType(WarrantyType value) {
		this.takeStoredValueForKey(value, "warrantyType");
	}

	public Subscriber subscriber() {
		return (Subscriber) this.storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		this.takeStoredValueForKey(value, "subscriber");
	}

	public NSArray assets() {
		return (NSArray) this.storedValueForKey("assets");
	}

	public void setAssets(NSMutableArray value) {
		this.takeStoredValueForKey(value, "assets");
	}

	/**
	 * Mutates the stored array in place, so that array must really be an NSMutableArray or the
	 * cast throws. willChange is called first so the editing context records the change before it
	 * happens. The poitems and jobtickets add and remove methods follow the same pattern.
	 */
	public void addToAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) this.assets();
		this.willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) this.assets();
		this.willChange();
		array.removeObject(object);
	}

    /**
     * Returns "" when there is no manufacturer or its name is null, so callers can concatenate it
     * without a null check.
     */
    public String manufacturerName(){
		String manufacturer = "";
        if (manufacturer() != null && manufacturer().name() != null){
            manufacturer = manufacturer().name();
        }
		return manufacturer;
    }

    public String fullModelName(){
		String modelName = modelName();
		// The separator is added only for a non-empty manufacturer. "Acme" with "X1" gives "Acme
		// X1", and no manufacturer gives "X1". A null model name is appended as the text "null".
		return manufacturerName() + (manufacturerName().equals("") ? "" : " ") + modelName();
	}

    public String fullModelNameWithAssetType(){
        String modelName = fullModelName();
        if (this.assettype() != null){
            // Example: "Acme X1" with asset type "Laptop" gives "Acme X1 (Laptop)". With no asset
            // type, the name from fullModelName is returned unchanged.
            modelName += " (" + assettype().assetType() + ")";
        }
        return modelName;
    }

	public NSArray poitems() {
		return (NSArray) this.storedValueForKey("poitems");
	}

	public void setPoitems(NSMutableArray value) {
		this.takeStoredValueForKey(value, "poitems");
	}

	public void addToPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) this.poitems();
		this.willChange();
		array.addObject(object);
	}

	public void removeFromPoitems(POItem object) {
		NSMutableArray array = (NSMutableArray) this.poitems();
		this.willChange();
		array.removeObject(object);
	}

	public NSArray jobtickets() {
		return (NSArray) this.storedValueForKey("jobtickets");
	}

	public void setJobtickets(NSMutableArray value) {
		this.takeStoredValueForKey(value, "jobtickets");
	}

	public void addToJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) this.jobtickets();
		this.willChange();
		array.addObject(object);
	}

	public void removeFromJobtickets(JobTicket object) {
		NSMutableArray array = (NSMutableArray) this.jobtickets();
		this.willChange();
		array.removeObject(object);
	}

    public String paddedModelName(){
        // Passes the model name and a width of 50 to MDSUtils, where the padding rule is applied.
        return MDSUtils.stringPrePaddedToWidthIfNumeric(modelName(), 50);
    }

	public NSArray faqs() {
		return (NSArray) this.storedValueForKey("faqs");
	}

    public String toString(){
        // Missing links become empty strings, while a null subscriberId or modelName prints as
        // "null".
        String manufacturerName = manufacturer() == null ? "" : manufacturer().name();
        String assetTypeName = assettype() == null ? "" : assettype().assetType();


        return modelName() + " (Manufacturer: " + manufacturerName + " Type: " + assetTypeName + " Subscriber: " + subscriberId() + ")";
    }

    public boolean isNew(){
        return _isNew;
    }
    public void setIsNew(boolean newIsNew){
        _isNew = newIsNew;
    }

	public NSArray genericAttachments() {
		return (NSArray) this.storedValueForKey("genericAttachments");
	}

	public void setGenericAttachments(NSArray value) {
		this.takeStoredValueForKey(value, "genericAttachments");
	}

	/**
	 * Unlike assets, attachments go through includeObjectIntoPropertyWithKey rather than direct
	 * mutation of the stored array.
	 */
	public void addToGenericAttachments(GenericAttachment object) {
		this.includeObjectIntoPropertyWithKey(object, "genericAttachments");
	}

	public void removeFromGenericAttachments(GenericAttachment object) {
		this.excludeObjectFromPropertyWithKey(object, "genericAttachments");
	}


}
