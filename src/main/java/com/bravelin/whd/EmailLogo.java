/*
 * Typed NSData getter and setter over the record's stored imageData key.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;

public class EmailLogo extends MDSGenericRecord {
	public NSData imageData () {
		// A stored value that is not NSData makes this cast throw.
		return (NSData) storedValueForKey ("imageData");
	}
	
	public void setImageData (NSData value) {
		takeStoredValueForKey (value, "imageData");
	}
}
