/*
 * Holds one asset type as a key-value record: each accessor reads or writes a named stored
 * property, and getters for the type name and the custom-field mode substitute defaults for null.
 * Inserting a record sets deleted to 0 and raises an in-memory new flag, which validateForSave
 * lowers again after defaulting a missing name. The assets and models lists are changed in place,
 * while custom field definitions go through inherited helpers. sortedModels fetches the models
 * bound to this type and orders them.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

public class AssetType extends MDSGenericRecord {
	
	// Instance Variables
	private boolean _isNew = false;
			
	// Pre-insertion
	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Gives every freshly inserted record a deleted value before any caller sets one.
		setDeleted(new Integer(0));
		// _isNew is a plain field, not a stored property, so it stays true only from insertion
		// until validateForSave runs.
		_isNew = true;
	}
	
	// Pre-save
	@Override
	public void validateForSave() {
		super.validateForSave();
		// Reads the raw stored value rather than assetType(), because assetType() turns null into
		// an empty string and would hide the missing name.
		if (storedValueForKey("assetType") == null) setAssetType("Undefined");
		// Reset the isNew flag to NO
		_isNew = false;
	}
	// END public void validateForSave()
	
	/**
	 * Accessor methods
	 */
	public boolean isNew() {return _isNew;}
	public void setIsNew(boolean newIsNew) {_isNew = newIsNew;}
	
	public Number assetTypeId() {return (Number)storedValueForKey("assetTypeId");}
	public void setAssetTypeId(Number value) {takeStoredValueForKey(value, "assetTypeId");}

	public String assetType() {
		String value = (String)storedValueForKey("assetType");
		// Callers get an empty string instead of null for a record saved without a name.
		return value == null ? "" : value;
	}
	public void setAssetType(String value) {takeStoredValueForKey(value, "assetType");}

	public Number deleted() {return (Number)storedValueForKey("deleted");}
	public void setDeleted(Number value) {takeStoredValueForKey(value, "deleted");}

	public Number subscriberId() {return (Number)storedValueForKey("subscriberId");}
	public void setSubscriberId(Number value) {takeStoredValueForKey(value, "subscriberId");}

	public Subscriber subscriber() {return (Subscriber)storedValueForKey("subscriber");}
	public void setSubscriber(Subscriber value) {takeStoredValueForKey(value, "subscriber");}

	public NSArray assets() {return (NSArray)storedValueForKey("assets");}
	public void setAssets(NSMutableArray value) {takeStoredValueForKey(value, "assets");}

	public void addToAssets(Asset object) {
		// The stored array must be mutable or this cast throws a ClassCastException.
		NSMutableArray array = (NSMutableArray) assets();
		// willChange comes before the mutation so the editing context records the object's state
		// before the list is altered.
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray) assets();
		willChange();
		array.removeObject(object);
	}

	public NSArray models() {return (NSArray)storedValueForKey("models");}
	public void setModels(NSMutableArray value) {takeStoredValueForKey(value, "models");}

	public void addToModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.addObject(object);
	}

	public void removeFromModels(Model object) {
		NSMutableArray array = (NSMutableArray) models();
		willChange();
		array.removeObject(object);
	}

	public NSArray sortedModels() {
		// Runs the fetch specification named Models on the Model entity, with this record bound to
		// the assetType key.
		NSArray models = 
			MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Model", "Models", new NSDictionary(this, "assetType"));	
		EOSortOrdering ordering1 = EOSortOrdering.sortOrderingWithKey("manufacturer.name", EOSortOrdering.CompareCaseInsensitiveAscending);
		EOSortOrdering ordering2 = EOSortOrdering.sortOrderingWithKey("paddedModelName", EOSortOrdering.CompareCaseInsensitiveAscending);
		// Sorts first by manufacturer name, then by paddedModelName, both ignoring case; two
		// models from one manufacturer are ordered by paddedModelName.
		NSMutableArray orderings = new NSMutableArray(ordering1);
		orderings.addObject(ordering2);		
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(models, orderings);	
	}
	// END public NSArray sortedModels()

	public NSArray customFieldDefinitions() {return (NSArray)storedValueForKey("customFieldDefinitions");}
	public void setCustomFieldDefinitions(NSArray value) {takeStoredValueForKey(value, "customFieldDefinitions");}

	public void addToCustomFieldDefinitions(CustomFieldDefinition object) {
		// Unlike assets and models, this to-many change goes through the inherited helper instead
		// of casting and editing the array directly.
		includeObjectIntoPropertyWithKey(object, "customFieldDefinitions");
	}

	public void removeFromCustomFieldDefinitions(CustomFieldDefinition object) {
		excludeObjectFromPropertyWithKey(object, "customFieldDefinitions");
	}

	public Number specificCustomFields() {
		Number specificCustomFields = (Number)storedValueForKey("specificCustomFields");
		// A null value reads as 0, the same as ALL_CUSTOM_FIELDS.
		return specificCustomFields == null ? new Integer(0) : specificCustomFields;
	}
	public void setSpecificCustomFields(Number value) {takeStoredValueForKey(value, "specificCustomFields");}

	/**
	 * Values compared against specificCustomFields() to choose between all fields and a specific
	 * set.
	 */
	public static final int ALL_CUSTOM_FIELDS = 0;
	public static final int SPECIFIC_CUSTOM_FIELDS = 1;
}
// END public class AssetType extends MDSGenericRecord
