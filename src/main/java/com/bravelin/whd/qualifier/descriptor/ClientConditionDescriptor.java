/*
 * Builds the list of condition choices offered for filtering clients, following the same pattern
 * as the asset list. addWhdDescriptorsToArray appends descriptors in a fixed order. Company,
 * location and department choices appear only when the session has such records, and location and
 * department each bring an admin-contact flag with them. Custom-field conditions use the client
 * custom field accessor and storable value 0.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Session;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

public class ClientConditionDescriptor extends AbstractConditionDescriptor{
	
	public ClientConditionDescriptor(EOEditingContext ec, Session session, NSDictionary<String, String> translationDict){
		super(ec, session, translationDict);
	}
	
	//all of these storable popup values MUST BE UNIQUE
	public static final Integer CUSTOM_FIELD_CONDITION					= 0;
	/**
	 * Values run from 0 to 12 with none repeated, and 0 is reserved for custom fields through
	 * customFieldStorableId.
	 */
	public static final Integer CLIENT_CONDITION 						= 1;
	public static final Integer LOCATION_CONDITION 						= 2;
	public static final Integer LOCATION_ADMIN_CONDITION 				= 3;
	public static final Integer DEPARTMENT_CONDITION 					= 4;
	public static final Integer DEPARTMENT_ADMIN_CONDITION 				= 5;
	public static final Integer LDAP_CONNECTION_CONDITION 				= 6;
	public static final Integer NON_LDAP_CLIENT_CONDITION 				= 7;
	public static final Integer PHONE_CONDITION 						= 8;
	public static final Integer NOTES_CONDITION 						= 9;
	public static final Integer LOGGED_IN_CONDITION 					= 10;
	public static final Integer INACTIVE_CONDITION 						= 11;
	/**
	 * Added before location in the list even though its value is the highest.
	 */
	public static final Integer COMPANY_CONDITION						= 12;
	
	/**
	 * Appends descriptors in display order, with entity pick lists converted through
	 * MDSUtils.localInstancesOfObjects with _ec.
	 */
	@Override
	protected void addWhdDescriptorsToArray(NSArray<ConditionArgDescriptor> descriptors){

		// The key is null and the flag is false, with no custom field accessor or user, unlike the
		// asset list's client choice. The anonymous subclass only makes it the default choice.
		descriptors.add(new AbstractQueryConditionDescriptor.ClientConditionArgDescriptor(null, CLIENT_CONDITION, _session.aPreference(), _translationDict, false) {
			@Override
			public boolean isDefaultDescriptor() {
				return true;
			}
		});
		
		// Company is matched on the client's own "company" path, whereas assets go through
		// "location.company".
		if (_session.useCompanies() && !MDSUtils.isEmptyOrNullArray(_session.companyArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.company"), COMPANY_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.companyArray()), "companyName", "company", _translationDict));
		}
		
		// The location admin flag is offered only alongside location, and both need at least one
		// location.
		if (!MDSUtils.isEmptyOrNullArray(_session.locationArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.location"), LOCATION_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.locationArray()), "locationName", "location", _translationDict));
			descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("isLocationAdminContact", _translationDict.objectForKey("lbl.locationClientAdmin"), LOCATION_ADMIN_CONDITION, _translationDict, true));
		}
		
		// The department admin flag follows the same rule as location: both appear only when
		// departments are in use and some exist.
		if (_session.useDepartments() && !MDSUtils.isEmptyOrNullArray(_session.departmentArray())) {
			descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.department"), DEPARTMENT_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.departmentArray()), "name", "department", _translationDict));
			descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("isDepartmentAdminContact", _translationDict.objectForKey("lbl.departmentClientAdmin"), DEPARTMENT_ADMIN_CONDITION, _translationDict, true));
		}
		
		// The LDAP connection pick list is added without an emptiness check.
		descriptors.add(new AbstractQueryConditionDescriptor.EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.ldapConnection"), LDAP_CONNECTION_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.ldapConnectionArray()), "displayName", "ldapConnection", _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("phone", _translationDict.objectForKey("lbl.phone"), PHONE_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor("notes", _translationDict.objectForKey("lbl.notes"), NOTES_CONDITION, _translationDict));
		// The logged-in flag is read across the client's active sessions, marked as an array
		// property.
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("activeSessions[array].userIsLoggedIn", _translationDict.objectForKey("lbl.currentlyLoggedIn"), LOGGED_IN_CONDITION, _translationDict));
		descriptors.add(new AbstractQueryConditionDescriptor.BooleanIntegerDescriptor("inactive", _translationDict.objectForKey("lbl.inactive"), INACTIVE_CONDITION, _translationDict));
	}

	/**
	 * The asset list's client condition passes this same client accessor.
	 */
	@Override
	protected CustomFieldDefinitionAccessor customFieldDefinitionAccessor() {
		return _session.aPreference().customFieldDefinitionAccessors().clientDefsAccessor();
	}

	@Override
	protected Object customFieldStorableId() {
		return CUSTOM_FIELD_CONDITION;
	}
}
