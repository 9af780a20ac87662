/*
 * Record whose one stored attribute is image bytes, read and written through the inherited
 * stored-value methods under the key imageData, with no lifecycle logic of its own.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;

public class BillingLogo extends MDSGenericRecord {
	
	/*============================================================================
	   Convenience Methods
	============================================================================*/

	/**
	 * Accessor methods
	 */
	public NSData imageData() {return (NSData)storedValueForKey("imageData");}
	public void setImageData(NSData value) {takeStoredValueForKey(value, "imageData");}

}
// END public class BillingLogo extends MDSGenericRecord
