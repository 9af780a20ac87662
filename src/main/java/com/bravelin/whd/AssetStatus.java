package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;

/**
 * Status that an asset can be in (e.g. "Deployed"), kept per subscriber and soft deleted. An
 * inactive status hides the asset from clients (Asset.statusIsVisibleToClient).
 */
public class AssetStatus extends MDSGenericRecord {

	/**
	 * New statuses start with deleted set to 0.
	 */
	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	/**
	 * 1 (or unset) means active; 0 means inactive.
	 */
	public Number active() {
		return (Number) storedValueForKey("active");
	}

	public void setActive(Number value) {
		takeStoredValueForKey(value, "active");
	}

	/**
	 * An unset flag counts as active, so only an explicit 0 makes a status inactive.
	 */
	public boolean isActive() {
		Number value = active();
		return value == null || value.intValue() != 0;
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
}
