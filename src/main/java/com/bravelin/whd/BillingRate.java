/*
 * BillingRate is a persisted record of a named hourly billing rate whose accessors read and write
 * stored values by key. Insertion sets defaults and marks the rate new, and validation before
 * saving fills in a missing name and clears that mark. The display methods combine the name, the
 * rate value formatted by the subscriber's business zone currency formatter, and a travel marker.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;

import java.math.BigDecimal;

public class BillingRate extends MDSGenericRecord {

	/**
	 * This is a plain field, not a stored key, so it is never persisted; it is true from insertion
	 * or setIsNew until validateForSave.
	 */
	private boolean _isNew = false;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		setRateName("New Rate");
		_isNew = true;
	}

	@Override
	public void validateForSave() {
		super.validateForSave();
		if (rateName() == null) {
			// This keeps toString and displayName from showing the text null for a rate saved
			// without a name.
			setRateName("Undefined");
		}
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	@Override
	public String toString() {
		return rateName() + " ($" + rateValue() + ')';
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public BigDecimal rateValue() {
		// An unset value reads as zero, so an unnamed-default rate prints as "New Rate ($0)".
		return (BigDecimal) storedValueForKey("rateValue") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("rateValue");
	}

	public void setRateValue(BigDecimal value) {
		takeStoredValueForKey(value, "rateValue");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public String rateName() {
		return (String) storedValueForKey("rateName");
	}

	public void setRateName(String value) {
		takeStoredValueForKey(value, "rateName");
	}

	public String displayName() {
		// This chain needs the subscriber, its preference and its default business zone to be set,
		// since each one is dereferenced.
		String rate = subscriber().preference().defaultBusinessZone().currencyFormatter().format(rateValue());
		// isTravel reads as 0 when unset, so intValue cannot fail, and only the value 1 adds the
		// travel marker.
		return rateName() + " - " + rate + "/hr" + ((isTravel().intValue() == 1) ? " [Travel]" : "");
	}

	public String displayNameNoValue() {
		return rateName() + ((isTravel().intValue() == 1) ? " [Travel]" : "");
	}

	public String invoiceItemNumber(NSDictionary<String, String> translationDict) {
		String travelLbl = translationDict == null ? "Travel" : translationDict.objectForKey("lbl.travel");
		String laborLbl = translationDict == null ? "Labor" : translationDict.objectForKey("lbl.labor");

		return (isTravel().intValue() == 1) ? travelLbl : laborLbl;
	}

	public Number isTravel() {
		return (Number) storedValueForKey("isTravel") == null ? new Integer(0) : (Number) storedValueForKey("isTravel");
	}

	public void setIsTravel(Number value) {
		takeStoredValueForKey(value, "isTravel");
	}

	/**
	 * return true if isTravel() == 1
	 */
	public boolean isTravelBoolean() {
		return new Integer(1).equals(isTravel());
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public Number subtractTime() {
		// An unset value reads as 1, whereas an unset isTravel reads as 0.
		return (Number) storedValueForKey("subtractTime") == null ? new Integer(1) : (Number) storedValueForKey("subtractTime");
	}

	public void setSubtractTime(Number value) {
		takeStoredValueForKey(value, "subtractTime");
	}

}
