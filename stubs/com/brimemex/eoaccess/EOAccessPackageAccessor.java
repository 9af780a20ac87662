/* Stand-in for WebObjects' EOAccess EOAccessPackageAccessor (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/** Reaches package-level members of eoaccess from the project's code. */
public class EOAccessPackageAccessor {
	private EOAccessPackageAccessor() {
	}

	/** The relationship at the end of a relationship key path from the entity ("a.b"). */
	public static EORelationship relationshipForPath(EOEntity entity, String path) {
		return entity._relationshipForPath(path);
	}

	/** The database operations of the database context's current (or last) save, by global ID. */
	public static NSDictionary dbOperationsByGlobalIDForDatabaseContext(EODatabaseContext context) {
		return context._dbOperationsByGlobalID();
	}

	/** The keys of the entity's snapshots (the names of its column attributes). */
	public static NSArray dbSnapshotKeysForEntity(EOEntity entity) {
		NSMutableArray<String> keys = new NSMutableArray<String>();
		for (EOAttribute a : entity.attributesToFetch())
			keys.addObject(a.name());
		return keys;
	}

	public static boolean entityHasNonUpdateableAttributes(EOEntity entity) {
		for (EOAttribute a : entity.attributes())
			if (!entity.primaryKeyAttributes().containsObject(a) && a._isNonUpdateable())
				return true;
		return false;
	}
}
