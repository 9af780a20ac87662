/*
 * Persistent tax-rate record that reads and writes its columns and subscriber relationship by key
 * through inherited stored-value accessors. It seeds defaults when inserted, and keeps an
 * in-memory new-record flag that insertion sets and save validation clears. Static helpers fetch
 * one subscriber's rates through named fetch specifications. Each instance lazily owns one
 * TaxRateHandler built around itself.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class TaxRate extends MDSGenericRecord implements TaxRateProvider {

	// the logger
	private static transient Logger _logger = LoggerUtils
			.getLogger(TaxRate.class);

	/**
	 * Held only in memory, not under any stored key, so a fetched record starts as false.
	 */
	private boolean _isNew = false;
	private TaxRateHandler _handler;

	public TaxRate() {
	}

	/**
	 * Marks a newly inserted rate as not deleted and explicitly not default, so the
	 * null-means-default rule in isDefault does not apply to it.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		setIsDefault(new Integer(0));
		setName("New Rate");
		_isNew = true;
	}

	public void validateForSave() {
		super.validateForSave();
		if (name() == null) {
			setName("Undefined");
		}

		// Cleared only after the superclass validation returns; if that call throws, the record
		// still reports itself as new.
		_isNew = false;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean isNew) {
		_isNew = isNew;
	}

	/**
	 * Built on first call and cached, so later calls on this instance return the same handler.
	 */
	public TaxRateHandler handler() {
		if (_handler == null)
			_handler = new TaxRateHandler(this);
		return _handler;
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public BigDecimal rate() {
		return (BigDecimal) storedValueForKey("rate");
	}

	public void setRate(BigDecimal value) {
		takeStoredValueForKey(value, "rate");
	}

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number applyToLabor() {
		return (Number) storedValueForKey("applyToLabor");
	}

	public void setApplyToLabor(Number value) {
		takeStoredValueForKey(value, "applyToLabor");
	}

	public Number applyToParts() {
		return (Number) storedValueForKey("applyToParts");
	}

	public void setApplyToParts(Number value) {
		takeStoredValueForKey(value, "applyToParts");
	}

	public Number applyToShipping() {
		return (Number) storedValueForKey("applyToShipping");
	}

	public void setApplyToShipping(Number value) {
		takeStoredValueForKey(value, "applyToShipping");
	}

	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	/**
	 * Runs fetch specification TaxRates on entity TaxRate with subscriberId as its only binding.
	 */
	public static NSArray fetchTaxRatesForSubscriberId(
			EOEditingContext localContext, Number subscriberId) {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriberId, "subscriberId");
		NSArray taxRates = MDSDatabaseUtils
				.objectsWithFetchSpecificationAndBindings(localContext,
						"TaxRate", "TaxRates", bindings);
		return taxRates;
	}

	/**
	 * Any filtering to defaults lives in the DefaultTaxRates specification, not here.
	 */
	public static NSArray defaultTaxRatesForSubscriberId(
			EOEditingContext localContext, Number subscriberId) {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(subscriberId, "subscriberId");
		NSArray taxRates = MDSDatabaseUtils
				.objectsWithFetchSpecificationAndBindings(localContext,
						"TaxRate", "DefaultTaxRates", bindings);
		return taxRates;
	}

	/**
	 * Uses Integer equality, so a Long 1 would read as false, while an unset value reads as true
	 * because isDefault maps null to 1.
	 */
	public boolean isDefaultBoolean() {
		return new Integer(1).equals(this.isDefault());
	}

	public void setIsDefaultBoolean(boolean value) {
		setIsDefault(new Integer(value == true ? 1 : 0));
	}

	public Number isDefault() {
		Number value = (Number) storedValueForKey("isDefault");
		// setIsDefault(null) therefore makes the record appear default.
		if (value == null)
			value = new Integer(1);
		return value;
	}

	public void setIsDefault(Number value) {
		takeStoredValueForKey(value, "isDefault");
	}

}
