/*
 * Holds one purchase order line item as a keyed record with no fields of its own: each getter
 * casts the value read under a fixed string key, and each setter writes under that same key
 * through methods inherited from MDSGenericRecord.
 */
package com.bravelin.whd;

import java.math.BigDecimal;

/**
 * A line item of a purchase order.
 * @see <code>PurchaseOrder</code>
 */
public class POItem extends MDSGenericRecord {

    // Attributes    
    public Number oldPrice() {
        // The cast is to Number rather than BigDecimal, so any numeric subtype is accepted; a
        // non-numeric stored value throws ClassCastException.
        return (Number) storedValueForKey("oldPrice");
    }
    
    public void setOldPrice(Number value) {
        takeStoredValueForKey(value, "oldPrice");
    }
    
    public BigDecimal price() {
        return (BigDecimal) storedValueForKey("price");
    }
    
    public void setPrice(BigDecimal value) {
        takeStoredValueForKey(value, "price");
    }
    
    public String vendorItemId() {
        return (String) storedValueForKey("vendorItemId");
    }
    
    public void setVendorItemId(String value) {
        takeStoredValueForKey(value, "vendorItemId");
    }
        
    // Relationships
    public PurchaseOrder purchaseorder() {
        // The key is the all-lowercase "purchaseorder", and the getter and setter must use this
        // exact string to reach the same value.
        return (PurchaseOrder) storedValueForKey("purchaseorder");
    }
    
    public void setPurchaseorder(PurchaseOrder value) {
        takeStoredValueForKey(value, "purchaseorder");
    }
    
    public Model model() {
        return (Model) storedValueForKey("model");
    }
    
    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }
    
    public Asset asset() {
        return (Asset) storedValueForKey("asset");
    }
    
    public void setAsset(Asset value) {
        takeStoredValueForKey(value, "asset");
    }
    
    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }
    
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
}
