package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

/**
 * Initializes a newly-created object for use during data import.
 */
public interface EOInitializer {
	/**
	 * When a relationship supplies one, it replaces the default filter-plus-key setup. newObject
	 * has been inserted but not yet saved, and baseKeyValue is the key value from the import.
	 */
	public void initialize(EOEnterpriseObject newObject, EOEnterpriseObject baseObject, Object baseKeyValue);
}
