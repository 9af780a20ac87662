/*
 * Builds the list of condition choices offered for filtering assets. Each entry pairs a translated
 * label and a unique integer storable value with an asset key path and a kind of comparison: text,
 * pick list of entities, yes/no, numeric or a nested choice. addWhdDescriptorsToArray fills a
 * given array in a fixed order, and some entries are added only when the session has companies,
 * locations or departments to offer. Custom-field conditions get the asset custom field accessor
 * and the storable value 0. The nested classes each group several date or history fields under one
 * top-level choice with its own inner list.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Session;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

public class AssetConditionDescriptor extends AbstractConditionDescriptor{
	
	/**
	 * The editing context, session and translation dictionary go to the superclass, and the
	 * methods below read them as _ec, _session and _translationDict.
	 */
	public AssetConditionDescriptor(EOEditingContext ec, Session session, NSDictionary<String, String> translationDict){
		super(ec, session, translationDict);
	}

	//all of these storable popup values MUST BE UNIQUE
	public static final Integer CUSTOM_FIELD_CONDITION 				= 0;
	/**
	 * 0 is taken by CUSTOM_FIELD_CONDITION, which customFieldStorableId returns, so built-in
	 * conditions start at 1; the values run from 0 to 24 with none repeated.
	 */
	public static final Integer ASSET_NO_CONDITION 					= 1;
	public static final Integer MANUFACTURER_CONDITION 				= 2;
	public static final Integer CLIENT_CONDITION 					= 3;
	public static final Integer MODEL_CONDITION 					= 4;
	public static final Integer ASSET_TYPE_CONDITION 				= 5;
	public static final Integer LOCATION_CONDITION 					= 6;
	public static final Integer DEPARTMENT_CONDITION 				= 7;
	public static final Integer IP_ADDRESS_CONDITION 				= 8;
	public static final Integer ROOM_CONDITION 						= 9;
	public static final Integer VERSION_CONDITION 					= 10;
	public static final Integer NETWORK_NAME_CONDITION 				= 11;
	public static final Integer SERIAL_NO_CONDITION 				= 12;
	public static final Integer MAC_ADDRESS_CONDITION 				= 13;
	public static final Integer STATUS_CONDITION 					= 14;
	public static final Integer RESERVATION_CONDITION 				= 15;
	public static final Integer ASSET_DATE_CONDITION 				= 16;
	public static final Integer DISCOVERY_CONNECTION_CONDITION 		= 17;
	public static final Integer RELATION_CONDITION 					= 18;
	public static final Integer MULTI_INSTALL_CONDITION 			= 19;
	public static final Integer PO_NUMBER_CONDITION 				= 20;
	public static final Integer SERVICE_CONTRACT_CONDITION 			= 21;
	public static final Integer NOTES_CONDITION						= 22;
	public static final Integer HISTORY_CONDITION					= 23;
	/**
	 * The order of the add calls below sets the list order, not these numbers: company is added
	 * before location even though its value is the highest.
	 */
	public static final Integer COMPANY_CONDITION					= 24;
	
	/**
	 * Appends one descriptor per condition. Entity pick lists pass the session's arrays through
	 * MDSUtils.localInstancesOfObjects with _ec before handing them on. Every label is looked up
	 * in _translationDict by an "lbl." key.
	 */
	@Override
	protected void addWhdDescriptorsToArray(NSArray<ConditionArgDescriptor> descriptors){
		// "assetNumber" is the key for the fetch qualifier, and "paddedAssetNumber" with width 50
		// is the key for the check made after fetching. The subclass makes this the default
		// choice.
		descriptors.add(new AssetNumberConditionDescriptor("assetNumber", "paddedAssetNumber", 50, _translationDict.objectForKey("lbl.assetNumber"), ASSET_NO_CONDITION, _translationDict));
		// In each entity descriptor the first string names the property shown for each choice and
		// the second is the path from the asset, so the manufacturer is matched through the
		// asset's model.
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.manufacturer"), MANUFACTURER_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.manufacturerArray()), "name", "model.manufacturer", _translationDict));
		// The key ends in the "[array]" marker that ConditionDescriptor defines as
		// ARRAY_PROPERTY_IDENTIFIER. This client choice also takes the client custom field
		// accessor and the current user, which the client list's own client descriptor does not.
		descriptors.add(new AbstractQueryConditionDescriptor.ClientConditionArgDescriptor("clients[array]", CLIENT_CONDITION, _session.aPreference(), _translationDict, true, _session.aPreference().customFieldDefinitionAccessors().clientDefsAccessor(), _session.currentUser()));
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.model"), MODEL_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.modelByManufacturerArray()), "fullModelName", "model", _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.assetType"), ASSET_TYPE_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.assetTypeArray()), "assetType", "model.assettype", _translationDict));
		
		// Company is offered only when the session uses companies and has at least one company. It
		// is reached through "location.company", the asset's location.
		if (_session.useCompanies() && !MDSUtils.isEmptyOrNullArray(_session.companyArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.company"), COMPANY_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.companyArray()), "companyName", "location.company", _translationDict));
		}
		
		// Room is free text on "room.roomName" and is added together with location only when at
		// least one location exists.
		if (!MDSUtils.isEmptyOrNullArray(_session.locationArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.location"), LOCATION_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.locationArray()), "locationName", "location", _translationDict));
			descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("room.roomName", _translationDict.objectForKey("lbl.room"), ROOM_CONDITION, _translationDict));
		}
		
		// Both conditions must hold: departments in use and a non-empty department array.
		if (_session.useDepartments() && !MDSUtils.isEmptyOrNullArray(_session.departmentArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.department"), DEPARTMENT_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.departmentArray()), "name", "department", _translationDict));
		}

		// These text comparisons run directly on plain asset keys, with no path.
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("networkAddress", _translationDict.objectForKey("lbl.ipAddress"), IP_ADDRESS_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("version", _translationDict.objectForKey("lbl.version"), VERSION_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("networkName", _translationDict.objectForKey("lbl.networkName"), NETWORK_NAME_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("serialNumber", _translationDict.objectForKey("lbl.serialNumber"), SERIAL_NO_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("macAddress", _translationDict.objectForKey("lbl.macAddress"), MAC_ADDRESS_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.status"), STATUS_CONDITION, MDSUtils.localInstancesOfObjects(_ec,_session.assetStatusArray()), "name", "assetstatus", _translationDict));		
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("reservable", _translationDict.objectForKey("lbl.reservable"), RESERVATION_CONDITION, _translationDict));
		// The relation flag on "isParent" is offered with parent and child labels and a trailing
		// false, unlike the plain yes/no form used for reservable and multi-install.
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("isParent", _translationDict.objectForKey("lbl.relation"), RELATION_CONDITION, _translationDict.objectForKey("lbl.parent"), _translationDict.objectForKey("lbl.child"), _translationDict, false));
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("isMultiInstall", _translationDict.objectForKey("lbl.multiInstall"), MULTI_INSTALL_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("serviceContract", _translationDict.objectForKey("lbl.serviceContract"), SERVICE_CONTRACT_CONDITION, _translationDict));
		// Discovery connection is added without an emptiness check, unlike company, location and
		// department.
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.discoveryConnection"),	DISCOVERY_CONNECTION_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.discoveryConnectionArray()), "displayName", "discoveryConnection", _translationDict));

		// Date comparisons are built with the current user's time zone provider.
		descriptors.add(new AssetDateConditionDescriptor(_translationDict, _session.currentUser().timeZoneProvider()));
		// The purchase order number is reached through the asset's PO item and its purchase order.
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("poItem.purchaseorder.purchaseOrderNumber", _translationDict.objectForKey("lbl.poNumber"), PO_NUMBER_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("notes", _translationDict.objectForKey("lbl.notes"), NOTES_CONDITION, _translationDict));
		
		// History adds one top-level choice, and its inner list is built in the nested class.
		descriptors.add(new AssetHistoryConditionDescriptor(_ec, _session, _translationDict));
	}

	/**
	 * Custom field conditions here use the asset definitions. The client list returns the client
	 * definitions instead.
	 */
	@Override
	protected CustomFieldDefinitionAccessor customFieldDefinitionAccessor() {
		return _session.aPreference().customFieldDefinitionAccessors().assetDefsAccessor();
	}

	/**
	 * Returns 0, which is why no built-in condition uses 0.
	 */
	@Override
	protected Object customFieldStorableId() {
		return CUSTOM_FIELD_CONDITION;
	}
	
	/**
	 * Behaves as a numeric string comparison and only marks itself as the default choice for a new
	 * condition.
	 */
	private class AssetNumberConditionDescriptor extends AbstractQueryConditionDescriptor.NumericStringComparisonDescriptor {	
		AssetNumberConditionDescriptor(String qualifierKey, String postFetchQualifierKey, int paddedValueWidth, String popupDisplayString, Object storablePopupValue, NSDictionary<String, String> translationDict) {
			super(qualifierKey, postFetchQualifierKey, paddedValueWidth, popupDisplayString, storablePopupValue, translationDict);
		}
		
		@Override
		public boolean isDefaultDescriptor() {
			return true;
		}

	}
	
	/**
	 * One "History" choice with value 23. Its inner list offers the action text and the tech, each
	 * read across the asset's history entries.
	 */
	static class AssetHistoryConditionDescriptor extends AbstractQueryConditionDescriptor.KeyDescriptor {		
		public AssetHistoryConditionDescriptor(EOEditingContext ec, Session session, NSDictionary<String, String> translationDict){
			// descriptorList must be static because it runs inside the super() call, before this
			// object exists, and Java allows no instance method calls there.
			super(translationDict.objectForKey("lbl.history"), HISTORY_CONDITION, null, null, descriptorList(ec, session, translationDict), translationDict);
		}

		/**
		 * These reuse 0 and 1, which the outer constants also use, so they identify entries only
		 * within this nested list.
		 */
		private static final Integer HISTORY_ACTION 		= 0;
		private static final Integer HISTORY_TECH			= 1;

		/**
		 * Builds a fresh mutable list on each call, so each descriptor instance gets its own.
		 */
		private static NSArray<? extends ConditionArgDescriptor> descriptorList(EOEditingContext ec, Session session, NSDictionary<String, String> translationDict) {
			NSArray<ConditionArgDescriptor> descriptors = new NSMutableArray<ConditionArgDescriptor>();
			descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("historyEntries[array].historyEntry", translationDict.objectForKey("lbl.action"), HISTORY_ACTION, translationDict));
			// The tech condition gets the editing context and session, unlike the text condition
			// above it.
			descriptors.add(new AbstractQueryConditionDescriptor.TechConditionDescriptor("historyEntries[array].tech", HISTORY_TECH, ec, session, translationDict));
			return descriptors;
		}
	}
	
	/**
	 * One "Date" choice with value 16, whose inner list compares one of four asset date fields.
	 */
	static class AssetDateConditionDescriptor extends AbstractQueryConditionDescriptor.KeyDescriptor {
		/**
		 * Ties each inner storable value, 0 to 3, to the asset key it compares.
		 */
		enum Type {
			PURCHASED (Integer.valueOf(0), 			"purchaseDate"), 
			UPDATED	  (Integer.valueOf(1), 			"lastUpdated"), 
			AUDITED	  (Integer.valueOf(2), 			"auditDate"),
			SERVICE_CONTRACT_EXT (Integer.valueOf(3), "contractExpiration");
			
			public Integer storableValue;
			public String assetKey;
			
			Type(Integer storableValue, String assetKey) {
				this.storableValue = storableValue;
				this.assetKey = assetKey;
			}
		}
		
		public AssetDateConditionDescriptor(NSDictionary<String, String> translationDict, TimeZoneProvider timeZoneProvider) {
			// Only the purchase date entry passes the trailing true. The other three use the
			// shorter constructor.
			super(translationDict.objectForKey("lbl.date"), AssetConditionDescriptor.ASSET_DATE_CONDITION, null, null, new NSArray<AbstractQueryConditionDescriptor.DateComparisonDescriptor>(
					new AbstractQueryConditionDescriptor.DateComparisonDescriptor[] {
						new AbstractQueryConditionDescriptor.DateComparisonDescriptor(Type.PURCHASED.assetKey, translationDict.objectForKey("lbl.purchased"), Type.PURCHASED.storableValue, null, null, translationDict, timeZoneProvider, true), 
						new AbstractQueryConditionDescriptor.DateComparisonDescriptor(Type.UPDATED.assetKey, translationDict.objectForKey("lbl.updated"), Type.UPDATED.storableValue, null, null, translationDict, timeZoneProvider), 
						new AbstractQueryConditionDescriptor.DateComparisonDescriptor(Type.AUDITED.assetKey, translationDict.objectForKey("lbl.audited"), Type.AUDITED.storableValue, null, null, translationDict, timeZoneProvider),
						new AbstractQueryConditionDescriptor.DateComparisonDescriptor(Type.SERVICE_CONTRACT_EXT.assetKey, translationDict.objectForKey("lbl.serviceContractExpiration"), Type.SERVICE_CONTRACT_EXT.storableValue, null, null, translationDict, timeZoneProvider)
					}), translationDict);
		}
	}
	
}
