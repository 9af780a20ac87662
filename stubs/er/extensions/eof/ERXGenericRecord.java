/* Stand-in for Project Wonder's ERXGenericRecord (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.foundation.NSArray;

/** The base class of the application's entities. */
public class ERXGenericRecord extends EOGenericRecord implements ERXEnterpriseObject {
	private static final long serialVersionUID = 1L;

	public ERXGenericRecord() {
		super();
	}

	/**
	 * The primary key as a string: the value of a single key column, the values of several joined
	 * with commas; null while the object is not saved or not in an editing context.
	 */
	public String primaryKey() {
		EOEditingContext ec = editingContext();
		EOGlobalID gid = ec == null ? null : ec.globalIDForObject(this);
		if (!(gid instanceof EOKeyGlobalID) || gid.isTemporary()) {
			return null;
		}
		NSArray<?> values = ((EOKeyGlobalID) gid).keyValuesArray();
		if (values.count() == 1) {
			return String.valueOf(values.objectAtIndex(0));
		}
		return values.componentsJoinedByString(",");
	}

	/** Whether the object is not saved yet (no editing context, or a temporary global ID). */
	public boolean isNewObject() {
		EOEditingContext ec = editingContext();
		EOGlobalID gid = ec == null ? null : ec.globalIDForObject(this);
		return gid == null || gid.isTemporary();
	}

	/** Deletes the object in its editing context. */
	public void delete() {
		editingContext().deleteObject(this);
	}

	/** Removes each of the objects from the relationship, on both sides. */
	public void removeObjectsFromBothSidesOfRelationshipWithKey(NSArray<? extends EOEnterpriseObject> objects, String key) {
		if (objects == null) {
			return;
		}
		for (EOEnterpriseObject eo : objects.immutableClone()) {
			removeObjectFromBothSidesOfRelationshipWithKey(eo, key);
		}
	}

	/** Hook called before the editing context reverts this object's changes; does nothing here. */
	public void willRevert() {
	}

	/** The value for a typed key. */
	@SuppressWarnings("unchecked")
	public <T> T valueForKey(ERXKey<T> key) {
		return (T) valueForKeyPath(key.key());
	}
}
