/*
 * Record exposing logo image data stored under the key imageData, read and written through
 * inherited stored-value accessors.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;

public class CustomLogo extends MDSGenericRecord
{
	
	public NSData imageData() {
		return (NSData)storedValueForKey("imageData");
	}
	
	public void setImageData(NSData value) {
		takeStoredValueForKey(value, "imageData");
	}
	
}
