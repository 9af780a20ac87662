/*
 * Record for a billing term, with each accessor reading or writing one stored value by key; a
 * newly inserted term gets its deleted flag set to 0.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;

/**
 * Billing term (e.g. "Net 30") that a ticket's invoice can carry; ordered by displayOrder, kept per
 * subscriber and soft deleted.
 */
public class BillingTerm extends MDSGenericRecord {

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Set after the superclass's insertion handling, so a new term starts as not deleted
		// whatever that handling does.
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

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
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

	/**
	 * Returns the Subscriber object stored under "subscriber", while subscriberId returns the
	 * stored key value; both are read by key.
	 */
	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
