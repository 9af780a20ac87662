/*
 * Enterprise object type that holds a list of assets, with read, replace, add and remove.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;

public interface AssetContainer extends EOEnterpriseObject {
	NSArray assets();
	void setAssets(NSArray value);
	void addToAssets(Asset object);
	void removeFromAssets(Asset object);
}
