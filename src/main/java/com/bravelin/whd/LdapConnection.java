package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ScheduleCalculator;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Stores the information needed to connect to an LDAP server
 * (such as Active Directory) and to sync its records into
 * Clients and Techs.
 * 
 * LdapConnections can be associated with zero to many
 * Clients or Techs or both.
 * 
 * <p>
 * <b>About the authenticationTypeId and clientAuthTypeId attributes:</b>
 * </p>
 * These map to the ANONYMOUS, SIMPLE, DIGEST_MD5, CRAM_MD5 and
 * CERTIFICATE constants below. ANONYMOUS maps to the "none"
 * authentication type; CERTIFICATE maps to "EXTERNAL".
 */
public class LdapConnection extends MDSGenericRecord {

	protected static Logger _logger = LoggerUtils.getLogger(LdapConnection.class);
	
	/**
	 * Flag indicating that an LdapConnection is using
	 * the default schema ("user" for Active Directory,
	 * "inetOrgPerson" otherwise).
	 */
	public final static int DEFAULT_SCHEMA = 1;
	/**
	 * Flag indicating that an LdapConnection is using
	 * a custom schema.
	 * Using this schema requires that attributes be
	 * specified for the various standard schema values
	 * actually used in creating/updating clients.
	 */
	public final static int CUSTOM_SCHEMA = 2;
	
	/**
	 * Stored ids for authenticationTypeId and clientAuthTypeId. Persisted rows depend on these
	 * numbers, and authenticationTypeForId maps them to JNDI strings.
	 */
	public final static int ANONYMOUS = 0;
	public final static int SIMPLE = 1;
	public final static int DIGEST_MD5 = 2;
	public final static int CRAM_MD5 = 3;
	public final static int CERTIFICATE = 4;
	
	/**
	 * LDAP Attribute must contain EMail address.
	 */
	public final static int SYNC_EMAIL = 3;
	/**
	 * LDAP Attribute must contain User Name.
	 */
	public final static int SYNC_USER_NAME = 2;
	/**
	 * LDAP Attribute must contain the authentication name.
	 */
	public final static int SYNC_AUTH_ATTR = 1;
	
	/**
	 * Hosted timeout maximum in seconds.
	 */
	public final static int MAX_HOSTED_TIMEOUT_SECONDS = 120;
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// Only objects inserted in this session start as new. Fetched objects keep the false
		// default.
		_isNew = true;
	}

	public void validateForSave() throws NSValidation.ValidationException {
		// Runs before the flag is cleared, so a validation failure in the superclass leaves isNew
		// true.
		super.validateForSave();
		// Cleared at validation, not after the commit. If the save fails later, the object already
		// reports isNew as false.
		_isNew = false;
		// Handle custom field persistence:
		NSDictionary changes = changesFromSnapshot(editingContext().committedSnapshotForObject(this));
		// The stored data was replaced since the last commit, for example through
		// setCustomFieldAttributes. It takes precedence over cached edits: the cache is discarded
		// and refilled from the stored data.
		if (changes.objectForKey("customFieldAttributes") != null) {
			_logger.debug("Custom field attributes were changed in the database snaphsot; updating custom field attributes to reflect...");
			_customFieldAttributesDict = new NSMutableDictionary();
			NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		} else if (_customFieldAttributesDict != null) {
			_logger.debug("Updating customFieldAttributes to reflect customFieldAttributesDict...");
			setCustomFieldAttributes(MDSDictionaryConverter.dataForSerializableObject(customFieldAttributesDict()));
			// Cause the equality test in customFieldAttributesDict to work:
			_customFieldAttributesSnapshot = customFieldAttributes();
		}
	}
	
	private boolean _isNew = false;
	
	public boolean isNew() {
		return _isNew;
	}
	
	public String certificate() {
		return (String)storedValueForKey("certificate");
	}
	
	public void setCertificate(String value) {
		takeStoredValueForKey(value, "certificate");
	}
	
	public boolean clientCreationDisabledBoolean() {
	    // Integer.equals matches only an Integer holding 1, so a stored Long or BigDecimal with
	    // value 1 reads as false. The same holds for every new Integer(...).equals check in this
	    // class.
	    return new Integer(1).equals(clientCreationDisabled());
	}
	
	public void setClientCreationDisabledBoolean(boolean value) {
	    takeStoredValueForKey(new Integer(value ? 1 : 0), "clientCreationDisabled");
	}
	
	public Number clientCreationDisabled() {
	    Number value = (Number)storedValueForKey("clientCreationDisabled");
	    if (value == null) {
	        // A missing value reads as 0, so client creation stays enabled unless it is explicitly
	        // disabled.
	        value = new Integer(0);
	    }
	    return value;
	}
	
	public void setClientCreationDisabled(Number value) {
		takeStoredValueForKey(value, "clientCreationDisabled");
	}

	public Number useFixedLocation() {
		return (Number)storedValueForKey("useFixedLocation");
	}
	
	public void setUseFixedLocation(Number value) {
		takeStoredValueForKey(value, "useFixedLocation");
	}
	
	public boolean isFixedLocation() {
		return new Integer(1).equals(useFixedLocation());
	}
	
	public void setIsFixedLocation(boolean value) {
		setUseFixedLocation(new Integer(value ? 1 : 0));
	}
	
	public Number useFixedCompany() {
		return (Number)storedValueForKey("useFixedCompany");
	}
	
	public void setUseFixedCompany(Number value) {
		takeStoredValueForKey(value, "useFixedCompany");
	}
	
	public boolean isFixedCompany() {
		return new Integer(1).equals(useFixedCompany());
	}
	
	public void setIsFixedCompany(boolean value) {
		setUseFixedCompany(new Integer(value ? 1 : 0));
	}
	
	public boolean isFixedDepartment() {
		return new Integer(1).equals(useFixedDepartment());
	}
	
	public void setIsFixedDepartment(boolean value) {
		setUseFixedDepartment(new Integer(value ? 1 : 0));
	}
	
	public Number useFixedDepartment() {
		return (Number)storedValueForKey("useFixedDepartment");
	}
	
	public void setUseFixedDepartment(Number value) {
		takeStoredValueForKey(value, "useFixedDepartment");
	}
	
	public Location fixedLocation() {
		return (Location)storedValueForKey("fixedLocation");
	}
	
	public void setFixedLocation(Location value) {
		takeStoredValueForKey(value, "fixedLocation");	
	}
	
	public Company fixedCompany() {
		return (Company)storedValueForKey("fixedCompany");
	}
	
	public void setFixedCompany(Company value) {
		takeStoredValueForKey(value, "fixedCompany");
	}
	
	public Department fixedDepartment() {
		return (Department)storedValueForKey("fixedDepartment");
	}
	
	public void setFixedDepartment(Department value) {
		takeStoredValueForKey(value, "fixedDepartment");
	}
	
	public Number leaveDeletedClients() {
		// A missing value reads as 0, which leaveDeletedClientsActionString maps to deleting the
		// client.
		return storedValueForKey("leaveDeletedClients") == null ? new Integer(0) : (Number)storedValueForKey("leaveDeletedClients");
	}
	
	public void setLeaveDeletedClients(Number value) {
		takeStoredValueForKey(value, "leaveDeletedClients"); 
	}
	
	public String leaveDeletedClientsActionString() {
		// This initial value is always overwritten. 0 and any unknown value give "Delete Client",
		// 1 gives "No Action", and 2 gives "Mark Client Inactive".
		String retval = "No Action";
		switch(leaveDeletedClients().intValue()) {
		case 0:
			retval = "Delete Client";
			break;
		case 1:
			retval =  "No Action";
			break;
		case 2:
			retval = "Mark Client Inactive";
			break;
		default:
			retval = "Delete Client";
		}
		return retval;
	}
	
	/**
	 * Indicates whether blank values from LDAP should be
	 * ignored during sync. Defaults to false.
	 */
	public boolean ignoreBlankValuesBoolean() {
	    return new Integer(1).equals(ignoreBlankValues());
	}
	
	public Number ignoreBlankValues() {
	    Number value = (Number)storedValueForKey("ignoreBlankValues");
	    if (value == null) {
	        value = new Integer(0);
	    }
	    return value;
	}
	public void setIgnoreBlankValues(Number value) {
	    takeStoredValueForKey(value, "ignoreBlankValues");
	}
	
	/**
	 * Stores configured timeout seconds to use when 
	 * running ldap commands. Defaults to 20 (seconds) if no value
	 * or a value below 1 is set. In a hosted environment the value
	 * is limited to MAX_HOSTED_TIMEOUT_SECONDS.
	 */
	public Number timeoutSeconds() {
	    // Null, 0 and -5 all give 20. The hosted cap is applied after this default: a stored 300
	    // becomes 120 when hosted and stays 300 otherwise.
	    Number value = (Number)storedValueForKey("timeoutSeconds");
	    if (value == null) {
	        value = new Integer(20);
	    } 
	    if (value.intValue() < 1) {
	        value = new Integer(20);
	    }
        if (AppProperties.isHosted() && value.intValue() > MAX_HOSTED_TIMEOUT_SECONDS) {
            value = new Integer(MAX_HOSTED_TIMEOUT_SECONDS);
        }
	    return value;
	}
	public void setTimeoutSeconds(Number value) {
	    takeStoredValueForKey(value, "timeoutSeconds");
	}
	
    public static NSArray activeLdapConnectionsForSubscriber(EOEditingContext ec, Subscriber subscriber) {
        // Locks the target context first, then the subscriber's own context. The nested finally
        // blocks release them in reverse order even if the fetch throws.
        ec.lock();
        try {
            subscriber.editingContext().lock();
            try {
                // The fetch binding must belong to ec, so the subscriber is brought into ec while
                // both contexts are locked.
                Subscriber localSubscriber = MDSUtils.localInstanceOfObject(ec, subscriber);
                return EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "LdapConnection", "activeConnections", new NSDictionary(localSubscriber, "subscriber"));
            } finally {
                subscriber.editingContext().unlock();
            }
        } finally {
            ec.unlock();
        }
    }
    
    /**
     * Normalized and combined host and baseDN per
     * MDSUtils.normalizedString().
     */
    public String normalizedBaseDN() {
        // Both parts are normalized, then joined as "host:baseDN". Two connections give the same
        // result only when both parts match after normalization.
        return MDSUtils.normalizedString(host()) + ":" + MDSUtils.normalizedString(baseDN());
    }
    
    public NSArray synchronizedClients() {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this, "ldapConnection");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Client", "ClientsForLdapConnection", bindings);
    }
    
    public NSArray synchronizedTechs() {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this, "ldapConnection");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Tech", "TechsForLdapConnection", bindings);
    }

    /**
     * Does the check specifically of the various scenarios required for 
     * valid user name mappings. If <code>useFullNameAttribute</code> is TRUE, 
     * we must have a <code>fullNameAttribute</code>; if <code>useFullNameAttribute</code> 
     * is FALSE, we must have a <code>firstNameAttribute</code> and a <code>lastNameAttribute</code>. If
     * this connection is using the Default Schema, everything is ok.
     */
    private boolean isUserNameAttributeSettingValid() {
        boolean valid = false;
        // The default schema returns fixed "givenName" and "sn" and never uses the full-name
        // attribute, so there is nothing to check.
        if (!isCustomSchema()) {
            // DEFAULT_SCHEMA.
            valid = true;
        } else {
            if (useFullNameAttributeBoolean()) {
                if (!MDSUtils.isEmptyOrNullString(fullNameAttribute())) {
                    valid = true;
                }
            } else {
                if (!MDSUtils.isEmptyOrNullString(firstNameAttribute()) && !MDSUtils.isEmptyOrNullString(lastNameAttribute())) {
                    valid = true;
                }
            }
        }
        return valid;
    }
    
	/**
	 * Ensures that attributes required for account creation are provided. Throws
	 * an MDSLdapSchemaException if a required attribute is not provided.
	 * @throws MDSLdapClient.MDSLdapSchemaException
	 */
	public void verifyRequiredAttributesProvided() throws MDSLdapClient.MDSLdapSchemaException {
	    // With creation disabled, only the sync key attribute is checked, and only for a custom
	    // schema, because the default schema always supplies login and e-mail attributes.
	    // SYNC_AUTH_ATTR is not checked here.
	    if (clientCreationDisabledBoolean() == true) {
	        /* Client creation disabled. Only the attribute selected
	         * as the sync key is required.
	         */
	        if (isCustomSchema()) {
	            if (new Integer(SYNC_EMAIL).equals(syncKey()) && MDSUtils.isEmptyOrNullString(emailAttribute())) {
	                throw new MDSLdapClient.MDSLdapSchemaException("E-mail attribute mapping must be provided because it has been selected as the Sync Key.");
	            } else if (new Integer(SYNC_USER_NAME).equals(syncKey()) && MDSUtils.isEmptyOrNullString(loginAttribute())) {
	                throw new MDSLdapClient.MDSLdapSchemaException("Username attribute mapping must be provided because it has been selected as the Sync Key.");
	            }
	        }
	    } else { // Client creation enabled!
	        /* Username, name and email attributes are required
	         * to create clients:
	         */
	        if (MDSUtils.isEmptyOrNullString(loginAttribute()) 
	                || !isUserNameAttributeSettingValid() 
	                || MDSUtils.isEmptyOrNullString(emailAttribute())) {
	            // Reached when the login, name or e-mail mapping is missing. For the default
	            // schema, all three have built-in values.
	            String message;
	            if (isCustomSchema()) {
	                message = "Username, Name, and E-Mail attribute mappings must be provided.";
	            } else {
	                message = "Username attribute mapping must be provided.";
	            }
	            throw new MDSLdapClient.MDSLdapSchemaException(message);
	        }
	    }
	}
	
	/**
	 * Returns a human-readable description of this connection.
	 */
	public String displayName() {
	    String displayName = "";
	    if (!MDSUtils.isEmptyOrNullString(friendlyName())) {
	        displayName = friendlyName();
	    } else {
	        String host = "", baseDN = "";
	        if (MDSUtils.isEmptyOrNullString(host())) {
	            host = "[No host]";
	        } else {
	            host = host();
	        }
	        if (MDSUtils.isEmptyOrNullString(baseDN())) {
	            baseDN = "[No base DN]";
	        } else {
	            baseDN = baseDN();
	        }
	        // For example, host "dirhost" with no base DN gives "dirhost: [No base DN]".
	        displayName = host + ": " + baseDN;
	    }
	    return displayName;
	}
	
	/**
	 * Names of all of the needful attributes to populate a client record (including
	 * custom field attributes.)
	 */
	public NSArray attributesToRetrieve() {
        // The list is not de-duplicated. An attribute mapped to two roles, such as login and
        // authentication, appears twice.
        NSMutableArray attrNames = new NSMutableArray();
        if (!MDSUtils.isEmptyOrNullString(loginAttribute())) {
            attrNames.addObject(loginAttribute());
        }
        if (!MDSUtils.isEmptyOrNullString(authenticationAttribute())) {
            attrNames.addObject(authenticationAttribute());
        }
        if (useFullNameAttributeBoolean()) {
            if (!MDSUtils.isEmptyOrNullString(fullNameAttribute())) {
                attrNames.addObject(fullNameAttribute());
            }
        } else {
            if (!MDSUtils.isEmptyOrNullString(firstNameAttribute())) {
                attrNames.addObject(firstNameAttribute());
            }
            if (!MDSUtils.isEmptyOrNullString(lastNameAttribute())) {
                attrNames.addObject(lastNameAttribute());
            }
        }
        if (!MDSUtils.isEmptyOrNullString(emailAttribute())) {
            attrNames.addObject(emailAttribute());
        }
        if (!MDSUtils.isEmptyOrNullString(secondaryEmailAttribute())) {
            attrNames.addObject(secondaryEmailAttribute());
        }
        if (!MDSUtils.isEmptyOrNullString(phoneAttribute())) {
            attrNames.addObject(phoneAttribute());
        }
        if (!MDSUtils.isEmptyOrNullString(phone2Attribute())) {
            attrNames.addObject(phone2Attribute());
        }
        // Location is not gated by a subscriber preference. Only the fixed-location flag
        // suppresses it.
        if (!isFixedLocation() && !MDSUtils.isEmptyOrNullString(locationAttribute())) {
            attrNames.addObject(locationAttribute());
        }
        // Department, room and company attributes are requested only when the subscriber's
        // preference enables that feature.
        if (subscriber().preference().useDepartmentsBoolean()) {
            if (!isFixedDepartment() && !MDSUtils.isEmptyOrNullString(departmentAttribute())) {
                attrNames.addObject(departmentAttribute());
            }
        }
        if (subscriber().preference().useRoomsBoolean()) {
            if (!MDSUtils.isEmptyOrNullString(roomAttribute())) {
                attrNames.addObject(roomAttribute());
            }
        }
        if (subscriber().preference().useCompaniesBoolean()) {
            if (!isFixedCompany() && !MDSUtils.isEmptyOrNullString(companyAttribute())) {
                attrNames.addObject(companyAttribute());
            }
        }
        NSDictionary customFieldsDict = filteredCustomFieldAttributes();
        // These are the mapped LDAP attribute names. Their order follows the dictionary and is not
        // fixed.
        attrNames.addObjectsFromArray(customFieldsDict.allValues());
        return attrNames;
	}
	
	// CustomField support
	
	// The deserialized dictionary is cached here and serialized back
	// into the customFieldAttributes field in validateForSave; the
	// snapshot tells whether the stored data has changed since.

	private transient NSMutableDictionary _customFieldAttributesDict = null;
	private transient NSData _customFieldAttributesSnapshot = null;
	
	/**
	 * Rebuilds the cache when none exists yet or when the stored data no longer equals the
	 * snapshot from the last rebuild or save. The rebuilt dictionary holds the stored entries
	 * alone.
	 */
	public NSMutableDictionary customFieldAttributesDict() {
		if (_customFieldAttributesDict == null || (customFieldAttributes() != null && !customFieldAttributes().equals(_customFieldAttributesSnapshot))) {
			_logger.debug("Creating new customFieldAttributesDict() [_customFieldAttributesDict = null? " + (_customFieldAttributesDict == null) + ", _customFieldAttributesSnapshot == null? " + (_customFieldAttributesSnapshot == null) + "]...");
			// Taken before filling so the next access compares against the data this rebuild came
			// from.
			_customFieldAttributesSnapshot = customFieldAttributes();
			_customFieldAttributesDict = new NSMutableDictionary();
			NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(customFieldAttributes());
			_customFieldAttributesDict.addEntriesFromDictionary(dictFromDb);
		}
		// Called on every access, not only on rebuild, because callers may change the returned
		// dictionary directly. Marking the object as changing makes the editing context save it,
		// and validateForSave then writes the dictionary back.
		willChange();
		return _customFieldAttributesDict;
	}
	
	public NSData customFieldAttributes() {
		return (NSData)storedValueForKey("customFieldAttributes");
	}
	
	public void setCustomFieldAttributes(NSData value) {
		takeStoredValueForKey(value, "customFieldAttributes");
	}
	
	/**
	 * Available custom field definitions 
	 * associated with the preference.
	 */
	public NSArray customFieldDefinitions() {
		return preference().customFieldDefinitionAccessors().clientDefsAccessor().definitions();
	}
	
	/**
	 * Only retains custom field values that match defined
	 * custom fields. This addresses the possibility that we
	 * are no longer tracking LDAP values for a given client
	 * custom field, and thus if we persist the current dictionary
	 * we might have extraenous LDAP fields lying around.
	 */
	public NSDictionary filteredCustomFieldAttributes() {
		NSMutableDictionary filteredDict = new NSMutableDictionary();
		NSDictionary dict = customFieldAttributesDict();
		NSArray defs = customFieldDefinitions();
		// Iterates the current definitions, not the cached keys. Entries for removed definitions
		// drop out, and definitions with no mapping are skipped.
		Enumeration objEnum = defs.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomFieldDefinition def = (CustomFieldDefinition)objEnum.nextElement();
			// Keys are definition ids as strings, so id 7 is looked up as "7". Values are LDAP
			// attribute names.
			String key = def.id().toString();
			String attribute = (String)dict.objectForKey(key);
			if (attribute != null) {
				filteredDict.setObjectForKey(attribute, key);
			}
		}
		return filteredDict;
	}
	
	public String groupDN() {
		return (String)storedValueForKey("groupDN");
	}
	
	public void setGroupDN(String value) {
		takeStoredValueForKey(value, "groupDN");
	}
	
	public String searchFilter() {
		return (String)storedValueForKey("searchFilter");
	}
	
	public void setSearchFilter(String value) {
		takeStoredValueForKey(value, "searchFilter");
	}
	
	public boolean isAuthenticationAttributeEqualToDN() {
	    boolean isEqual = false;
	    String attr = authenticationAttribute();
	    // A null, empty or "dn" (any case) attribute means client principals are built from the
	    // relative DN plus the base DN.
	    if (MDSUtils.isEmptyOrNullString(attr) || "dn".equalsIgnoreCase(attr)) {
	        isEqual = true;
	    }
	    return isEqual;
	}
	
	/**
	 * If the <code>authenticationAttribute</code> is empty or "dn",
	 * the relative DN is completed with the base DN, giving
	 * [relative DN],[baseDN]; otherwise the relative DN is
	 * returned unchanged.
	 */
	public String securityPrincipalForClientRDN(String rdn) {
	    String securityPrincipal = rdn;
	    if (isAuthenticationAttributeEqualToDN()) {
	        // For example, rdn "cn=jdoe" with base DN "ou=people,dc=corp" gives
	        // "cn=jdoe,ou=people,dc=corp".
	        securityPrincipal = securityPrincipal + "," + baseDN();
	    }
	    return securityPrincipal;
	}
	
	public String clientRDNAttribute() {
	    // With DN-style authentication, the RDN is read from "relativeDistinguishedName".
	    // Otherwise it is read from the configured authentication attribute.
	    return isAuthenticationAttributeEqualToDN() ? "relativeDistinguishedName" : authenticationAttribute();
	}
	
	public String authenticationAttribute() {
		return (String)storedValueForKey("authenticationAttribute");
	}
	
 	public void setAuthenticationAttribute(String value) {
		takeStoredValueForKey(value, "authenticationAttribute");
	}

 	/**
 	 * Indicates whether unmapped attributes should
 	 * be cleared. Defaults to false.
 	 */
 	public boolean clearUnmappedAttributesBoolean() {
 	    return new Integer(1).equals(clearUnmappedAttributes());
 	}
 	
 	public Number clearUnmappedAttributes() {
 	    Number value = (Number)storedValueForKey("clearUnmappedAttributes");
 	    if (value == null) {
 	        value = new Integer(0);
 	    }
 	    return value;
 	}
 	public void setClearUnmappedAttributes(Number value) {
 	    takeStoredValueForKey(value, "clearUnmappedAttributes");
 	}
	
	public Number useSsl() {
		return (Number)storedValueForKey("useSsl");
	}
	
	/**
	 * This value is used in constructing the connection url.
	 * Setting this to 1 means that the connection is over SSL.
	 * @param value
	 */
	public void setUseSsl(Number value) {
		takeStoredValueForKey(value, "useSsl");
	}
	
	public Number clientAuthTypeId() {
	    Number value = (Number)storedValueForKey("clientAuthTypeId");
	    if (value == null) {
	        value = new Integer(SIMPLE);
	    }
		return value;
	}
	
	public void setClientAuthTypeId(Number value) {
		takeStoredValueForKey(value, "clientAuthTypeId");
	}
	
	public Number authenticationTypeId() {
	    Number value = (Number)storedValueForKey("authenticationTypeId");
	    if (value == null) {
	        value = new Integer(ANONYMOUS);
	    }
		return value;
	}
	
	public void setAuthenticationTypeId(Number value) {
		takeStoredValueForKey(value, "authenticationTypeId");
	}

	public String friendlyName() {
		return (String)storedValueForKey("friendlyName");
	}
	
	public void setFriendlyName(String friendlyName) {
		takeStoredValueForKey(friendlyName, "friendlyName");
	}
	
	public NSTimestamp lastSyncDate() {
		return (NSTimestamp)storedValueForKey("lastSyncDate");
	}
	
	public void setLastSyncDate(NSTimestamp value) {
		takeStoredValueForKey(value, "lastSyncDate");
	}
	
	/**
	 * Note: returns whether auto-sync is enabled with either rules-based auto 
	 * sync or auto-sync interval 
	 * (i.e., whether <code>useAutoSyncInterval</code> is set or not.)
	 */
	public boolean isAutoSyncEnabled() {
	    boolean isEnabled = false;
	    // In interval mode, a missing interval reads as 60, so it counts as enabled. In days mode,
	    // enabled means any day flag is set.
	    if (new Integer(1).equals(useAutoSyncInterval())) {
	        if (autoSyncInterval().intValue() > 0) {
	            isEnabled = true;
	        }
	    } else {
	        if (autoSyncDaysFlags() != null && !new Integer(0).equals(autoSyncDaysFlags())) {
	            isEnabled = true;
	        }
	    }
	    return isEnabled;
	}
	
	/**
	 * Whether a sync is due, based on either the auto-sync interval
	 * or the auto-sync days and minute of day, and the last sync date.
	 */
	public boolean isDueForSync() {
	    boolean isDue;
	        if (new Integer(1).equals(useAutoSyncInterval())) {
	            isDue = ScheduleCalculator.isTriggerDue(autoSyncInterval(), lastSyncDate());
	        } else {
	            // Day-and-minute schedules are evaluated in the subscriber's default business time
	            // zone, so the same stored minute of day fires at different absolute times for
	            // different subscribers.
	            isDue = ScheduleCalculator.isTriggerDue(autoSyncDaysFlags(), autoSyncMinuteOfDay(), lastSyncDate(), subscriber().preference().defaultBusinessZone().timeZoneObject());
	        }
	    return isDue;
	}
	
	/**
	 * Bit flags for the days on which auto-sync runs.
	 */
	public Number autoSyncDaysFlags() {
	    return (Number)storedValueForKey("autoSyncDaysFlags");
	}
	public void setAutoSyncDaysFlags(Number value) {
	    takeStoredValueForKey(value, "autoSyncDaysFlags");
	}
	
	/**
	 * Tracks number of times this connection has timed out
	 * during the daemon run.
	 */
	public Number daemonTimeoutCounter() {
	    Number value = (Number)storedValueForKey("daemonTimeoutCounter");
	    if (value == null) {
	        value = new Integer(0);
	    }
	    return value;
	}
	public void setDaemonTimeoutCounter(Number value) {
	    takeStoredValueForKey(value, "daemonTimeoutCounter");
	}
	
	public boolean detectSchemaBoolean() {
	    return new Integer(1).equals(detectSchema());
	}
	public void setDetectSchemaBoolean(boolean value) {
	    setDetectSchema(new Integer(value ? 1 : 0));
	}
	public Number detectSchema() {
	    return (Number)storedValueForKey("detectSchema");
	}
	public void setDetectSchema(Number value) {
	    takeStoredValueForKey(value, "detectSchema");
	}
	
	public Number useAutoSyncInterval() {
	    Number value = (Number)storedValueForKey("useAutoSyncInterval");
	    if (value == null) {
	        value = new Integer(0);
	    }
	    return value;
	}
	public void setUseAutoSyncInterval(Number value) {
	    takeStoredValueForKey(value, "useAutoSyncInterval");
	}
	
	/**
	 * Number of minutes to elapse between auto-syncing.
	 */
	public Number autoSyncInterval() {
	    Number value = (Number)storedValueForKey("autoSyncInterval");
	    if (value == null) {
	        // A missing interval reads as 60 minutes, which isAutoSyncEnabled treats as enabled in
	        // interval mode.
	        value = new Integer(60);
	    }
	    return value;
	}
	public void setAutoSyncInterval(Number value) {
	    takeStoredValueForKey(value, "autoSyncInterval");
	}
	
	/**
	 * Minute of day to begin auto-sync.
	 */
	public Number autoSyncMinuteOfDay() {
	    return (Number)storedValueForKey("autoSyncMinuteOfDay");
	}
	public void setAutoSyncMinuteOfDay(Number value) {
	    takeStoredValueForKey(value, "autoSyncMinuteOfDay");
	}

	public boolean syncLocationsBoolean() {
		return new Integer(1).equals(syncLocations());
	}
	
	public void setSyncLocationsBoolean(boolean value) {
		setSyncLocations(new Integer(value ? 1 : 0));
	}
	
	public Number syncLocations() {
		return (Number)storedValueForKey("syncLocations");
	}
	
	public void setSyncLocations(Number value) {
		takeStoredValueForKey(value, "syncLocations");
	}

	public boolean syncCompaniesBoolean() {
		return new Integer(1).equals(syncCompanies());
	}
	
	public void setSyncCompaniesBoolean(boolean value) {
		setSyncCompanies(new Integer(value ? 1 : 0));
	}
	
	public Number syncCompanies() {
		return (Number)storedValueForKey("syncCompanies");
	}
	
	public void setSyncCompanies(Number value) {
		takeStoredValueForKey(value, "syncCompanies");
	}
	
	public boolean syncDepartmentsBoolean() {
		return new Integer(1).equals(syncDepartments());
	}
	
	public void setSyncDepartmentsBoolean(boolean value) {
		setSyncDepartments(new Integer(value ? 1 : 0));
	}
	
	public Number syncDepartments() {
		return (Number)storedValueForKey("syncDepartments");
	}
	
	public void setSyncDepartments(Number value) {
		takeStoredValueForKey(value, "syncDepartments");
	}

	public boolean syncRoomsBoolean() {
		return new Integer(1).equals(syncRooms());
	}
	
	public void setSyncRoomsBoolean(boolean value) {
		setSyncRooms(new Integer(value ? 1 : 0));
	}
	
	public Number syncRooms() {
		return (Number)storedValueForKey("syncRooms");
	}
	
	public void setSyncRooms(Number value) {
		takeStoredValueForKey(value, "syncRooms");
	}
	
	/**
	 * Name of the LDAP schema used by this connection.
	 * 
	 * @return {@link #customSchemaName()} for a custom schema,
	 * otherwise "user" for Active Directory or "inetOrgPerson".
	 */
	public String schemaName() {
	    String name = "";
	    if (isCustomSchema()) {
	        // May be null when a custom schema has no name stored.
	        name = customSchemaName();
	    } else if (isActiveDirectoryBoolean()) {
	        name = "user";
	    } else {
	        name = "inetOrgPerson";
	    }
	    return name;
	}
	
	public void setIsSubtreeScopeBoolean(boolean value) {
		setIsSubtreeScope(new Integer(value ? 1 : 0));
	}
	
	public boolean isSubtreeScopeBoolean() {
		return new Integer(1).equals(isSubtreeScope());
	}
	
	/**
	 * Whether LDAP queries should be directed against the
	 * subtree or onelevel of the connection DN. Defaults to
	 * true ("1").
	 */
	public Number isSubtreeScope() {
		Number value = (Number)storedValueForKey("isSubtreeScope");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	
	public void setIsSubtreeScope(Number value) {
		takeStoredValueForKey(value, "isSubtreeScope");
	}
	
	/**
	 * Determines if this LdapConnection uses the default
	 * LDAP schema (DEFAULT_SCHEMA), or a custom
	 * LDAP schema (CUSTOM_SCHEMA.)
	 */
	public boolean isCustomSchema() {
		return new Integer(CUSTOM_SCHEMA).equals(schemaId());
	}
	
	/**
     * The name of this connection's schema, if it uses 
     * CUSTOM_SCHEMA. 
     */
	public String customSchemaName() {
	    return (String)storedValueForKey("customSchemaName");
	}
	public void setCustomSchemaName(String value) {
	    takeStoredValueForKey(value, "customSchemaName");
	}
	
	/**
	 * Whether this connection uses the default LDAP schema
	 * (DEFAULT_SCHEMA), or a custom LDAP schema (CUSTOM_SCHEMA.)
	 * The ids belong to those values, respectively.
	 */
	public Number schemaId() {
		return (Number)storedValueForKey("schemaId");
	}
	
	public void setSchemaId(Number schemaId) {
		takeStoredValueForKey(schemaId, "schemaId");
	}
	
	/**
	 * Is this connection marked as active? Used to disable/enable connections
	 * generally. Inactive connections are only flagged as deleted and
	 * stay in the database.
	 */
	public boolean isActiveConnection() {
		// A missing value reads as 0, so such a connection is active. Any nonzero value means
		// inactive. intValue makes this independent of the Number subclass.
		return deleted().intValue() == 0;
	}
	
	public void setIsActiveConnection(boolean active) {
		setDeleted(new Integer(active ? 0 : 1));
	}
	
	/**
	 * Assembles a properties dictionary for connecting
	 * to the indicated LDAP server.
	 * @throws MDSLdapClient.MDSLdapConnectionException 
	 */
	public NSDictionary connectionDictionary() throws MDSLdapClient.MDSLdapConnectionException {
		NSMutableDictionary dict = new NSMutableDictionary();
		
		// These entries are fixed. The stored authentication type, scope and timeout are not
		// reflected here. Callers in this class read only serverUrl, username and password.
		dict.setObjectForKey("Simple", "authenticationMethod");
		dict.setObjectForKey("com.sun.jndi.ldap.LdapCtxFactory", "initialContextFactory");
		dict.setObjectForKey("com.brimemex.jndiadaptor.LDAPPlugIn", "plugInClassName");
		dict.setObjectForKey("Subtree", "scope");
		dict.setObjectForKey("3600", "timeout");
		// Comes through mgrPasswordDES, so the dictionary holds the decrypted value. Missing
		// credentials become empty strings.
		String username = mgrUserName();
		String password = mgrPasswordDES();
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}
		dict.setObjectForKey(username, "username");
		dict.setObjectForKey(password, "password");
		// url() throws when the host or base DN is blank, so building this dictionary fails the
		// same way.
		dict.setObjectForKey(url(), "serverUrl");
		return dict;
	}

	/**
	 * Derived from clientAuthTypeId - what java auth type does
	 * the stored client authentication id point to?
	 */
	public String clientAuthType() {
	    return authenticationTypeForId(clientAuthTypeId());
	}
	
	/**
	 * Derived from authenticationTypeId - what java auth type does
	 * the stored authentication id point to?
	 */
	public String authenticationType() {
	    return authenticationTypeForId(authenticationTypeId());
	}
	
	public String authenticationTypeForId(Number authenticationTypeId) {
	    // Null falls back to SIMPLE, and so does any unknown id. Note that the getters default
	    // differently: authenticationTypeId to ANONYMOUS, clientAuthTypeId to SIMPLE.
	    if (authenticationTypeId == null) {
	        authenticationTypeId = new Integer(SIMPLE);
	    }
	    String type;
		// The results are JNDI security authentication values: "none" and "simple" for the basic
		// modes, SASL mechanism names for the rest.
		switch (authenticationTypeId.intValue()) {
		case SIMPLE:
			type = "simple";
			break;
		case ANONYMOUS:
			type = "none";
			break;
		case DIGEST_MD5:
			type = "DIGEST-MD5";
			break;
		case CRAM_MD5:
			type = "CRAM-MD5";
			break;
		case CERTIFICATE:
			type = "EXTERNAL";
			break;
		default:
			type = "simple";
		}
		return type;
	}
	
	/**
	 * Generates an MDSLdapClient for an arbitrary principal
	 * and password.
	 * @param userPrincipal
	 * @param password
	 * @param authenticationType
	 * @param timeout
	 * @throws MDSLdapClient.MDSLdapConnectionException
	 */
	public MDSLdapClient ldapClientForPrincipalAndPassword(String userPrincipal, String password, String authenticationType, int timeout) throws MDSLdapClient.MDSLdapConnectionException {
		// SSL is on only when useSsl is exactly Integer 1. The server url comes from
		// connectionDictionary, so a blank host or base DN throws before any client is created.
		return new MDSLdapClient(timeout, userPrincipal, password, certificate(), (String)connectionDictionary().objectForKey("serverUrl"), host(), port(), groupDN(), searchFilter(), new Integer(1).equals(useSsl()), authenticationType, isActiveDirectoryBoolean());
	}

	/**
	 * Generates an MDSLdapClient for this LdapConnection, based on stored
	 * username and password (if required). Callers should handle the
	 * MDSLdapConnectionExceptions it can throw.
	 * @return an MDSLdapClient object for this LdapConnection.
	 * @throws MDSLdapClient.MDSLdapConnectionException
	 */
	public MDSLdapClient ldapClient() throws MDSLdapClient.MDSLdapConnectionException {
		// Each connectionDictionary call rebuilds the whole dictionary, including the url and the
		// decrypted password. Binds with the manager credentials, the authenticationTypeId
		// mechanism and the capped timeoutSeconds.
		return ldapClientForPrincipalAndPassword((String)connectionDictionary().objectForKey("username"), (String)connectionDictionary().objectForKey("password"), authenticationType(), timeoutSeconds().intValue());
	}
	
	/**
	 * Performs a simple connection with the connection dictionary and, if it is successful,
	 * returns normally. If it's unsuccessful, an MDSLdapConnectionException is thrown.
	 * @throws MDSLdapClient.MDSLdapConnectionException
	 */
	public void assertConnection() throws MDSLdapClient.MDSLdapConnectionException {
		_logger.info("Asserting connection dictionary with url '" + url() + "'");
		// Closed at once. Success means only that constructing the client raised no exception.
		MDSLdapClient client = ldapClient();
		client.close();
		_logger.info("Succeeded.");
	}
	
	/**
	 * JNDI connection url for this LdapConnection.
	 * @return ldap/ldaps:&lt;host&gt;:&lt;port&gt;/&lt;baseDN&gt;
	 */
	public String url() throws MDSLdapClient.MDSLdapConnectionException {
		// The blank checks use trimmed values, but the untrimmed host and base DN go into the url.
		if (host() == null || "".equals(host().trim())) {
			throw new MDSLdapClient.MDSLdapConnectionException("No host specified.");
		}
		Number port = port();
		if (port == null) {
			// This default does not depend on useSsl.
			port = new Integer(389);
		}
		if (baseDN() == null || "".equals(baseDN().trim())) {
			throw new MDSLdapClient.MDSLdapConnectionException("No Base DN specified.");
		}
		boolean useSslBool = new Integer(1).equals(useSsl());
		String url = MDSLdapClient.ldapUrlForHostPortAndBaseDN(host(), port.intValue(), baseDN(), useSslBool);
		_logger.debug("Connection url: " + url);
		return url;
	}

	public Number deleted() {
		Number value = (Number)storedValueForKey("deleted");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	
	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	/**
	 * Note: value intended for client record username.
	 * Unless a custom schema provides a value, this is
	 * "sAMAccountName" for Active Directory and "uid" otherwise.
	 */
	public String loginAttribute() {
	    String value = (String)storedValueForKey("loginAttribute");
	    // For the default schema, any stored value is ignored: "sAMAccountName" for Active
	    // Directory, "uid" otherwise. A custom schema with nothing stored gets the same defaults.
	    if (value == null || !isCustomSchema()) {
	        value = isActiveDirectoryBoolean() ? "sAMAccountName" : "uid";
	    }
		return value;
	}
	
	public void setLoginAttribute(String value) {
		takeStoredValueForKey(value, "loginAttribute");
	}
	
	public boolean useFullNameAttributeBoolean() {
		return new Integer(1).equals(useFullNameAttribute());
	}
	
	public void setUseFullNameAttributeBoolean(boolean value) {
		setUseFullNameAttribute(new Integer(!value ? 0 : 1));
	}
	
	/**
	 * If not a custom schema, returns 0; else, returns
	 * value from db.
	 * 
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public Number useFullNameAttribute() {
	    // A custom schema may return null here, which useFullNameAttributeBoolean treats as false.
	    if (!isCustomSchema()) {
	        return new Integer(0);
	    }
		return (Number)storedValueForKey("useFullNameAttribute");
	}
	
	/**
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public void setUseFullNameAttribute(Number value) {
		takeStoredValueForKey(value, "useFullNameAttribute");
	}

	public String fullNameAttribute() {
	    return (String)storedValueForKey("fullNameAttribute");
	}
	
	public void setFullNameAttribute(String value) {
	    takeStoredValueForKey(value, "fullNameAttribute");
	}
	
	/**
	 * If not a custom schema, returns "givenName"; otherwise, returns value
	 * from db.
	 * 
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public String firstNameAttribute() {
	    if (isCustomSchema()) {
	        return (String)storedValueForKey("firstNameAttribute");
	    } else {
	        return "givenName";
	    }
	}
	
	public void setFirstNameAttribute(String value) {
		takeStoredValueForKey(value, "firstNameAttribute");
	}
	
	/**
	 * If not a custom schema, returns "sn"; otherwise, returns value
	 * from db.
	 * 
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public String lastNameAttribute() {
	    if (isCustomSchema()) {
	        return (String)storedValueForKey("lastNameAttribute");
	    } else {
	        return "sn";
	    }
	}
	
	public void setLastNameAttribute(String value) {
		takeStoredValueForKey(value, "lastNameAttribute");
	}

	/**
	 * If not a custom schema, returns "mail"; otherwise, returns value
	 * from db.
	 * 
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public String emailAttribute() {
	    if (isCustomSchema()) {
	        return (String)storedValueForKey("emailAttribute");
	    } else {
	        return "mail";
	    }
	}
	
	public void setEmailAttribute(String value) {
		takeStoredValueForKey(value, "emailAttribute");
	}

	public String secondaryEmailAttribute() {
		return (String)storedValueForKey("secondaryEmailAttribute");
	}
	
	public void setSecondaryEmailAttribute(String value) {
		takeStoredValueForKey(value, "secondaryEmailAttribute");
	}
	
	/**
	 * The property of the LDAP record used to match to client
	 * records when performing sync. Values are:
	 * 1 - authenticationAttribute;
	 * 2 - username; or 3 - email.
	 * <p>
	 * The sync key defaults to SYNC_EMAIL
	 * (see {@link #SYNC_EMAIL})
	 * </p>
	 * @return the sync key value.
	 */
	public Number syncKey() {
	    Number value = (Number)storedValueForKey("syncKey"); 
	    if (value == null) {
	        value = new Integer(SYNC_EMAIL);
	    }
		return value;
	}
	
	public void setSyncKey(Number value) {
		takeStoredValueForKey(value, "syncKey");
	}
	
	/**
	 * Returns ldap attribute ID of the LDAP "phone" attribute. If
	 * not a custom schema, returns "telephoneNumber," otherwise,
	 * just returns what's in db.
	 * 
	 * Note: valid only with CUSTOM_SCHEMA.
	 */
	public String phoneAttribute() {
	    if (isCustomSchema()) {
	        return (String)storedValueForKey("phoneAttribute");
	    } else {
	        return "telephoneNumber";
	    }
	}
	
	public void setPhoneAttribute(String value) {
		takeStoredValueForKey(value, "phoneAttribute");
	}
	
	public String companyAttribute() {
		return (String)storedValueForKey("companyAttribute");
	}
	
	public void setCompanyAttribute(String value) {
		takeStoredValueForKey(value, "companyAttribute");
	}

	public String locationAttribute() {
		return (String)storedValueForKey("locationAttribute");
	}
	
	public void setLocationAttribute(String value) {
		takeStoredValueForKey(value, "locationAttribute");
	}
	
	public String roomAttribute() {
	    return (String)storedValueForKey("roomAttribute");
	}
	
	public void setRoomAttribute(String value) {
	    takeStoredValueForKey(value, "roomAttribute");
	}

	public String departmentAttribute() {
		return (String)storedValueForKey("departmentAttribute");
	}
	
	public void setDepartmentAttribute(String value) {
		takeStoredValueForKey(value, "departmentAttribute");
	}
	
	public String host() {
		return (String)storedValueForKey("host");
	}
	
	public void setHost(String value) {
		takeStoredValueForKey(value, "host");
	}
	
	/**
	 * If null, 389 is used when building the connection url.
	 */
	public Number port() {
		return (Number)storedValueForKey("port");
	}
	
	/**
	 * If unspecified, defaults to 389.
	 */
	public void setPort(Number value) {
		takeStoredValueForKey(value, "port");
	}

	public boolean isActiveDirectoryBoolean() {
		boolean isAD = false; 
		// Compares with intValue, so any Number subclass holding 1 counts, unlike the
		// Integer.equals checks elsewhere. Null means not Active Directory.
		if (isActiveDirectory() != null && isActiveDirectory().intValue() == 1) {
			isAD = true;
		}
		return isAD;
	}
	
	/**
	 * Determines whether authenticationTypeId indicates anonymous.
	 */
	public boolean isAnonymous() {
	    return new Integer(ANONYMOUS).equals(authenticationTypeId());
	}
	
	/**
	 * Determines whether authenticationTypeId indicates certificate-based.
	 */
	public boolean isCertificateAuthentication() {
	    return new Integer(CERTIFICATE).equals(authenticationTypeId());
	}
	
	/**
	 * Determines whether a username and password are required 
	 * to authenticate in this context (i.e., based on 
	 * <code>authenticationTypeId</code>.)
	 * @return true if authentication type is one that allows username/password 
	 * to be sent, false otherwise.
	 */
	public boolean isUsernameAndPasswordRequiredForAuthentication() {
	    // Based on authenticationTypeId, which defaults to ANONYMOUS, so a connection with no
	    // stored type needs no credentials.
	    return !isAnonymous() && !isCertificateAuthentication();
	}
	
	public Number isActiveDirectory() {
		return (Number)storedValueForKey("isActiveDirectory");
	}
	
	public void setIsActiveDirectory(Number value) {
		takeStoredValueForKey(value, "isActiveDirectory");
	}

	public String mgrUserName() {
		return (String)storedValueForKey("mgrUserName");
	}
	
	public void setMgrUserName(String value) {
		takeStoredValueForKey(value, "mgrUserName");
	}
	
    public void encryptMgrPasswordIfNecessary() {
        // Reads through the decrypting getter and writes through the encrypting setter. Both take
        // their key from the preference init code, so the subscriber and its preference must be
        // set.
        setMgrPasswordDES(mgrPasswordDES());
    }
	
	public String mgrPasswordDES() {
		return MDSCryptString.decryptIfEncrypted(mgrPassword(), preference().initCodeStringValue());
	}
	
	public void setMgrPasswordDES(String value) {
		setMgrPassword(MDSCryptString.encryptIfUnencrypted(value, preference().initCodeStringValue()));
	}
	
	private String mgrPassword() {
		return (String)storedValueForKey("mgrPassword");
	}
	
	private void setMgrPassword(String value) {
		takeStoredValueForKey(value, "mgrPassword");
	}
	
	public String baseDN() {
		return (String)storedValueForKey("baseDN");
	}
	
	public void setBaseDN(String value) {
		takeStoredValueForKey(value, "baseDN");
	}
	
	public Preference preference() {
		return subscriber().preference();
	}
	
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
	
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}
	
	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
	
	public NSArray clients() {
		return (NSArray)storedValueForKey("clients");
	}
	
	public void setClients(NSArray value) {
		takeStoredValueForKey(value, "clients");
	}
	
	public void addToClients(Client object) {
		NSMutableArray array = (NSMutableArray)clients();
	    // willChange must come before the mutation so the editing context records the prior state.
	    // The array is changed in place, so clients() must hold an NSMutableArray or the cast
	    // throws.
	    willChange();
	    array.addObject(object);
	}
	
	public void removeFromClients(Client object) {
	    NSMutableArray array = (NSMutableArray)clients();
	    willChange();
	    array.removeObject(object);
	}
	
	public NSArray techs() {
		return (NSArray)storedValueForKey("techs");
	}
	
	public void setTechs(NSArray value) {
		takeStoredValueForKey(value, "techs");
	}
	
	public void addToTechs(Tech object) {
		NSMutableArray array = (NSMutableArray)techs();
	    // Same order as addToClients: willChange first, then the in-place change to the
	    // NSMutableArray.
	    willChange();
	    array.addObject(object);
	}
	
	public void removeFromTechs(Tech object) {
	    NSMutableArray array = (NSMutableArray)techs();
	    willChange();
	    array.removeObject(object);
	}
	
	public String phone2Attribute() {
		return (String)storedValueForKey("phone2Attribute");
	}
	
	public void setPhone2Attribute(String value) {
		takeStoredValueForKey(value, "phone2Attribute");
	}
}
