package com.bravelin.whd.discovery;

import com.brimemex.foundation.NSArray;

/**
 * A <code>NonSynchronizingDiscoveryEngine</code> is a very basic discovery engine, which
 * imports no assets and offers no attributes.
 */
public abstract class NonSynchronizingDiscoveryEngine extends AbstractDiscoveryEngine {
	
	/**
	 * Always returns null, since this engine imports no assets.
	 */
	public AssetDescriptor nextAsset() {
		return null;
	}

	public void validateConnectionSettings() {
		 // Do nothing (we assume that the discovery connection is valid anyway)
	}

	public Number defaultPort() {
		// Null signals that this engine has no default port.
		return null;
	}
	
	public NSArray<DiscoveryAttribute> availableAttributes() {
			// This returns null, not an empty array, so callers must handle null.
			return null;
	}

	public int getAssetCount() {		
		return 0;
	}

}
