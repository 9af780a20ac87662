package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * This class is a helper class for TaxRate handling of TaxRateProvider objects.
 */
public class TaxRateHandler {

	private static Logger _logger = LoggerUtils.getLogger(TaxRateHandler.class);
	private TaxRateProvider _provider;
	
	/**
	 * Construct a TaxRateHandler 
	 * @param taxRateProvider TaxRate to handle
	 */
	public TaxRateHandler(TaxRateProvider taxRateProvider) {
		_provider = taxRateProvider;
	}

	/**
	 * Apply to labor?
	 * @return true if tax should be applied to labor, false otherwise
	 */
	public boolean applyToLabor() {
		// Any non-null, non-zero value counts as applying tax to labor.
		return !MDSUtils.isZeroOrNull(_provider.applyToLabor());
	}
	
	/**
	 * Apply to labor, including travel?
	 * @return true if tax should be applied to labor including travel, false otherwise
	 */
	public boolean applyToTravel() {
		// True only when the stored value equals INCLUDE_TRAVEL_LABOR. Any other non-zero value
		// means labor excluding travel.
		return TaxRateProvider.INCLUDE_TRAVEL_LABOR.equals(_provider.applyToLabor());
	}
	
	/**
	 * Apply to parts?
	 * @return true if tax should be applied to parts, false otherwise
	 */
	public boolean applyToParts() {
		return !MDSUtils.isZeroOrNull(_provider.applyToParts());
	}

	/**
	 * Apply to shipping?
	 * @return true if tax should be applied to shipping, false otherwise
	 */
	public boolean applyToShipping() {
		return !MDSUtils.isZeroOrNull(_provider.applyToShipping());
	}
	
	/**
	 * String with comma-separated items describing types to which a tax is applied
	 * @return comma-separated string of items describing types to which a tax is applied
	 */
	public String appliesToString() {
		// create a String of the relevant applyTo values for this tax
		NSMutableArray selections = new NSMutableArray();

		if (applyToLabor()) {
			// Labor with travel plus parts gives "Labor (including travel), Parts". With no
			// selections, the result is an empty string.
			selections.addObject("Labor " + (applyToTravel() ? "(including travel)" : "(excluding travel)"));
		}
		if (applyToParts()) {
			selections.addObject("Parts");
		}
		if (applyToShipping()) {
			selections.addObject("Shipping");
		}
		
		return selections.componentsJoinedByString(", ");
	}
	
	public boolean hasApplyToSelections() {
		// Travel is not checked separately because it is only reported as part of labor.
		boolean result = applyToLabor()
		|| applyToParts()
		|| applyToShipping();
		return result;
	}

}
