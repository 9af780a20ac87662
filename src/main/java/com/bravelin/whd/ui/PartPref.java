/*
 * Preferences panel for parts that commits the editing context and lists the locations that have
 * alert recipient overrides. The list comes from the named fetch
 * "LocationsWithAlertRecipOverrides" with the component's bindings(). It is cached for one
 * response and cleared in appendToResponse, so each render fetches it again.
 * locationAlertOverridesExist reports whether that list has any entries.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class PartPref extends DetailComponent
{
	public Location aLocation;

	/**
	 * Constructor
	 */
	public PartPref(WOContext aContext) {
		super(aContext);
	}
	
	/**
	 * Overridden to clear the cache for the partLocationArray
	 */
	public void appendToResponse(WOResponse response, WOContext context) {
		// Clear the cache of locations array so we'll re-fetch it
		_partLocationArray = null;
		super.appendToResponse(response, context);
	}

	public boolean synchronizesVariablesWithBindings() { return false; }
	
	public WOComponent save() {
		try {
			// On failure the error is both shown and logged, and the page stays as it is.
			ec().saveChanges();
		} catch (Exception e) {
			dialogMessageObject().displayErrorMessage("Problem saving changes: " + e);
			_logger.error("Unable to save changes", e);
			return null;
		}
		dialogMessageObject().displayInfoMessage("Preferences have been updated successfully.");
		return null;
	}
	
	/**
	 * Cached answer to the locationsWithRecipientOverrides value, cleared on each response
	 */
	private NSArray<Location> _partLocationArray = null;
	@SuppressWarnings("unchecked")
	public NSArray<Location> locationsWithRecipientOverrides() {
		// Only a null result is fetched again within a response; an empty array stays cached.
		if (_partLocationArray == null) {
			_partLocationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), Location.class, "LocationsWithAlertRecipOverrides", bindings());
		}
		return _partLocationArray;
		
	}
	
	public boolean locationAlertOverridesExist() {
		return (! MDSUtils.isEmptyOrNullArray(locationsWithRecipientOverrides()) );
	}

}
