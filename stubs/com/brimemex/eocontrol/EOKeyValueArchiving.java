/* Stand-in for WebObjects' EOControl EOKeyValueArchiving (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

/**
 * Objects that EOKeyValueArchiver can write into a property-list dictionary. A class that implements it
 * also declares {@code public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver)}, which
 * EOKeyValueUnarchiver calls (found by reflection, inherited static methods included).
 */
public interface EOKeyValueArchiving {

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver);

	/** Optional hooks run by EOKeyValueUnarchiver.finishInitializationOfObjects / awakeObjects. */
	public static interface FinishInitialization {
		public void finishInitializationWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver);
	}

	public static interface Awaking {
		public void awakeFromKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver);
	}
}
