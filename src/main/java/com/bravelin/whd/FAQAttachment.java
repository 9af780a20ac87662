/*
 * Exposes an FAQ attachment record's file name, file data, FAQ id, upload date and related FAQ as
 * typed getters and setters. Each one reads or writes its value under a string key through the
 * inherited stored-value methods.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

public class FAQAttachment extends MDSGenericRecord implements Attachment {
	public String fileName() {
		// A null stored value casts to null. A value of another type makes the cast throw
		// ClassCastException.
		return (String)storedValueForKey("fileName");
	}
	
	public void setFileName(String value) {
		takeStoredValueForKey(value, "fileName");
	}
	
	public NSData fileData() {
		return (NSData)storedValueForKey("fileData");
	}
	
	public void setFileData(NSData value) {
		takeStoredValueForKey(value, "fileData");
	}
	
	public Number faqId() {
		return (Number)storedValueForKey("faqId");
	}
	
	public void setFaqId(Number value) {
		takeStoredValueForKey(value, "faqId");
	}
	
	public String contentType() {
		return null;
	}

	public void setContentType(String value) {

	}
	
	public NSTimestamp uploadDate() {
		return (NSTimestamp)storedValueForKey("uploadDate");
	}
	
	public void setUploadDate(NSTimestamp value) {
		takeStoredValueForKey(value, "uploadDate");
	}
	
	/**
	 * The FAQ object is kept under its own "faq" key, apart from the numeric "faqId" value.
	 */
	public FAQ faq() {
		return (FAQ)storedValueForKey("faq");
	}
	
	public void setFaq(FAQ value) {
		takeStoredValueForKey(value, "faq");
	}
}
