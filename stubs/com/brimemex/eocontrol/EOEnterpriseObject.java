/* Stand-in for WebObjects' EOControl EOEnterpriseObject (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSValidation;

/**
 * A stored object of an entity, living in an editing context. EOCustomObject implements all of it.
 */
public interface EOEnterpriseObject extends EOKeyValueCoding, NSKeyValueCodingAdditions, EOFaulting, NSValidation {

	public EOEditingContext editingContext();

	public String entityName();

	public EOClassDescription classDescription();

	public EOClassDescription classDescriptionForDestinationKey(String key);

	public NSArray<String> attributeKeys();

	public NSArray<String> toOneRelationshipKeys();

	public NSArray<String> toManyRelationshipKeys();

	public String inverseForRelationshipKey(String key);

	public int deleteRuleForRelationshipKey(String key);

	public boolean ownsDestinationObjectsForRelationshipKey(String key);

	public boolean isToManyKey(String key);

	public void awakeFromInsertion(EOEditingContext ec);

	public void awakeFromFetch(EOEditingContext ec);

	/** Every property: null as NSKeyValueCoding.NullValue, to-many values as arrays. */
	public NSDictionary<String, Object> snapshot();

	public void updateFromSnapshot(NSDictionary snapshot);

	/** The properties whose value differs from the snapshot given (to-many: the current array). */
	public NSDictionary<String, Object> changesFromSnapshot(NSDictionary snapshot);

	/** Sets each property of the dictionary (as changesFromSnapshot gives them). */
	public void reapplyChangesFromDictionary(NSDictionary changes);

	/** To be called before a property changes (the editing context records the change). */
	public void willChange();

	public void validateForSave() throws NSValidation.ValidationException;

	public void validateForInsert() throws NSValidation.ValidationException;

	public void validateForUpdate() throws NSValidation.ValidationException;

	public void validateForDelete() throws NSValidation.ValidationException;

	public void addObjectToPropertyWithKey(Object object, String key);

	public void removeObjectFromPropertyWithKey(Object object, String key);

	public void includeObjectIntoPropertyWithKey(Object object, String key);

	public void excludeObjectFromPropertyWithKey(Object object, String key);

	public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);

	public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);

	/** Applies the delete rules of the relationships (nullify, cascade) for a deleted object. */
	public void propagateDeleteWithEditingContext(EOEditingContext ec);

	public String eoShallowDescription();
}
