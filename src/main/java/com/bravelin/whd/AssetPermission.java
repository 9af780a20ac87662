/*
 * Describes which asset attributes a permission record covers and how each one may be edited. Each
 * attribute getter reads a stored Number and falls back to Permission.EDIT when it is null; the
 * assetNumber getter first tries the related Preference. validateRequiredFields builds the list of
 * attribute names to check from that Preference and the asset itself, then hands the check to the
 * superclass. friendlyNameDictionary and friendlyNameForAttributeName turn attribute keys into
 * display labels. The preference lookups assume the preferences relationship holds at least one
 * Preference.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

public class AssetPermission extends Permission {

	/**
	 * Cached on first use by friendlyNameDictionary and reused afterwards, so the label table is
	 * built once per instance.
	 */
	private NSDictionary _friendlyNameDictionary;

	public NSDictionary friendlyNameDictionary() {
		// Built lazily: the first call fills the table and later calls return the cached one.
		if (_friendlyNameDictionary == null) {
			NSMutableDictionary assetAttrLabelDict = new NSMutableDictionary();
			// setObjectForKey takes the label first and the attribute key second, so the keys here
			// match the key strings used by the getters and by validateRequiredFields.
			assetAttrLabelDict.setObjectForKey("Department", "department");
			assetAttrLabelDict.setObjectForKey("Asset Number", "assetNumber");
			assetAttrLabelDict.setObjectForKey("Model", "model");
			assetAttrLabelDict.setObjectForKey("Location", "location");
			assetAttrLabelDict.setObjectForKey("Room", "room");
			assetAttrLabelDict.setObjectForKey("Asset Status", "assetstatus");
			assetAttrLabelDict.setObjectForKey("Serial Number", "serialNumber");
			assetAttrLabelDict.setObjectForKey("Version", "version");
			assetAttrLabelDict.setObjectForKey("Network Address", "networkAddress");
			assetAttrLabelDict.setObjectForKey("Network Name", "networkName");
			assetAttrLabelDict.setObjectForKey("MAC Address", "macAddress");
			assetAttrLabelDict.setObjectForKey("Purchase Order", "purchaseorder");
			assetAttrLabelDict.setObjectForKey("Purchase Date", "purchaseDate");
			assetAttrLabelDict.setObjectForKey("Warranty Type", "warrantyType");
			assetAttrLabelDict.setObjectForKey("Audit Date", "auditDate");
			assetAttrLabelDict.setObjectForKey("Clients", "clients");
			assetAttrLabelDict.setObjectForKey("Relation", "isParent");
			assetAttrLabelDict.setObjectForKey("Notes", "notes");
			assetAttrLabelDict.setObjectForKey("Service Contract", "serviceContract");
			_friendlyNameDictionary = assetAttrLabelDict;
		}
		return _friendlyNameDictionary;
	}

	/**
	 * Looks up the display label for an attribute key in friendlyNameDictionary.
	 */
	protected String friendlyNameForAttributeName(String attrName) {
		NSDictionary assetAttrLabelDict = friendlyNameDictionary();
		// The raw attribute name is kept only when the lookup throws UnknownKeyException.
		// Otherwise the lookup's result replaces it.
		String friendlyName = attrName;
		try {
			friendlyName = (String) assetAttrLabelDict.objectForKey(attrName);
		} catch (NSKeyValueCoding.UnknownKeyException ukEx) {
		}
		return friendlyName;
	}

	@Override
	public void validateRequiredFields(HelpdeskUser aUser, EOEnterpriseObject anAsset, NSDictionary translationDict) throws Permission.RequiredAttributeNotProvidedException {
		// These thirteen attributes are always checked. purchaseorder, clients and isParent have
		// labels but are never added to this list.
		NSMutableArray attributeNamesToValidate = new NSMutableArray(new String[] { "assetNumber", "model", "assetstatus", "serviceContract", "serialNumber", "version", "networkAddress", "networkName", "macAddress",
				"purchaseDate", "warrantyType", "auditDate", "notes" });
		// Department is checked only when useDepartments returns an Integer equal to 1. A null or
		// any other value leaves it out.
		if (new Integer(1).equals(preference().useDepartments())) {
			attributeNamesToValidate.addObject("department");
		}
		// Room follows the same rule, driven by useRooms.
		if (new Integer(1).equals(preference().useRooms())) {
			attributeNamesToValidate.addObject("room");
		}
		// The cast requires anAsset to be an Asset. Location is required only for assets where
		// isParentBoolean is true.
		if (((Asset) anAsset).isParentBoolean()) {
			attributeNamesToValidate.addObject("location");
		}

		// The superclass does the actual checking against the assembled list. It may throw
		// RequiredAttributeNotProvidedException.
		super.validateRequiredFields(aUser, attributeNamesToValidate, anAsset, translationDict);
	}

	/**
	 * Unlike the other getters, this one has a middle fallback. It uses the stored value first,
	 * then the preference's editAssetNumber, and only then Permission.EDIT.
	 */
	public Number assetNumber() {
		Number value = (Number) storedValueForKey("assetNumber");

		if (value == null) {
			_logger.debug("Permission for 'assetNumber' is null.  Taking value from preference...");
			// preference() takes the first element of preferences, so this step fails if that
			// relationship is empty.
			Number valueFromPreferenceObject = preference().editAssetNumber();
			_logger.debug("\tValue from preference object: " + valueFromPreferenceObject);
			value = valueFromPreferenceObject;
		}

		// Permission.EDIT is used only when both the stored value and the preference value are
		// null.
		return value == null ? Permission.EDIT : value;
	}

	public void setAssetNumber(Number value) {
		takeStoredValueForKey(value, "assetNumber");
	}

	/**
	 * Like every remaining attribute getter, this treats a null stored value as Permission.EDIT,
	 * so callers never receive null.
	 */
	public Number model() {
		Number value = (Number) storedValueForKey("model");
		return value == null ? Permission.EDIT : value;
	}

	public void setModel(Number value) {
		takeStoredValueForKey(value, "model");
	}

	public Number location() {
		Number value = (Number) storedValueForKey("location");
		return value == null ? Permission.EDIT : value;
	}

	public void setLocation(Number value) {
		takeStoredValueForKey(value, "location");
	}

	public Number room() {
		Number value = (Number) storedValueForKey("room");
		return value == null ? Permission.EDIT : value;
	}

	public void setRoom(Number value) {
		takeStoredValueForKey(value, "room");
	}

	public Number department() {
		Number value = (Number) storedValueForKey("department");
		return value == null ? Permission.EDIT : value;
	}

	public Number clients() {
		Number value = (Number) storedValueForKey("clients");
		return value == null ? Permission.EDIT : value;
	}

	public void setClients(Number value) {
		takeStoredValueForKey(value, "clients");
	}

	public Number isParent() {
		Number value = (Number) storedValueForKey("isParent");
		return value == null ? Permission.EDIT : value;
	}

	public void setIsParent(Number value) {
		takeStoredValueForKey(value, "isParent");
	}

	public void setDepartment(Number value) {
		takeStoredValueForKey(value, "department");
	}

	public Number assetstatus() {
		Number value = (Number) storedValueForKey("assetstatus");
		return value == null ? Permission.EDIT : value;
	}

	public void setAssetstatus(Number value) {
		takeStoredValueForKey(value, "assetstatus");
	}

	public Number serviceContract() {
		Number value = (Number) storedValueForKey("serviceContract");
		return value == null ? Permission.EDIT : value;
	}

	public void setServiceContract(Number value) {
		takeStoredValueForKey(value, "serviceContract");
	}

	public Number serialNumber() {
		Number value = (Number) storedValueForKey("serialNumber");
		return value == null ? Permission.EDIT : value;
	}

	public void setSerialNumber(Number value) {
		takeStoredValueForKey(value, "serialNumber");
	}

	public Number version() {
		Number value = (Number) storedValueForKey("version");
		return value == null ? Permission.EDIT : value;
	}

	public void setVersion(Number value) {
		takeStoredValueForKey(value, "version");
	}

	public Number networkAddress() {
		Number value = (Number) storedValueForKey("networkAddress");
		return value == null ? Permission.EDIT : value;
	}

	public void setNetworkAddress(Number value) {
		takeStoredValueForKey(value, "networkAddress");
	}

	public Number networkName() {
		Number value = (Number) storedValueForKey("networkName");
		return value == null ? Permission.EDIT : value;
	}

	public void setNetworkName(Number value) {
		takeStoredValueForKey(value, "networkName");
	}

	public Number macAddress() {
		Number value = (Number) storedValueForKey("macAddress");
		return value == null ? Permission.EDIT : value;
	}

	public void setMacAddress(Number value) {
		takeStoredValueForKey(value, "macAddress");
	}

	public Number purchaseorder() {
		Number value = (Number) storedValueForKey("purchaseorder");
		return value == null ? Permission.EDIT : value;
	}

	public void setPurchaseorder(Number value) {
		takeStoredValueForKey(value, "purchaseorder");
	}

	public Number purchaseDate() {
		Number value = (Number) storedValueForKey("purchaseDate");
		return value == null ? Permission.EDIT : value;
	}

	public void setPurchaseDate(Number value) {
		takeStoredValueForKey(value, "purchaseDate");
	}

	public Number warrantyType() {
		Number value = (Number) storedValueForKey("warrantyType");
		return value == null ? Permission.EDIT : value;
	}

	public void setWarrantyType(Number value) {
		takeStoredValueForKey(value, "warrantyType");
	}

	public Number auditDate() {
		Number value = (Number) storedValueForKey("auditDate");
		return value == null ? Permission.EDIT : value;
	}

	public void setAuditDate(Number value) {
		takeStoredValueForKey(value, "auditDate");
	}

	public Number notes() {
		Number value = (Number) storedValueForKey("notes");
		return value == null ? Permission.EDIT : value;
	}

	public void setNotes(Number value) {
		takeStoredValueForKey(value, "notes");
	}

	public NSArray preferences() {
		return (NSArray) storedValueForKey("preferences");
	}

	/**
	 * Always uses index 0 of preferences. An empty array makes objectAtIndex fail, and a null
	 * relationship causes a NullPointerException.
	 */
	public Preference preference() {
		return (Preference) preferences().objectAtIndex(0);
	}
}
