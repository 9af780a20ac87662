package com.bravelin.whd;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

/**
 * Attachment record class for PurchaseOrder.
 * 
 * <p>Entity class used for storing the documents associated with purchase orders.</p> 
 * 
 */
public class POAttachment extends MDSGenericRecord implements Attachment {

    // Attributes
    public NSData fileData() {
        // The whole document is held as NSData on the record.
        return (NSData) storedValueForKey("fileData");
    }
    
    public void setFileData(NSData value) {
        takeStoredValueForKey(value, "fileData");
    }
    
    public String fileName() {
        return (String) storedValueForKey("fileName");
    }
    
    public void setFileName(String value) {
        takeStoredValueForKey(value, "fileName");
    }
    
    public PurchaseOrder purchaseOrder() {
        return (PurchaseOrder) storedValueForKey("purchaseOrder");
    }
    
    public void setPurchaseOrder(PurchaseOrder value) {
        takeStoredValueForKey(value, "purchaseOrder");
    }
    
    public NSTimestamp uploadDate() {
        return (NSTimestamp) storedValueForKey("uploadDate");
    }
    
    public void setUploadDate(NSTimestamp value) {
        takeStoredValueForKey(value, "uploadDate");
    }

	// Content type is not stored for PO attachments.
	public String contentType() {
		// PO attachments never report a content type, so Attachment callers must accept null. The
		// setter discards its value.
		return null;
	}

	public void setContentType(String value) {
	}
    
}
