/* Stand-in for WebObjects' EOControl EOGenericRecord (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

/**
 * An enterprise object whose properties are kept by key (all of EOCustomObject's behaviour); entity
 * classes extend it and add accessors over storedValueForKey / takeStoredValueForKey.
 */
public class EOGenericRecord extends EOCustomObject {

	public EOGenericRecord() {
		super();
	}

	public EOGenericRecord(EOClassDescription classDescription) {
		super(classDescription);
	}
}
