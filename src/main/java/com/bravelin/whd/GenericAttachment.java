/*
 * Exposes an attachment record's file data, file name, upload date and assets as typed getters and
 * setters, each reading or writing one keyed value on the inherited record; content type is not
 * kept.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

public class GenericAttachment extends MDSGenericRecord implements Attachment {

    public NSData fileData() {
        // The cast assumes whatever is stored under this key is NSData.
        return (NSData)storedValueForKey("fileData");
    }

    public void setFileData(NSData value) {
        takeStoredValueForKey(value, "fileData");
    }

    public String fileName() {
        return (String)storedValueForKey("fileName");
    }

    public void setFileName(String value) {
        takeStoredValueForKey(value, "fileName");
    }

    public NSTimestamp uploadDate() {
        return (NSTimestamp)storedValueForKey("uploadDate");
    }

    public void setUploadDate(NSTimestamp value) {
        takeStoredValueForKey(value, "uploadDate");
    }

    public NSArray assets() {
        return (NSArray)storedValueForKey("assets");
    }

    public void setAssets(NSArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        // Uses the same "assets" key as assets(), so added objects show up there.
        includeObjectIntoPropertyWithKey(object, "assets");
    }

    public void removeFromAssets(Asset object) {
        excludeObjectFromPropertyWithKey(object, "assets");
    }
    
    /** Non-persistent property; always null. */
    public String contentType() {
        return null;
    }

    public void setContentType(String value) {
        // The value is discarded, so contentType() still returns null afterwards.
        return;
    }
}
