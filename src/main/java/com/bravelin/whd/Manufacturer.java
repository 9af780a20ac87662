package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Maker of asset models and parts, kept per subscriber and soft deleted. It has a full name
 * ("Apple, Inc.") and a short name ("Apple"); lists sort by the short name.
 */
public class Manufacturer extends MDSGenericRecord {

	// is this EOObject a completely new instance?
	private boolean _isNew = false;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		// Plain field: true from insertion until the first validateForSave.
		_isNew = true;
	}

	/**
	 * A manufacturer saved with only a full name gets it as its short name too (the same repair
	 * HelpDeskDataUpdater applies to older rows without a name).
	 */
	@Override
	public void validateForSave() {
		super.validateForSave();
		if (name() == null && fullName() != null) {
			setName(fullName());
		}
		_isNew = false;
	}

	public boolean isNew() { return _isNew; }
	public void setIsNew(boolean newIsNew) { _isNew = newIsNew; }

	public Number manufacturerId() {
		return (Number) storedValueForKey("manufacturerId");
	}

	public void setManufacturerId(Number value) {
		takeStoredValueForKey(value, "manufacturerId");
	}

	/** The short name, e.g. "Apple". */
	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	/** The full name, e.g. "Apple, Inc." */
	public String fullName() {
		return (String) storedValueForKey("fullName");
	}

	public void setFullName(String value) {
		takeStoredValueForKey(value, "fullName");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	/** Every model of this manufacturer, deleted ones included. */
	public NSArray models() {
		return (NSArray) storedValueForKey("models");
	}

	public void setModels(NSMutableArray value) {
		takeStoredValueForKey(value, "models");
	}

	public void addToModels(Model object) {
		includeObjectIntoPropertyWithKey(object, "models");
	}

	public void removeFromModels(Model object) {
		excludeObjectFromPropertyWithKey(object, "models");
	}

	/**
	 * The models that are not deleted, ordered by their padded name (case-insensitive), so
	 * numeric names sort by value.
	 */
	public NSArray sortedModels() {
		NSMutableArray liveModels = new NSMutableArray();
		NSArray models = models();
		if (models != null) {
			Enumeration modelEnum = models.objectEnumerator();
			while (modelEnum.hasMoreElements()) {
				Model aModel = (Model) modelEnum.nextElement();
				if (! new Integer(1).equals(aModel.deleted())) {
					liveModels.addObject(aModel);
				}
			}
		}
		EOSortOrdering ordering = EOSortOrdering.sortOrderingWithKey("paddedModelName", EOSortOrdering.CompareCaseInsensitiveAscending);
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(liveModels, new NSArray(ordering));
	}
}
