/* Stand-in for Project Wonder's ERXEOControlUtilities (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eoaccess.EODatabase;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/** Editing-context helpers the application calls. */
public class ERXEOControlUtilities {

	/** Creates an object of the entity named like the class and inserts it into the editing context. */
	@SuppressWarnings("unchecked")
	public static <T extends EOEnterpriseObject> T createAndInsertObject(EOEditingContext ec, Class<T> entityClass) {
		return (T) EOUtilities.createAndInsertInstance(ec, entityClass.getSimpleName());
	}

	/** The global IDs of the objects, in the same order. */
	public static NSArray<EOGlobalID> globalIDsForObjects(NSArray<? extends EOEnterpriseObject> objects) {
		NSMutableArray<EOGlobalID> result = new NSMutableArray<EOGlobalID>();
		for (int i = 0; objects != null && i < objects.count(); i++) {
			EOEnterpriseObject eo = objects.objectAtIndex(i);
			result.addObject(eo.editingContext().globalIDForObject(eo));
		}
		return result;
	}

	/** Faults in the editing context for the global IDs (nothing is fetched yet). */
	@SuppressWarnings("unchecked")
	public static <T extends EOEnterpriseObject> NSArray<T> faultsForGlobalIDs(EOEditingContext ec, NSArray<? extends EOGlobalID> gids) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 0; gids != null && i < gids.count(); i++) {
			result.addObject((T) ec.faultForGlobalID(gids.objectAtIndex(i), ec));
		}
		return result;
	}

	/**
	 * The objects in the editing context for the global IDs, with their data read; rows that no
	 * longer exist are left out.
	 */
	public static <T extends EOEnterpriseObject> NSArray<T> objectsForGlobalIDs(EOEditingContext ec, NSArray<? extends EOGlobalID> gids) {
		NSArray<T> faults = faultsForGlobalIDs(ec, gids);
		NSMutableArray<T> result = new NSMutableArray<T>();
		for (int i = 0; i < faults.count(); i++) {
			T eo = faults.objectAtIndex(i);
			try {
				eo.willRead();
				result.addObject(eo);
			}
			catch (EOObjectNotAvailableException e) {
				// deleted meanwhile: left out
			}
		}
		return result;
	}

	/**
	 * Forgets the database's snapshot of the objects of the object's to-many relationship, so the
	 * next access reads them again.
	 */
	public static void clearSnapshotForRelationshipNamedInDatabase(EOEnterpriseObject eo, String relationshipName, EODatabase database) {
		EOGlobalID gid = eo.editingContext().globalIDForObject(eo);
		database.recordSnapshotForSourceGlobalID(null, gid, relationshipName);
	}
}
