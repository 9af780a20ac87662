/* Stand-in for WebObjects' EOControl EOKeyValueCoding (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSKeyValueCoding;

/**
 * Key-value coding of enterprise objects: besides valueForKey/takeValueForKey (which go through the
 * object's accessors), stored values are read and written directly, bypassing the accessors.
 */
public interface EOKeyValueCoding extends NSKeyValueCoding, NSKeyValueCoding.ErrorHandling {

	public Object storedValueForKey(String key);

	public void takeStoredValueForKey(Object value, String key);
}
