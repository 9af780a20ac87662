/*
 * Models a helpdesk technician account as a persisted record: most members read or write one
 * stored attribute or relationship by key, and many getters substitute a default or the subscriber
 * preference's value when the stored value is null. On top of that data it derives display names,
 * column and sort preferences (serialized as property lists), notification flags, work-schedule
 * availability, backup-tech resolution, message visibility lists and a permission set in which
 * admins are granted every right and have every limit lifted. A few values live only in this
 * instance: the confirm-password text, the new-record flag, the open total, a cached admin tech
 * group, a cached default permission and a deserialized sort-preference dictionary with the stored
 * bytes it came from. awakeFromInsertion seeds flags on a new record, and validateForSave writes
 * the in-memory sort dictionary back into its stored form and hashes both password values before
 * each save.
 */
package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.FetchCounting;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.util.HelpdeskDatabaseUtils;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Numeric 0/1 columns back most flags here; the Boolean and String helpers compare against an
 * Integer 1 with equals, so a null stored value reads as false or "No".
 */
public class Tech extends MDSGenericRecord implements HelpdeskUser {
    
    /**
     * Shared by all instances; used to record failures that the methods below catch and swallow
     * instead of rethrowing.
     */
    private static Logger _logger = LoggerUtils.getLogger(Tech.class);
    
    /**
     * Held only in this object's memory, not through the stored-value calls, so it is lost when
     * the record is refetched and is never saved.
     */
    protected String openTotal;
    
    /**
     * Chosen by alertLevelIcon for smsThresholdAlertLevel values 1, 2 and 3 respectively.
     */
    public static final String LEVEL_1_ICON_PATH = "/helpdesk/status_yellow.gif";
    public static final String LEVEL_2_ICON_PATH = "/helpdesk/status_orange.gif";
    public static final String LEVEL_3_ICON_PATH = "/helpdesk/status_red.gif";
    
    /**
     * Picked by icon_img_path according to isAdmin().
     */
    private static final String _ADMIN_ACCOUNT_IMG_PATH = "/helpdesk/admin_icon.png";
    private static final String _TECH_ACCOUNT_IMG_PATH = "/helpdesk/tech_icon.png";
    
    /**
     * Values are seconds, as the names pair 60 with one minute and 1800 with thirty; the
     * refresh-rate getters fall back to PAGE_REFRESH_DISABLED when nothing is stored.
     */
    public static final Integer PAGE_REFRESH_DISABLED = new Integer(0);
    public static final Integer PAGE_REFRESH_1_MIN = new Integer(60);
    public static final Integer PAGE_REFRESH_5_MIN = new Integer(300);
    public static final Integer PAGE_REFRESH_10_MIN = new Integer(600);
    public static final Integer PAGE_REFRESH_30_MIN = new Integer(1800);

    /**
     * seatType() returns NAMED_SEAT when nothing is stored; isAvailableString marks
     * CONCURRENT_SEAT holders with a "[C]" prefix.
     */
    public static final Integer NAMED_SEAT = new Integer(0);
    public static final Integer CONCURRENT_SEAT = new Integer(1);

    /**
     * Returned by the permission accessors for admins, and compared with equals by the Boolean
     * permission helpers, so only an Integer 1 counts as granted there.
     */
    private final static Integer _NO = new Integer( 0 );
    private final static Integer _YES = new Integer( 1 );

    /**
     * Lazily filled from password() by passwordConfirm(), so an untouched record confirms its own
     * stored password; validateForSave hashes it alongside the password.
     */
    private String _passwordConfirm;
    
    /**
     * True from awakeFromInsertion until the first validateForSave, letting callers tell an
     * unsaved new account from one already validated for saving.
     */
    private boolean _isNew = false;

    /**
     * Seeds the 0/1 flags of a brand-new record so later equals-based checks see explicit zeros;
     * super runs first so the record is fully inserted before values are taken.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setOnVacation( new Integer(0) );
        setSmsEnabled( new Integer(0) );
        setClientTypeId( new Integer( 2 ) );
        setDeleted( new Integer( 0 ) );
        setLocked( new Integer( 0 ) );
        
        _isNew = true;        
    }
    
    public void updateFromSnapshot(NSDictionary snapshot) {
        super.updateFromSnapshot(snapshot);
    }
    
    /**
     * Runs before each save: base validation first, then the cached sort dictionary is serialized
     * back into sortPrefs, then both password fields are passed through MD5.encryptIfUnencrypted.
     */
    public void validateForSave() {
        super.validateForSave();
        // The dictionary exists only after sortPrefsDict() has been called on this instance;
        // otherwise the stored sortPrefs data is left exactly as fetched.
        if (_sortPrefsDict != null) {
            setSortPrefs(MDSDictionaryConverter.dataForSerializableObject(_sortPrefsDict));
            // Recording the bytes just written as the snapshot stops the next sortPrefsDict() call
            // from seeing a mismatch and merging the same data back in.
            _sortPrefsDictSnapshot = sortPrefs();
        }
        setPassword(MD5.encryptIfUnencrypted(password()));
        setPasswordConfirm(MD5.encryptIfUnencrypted(passwordConfirm()));
        if (lastName() == null) {
        	setLastName("Undefined");
        }
        // Cleared here rather than after the save completes, so isNew() already reports false
        // while the save is still in progress or if it then fails.
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public boolean useWindowsTimeZoneNamesForICalendars() {
        return true;
    }

    // ** orm **
    public NSArray apnDevices() {
        // To-many relationship read through stored-value access; the add and remove methods below
        // go through includeObjectIntoPropertyWithKey and excludeObjectFromPropertyWithKey rather
        // than editing the array directly.
        return (NSArray)storedValueForKey("apnDevices");
    }
    
    public void setApnDevices(NSMutableArray value) {
        takeStoredValueForKey(value, "apnDevices");
    }
    
    public void addToApnDevices(APNDevice object) {
        includeObjectIntoPropertyWithKey(object, "apnDevices");
    }
    
    public void removeFromApnDevices(APNDevice object) {
        excludeObjectFromPropertyWithKey(object, "apnDevices");
    }

    public NSArray pluginPreferences() {
        return (NSArray) storedValueForKey( "pluginPreferences" );
    }
    
    public void setPluginPreferences( NSMutableArray value ) {
        takeStoredValueForKey( value, "pluginPreferences" );
    }
    
    public void addToPluginPreferences( PluginPreference object ) {
        // Edits the relationship array in place; willChange() must come before the mutation so the
        // editing context records the object as changed and snapshots the old state, and the cast
        // assumes the stored array is mutable.
        NSMutableArray array = ( NSMutableArray ) this.pluginPreferences();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromPluginPreferences( Client object ) {
        NSMutableArray array = ( NSMutableArray ) this.pluginPreferences();
        willChange();
        array.removeObject( object );
    }

    /**
     * Returns this tech's preference object for the given plugin,
     * creating and saving a new one if none exists yet.
     */
    public PluginPreference pluginPreferenceForPluginIdCreatedIfNecessary(final Number pluginId) {
        // Looks for a matching preference in memory, otherwise creates, initializes and saves one
        // in a separate editing context, then pulls it into this record's context, links it and
        // saves again; returns null when creation or either save fails.
        PluginPreference pluginPref = null;
        final NSArray pluginPrefs = pluginPreferences();
        
        // Filters the already-loaded relationship in memory, so no database fetch happens here;
        // when several preferences share the plugin id, the first one in relationship order is
        // returned below.
        NSArray filteredPluginPrefs = EOQualifier.filteredArrayWithQualifier(pluginPrefs, EOQualifier.qualifierWithQualifierFormat("pluginId = %@", new NSArray(pluginId)));

        if(filteredPluginPrefs.count() == 0)
        {
            // The anonymous client cannot assign to a local variable of this method, so the
            // created preference is handed back through this holder and read after execute
            // returns.
            ObjectWrapper<PluginPreference> newObjectWrapper = new ObjectWrapper<PluginPreference>();
            final Tech thisTech = this;
        	
            // create the new preference in a temporary editing context
            try {
                // A separate editing context on the same root object store lets the new preference
                // be saved without also committing other unsaved edits pending in this tech's own
                // editing context.
                TemporaryEditingContext.execute((EOObjectStoreCoordinator) this.editingContext().rootObjectStore(), new TemporaryEditingContext.Client() {
                    public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                        PluginPreference newPluginPreference = (PluginPreference)EOUtilities.createAndInsertInstance(ec, "PluginPreference");
                        newPluginPreference.setPluginId(pluginId);

                        // Objects from different editing contexts cannot be related to each other,
                        // so the subscriber and full name are read from this tech's copy in the
                        // temporary context.
                        Tech localTech = MDSUtils.localInstanceOfObject(ec, thisTech);

                        // Bindings for the named fetch "SubscriberPluginPreferences", restricting
                        // it to this tech's subscriber and the requested plugin.
                        NSMutableDictionary bindings = new NSMutableDictionary();
                        bindings.setObjectForKey(localTech.subscriber().id(), "subscriberId");
                        bindings.setObjectForKey(pluginId, "pluginId");
                        NSArray subscriberPluginPrefs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "SubscriberPluginPreference", "SubscriberPluginPreferences", bindings);
                        // With no subscriber-level record found the preference keeps only its
                        // plugin id and is still saved below, just without plugin-engine
                        // initialization.
                        if (subscriberPluginPrefs.count() == 0) {
                            _logger.error("Could not retreive SubscriberPluginPreference object for subscriberId " + localTech.subscriber().id() + " and pluginId " + pluginId + ". New PluginPreference object for tech '" + localTech.fullName() + "' will not be initialized by the plugin engine.");
                        } else {
                            SubscriberPluginPreference subscriberPluginPref = (SubscriberPluginPreference)subscriberPluginPrefs.objectAtIndex(0);
                            // The registry entry for this plugin id is cast to DiscoveryEngine,
                            // which then fills the new preference from this tech and the
                            // subscriber-level properties.
                            DiscoveryEngine engine = (DiscoveryEngine)DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(pluginId);
                            engine.initPluginPreferenceForTechAndSubscriberProperties(newPluginPreference, localTech, engine.perSubscriberProperties(subscriberPluginPref));
                        }

                        // A failed save is logged and swallowed; the holder stays empty, so the
                        // method ends up returning null instead of a half-created preference.
                        try {
                            ec.saveChanges();
                            // Converts the saved object into this tech's editing context, because
                            // the relationship below must link objects living in the same context.
                            newObjectWrapper.setObject(MDSUtils.localInstanceOfObject(Tech.this.editingContext(), newPluginPreference));
                        }
                        catch(Exception e) {
                            _logger.error("Error while attempting to save new PluginPreference:" + e, e);
                        }
                    }
                });
            } catch(Throwable t) {
                // Catches anything thrown by the temporary-context run, including Errors, since
                // execute declares Throwable; the holder is then empty and the method returns
                // null.
                _logger.error("Error while attempting to create new PluginPreference: " + t, t);
            }
            
            // Reached with an object only when the temporary save succeeded; otherwise pluginPref
            // stays null.
            if(newObjectWrapper.object() != null) {
                pluginPref = newObjectWrapper.object();
                // Sets the relationship from both ends, then saves this tech's editing context,
                // which also commits any other pending changes already held in that context.
                this.addObjectToBothSidesOfRelationshipWithKey(pluginPref, "pluginPreferences");
                try {
                    this.editingContext().saveChanges();
                }
                catch(Exception e) {
                    // Failure here is only logged, so the caller still receives the preference
                    // even though the link to this tech may not have been stored.
                    _logger.error("Error while attmepting to add new PluginPreference object to tech '" + this.fullName() + "': " + e, e);
                }
            }
        }
        else {
            // Existing preference found: no creation and no save takes place on this path.
            pluginPref = (PluginPreference)filteredPluginPrefs.objectAtIndex(0);
        }
        
        return pluginPref;
    }
    public Number itemsPerPageForLargeListPopups() {
        return (Number) storedValueForKey( "itemsPerPageForLargeListPopups" );
    }
    
    public void setItemsPerPageForLargeListPopups( Number value ) {
        takeStoredValueForKey( value, "itemsPerPageForLargeListPopups" );
    }
    
	public boolean isReportTimeRangeOverriddenBoolean() {
		// True only for a stored Integer 1; a null or 0 value means the report time range is not
		// overridden.
		return (new Integer(1)).equals(isReportTimeRangeOverridden());
	}
    
    public void setIsReportTimeRangeOverriddenBoolean(boolean value) {
    	// Maps true to 1 and false to 0, matching the Integer 1 comparison in the getter above.
    	setIsReportTimeRangeOverridden(new Integer(value ? 1 : 0));
    }
	
    public Number isReportTimeRangeOverridden() {
        return (Number) storedValueForKey( "isReportTimeRangeOverridden" );
    }
    
    public void setIsReportTimeRangeOverridden( Number value ) {
        takeStoredValueForKey( value, "isReportTimeRangeOverridden" );
    }
    
    public NSTimestamp overriddenReportStartDate() {
        return (NSTimestamp) storedValueForKey( "overriddenReportStartDate" );
    }
    
    public void setOverriddenReportStartDate( NSTimestamp value ) {
        takeStoredValueForKey( value, "overriddenReportStartDate" );
    }
    
    public NSTimestamp overriddenReportEndDate() {
        return (NSTimestamp) storedValueForKey( "overriddenReportEndDate" );
    }
    
    public void setOverriddenReportEndDate( NSTimestamp value ) {
        takeStoredValueForKey( value, "overriddenReportEndDate" );
    }

    public boolean emailOnTicketAssignmentBoolean()
    {
        // Each of the email-notification Boolean helpers in this group treats null or any value
        // other than an Integer 1 as "do not send".
        return ( new Integer( 1 ).equals( emailOnTicketAssignment() ) );
    }
    
    public Number emailOnTicketAssignment()
    {
        return ( Number )storedValueForKey( "emailOnTicketAssignment" );
    }

    public void setEmailOnTicketAssignment( Number value )
    {
        takeStoredValueForKey( value, "emailOnTicketAssignment" );
    }

    public boolean emailOnTicketReassignmentBoolean() {
        return ( new Integer( 1 ).equals( emailOnTicketReassignment() ) );
    }
    
    public Number emailOnTicketReassignment() {
        return ( Number )storedValueForKey( "emailOnTicketReassignment" );
    }
    
    public void setEmailOnTicketReassignment( Number value ) {
        takeStoredValueForKey( value, "emailOnTicketReassignment" );
    }
    
    public boolean emailOnSupervisedTechReassignmentBoolean() {
        return ( new Integer( 1 ).equals( emailOnSupervisedTechReassignment() ) );
    }
    
    public Number emailOnSupervisedTechReassignment() {
        return ( Number )storedValueForKey( "emailOnSupervisedTechReassignment" );
    }
    
    public void setEmailOnSupervisedTechReassignment( Number value ) {
        takeStoredValueForKey( value, "emailOnSupervisedTechReassignment" );
    }
    
    public boolean emailOnTicketUpdateBoolean() {
        return ( new Integer( 1 ).equals( emailOnTicketUpdate() ) );
    }
    
    public Number emailOnTicketUpdate() {
        return ( Number )storedValueForKey( "emailOnTicketUpdate" );
    }
    
    public void setEmailOnTicketUpdate( Number value ) {
        takeStoredValueForKey( value, "emailOnTicketUpdate" );
    }

    public TimeZoneProvider timeZoneProvider() {
        // The resolved business zone doubles as this tech's time-zone provider, so a tech without
        // its own zone follows the subscriber's default zone.
        return resolvedBusinessZone();
    }
    
    public NSDictionary<String, String> translationDictionaryFromBusinessZone() {
        // Translations come from the locale of the resolved business zone, with tag substitutions
        // already applied by the translation dictionary.
        TranslationDictionary dictionary = LocalizationUtils.translationDictionaryForLocale(resolvedBusinessZone().localeObject());
        return dictionary.dictWithSubstitutions();
    }
    
    public NSDictionary<String, String> translationDict() {
        return translationDictionaryFromBusinessZone();
    }
    
    public BusinessZone resolvedBusinessZone() {
        // Falls back to the subscriber preference's default zone when none is set on the tech;
        // locale(), translationDictionaryFromBusinessZone and isTimeWithinSchedule dereference the
        // result directly.
        BusinessZone value = businessZone();
        if (value == null) {
            value = preference().defaultBusinessZone();
        }
        return value;
    }
    
    // ** behavior methods **
    
    public ULocale locale() {
        // Locale follows the resolved zone, so changing the subscriber's default zone changes the
        // locale of every tech without a zone of their own.
        return resolvedBusinessZone().localeObject();
    }
    
    public boolean showTimeZone() {
        return false;
    }
    
    public BusinessZone businessZone() {
        return (BusinessZone)storedValueForKey("businessZone");
    }
    
    public void setBusinessZone(BusinessZone value) {
        takeStoredValueForKey(value, "businessZone");
    }
    
    public boolean canEditUnapprovedFaqs() {
    	// isAdmin() is checked first; since faqEdit() already returns 1 for admins, the first test
    	// mainly skips the permission lookup.
    	return this.isAdmin() || new Integer(1).equals(this.faqEdit());
    }
    
    public boolean canEditApprovedFaqs() {
    	// Approved FAQs need both flags for non-admins: faqEdit 1 with approvedFaqEdit 0 permits
    	// only unapproved FAQs.
    	return this.isAdmin() || (new Integer(1).equals(this.faqEdit()) && new Integer(1).equals(this.approvedFaqEdit()));
    }
    
    /**
     * Returns a prettiefied name of tech/user based on the
     * subscriber's user display name template.
     * @return - prettified name
     */
    public String displayName() {
        // The subscriber's template decides the format; its user tags are filled from first name,
        // last name, login id and email by TagReplacementUtils.
        String template = preference().userDisplayNameTemplate();
        return TagReplacementUtils.replaceUserTags(template, this.firstName(), this.lastName(), this.loginId(), this.email());
    }
    
    public String fullName() {
        // A blank or whitespace-only first name yields just the last name; otherwise first and
        // last are joined by one space, e.g. "Ann" and "Lee" give "Ann Lee". lastName() never
        // returns null, so neither branch produces "null".
        if(this.firstName() == null || this.firstName().trim().equals("")) {
            return this.lastName();
        } else {
            return this.firstName() + " " + this.lastName();
        }
    }

    public String firstInitialAndLastName() {
        // Builds "initial. last": "Ann" and "Lee" give "A. Lee"; with no usable first name only
        // "Lee" remains, and an empty record gives "".
        String name = "";

        if (firstName() != null && firstName().trim().length() >= 1) {
            name += firstName().charAt(0) + ". ";
        }

        name += lastName() == null ? "" : lastName();

        return name;
    }

    public String firstInitialAndLastNameBolded() {
        // Wraps the short name in [b] and [/b] tags for text that later renders those tags as
        // bold.
        return "[b]" + firstInitialAndLastName() + "[/b]";
    }

    public String isAvailableString() {
        // Later checks overwrite earlier ones, so only the strongest state shows: deleted beats
        // inactive, which beats vacation, which beats out-of-schedule. A tech both on vacation and
        // outside hours gets "[V]".
        String str = "";
        
        if (!isTimeWithinSchedule(new NSTimestamp()))
            str = "[S]";
        if (new Integer(1).equals(onVacation()))
            str = "[V]";    
        if (new Integer(1).equals(inactive()))
            str = "[I]";    
        if (new Integer(1).equals(deleted()))
            str = "[D]";    

        // The seat marker is prefixed and combines with any state, e.g. a deleted concurrent-seat
        // tech gets "[C][D]", and an available one just "[C]".
        if (CONCURRENT_SEAT.equals(seatType())) {
            str = "[C]" + str;
        }
        
        return str;
    }
    
    public String displayNameIsAvailable() {
        String str = displayName();
        String isAvailableStr = isAvailableString();
        // The space and marker are appended only when there is a marker, so an available
        // named-seat tech shows the bare display name.
        if (!MDSUtils.isEmptyOrNullString(isAvailableStr)) {
            str += (" " + isAvailableStr);
        }
        
        return str;
    }

    public String icon_img_path() 
    {
        // Admin accounts get the admin icon; any tech without a client type counts as non-admin
        // here.
        return isAdmin() ? _ADMIN_ACCOUNT_IMG_PATH : _TECH_ACCOUNT_IMG_PATH;
    }
    
    public String icon_tooltip()
    {
        // The tooltip is the client type's short name, so it describes the account type rather
        // than the person.
        return clienttype().shortName();
    }

    public String lastFirst() {
        // Produces "Lee, Ann"; when the first name is blank only the last name is returned, with
        // no trailing comma.
        if(this.firstName() == null || this.firstName().trim().equals("")) {
            return this.lastName();
        } else {
            return this.lastName() + ", " + this.firstName();
        }
    }

    public String lastFirstLoginId() {
        // Appends the login id in brackets to lastFirst(), e.g. "Lee, Ann [alee]", which keeps
        // techs with the same name apart in lists.
        return this.lastFirst() + " [" + this.loginId() + "]";
    }
    
    public String displayNameLoginId() {
        String template = preference().userDisplayNameTemplate();
        // A plain substring test: any template that mentions login_id anywhere is used as is;
        // otherwise " [<login_id>]" is appended, so the login is always shown in brackets at the
        // end.
        if(!template.contains("login_id")) {
            template += " [<login_id>]";
        }

        return TagReplacementUtils.replaceUserTags(template, this.firstName(), this.lastName(), this.loginId(), this.email());
    }
    
    
    
    public String mailTo()
    {
        return "mailto:" + this.email();
    }

    public boolean isClientUser() {
        return false;
    }
    
    public boolean isAdmin() {
        // A tech with no client type is not an admin; otherwise the client type's isAdminType flag
        // decides.
        return clienttype() != null ? clienttype().isAdminType() : false;
    }
    
    public void setOpenTotal(String newOpenTotal) {
        openTotal = newOpenTotal;   
    }
    
    public String openTotal() {
        return openTotal;   
    }
    
    public String shortMail()
    {
        String shortMail = "";
        // Null email gives ""; addresses of at most 22 characters are returned whole, longer ones
        // are cut to their first 22 characters.
        if( this.email() != null )
        {
            if( this.email().length() <= 22 )
                shortMail = this.email();
            else
                shortMail = this.email().substring(0, 22);
        }
        return shortMail;
    }
    
    public NSArray sortedTechGroups()
    {
        // techGroups() is sorted here, so for admins the cached admin-only group appears in this
        // list too.
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending );
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroups(), orderings );
    }
    
    public NSArray sortedLocationGroups()
    {
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending );
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(locationGroups(), orderings );
    }
    
    public NSArray sortedDepartmentGroups()
    {
        // Department groups are ordered by their "groupName" key, unlike tech and location groups,
        // which sort on "name".
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("groupName", EOSortOrdering.CompareAscending );
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(departmentGroups(), orderings );
    }
    
    public String smsEmail()
    {
        return ( String )storedValueForKey( "smsEmail" );
    }
    
    public void setSmsEmail( String value )
    {
        takeStoredValueForKey( value, "smsEmail" );
    }
    
    public NSArray smsInternetAddresses() {
        NSMutableArray internetAddresses = new NSMutableArray();
        
        try {
            // The delimited smsEmail text may hold several addresses; each becomes an
            // InternetAddress carrying the tech's full name and the subscriber's charset.
            NSArray addressStrings = MDSUtils.parseEmailAddressesFromDelimitedString(this.smsEmail());
            Enumeration objEnum = addressStrings.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                String address = (String)objEnum.nextElement();
                internetAddresses.addObject(new InternetAddress(address, this.fullName(), this.preference().charset()));
            }
        } catch (Exception e) {
            ;
        }
        
        return internetAddresses;
    }
    
    public String columnPrefsForType(int type) {
        // Column-set types: 1 is tickets, 2 assets, 3 clients; any other number falls out of the
        // switch and throws.
        switch (type) {
            case 1:
                return ticketColumnPrefs();
            case 2:
                return assetColumnPrefs();
            case 3:
                return clientColumnPrefs();
        }
        
        throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type '" + type + "'");
    }
    
    public String assetColumnPrefs()
    {
        String value = null;
        
        // A stored column set wins; without one, or when its selections are null, a default set is
        // built in which each listed column is switched on.
        if (assetColumnSet() != null) {
            value = assetColumnSet().selections();
        }
        
        if(value == null)
        {
            NSMutableDictionary prefs = new NSMutableDictionary();
            String[] defaults = { "clientColumn", "locationColumn", "modelColumn", "serialColumn",
                                  "statusColumn", "typeColumn", "versionColumn", "basicAssetSearch" 
                                };
            for(int i = 0; i < defaults.length; i++)
            {
                prefs.setObjectForKey(new Boolean(true), defaults[i]);
            }
            
            // The default is serialized to a property-list string on each call and is not stored,
            // so the tech keeps no column set until one is assigned.
            value = NSPropertyListSerialization.stringFromPropertyList( prefs );
        }
        return value;
    }
    
    public void setColumnPrefs( String value ) {
        takeStoredValueForKey( value, "columnPrefs" );
    }
    
    public String ticketColumnPrefs() {
        String value = null;
        
        // Same resolution as for assets: stored column-set selections first, otherwise the default
        // ticket columns each set to true.
        if (ticketColumnSet() != null) {
            value = ticketColumnSet().selections();
        }
        
        if (value == null) {
            NSMutableDictionary prefs = new NSMutableDictionary();
            String[] defaults = { "jobAlertLevel", "jobClient", "jobDate", "jobLastUpdate",
                                  "jobLocation", "jobPriority", "jobProblemReport", "jobProblemType",
                                  "jobStatus", "jobTech", "basicTicketSearch"
                                };
            for(int i = 0; i < defaults.length; i++) {
                prefs.setObjectForKey(new Boolean(true), defaults[i]);
            }
            
            value = NSPropertyListSerialization.stringFromPropertyList(prefs);
        }
        return value;
    }
     
    public void setTicketColumnPrefs(String value) {
        takeStoredValueForKey( value, "ticketColumnPrefs" );
    }
    
    public String clientColumnPrefs()
    {
        String value = null;
        
        // Same resolution again for the client list, with its own smaller set of default columns.
        if (clientColumnSet() != null) {
            value = clientColumnSet().selections();
        }
        
        if(value == null)
        {
            NSMutableDictionary prefs = new NSMutableDictionary();
            String[] defaults = { "userName", "email", "location", "phone", "basicClientSearch" 
                                };
            for(int i = 0; i < defaults.length; i++)
            {
                prefs.setObjectForKey(new Boolean(true), defaults[i]);
            }
            
            value = NSPropertyListSerialization.stringFromPropertyList( prefs );
        }
        return value;
    }
    
    public void setClientColumnPrefs( String value )
    {
        takeStoredValueForKey( value, "clientColumnPrefs" );
    }
    
    public Number smsRepeatingAlerts()
    {
        return ( Number )storedValueForKey( "smsRepeatingAlerts" );
    }
    
    public void setSmsRepeatingAlerts( Number value )
    {
        takeStoredValueForKey( value, "smsRepeatingAlerts" );
    }
    
    public String smsRepeatingAlertsString()
    {
        // Uses intValue, so any numeric type holding 1 gives "Yes", while null or any other value
        // gives "No".
        return ( smsRepeatingAlerts() != null && smsRepeatingAlerts().intValue() == 1 ) ? "Yes" : "No";
    }
    
    public Number smsEnabled()
    {
        return ( Number )storedValueForKey( "smsEnabled" );
    }
    
    public void setSmsEnabled( Number value )
    {
        takeStoredValueForKey( value, "smsEnabled" );
    }
    
    public Number smsThresholdAlertLevel()
    {
        return ( Number )storedValueForKey( "smsThresholdAlertLevel" );
    }
    
    public void setSmsThresholdAlertLevel( Number value )
    {
        takeStoredValueForKey( value, "smsThresholdAlertLevel" );
    }
    
    public String alertLevelCssClass()
    {
        // Levels 1, 2 and 3 map to yellow, orange and red classes; null or any other level gives
        // null, i.e. no class.
        if( smsThresholdAlertLevel() == null ) {
            return null;
        } else {
            switch( smsThresholdAlertLevel().intValue() ) {
                case 1: return "statusYellow";
                case 2: return "statusOrange";
                case 3: return "statusRed";
            }
        }
        
        return null;
    }
    
    public String alertLevelIcon()
    {
        // Null or any level outside 1 to 3 falls back to the invisible image, so the page still
        // gets a valid image path.
        if( smsThresholdAlertLevel() == null )
            return "/helpdesk/invisible.gif";
        
        switch( smsThresholdAlertLevel().intValue() )
        {
            case 1:
                return LEVEL_1_ICON_PATH;
                
            case 2:
                return LEVEL_2_ICON_PATH;
                
            case 3:
                return LEVEL_3_ICON_PATH;
        }
        
        return "/helpdesk/invisible.gif";
    }
    
    public Number smsThresholdPriorityId()
    {
        return ( Number )storedValueForKey( "smsThresholdPriorityId" );
    }
    
    public void setSmsThresholdPriorityId( Number value )
    {
        takeStoredValueForKey( value, "smsThresholdPriorityId" );
    }
    
    public PriorityType smsThresholdPriority()
    {
        return ( PriorityType )storedValueForKey( "smsThresholdPriority" );
    }
    
    public void setSmsThresholdPriority( PriorityType value )
    {
        takeStoredValueForKey( value, "smsThresholdPriority" );
    }
    
    public String firstName()
    {
        return ( String )storedValueForKey( "firstName" );
    }
    
    public void setFirstName( String value )
    {
        takeStoredValueForKey( value, "firstName" );
    }
    
    public String lastName()
    {
        // Null is turned into "", so callers of lastName() never receive null.
        String value = (String)storedValueForKey("lastName");
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    public void setLastName( String value )
    {
        takeStoredValueForKey( value, "lastName" );
    }
    
    public String email()
    {
        // Trimmed on read and on write; StringUtils.trim returns null for null, so an unset email
        // stays null.
        return StringUtils.trim( ( String )storedValueForKey( "email" ) );
    }
    
    public void setEmail( String value )
    {
        takeStoredValueForKey( StringUtils.trim( value ), "email" );
    }
    
    public String secondaryEmail()
    {
        return StringUtils.trim( ( String )storedValueForKey( "secondaryEmail" ) );
    }

    public void setSecondaryEmail( String value )
    {
        takeStoredValueForKey( StringUtils.trim( value ), "secondaryEmail" );
    }

    public InternetAddress internetAddress() {
        InternetAddress address = null;
        
        try {
            // Builds an address with the full name as personal name, encoded in the subscriber's
            // charset.
            address = new InternetAddress(this.email(), this.fullName(), this.preference().charset());
        } catch (UnsupportedEncodingException e) {
            _logger.error("Tech.internetAddress: Could not create Internet address object for Tech: " + this.fullName() + " Eamil: " + this.email(), e);
            // On an unsupported charset an empty address is returned after logging, instead of
            // propagating the exception to the caller.
            address = new InternetAddress();
        }
        
        return address;
    }

    public String phone()
    {
        return ( String )storedValueForKey( "phone" );
    }
    
    public void setPhone( String value )
    {
        takeStoredValueForKey( value, "phone" );
    }
    
    public String userName()
    {
        return ( String )storedValueForKey( "userName" );
    }
    
    public void setUserName( String value )
    {
        takeStoredValueForKey( value, "userName" );
    }
    
    public String password()
    {
        return ( String )storedValueForKey( "password" );
    }
    
    public void setPassword( String value )
    {
        takeStoredValueForKey( value, "password" );
    }
    
    public NSTimestamp passwordCacheDate() {
        return (NSTimestamp)storedValueForKey("passwordCacheDate");
    }
    
    public void setPasswordCacheDate( NSTimestamp value ) {
        takeStoredValueForKey( value, "passwordCacheDate" );
    }
    
    public String passwordConfirm()
    {
        // Until something sets it, the confirmation mirrors the stored password, so saving an
        // untouched record still has matching values.
        if( _passwordConfirm == null )
            _passwordConfirm = password();
        
        return _passwordConfirm;
    }
    
    public void setPasswordConfirm( String value )
    {
        // Null is stored as "", which stops the getter above from falling back to the password
        // again.
        if( value == null )
            value = "";
        
        _passwordConfirm = value;
    }
    
    public static Tech defaultAdministratorForSubscriber(final EOEditingContext ec, final Subscriber subscriber) {

        // find default admin account if any
        EOQualifier notDeletedForSubscriber = HelpdeskDatabaseUtils.qualifierRestrictedToUndeletedObjectsForSubscriber(null, Tech.class.getSimpleName(), subscriber);
        // A locked value of 1 marks the preferred default admin; awakeFromInsertion sets locked to
        // 0 on every new tech.
        EOQualifier defaultAdminQual = ERXQ.equals("locked", 1);
        // No sort orderings are given, so when several techs match, which one comes first depends
        // on the database's return order.
        EOFetchSpecification fetchSpec = new EOFetchSpecification(Tech.class.getSimpleName(), ERXQ.and(notDeletedForSubscriber, defaultAdminQual), null);
        NSArray<Tech> defaultAdmins = ec.objectsWithFetchSpecification(fetchSpec);
        // Without a locked account, any undeleted tech of the subscriber is accepted; with none at
        // all the method throws instead of returning null.
        if (defaultAdmins.count()==0) {
            fetchSpec = new EOFetchSpecification(Tech.class.getSimpleName(), notDeletedForSubscriber, null);
            defaultAdmins = ec.objectsWithFetchSpecification(fetchSpec);
            // if still 0, then there's a problem
            if (defaultAdmins.count()==0) {
                throw new RuntimeException("No undeleted tech accounts found for account " + subscriber.id() + ".");
            }
        }

        return defaultAdmins.objectAtIndex(0);
    }

    
    public Number locked()
    {
        return ( Number )storedValueForKey( "locked" );
    }
    
    public void setLocked( Number value )
    {
        takeStoredValueForKey( value, "locked" );
    }
    
    public Number clientTypeId()
    {
        return ( Number )storedValueForKey( "clientTypeId" );
    }
    
    public void setClientTypeId( Number value )
    {
        takeStoredValueForKey( value, "clientTypeId" );
    }
    
    public Number onVacation()
    {
        // Null is reported as 0, so onVacationString and the equals checks never see a missing
        // value.
        return storedValueForKey( "onVacation" ) == null ? new Integer( 0 ) : ( Number )storedValueForKey( "onVacation" );
    }
    
    public void setOnVacation( Number value )
    {
        takeStoredValueForKey( value, "onVacation" );
    }
    
    public String onVacationString() {
        // Safe against an unset value because onVacation() substitutes 0; "Yes" only for 1.
        return onVacation().intValue() == 1 ? "Yes" : "No";
    }

    public boolean onVacationBoolean() {
        return (new Integer( 1 ) ).equals( onVacation() );
    }
    public void setOnVacationBoolean(boolean value) {
        // Writes explicit 1 or 0, matching the Integer 1 comparison in onVacationBoolean.
        setOnVacation( value ? new Integer(1) : new Integer(0) );
    }

    public Number supervisorId()
    {
        return ( Number )storedValueForKey( "supervisorId" );
    }
    
    public void setSupervisorId( Number value )
    {
        takeStoredValueForKey( value, "supervisorId" );
    }
    
    public boolean sendEmailForRedBoolean()
    {
        // True only for a stored Integer 1; email alerts are independent of whether SMS is
        // enabled.
        return ( new Integer( 1 ).equals( sendEmailForRed() ) );
    }

    public void setSendEmailForRedBoolean(boolean value)
    {
        setSendEmailForRed(new Integer(value ? 1 : 0));
    }
    
    public Number sendEmailForRed()
    {
        return ( Number )storedValueForKey( "sendEmailForRed" );
    }
    
    public void setSendEmailForRed( Number value )
    {
        takeStoredValueForKey( value, "sendEmailForRed" );
    }
    
    public boolean sendSMSForRedBoolean()
    {
        // SMS alerts also need smsEnabled at 1: setting sendSMSForRed to 1 while SMS is disabled
        // still makes this return false.
        return ( ( new Integer( 1 ).equals( sendSMSForRed() ) ) && ( ( new Integer( 1 ) ).equals( smsEnabled() ) ) );
    }

    public void setSendSMSForRedBoolean(boolean value)
    {
        // Only the red SMS flag is written; smsEnabled is untouched, so the Boolean getter may
        // still read false afterwards.
        setSendSMSForRed(new Integer(value ? 1 : 0));
    }
    
    public Number sendSMSForRed()
    {
        return ( Number )storedValueForKey( "sendSMSForRed" );
    }
    
    public void setSendSMSForRed( Number value )
    {
        takeStoredValueForKey( value, "sendSMSForRed" );
    }

    public boolean sendEmailForYellowBoolean()
    {
        return ( new Integer( 1 ).equals( sendEmailForYellow() ) );
    }

    public void setSendEmailForYellowBoolean(boolean value)
    {
        setSendEmailForYellow(new Integer(value ? 1 : 0));
    }
    
    public Number sendEmailForYellow()
    {
        return ( Number )storedValueForKey( "sendEmailForYellow" );
    }
    
    public void setSendEmailForYellow( Number value )
    {
        takeStoredValueForKey( value, "sendEmailForYellow" );
    }

    public String sendEmailForYellowString()
    {
        return sendEmailForYellowBoolean() ? "Yes" : "No";
    }
    
    public String sendSMSForYellowString()
    {
        return sendSMSForYellowBoolean() ? "Yes" : "No";
    }
    
    public String sendEmailForRedString()
    {
        return sendEmailForRedBoolean() ? "Yes" : "No";
    }
    
    public String sendSMSForRedString()
    {
        return sendSMSForRedBoolean() ? "Yes" : "No";
    }
    
    public boolean useHTMLEmailBoolean() {
        // useHTMLEmail() supplies the subscriber default when the tech has none, so this reflects
        // the effective setting.
        return ( new Integer( 1 ).equals( useHTMLEmail() ) );
    }
    
    public void setUseHTMLEmail(boolean value)
    {
        // Boolean overload that stores 1 or 0 through the Number setter below.
        setUseHTMLEmail(new Integer(value ? 1 : 0));
    }
    
    public Number useHTMLEmail()
    {
        Number useHtmlEmail = ( Number )storedValueForKey( "useHTMLEmail" );
        // Null means "follow the subscriber preference", so each tech inherits the default until
        // the value is set explicitly.
        return useHtmlEmail == null ? preference().defaultUseHTMLEmail() : useHtmlEmail;
    }
    
    public void setUseHTMLEmail( Number value )
    {
        takeStoredValueForKey( value, "useHTMLEmail" );
    }		
		
    public String useHTMLEmailString()
    {
        return useHTMLEmailBoolean() ? "Yes" : "No";
    }
    
    /* For email image display mode. */
    public boolean useEmbeddedImages() {
        // Compares the effective mode, which falls back to the subscriber's default when the tech
        // has stored none.
        return Preference.EMAIL_IMAGES_EMBEDDED.equals(htmlEmailDisplayMode());
    }
    
    public boolean useNoImages() {
        return Preference.EMAIL_IMAGES_NONE.equals(htmlEmailDisplayMode());
    }
    
    public Number htmlEmailDisplayMode()
    {
        Number value = (Number)storedValueForKey("htmlEmailDisplayMode");
        if (value == null) {
            // Same fallback pattern as useHTMLEmail: a null stored mode defers to the preference's
            // default image mode.
            value = preference().defaultEmailImageDisplayMode();
        }
        return value;
    }
    
    public void setHtmlEmailDisplayMode( Number value ) {
        takeStoredValueForKey(value, "htmlEmailDisplayMode");
    }		
		
    public boolean sendSMSForYellowBoolean()
    {
        // As for red, yellow SMS alerts require both the yellow flag and smsEnabled to be an
        // Integer 1.
        return ( ( new Integer( 1 ).equals( sendSMSForYellow() ) ) && ( ( new Integer( 1 ) ).equals( smsEnabled() ) ) );
    }

    public void setSendSMSForYellowBoolean(boolean value)
    {
        setSendSMSForYellow(new Integer(value ? 1 : 0));
    }
    
    public Number sendSMSForYellow()
    {
        return ( Number )storedValueForKey( "sendSMSForYellow" );
    }
    
    public void setSendSMSForYellow( Number value )
    {
        takeStoredValueForKey( value, "sendSMSForYellow" );
    }
    
    public String phone2()
    {
        return ( String )storedValueForKey( "phone2" );
    }
    
    public void setPhone2( String value )
    {
        takeStoredValueForKey( value, "phone2" );
    }
        
    public String phone3()
    {
        return ( String )storedValueForKey( "phone3" );
    }
    
    public void setPhone3( String value )
    {
        takeStoredValueForKey( value, "phone3" );
    }

    public Number deleted()
    {
        return ( Number )storedValueForKey( "deleted" );
    }
    
    public void setDeleted( Number value )
    {
        takeStoredValueForKey( value, "deleted" );
    }

    public String custom1()
    {
        return ( String )storedValueForKey( "custom1" );
    }
    
    public void setCustom1( String value )
    {
        takeStoredValueForKey( value, "custom1" );
    }
    
    public String custom2()
    {
        return ( String )storedValueForKey( "custom2" );
    }
    
    public void setCustom2( String value )
    {
        takeStoredValueForKey( value, "custom2" );
    }
    
    public Number subscriberId()
    {
        return ( Number )storedValueForKey( "subscriberId" );
    }
    
    public void setSubscriberId( Number value )
    {
        takeStoredValueForKey( value, "subscriberId" );
    }
    
    public void setReportGroupFilterPref( ReportGroup value ) {
        takeStoredValueForKey( value, "reportGroupFilterPref" );
    }
    
    public ReportGroup reportGroupFilterPref() {
        return ( ReportGroup )storedValueForKey( "reportGroupFilterPref" );
    }
    
    public ClientType clienttype()
    {
        return ( ClientType )storedValueForKey( "clienttype" );
    }
    
    public void setClienttype( ClientType value )
    {
        takeStoredValueForKey( value, "clienttype" );
    }
    
    public Tech supervisor()
    {
        return ( Tech )storedValueForKey( "supervisor" );
    }
    
    public void setSupervisor( Tech value )
    {
        takeStoredValueForKey( value, "supervisor" );
    }
    
    public Subscriber subscriber()
    {
        return ( Subscriber )storedValueForKey( "subscriber" );
    }
    
    public void setSubscriber( Subscriber value )
    {
        takeStoredValueForKey( value, "subscriber" );
    }
    
    public NSArray jobticketsTech()
    {
        return ( NSArray )storedValueForKey( "jobticketsTech" );
    }
    
    public void setJobticketsTech( NSMutableArray value )
    {
        takeStoredValueForKey( value, "jobticketsTech" );
    }
    
    public void addToJobticketsTech( JobTicket object )
    {
        // Each add/remove in these relationship blocks calls willChange() before mutating the
        // stored array so the editing context registers the edit; the array must be the mutable
        // instance stored under that key.
        NSMutableArray array = ( NSMutableArray )jobticketsTech();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromJobticketsTech( JobTicket object )
    {
        NSMutableArray array = ( NSMutableArray )jobticketsTech();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray jobticketsLoggedBy()
    {
        return ( NSArray )storedValueForKey( "jobticketsLoggedBy" );
    }
    
    public void setJobticketsLoggedBy( NSMutableArray value )
    {
        takeStoredValueForKey( value, "jobticketsLoggedBy" );
    }
    
    public void addToJobticketsLoggedBy( JobTicket object )
    {
        NSMutableArray array = ( NSMutableArray )jobticketsLoggedBy();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromJobticketsLoggedBy( JobTicket object )
    {
        NSMutableArray array = ( NSMutableArray )jobticketsLoggedBy();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray technotes()
    {
        return ( NSArray )storedValueForKey( "technotes" );
    }
    
    public void setTechnotes( NSMutableArray value )
    {
        takeStoredValueForKey( value, "technotes" );
    }
    
    public void addToTechnotes( TechNote object )
    {
        NSMutableArray array = ( NSMutableArray )technotes();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromTechnotes( TechNote object )
    {
        NSMutableArray array = ( NSMutableArray )technotes();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray problemtypes()
    {
        return ( NSArray )storedValueForKey( "problemtypes" );
    }
    
    public void setProblemtypes( NSMutableArray value )
    {
        takeStoredValueForKey( value, "problemtypes" );
    }
    
    public void addToProblemtypes( ProblemType object )
    {
        NSMutableArray array = ( NSMutableArray )problemtypes();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromProblemtypes( ProblemType object )
    {
        NSMutableArray array = ( NSMutableArray )problemtypes();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray supervisedTechs()
    {
        return ( NSArray )storedValueForKey( "supervisedTechs" );
    }
    
    public void setSupervisedTechs( NSMutableArray value )
    {
        takeStoredValueForKey( value, "supervisedTechs" );
    }
    
    public void addToSupervisedTechs( Tech object )
    {
        NSMutableArray array = ( NSMutableArray )supervisedTechs();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromSupervisedTechs( Tech object )
    {
        NSMutableArray array = ( NSMutableArray )supervisedTechs();
        willChange();
        array.removeObject( object );
    }
    
    /** Returns distinct assigned and managed departments for this tech. */
    public NSArray departments() {
        // Managed departments come first, then assigned ones not already present, giving one list
        // without duplicates.
        return MDSUtils.arrayByJoiningDistinctObjectsFromArrays(managedDepartments(), assignedDepartments());
    }
    
    public NSArray assignedDepartments() {
        return (NSArray)storedValueForKey("assignedDepartments");
    }
    
    public NSArray managedDepartments() {
        return (NSArray)storedValueForKey("managedDepartments");
    }
    
    /**
     * Read-only access to the "legacyDepartments" relationship; departments() does not include
     * these.
     */
    public NSArray legacyDepartments() {
        return (NSArray)storedValueForKey("legacyDepartments");
    }
    
    public NSArray historyentries()
    {
        return ( NSArray )storedValueForKey( "historyentries" );
    }
    
    public void setHistoryentries( NSMutableArray value )
    {
        takeStoredValueForKey( value, "historyentries" );
    }
    
    public void addToHistoryentries( HistoryEntry object )
    {
        NSMutableArray array = ( NSMutableArray )historyentries();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromHistoryentries( HistoryEntry object )
    {
        NSMutableArray array = ( NSMutableArray )historyentries();
        willChange();
        array.removeObject( object );
    }

    /**
     * Cached per instance once found; if the fetch returns no admin-only group the field stays
     * null and the fetch runs again on the next call.
     */
    private TechGroup _adminGroupCache = null;
    public NSArray techGroups()
    {
        if(isAdmin()) {
            if (_adminGroupCache==null) {
                // Named fetch "AdminOnly" bound to this tech's subscriber; only the first result
                // is cached.
                NSArray adminGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "TechGroup", "AdminOnly", new NSDictionary(subscriber(), "subscriber"));
                if (adminGroups.count()>0) {
                    _adminGroupCache = (TechGroup)adminGroups.objectAtIndex(0);
                }
            }
            // Admins get their stored groups without duplicates plus the subscriber's admin-only
            // group appended at the end.
            NSMutableArray groups = new NSMutableArray(ERXArrayUtilities.arrayWithoutDuplicates((NSArray)storedValueForKey("techGroups")));
            if (_adminGroupCache!=null) {
                groups.addObject(_adminGroupCache);
            }
            return groups;
        }
        // Non-admins get only their stored groups, with duplicates removed.
        return ERXArrayUtilities.arrayWithoutDuplicates((NSArray)storedValueForKey("techGroups"));
    }
    
    public void setTechGroups( NSMutableArray value )
    {
        takeStoredValueForKey( value, "techGroups" );
    }
    
    public void addToTechGroups( TechGroup object )
    {
        this.includeObjectIntoPropertyWithKey( object, "techGroups" );
    }
    
    public void removeFromTechGroups( TechGroup object )
    {
        NSMutableArray array = ( NSMutableArray )techGroups();
        willChange();
        array.removeObject( object );
    }

    public NSArray problemTypes()
    {
        // Combines direct, managed-group and tech-group problem types, in that order, dropping
        // repeats as each list is added.
        NSArray problemTypes = new NSArray(problemtypes());
        problemTypes = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(problemTypes, managedProblemTypes());
        problemTypes = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(problemTypes, techGroupProblemTypes());
        return problemTypes;
    }
    
    public NSArray techGroupProblemTypes() {
        // Excludes only entries whose deleted flag equals 1, so types with a null deleted value
        // are kept.
        return ERXQ.filtered((NSArray)storedValueForKey("techGroupProblemTypes"), ERXQ.notEquals("deleted", new Integer(1)));
    }
    
    public NSArray managedProblemTypes() {
        // Problem types reached through the groups this tech manages, read from the
        // "managedGroups_problemtypes" key.
        return (NSArray)storedValueForKey("managedGroups_problemtypes");
    }
    
    public NSArray managedLocations() {
        return (NSArray)storedValueForKey("managedLocations");
    }
    
    public void addToProblemTypes( ProblemType object )
    {
        NSMutableArray array = ( NSMutableArray )problemTypes();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromProblemTypes( ProblemType object )
    {
        NSMutableArray array = ( NSMutableArray )problemTypes();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray managedGroups()
    {
        return ( NSArray )storedValueForKey( "managedGroups" );
    }
    
    public void setManagedGroups( NSMutableArray value )
    {
        takeStoredValueForKey( value, "managedGroups" );
    }
    
    public void addToManagedGroups( TechGroup object )
    {
        NSMutableArray array = ( NSMutableArray )managedGroups();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromManagedGroups( TechGroup object )
    {
        NSMutableArray array = ( NSMutableArray )managedGroups();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray locationGroups()
    {
        return ( NSArray )storedValueForKey( "locationGroups" );
    }
    
    public void setLocationGroups( NSMutableArray value )
    {
        takeStoredValueForKey( value, "locationGroups" );
    }
    
    public void addToLocationGroups( LocationGroup object )
    {
        NSMutableArray array = ( NSMutableArray )locationGroups();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromLocationGroups( LocationGroup object )
    {
        NSMutableArray array = ( NSMutableArray )locationGroups();
        willChange();
        array.removeObject( object );
    }
    
    public NSArray locations()
    {
        // The location-group limit is tested first, so when both limits apply the direct locations
        // are used, not company locations; admins have neither limit and fall to the last branch.
        if( locationGroupLimitBoolean() )
        {
            // Managed locations plus locations assigned directly to the tech, without duplicates,
            // sorted by locationName.
            return ERXArrayUtilities.sortedArraySortedWithKey(ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(managedLocations(), (NSArray)storedValueForKey("locations")), "locationName");
        }
        else if ( companyLimitBoolean() )
        {
            // Managed locations plus the locations of this tech's companies, sorted by
            // locationName.
            return ERXArrayUtilities.sortedArraySortedWithKey(ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(managedLocations(), companyLocations()), "locationName");
        }
        else
        {
            // With no limit, all three sources are merged without duplicates and sorted by
            // locationName.
            return ERXArrayUtilities.sortedArraySortedWithKey(ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(managedLocations(), companyLocations()), (NSArray)storedValueForKey("locations")), "locationName");
        }
    }

    public void setLocations( NSMutableArray value )
    {
        takeStoredValueForKey( value, "locations" );
    }
    
    public void addToLocations( Location object )
    {
        NSMutableArray array = ( NSMutableArray )locations();
        willChange();
        array.addObject( object );
    }
    
    public void removeFromLocations( Location object )
    {
        NSMutableArray array = ( NSMutableArray )locations();
        willChange();
        array.removeObject( object );
    }

    public NSArray companies()
    {
        return ( NSArray )storedValueForKey( "companies" );
    }

    public void setcompanies( NSMutableArray value )
    {
        takeStoredValueForKey( value, "companies" );
    }

    public void addTocompanys( Company object )
    {
        NSMutableArray array = ( NSMutableArray )companies();
        willChange();
        array.addObject( object );
    }

    public void removeFromcompanies( Company object )
    {
        NSMutableArray array = ( NSMutableArray )companies();
        willChange();
        array.removeObject( object );
    }

    private NSArray<Location> companyLocations() {
        // Private read of the "companyLocations" key, used only to build locations().
        return ( NSArray<Location> )storedValueForKey( "companyLocations" );
    }

    /**
     * Decides availability by clock and weekday in the resolved business zone; techs without a
     * specified schedule always pass.
     */
    public boolean isTimeWithinSchedule(NSTimestamp timestamp) {
        boolean isWithinSchedule = false;
        
        // Only an Integer 1 turns schedule checking on; null or 0 both count as no schedule.
        if (!(new Integer(1)).equals(specifyWorkSchedule())) {
            // techs that don't specify a work schedule are always available
            isWithinSchedule = true;
        } else {
            // Calendar set in the business zone, so the minute of day and weekday are local to
            // that zone, not to the server.
            WorkCalendar cal = resolvedBusinessZone().newWorkCalendarForTimestamp(timestamp);
            int minuteOfDay = cal.timeOfDayInMinutes();
            // Both bounds fall back to defaults when unset (540 and 1020, i.e. 9:00 and 17:00 as
            // minutes after midnight).
            int startMinute = workStartMinute().intValue();
            int endMinute = workEndMinute().intValue();
            
            // test day of week
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            
            // test time of day
            boolean isMinuteWithinRange;
            // Example: start 540 and end 1020; minute 600 (10:00) is inside, minute 1080 (18:00)
            // is not. Both bounds are inclusive.
            if (endMinute > startMinute) {
                // easy case - start time comes before end time
                // example: 8:00 AM to 5:00 PM
                isMinuteWithinRange = (minuteOfDay >= startMinute && minuteOfDay <= endMinute);
            } else {
                // tricky case - start time is greater than the end time.
                // example: 10:00 PM to 7:00 AM
                
                // first, we need to determine if our timestamp is in the AM or or PM so we can 
                // determine which day of the week to check against
                if (minuteOfDay < endMinute) {
                    // this is the morning; the shift started on the previous day
                    cal.add(Calendar.DAY_OF_WEEK, -1);
                    // Overnight shift example: start 1320 (22:00), end 420 (07:00), now 120
                    // (02:00). Since 120 is before 420, the weekday checked becomes the day
                    // before, when the shift began.
                    dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                }
                // Continuing the example, 120 <= 420 passes, while 600 (10:00) fails both tests.
                // When start equals end this branch accepts every minute, leaving only the weekday
                // test.
                isMinuteWithinRange = (minuteOfDay >= startMinute || minuteOfDay <= endMinute);            
            }
            // workDaysFlag is handed as an int bit flag to ScheduleCalculator together with the
            // possibly shifted weekday.
            boolean isWorkDay = ScheduleCalculator.isTriggerScheduledOnDayOfWeek(dayOfWeek, workDaysFlag().intValue());

            // if we get here, we have passed the gauntlet...
            isWithinSchedule = (isWorkDay && isMinuteWithinRange);
        }
        
        return isWithinSchedule;
    }

    public boolean isAvailable()
    {
        // Every condition must hold: not deleted, not inactive, not on vacation and inside the
        // work schedule at the current time.
        return !new Integer( 1 ).equals( deleted() ) && !new Integer( 1 ).equals( inactive() ) && !new Integer( 1 ).equals( onVacation() ) && isTimeWithinSchedule(new NSTimestamp());
    }
    
    public boolean isActive() {
        return !(new Integer(1).equals(inactive()));
    }

    public Integer openJobsCount() 
    {

        NSMutableDictionary openJobsDict = new NSMutableDictionary();
        openJobsDict.setObjectForKey( this, "tech" );
        openJobsDict.setObjectForKey( this.subscriber(), "subscriber" );
        // Counts rows with the named fetch "loadBalanceTicketsForTech" bound to this tech and its
        // subscriber, without fetching the tickets themselves.
        int count = FetchCounting.objectCountWithFetchSpecificationAndBindings( editingContext(), "JobTicket", "loadBalanceTicketsForTech", openJobsDict );
        
        return new Integer( count );
    }
    
    // ** convenience methods **
    
    public boolean isMemberOfLocationGroup(Object object) {
        // Accepts any object, e.g. from a generic binding; anything that is not a LocationGroup,
        // including null, gives false.
        boolean value = 
            (object instanceof LocationGroup) 
                ? isMemberOfLocationGroup((LocationGroup)object)
                : false;
        
        return value;
    }
    
    public boolean isMemberOfDepartmentGroup(Object object) {
        // Same guard as above for department groups: non-DepartmentGroup arguments give false.
        return object instanceof DepartmentGroup && this.isMemberOfDepartmentGroup((DepartmentGroup)object);
    }
        
    public boolean isMemberOfLocationGroup(LocationGroup aLocationGroup) {
        // A null relationship gives false instead of failing; membership is tested with
        // MDSUtils.eoArrayContainsEo.
        return locationGroups() != null && MDSUtils.eoArrayContainsEo(locationGroups(), aLocationGroup);
	}
    
    public boolean isMemberOfDepartmentGroup(DepartmentGroup aDepartmentGroup) {
        return departmentGroups() != null && MDSUtils.eoArrayContainsEo(departmentGroups(), aDepartmentGroup);
    }
    
    public boolean isMemberOfTechGroup(TechGroup aTechGroup) {
	    // Membership counts groups the tech belongs to and groups it manages; for admins the
	    // admin-only group is included.
	    return memberAndManagedTechGroups() != null && MDSUtils.eoArrayContainsEo(memberAndManagedTechGroups(), aTechGroup);
	}
	
	public boolean isMemberOfAnyGroupInTechGroupArray(NSArray techGroupArray) {
        NSArray techGroups = this.memberAndManagedTechGroups();
        
        // A null or empty list on either side means no common group, so the result is false.
        if (!MDSUtils.isEmptyOrNullArray(techGroups) && !MDSUtils.isEmptyOrNullArray(techGroupArray) ) {
            return ( techGroups.firstObjectCommonWithArray(techGroupArray) != null );
        } else {
            return false;
        }
	}

    /** Returns true if this tech is assigned to or manages aDepartment. */
    public boolean isAssignedToDepartment(Department aDepartment) {
        // Checks the merged assigned and managed department list, so a manager counts as assigned.
        return departments() != null && departments().containsObject(aDepartment);
    }

    public Number ticketRowPref()
    {
        // Rows per page are capped at the subscriber's maxBatchSize: with a maximum of 100, a
        // stored 200 or null gives 100, a stored 50 gives 50.
        Number ticketRowPref = ( Number )storedValueForKey( "ticketRowPref" );
        Number maxBatchSize = preference().maxBatchSize();

        return ( ticketRowPref == null || ticketRowPref.intValue() > maxBatchSize.intValue() ) 
                ? maxBatchSize
                : ticketRowPref;
    }
    
    public void setTicketRowPref( Number value )
    {
        takeStoredValueForKey( value, "ticketRowPref" );
    }
    
    public Number assetRowPref()
    {
        // Same capping rule as ticketRowPref, applied to the asset list page size.
        Number assetRowPref = ( Number )storedValueForKey( "assetRowPref" );
        Number maxBatchSize = preference().maxBatchSize();

        return ( assetRowPref == null || assetRowPref.intValue() > maxBatchSize.intValue() ) 
                ? maxBatchSize
                : assetRowPref; 
    }
    
    public void setAssetRowPref( Number value )
    {
        takeStoredValueForKey( value, "assetRowPref" );
    }
    
    public String getTicketStatusChangeMessageForYellow() {
        // Four outcomes: email and SMS, email only, SMS only, or none; the SMS tests already
        // require SMS to be enabled.
        if (sendEmailForYellowBoolean()) {
            if (sendSMSForYellowBoolean()) {
                return "Send E-Mail and SMS notification when status changes to ";
            }
            else {
                return "Send E-Mail notification when status changes to ";
            }
        }
        else {
            if (sendSMSForYellowBoolean()) {
                return "Send SMS notification when status changes to ";
            }
        }
        return "Do not send message when status changes to ";
    }
    
    public String getTicketStatusChangeMessageForRed() {
        // Same four-way choice for red alerts, driven by the red email and red SMS flags.
        if (sendEmailForRedBoolean()) {
            if (sendSMSForRedBoolean()) {
                return "Send E-Mail and SMS notification when status changes to ";
            }
            else {
                return "Send E-Mail notification when status changes to ";
            }
        }
        else {
            if (sendSMSForRedBoolean()) {
                return "Send SMS notification when status changes to ";
            }
        }
        return "Do not send message when status changes to ";
    }
    
    public Preference preference()
    {
        // Every preference-based fallback in this record goes through the subscriber, so a tech
        // without a subscriber cannot resolve any of them.
        return subscriber().preference();
    }

    public Number ticketSortColumn() {
        // Column 1 is the default sort column when none is stored.
        return (storedValueForKey("ticketSortColumn") == null) ? new Integer(1) : (Number)storedValueForKey("ticketSortColumn");
    }

    public void setTicketSortColumn(Number value) {
        takeStoredValueForKey(value, "ticketSortColumn");
    }

    public void updateTicketSortColumn(int colNum) {
        Integer col = new Integer(colNum);
        // Saves only when the column actually changes; the save commits every pending change in
        // this tech's editing context, not just the sort column.
        if (!this.ticketSortColumn().equals(col)) {
            setTicketSortColumn(col);
            editingContext().saveChanges();
        }
    }

    public Number assetSortColumn() {
        return (storedValueForKey("assetSortColumn") == null) ? new Integer(1) : (Number)storedValueForKey("assetSortColumn");
    }

    public void setAssetSortColumn(Number value) {
        takeStoredValueForKey(value, "assetSortColumn");
    }

    public void updateAssetSortColumn(int colNum) {
        Integer col = new Integer(colNum);
        // Same change-then-save behaviour for the asset list sort column.
        if (!this.assetSortColumn().equals(col)) {
            setAssetSortColumn(col);
            editingContext().saveChanges();
        }
    }

    public Number sortOrder() {
        // Sort order also defaults to 1 when unset.
        return (storedValueForKey("sortOrder") == null) ? new Integer(1) : (Number)storedValueForKey("sortOrder");
    }

    public void setSortOrder(Number value) {
        takeStoredValueForKey(value, "sortOrder");
    }

    public String subOptionPrefs() {
        // "{}" is an empty property-list dictionary, so callers parsing this never get null.
        return ((String)storedValueForKey("subOptionPrefs") != null) ? (String)storedValueForKey("subOptionPrefs") : "{}";
    }
    
    public void setSubOptionPrefs(String value) {
        takeStoredValueForKey(value, "subOptionPrefs");
    }
    
    public void updateSubOptionPrefs(NSMutableDictionary prefsDict) {
        // Stores the dictionary as property-list text, the same form the getter returns; nothing
        // is saved until the editing context is.
        setSubOptionPrefs(NSPropertyListSerialization.stringFromPropertyList(prefsDict));
    }
    
    ////////////////////////////////////////////////////////////
    // auto refresh in tech listings
    ////////////////////////////////////////////////////////////
    
    public Number myTicketsRefreshRate() {
        // Unset rates mean the list does not refresh automatically.
        Number refreshRate = (Number)storedValueForKey("myTicketsRefreshRate");
        if (refreshRate == null) {
            refreshRate = PAGE_REFRESH_DISABLED;
        }
        return refreshRate;
    }
    
    public void setMyTicketsRefreshRate(Number value) {
        takeStoredValueForKey(value, "myTicketsRefreshRate");
    }

    public Number groupTicketsRefreshRate() {
        Number refreshRate = (Number)storedValueForKey("groupTicketsRefreshRate");
        if (refreshRate == null) {
            refreshRate = PAGE_REFRESH_DISABLED;
        }
        return refreshRate;
    }
    
    public void setGroupTicketsRefreshRate(Number value) {
        takeStoredValueForKey(value, "groupTicketsRefreshRate");
    }
    
    ////////////////////////////////////////////////////////////
    // [end] auto refresh in tech listings
    ////////////////////////////////////////////////////////////

    
    public String friendlyLoginAttributeName() {
        // Label shown to users for the login field; loginAttributeName gives the matching stored
        // key.
        return "User Name";
    }

    public String loginAttributeName() {
        return "userName";
    }
    
    public String loginId() {
        // The login id of a tech is the user name.
        return this.userName();
    }
    
    // *** ldap user support methods ***
    public boolean isLdapClient() {
        // LDAP login applies only when the flag is 1 and both the connection and the rdn are
        // present; missing either falls back to non-LDAP handling.
        return ( (new Integer(1).equals(this.useLdapAuthentication())) && this.ldapConnection() != null && this.rdn() != null );
    }
    
    public NSArray closedMessages()
    {
        return ( NSArray )storedValueForKey( "closedMessages" );
    }
    
    public void setClosedMessages( NSArray value )
    {
        takeStoredValueForKey( value, "closedMessages" );
    }
    
    public void addToClosedMessages( Message object )
    {
        this.includeObjectIntoPropertyWithKey( object, "closedMessages" );
    }
    
    public void removeFromClosedMessages( Message object )
    {
        this.excludeObjectFromPropertyWithKey( object, "closedMessages" );
    }

    public NSArray readMessages()
    {
        return ( NSArray )storedValueForKey( "readMessages" );
    }
    
    public void setReadMessages( NSArray value )
    {
        takeStoredValueForKey( value, "readMessages" );
    }
    
    public void addToReadMessages( Message object )
    {
        this.includeObjectIntoPropertyWithKey( object, "readMessages" );
    }
    
    public void removeFromReadMessages( Message object )
    {
        this.excludeObjectFromPropertyWithKey( object, "readMessages" );
    }

    public NSArray createdMessages()
    {
        return ( NSArray )storedValueForKey( "createdMessages" );
    }
    
    public void setCreatedMessages( NSArray value )
    {
        takeStoredValueForKey( value, "createdMessages" );
    }
    
    public void addToCreatedMessages( Message object )
    {
        this.includeObjectIntoPropertyWithKey( object, "createdMessages" );
    }
    
    public void removeFromCreatedMessages( Message object )
    {
        this.excludeObjectFromPropertyWithKey( object, "createdMessages" );
    }
    
    public NSMutableArray memberAndManagedTechGroups() {
        // Mutable copy of techGroups() with managed groups appended; duplicates between the two
        // lists are not removed.
        NSMutableArray groups = this.techGroups().mutableClone();
        
        groups.addObjectsFromArray(this.managedGroups());
        
        return groups;
    }
    
    public NSArray myMessages() {
        // Named fetch "NotDeleted" bound to this tech as creator.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "NotDeleted", new NSDictionary(this, "creator"));
    }
    
    public NSArray allMessages() {
        // Same named fetch, bound to the subscriber id instead, returning every message of the
        // account.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "NotDeleted", new NSDictionary(this.subscriber().id(), "subscriberId"));
    }
    
    public NSArray allTechMessages() {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this.subscriber().id(), "subscriberId");
        // The current time is passed as scheduledStartDate, so the "TechMessages" fetch is
        // evaluated against now on each call.
        bindings.setObjectForKey(new NSTimestamp(), "scheduledStartDate");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "TechMessages", bindings);
    }
    
    public NSArray messageList() {
        // Admins manage every message of the subscriber; others manage only the ones they created.
        if (this.isAdmin()) {
            return this.allMessages();
        } else {
            return this.myMessages();
        }
    }
    
    public NSMutableArray availableMessages() {
        NSMutableArray availableMessages = new NSMutableArray();
        Enumeration enumerator = this.allTechMessages().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Message aMessage = (Message)enumerator.nextElement();

            // Messages not restricted to groups, or restricted with an empty or null group list,
            // are shown to every tech.
            if (!(new Integer(1)).equals(aMessage.specifyTechGroups()) || aMessage.techGroups() == null || aMessage.techGroups().count() == 0) {
                 availableMessages.addObject(aMessage);
            } else {
                Enumeration techGroupEnum = this.memberAndManagedTechGroups().objectEnumerator();
                while (techGroupEnum.hasMoreElements()) {
                    TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
                    // Otherwise a message is kept when any of this tech's member or managed groups
                    // is listed; break stops it from being added twice.
                    if (aMessage.techGroups().containsObject(aTechGroup)) {
                        availableMessages.addObject(aMessage);
                        break;
                    }
                }
            }
        }
        
        return availableMessages;
    }
    
    public NSMutableArray visibleMessages() {
        NSMutableArray messages = new NSMutableArray();
        Enumeration enumerator = this.availableMessages().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Message aMessage = (Message)enumerator.nextElement();
            // Drops messages this tech has closed; closing hides a message but leaves it in the
            // fetched set.
            if (!this.closedMessages().containsObject(aMessage)) {
                messages.addObject(aMessage);
            }
        }
        return messages;
    }
    
    public NSArray unreadMessages() {
        NSMutableArray messages = new NSMutableArray();
        Enumeration enumerator = this.visibleMessages().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Message aMessage = (Message)enumerator.nextElement();
            // Unread means visible and not in readMessages; results are sorted newest first by
            // date.
            if (!this.readMessages().containsObject(aMessage)) {
                messages.addObject(aMessage);
            }
        }
        NSArray orderings = new NSArray(new EOSortOrdering("date", EOSortOrdering.CompareDescending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(messages, orderings);
    }

    public NSArray<Message> visibleReadMessages() {
        NSMutableArray messages = new NSMutableArray();
        Enumeration enumerator = this.visibleMessages().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Message aMessage = (Message)enumerator.nextElement();
            // The complement of unreadMessages within the visible set, also newest first.
            if (this.readMessages().containsObject(aMessage)) {
                messages.addObject(aMessage);
            }
        }
        NSArray orderings = new NSArray(new EOSortOrdering("date", EOSortOrdering.CompareDescending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(messages, orderings);
    }
    
    public boolean hasUnreadMessages() {
        // Runs the whole fetch-and-filter chain on each call, so it is as costly as
        // unreadMessages().
        return (this.unreadMessages().count() > 0);
    }
    
    public Number workDaysFlag() {
        Number value = (Number)storedValueForKey("workDaysFlag");
        if (value == null) {
            // 62 is the default bit flag handed to ScheduleCalculator when no work days are
            // stored.
            value = new Integer(62);
        }
        return value;
    }
    
    public void setWorkDaysFlag(Number value) {
        if (value != null && (new Integer(0)).equals(value)) {
        }
        takeStoredValueForKey(value, "workDaysFlag");
    }
    
    public Number workStartMinute() {
        Number value = (Number)storedValueForKey("workStartMinute");
        if (value == null) {
            // Minutes after midnight: 540 is 9:00.
            value = new Integer(540);
        }
        return value;
    }
    
    public void setWorkStartMinute(Number value) {
        takeStoredValueForKey(value, "workStartMinute");
    }
    
    public Number workEndMinute() {
        Number value = (Number)storedValueForKey("workEndMinute");
        if (value == null) {
            // 1020 minutes after midnight is 17:00.
            value = new Integer(1020);
        }
        return value;
    }
    
    public void setWorkEndMinute(Number value) {
        takeStoredValueForKey(value, "workEndMinute");
    }
    
    // specifyWorkSchedule is 0 for false so default value is false
    public Number specifyWorkSchedule() {
        // Returned as stored, possibly null; callers test for an Integer 1, so null means no
        // schedule.
        return (Number)storedValueForKey("specifyWorkSchedule");
    }
    
    public void setSpecifyWorkSchedule(Number value) {
        takeStoredValueForKey(value, "specifyWorkSchedule");
    }
    
    public NSData sortPrefs() {
        return (NSData)storedValueForKey("sortPrefs");
    }
    
    public void setSortPrefs(NSData value) {
        takeStoredValueForKey(value, "sortPrefs");
    }

    /**
     * Deserialized copy of sortPrefs, kept across calls so callers can edit it; the snapshot holds
     * the stored bytes it was last loaded from or written as.
     */
    private transient NSMutableDictionary _sortPrefsDict = null;
    private transient NSData              _sortPrefsDictSnapshot = null;
    
    public NSMutableDictionary sortPrefsDict() {
        // Reloads when there is no dictionary yet, or when the stored bytes are non-null and
        // differ from the snapshot, e.g. after the record was refreshed.
        if (_sortPrefsDict == null || sortPrefs() != null && !sortPrefs().equals(_sortPrefsDictSnapshot)) {
            _sortPrefsDictSnapshot = sortPrefs();
            if (_sortPrefsDict == null) {
                _sortPrefsDict = new NSMutableDictionary();
            }
            NSDictionary dictFromDb = (NSDictionary)MDSDictionaryConverter.serializableObjectFromData(_sortPrefsDictSnapshot);
            // Entries are merged into the existing dictionary, so keys held in memory but missing
            // from the stored data survive a reload.
            _sortPrefsDict.addEntriesFromDictionary(dictFromDb);
        }
        
        // Called on every access because the caller may edit the returned dictionary; marking the
        // record changed ensures a later save runs validateForSave, which writes the dictionary
        // back.
        willChange();

        return _sortPrefsDict;
    }
    
    public Number __emailOnClientUpdate()
    {
        Number emailOnClientUpdate = ( Number )storedValueForKey( "emailOnClientUpdate" );
        // With nothing stored, the tech receives email on all client updates.
        return emailOnClientUpdate == null ? Preference.EMAIL_ON_ALL_CLIENT_UPDATES : emailOnClientUpdate;
    }
    
    public String __emailOnClientUpdateString()
    {
        Number emailOnClientUpdate = __emailOnClientUpdate();
        
        String str;
        
        // Only the two named settings get their own labels; any other value, including the
        // default, reads "All client updates".
        if( Preference.NO_EMAIL_ON_CLIENT_UPDATES.equals( emailOnClientUpdate ) )
        {
            str = "Never";
        }
        else if( Preference.EMAIL_ON_TICKET_CREATION_ONLY.equals( emailOnClientUpdate ) )
        {
            str = "Ticket creation only";
        }
        else
        {
            str = "All client updates";
        }
        
        return str;
    }
    
    public void __setEmailOnClientUpdate( Number value )
    {
        takeStoredValueForKey( value, "emailOnClientUpdate" );
    }
    
    /**
     * Returns the technote count at which notes should be collapsed.
     *
     * @return a count value for the threshold.
     */
    public Number noteCollapsingTreshold()
    {
        Number thresh = ( Number )storedValueForKey( "noteCollapsingTreshold" );
        // Defaults to collapsing notes once there are 4.
        return (thresh == null) ? new Integer(4) : thresh;
    }
    
    /**
     * Sets the treshold for note collapsing.
     *
     * @param value a count value for the threshold.
     */
    public void setNoteCollapsingTreshold( Number value )
    {
        takeStoredValueForKey( value, "noteCollapsingTreshold" );
    }
    
    /**
     * Returns the history entry count at which history entries
     * should be collapsed.
     *
     * @return a count value for the threshold.
     */
    public Number historyCollapsingTreshold()
    {
        Number thresh = ( Number )storedValueForKey( "historyCollapsingTreshold" );
        // Defaults to collapsing history once there are 5 entries.
        return (thresh == null) ? new Integer(5) : thresh;
    }
    
    /**
     * Sets the treshold for history collapsing.
     *
     * @param value a count value for the threshold.
     */
    public void setHistoryCollapsingTreshold( Number value )
    {
        takeStoredValueForKey( value, "historyCollapsingTreshold" );
    }
    
    public Tech backupTech() {
        return ( Tech )storedValueForKey( "backupTech" );
    }
    
     public void setBackupTech( Tech value ) {
        takeStoredValueForKey( value, "backupTech" );
    }
    
    public StatusType groupTicketsStatusType() {
        return (StatusType)storedValueForKey("groupTicketsStatusType");
    }
    
    public void setGroupTicketsStatusType(StatusType value) {
        takeStoredValueForKey(value, "groupTicketsStatusType");
    }
    
    public LdapConnection ldapConnection() {
        return (LdapConnection) storedValueForKey( "ldapConnection" );
    }
    
    public void setLdapConnection( LdapConnection value ) {
        takeStoredValueForKey( value, "ldapConnection" );
    }
    
    public Number useLdapAuthentication() {
        // Null is treated as 0, meaning LDAP login is off.
        return (storedValueForKey("useLdapAuthentication") == null) ? new Integer(0) : (Number)storedValueForKey("useLdapAuthentication");
    }
    
    public void setUseLdapAuthentication( Number value ) {
        takeStoredValueForKey( value, "useLdapAuthentication" );
    }
    
    public String rdn() {
        return (String)storedValueForKey("rdn");
    }
    
    public void setRdn( String value ) {
        takeStoredValueForKey( value, "rdn" );
    }

    public Number useBackupForSchedule() {
        // Backup use during off-schedule hours is on by default.
        return (storedValueForKey("useBackupForSchedule") == null) ? new Integer(1) : (Number)storedValueForKey("useBackupForSchedule");
    }

    public void setUseBackupForSchedule(Number value) {
        takeStoredValueForKey(value, "useBackupForSchedule");
    }

    public Number useBackupForVacation() {
        // Backup use during vacation is also on by default.
        return (storedValueForKey("useBackupForVacation") == null) ? new Integer(1) : (Number)storedValueForKey("useBackupForVacation");
    }
    
    public void setUseBackupForVacation(Number value) {
        takeStoredValueForKey(value, "useBackupForVacation");
    }
    
    /**
     * Given the schedule/vacation status of a single tech it
     * will return either that tech or the first available
     * backup encountered. This is also used to check potential
     * backups of the backuptech when the initial backup is unavailable.
     */
    public Tech thisTechOrFirstAvailableBackup() {
        
        // An available tech is its own answer; the rest of the method decides whether to hand off
        // to backupTech().
        if(isAvailable()) {
            return this;
        }
        
        // Recursion follows backup links; when a link cycle overflows the stack, the frame that
        // catches it returns its own tech, which can be any tech in the cycle rather than the one
        // first asked.
        try {
            // If this tech is unavailable
            if(new Integer(1).equals(onVacation())) {
                // If they are on vacation then default to the backup vacation
                // only if they have that option of being on the backups vacay
                if(new Integer(1).equals(useBackupForVacation()) && backupTech() != null) {
                    // Example: A on vacation with backup B; if B is available B is returned, and
                    // if B is itself out with no backup of its own, B is still returned, so the
                    // result may be unavailable.
                    return backupTech().thisTechOrFirstAvailableBackup();  // Backups backup
                }
                else {
                    // Vacation without backup forwarding, or with no backup set, keeps the work
                    // with this tech.
                    return this; // But, they choosed only their vacation
                }
            }
            else if(new Integer(1).equals(specifyWorkSchedule())) {
                // If they are out of schedule specs and have them then
                // defaulting 'this' with the backup only if they are out
                // of schedule and have the option to default.
                // *** Note that this is also not the 'supervised' backup, just the backup tech
                    
                if(isTimeWithinSchedule(new NSTimestamp()) || !new Integer(1).equals(useBackupForSchedule()) || backupTech() == null) {
                    // Vacation is checked first, so this branch covers techs not on vacation; an
                    // inactive or deleted tech inside its schedule is returned as is.
                    return this; // They are in schedule 
                                 // OR
                                 // They are out of it but don't want to default
                                 // OR
                                 // They are out of it but have no default
                }
                else {
                    // This tech isn't in his specified work hours
                    // but we'll find the backup that is...
                    return backupTech().thisTechOrFirstAvailableBackup();
                }
            }
            else {
                // If tech is unavailable but isn't in-schedule-specified.
                return this;
            }
        }
        catch(StackOverflowError ex) {
            // the backup chain loops back on itself
            return this;
        }
    }
    
    public ColumnSet assetColumnSet() {
        // Column sets supply the stored selections used by the column-preference getters above.
        return (ColumnSet)storedValueForKey("assetColumnSet");
    }
    
    public void setAssetColumnSet(ColumnSet value) {
        takeStoredValueForKey(value, "assetColumnSet");
    }
    
    public ColumnSet clientColumnSet() {
        return (ColumnSet)storedValueForKey("clientColumnSet");
    }
    
    public void setClientColumnSet(ColumnSet value) {
        takeStoredValueForKey(value, "clientColumnSet");
    }    
    
    public ColumnSet ticketColumnSet() {
        return (ColumnSet)storedValueForKey("ticketColumnSet");
    }
    
    public void setTicketColumnSet(ColumnSet value) {
        takeStoredValueForKey(value, "ticketColumnSet");
    }    
    
    public Number allowSurveyEdit() {
        // Lite accounts never allow survey editing, even for admins, since this test comes before
        // the admin check.
        if (this.preference().isLite()) {
            return new Integer(0);
        } else if (this.isAdmin()) {
            return new Integer(1);
        } else {
            // Non-admins use their own stored value, else the subscriber preference's default.
            return (storedValueForKey("allowSurveyEdit") == null) ? this.subscriber().preference().allowSurveyEdit() : (Number)storedValueForKey("allowSurveyEdit");
        }
    }
    
    public void setAllowSurveyEdit(Number value) {
        takeStoredValueForKey(value, "allowSurveyEdit");
    }

    public NSArray<TechGroupLevel> techGroupLevels() {
        return (NSArray)storedValueForKey("techGroupLevels");
    }
    
    public NSArray sortedTechGroupLevels() {
        // Ordered by level first, then by group name for levels that tie.
        EOSortOrdering levelOrder = EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending);
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("techGroup.name", EOSortOrdering.CompareAscending);
        NSMutableArray orderings = new NSMutableArray(levelOrder);
        orderings.addObject(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevels(), orderings);
    }

    public NSArray<TechGroupLevel> allTechGroupLevelsForTechGroups() {
        NSArray<TechGroupLevel> allTechGroupLevels = new NSArray<TechGroupLevel>();
        Collection<TechGroup> techGroups = this.techGroups();
        // Collects levels across all groups from techGroups(), including the admin-only group for
        // admins, without duplicates.
        for (TechGroup aTechGroup : techGroups) {
            allTechGroupLevels = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(allTechGroupLevels, aTechGroup.techGroupLevels());
        }
        return allTechGroupLevels;
    }
    
    public NSArray managedGroupsTechGroupLevels() {
        return (NSArray)storedValueForKey("managedGroupsTechGroupLevels");
    }
    
    public NSArray techGroupLevelsForQuery() {
        // Merges own levels and levels of managed groups, without duplicates, for building
        // queries.
        return ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(techGroupLevels(), managedGroupsTechGroupLevels());
    }
    
    public NSArray techGroupLevelsIgnoringLocation() {
        // Keeps levels whose ignoreLocationAndDepartment flag equals 1.
        return ERXQ.filtered(techGroupLevels(), ERXQ.equals("ignoreLocationAndDepartment", new Integer(1)));
    }
    
    public boolean hasTechGroupLevelsIgnoringLocation() {
        return (techGroupLevelsIgnoringLocation().count() > 0);
    }

    // ** department groups **
    
    public NSArray departmentGroups() {
        return (NSArray)storedValueForKey("departmentGroups");
    }
    
    public void setDepartmentGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "departmentGroups");
    }
    
    public void addToDepartmentGroups(LocationGroup object) {
        this.includeObjectIntoPropertyWithKey(object, "departmentGroups");
    }
    
    public void removeFromDepartmentGroups(LocationGroup object) {
        this.excludeObjectFromPropertyWithKey(object, "departmentGroups");
    }
    
    public Number inactive() {
        // Null reads as 0, i.e. active.
        return (Number)storedValueForKey("inactive") == null ? new Integer(0) : (Number)storedValueForKey("inactive");
    }
    
    public void setInactive(Number value) {
        takeStoredValueForKey(value, "inactive");
    }
    
    public Integer recentTicketAmount() {
        // Amount and unit each default to 1 when unset; recentTicketTimePeriod combines them.
        return (Integer)storedValueForKey("recentTicketAmount") == null ? new Integer(1) : (Integer)storedValueForKey("recentTicketAmount");
    }

    public void setRecentTicketAmount(Number value) {
        takeStoredValueForKey(value, "recentTicketAmount");
    }

    public Integer recentTicketUnit() {
        return (Integer)storedValueForKey("recentTicketUnit") == null ? new Integer(1) : (Integer)storedValueForKey("recentTicketUnit");
    }

    public void setRecentTicketUnit(Number value) {
        takeStoredValueForKey(value, "recentTicketUnit");
    }

    public MDSTimePeriod recentTicketTimePeriod() {
        // Builds the recent-ticket window from the amount and unit getters, with their defaults
        // applied.
        return new MDSTimePeriod(recentTicketAmount(), recentTicketUnit());
    }
    
    public Number seatType()
    {
        Number seatType = (Number)storedValueForKey("seatType");
        // Unset seat types count as named seats.
        return (seatType == null) ? NAMED_SEAT : seatType;
    }
    
    public void setSeatType( Number value )
    {
        takeStoredValueForKey( value, "seatType" );
    }

    public boolean hasNamedSeat()
    {
        return NAMED_SEAT.equals(seatType());
    }
    
    public boolean hasConcurrentSeat()
    {
        return CONCURRENT_SEAT.equals(seatType());
    }

    public Number latestAssignToSelection()
    {
        return ( Number )storedObjectForKey( "latestAssignToSelection" );
    }
    
    public void setLatestAssignToSelection( Number value )
    {
        takeStoredValueForKey( value, "latestAssignToSelection" );
    }
    
    /**
     * Cached per instance; when the lookup throws EOObjectNotAvailableException the field stays
     * null and the fetch is retried on the next call.
     */
    private TechPermission _defaultTechPermission = null;
    private TechPermission defaultTechPermission() {
        if (_defaultTechPermission == null) {
            try {
                // Named fetch "defaultPermission" bound to the subscriber.
                _defaultTechPermission = (TechPermission)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(editingContext(), "TechPermission", "defaultPermission", new NSDictionary(subscriber(), "subscriber"));
            } catch (EOObjectNotAvailableException ex) {
                ;
            }
        }
        
        return _defaultTechPermission;
    }
    
    public TechPermission techPermission() {
        // A tech without its own permission record shares the subscriber's default one.
        return (storedValueForKey("techPermission") == null) ? defaultTechPermission() : (TechPermission)storedValueForKey("techPermission");
    }
    
    public void setTechPermission(TechPermission value) {
        takeStoredValueForKey(value, "techPermission");
    }

    // permission-related methods
    public Number approvedFaqEdit()                             { if( isAdmin() ) return _YES; return techPermission().approvedFaqEdit(); }
    /**
     * Each accessor in this block grants 1 to admins without consulting any permission record; for
     * others the value comes from techPermission().
     */
    public Number assetAttachmentEdit()                         { if( isAdmin() ) return _YES; return techPermission().assetAttachmentEdit(); }
    public Number assetCreate()                                 { if( isAdmin() ) return _YES; return techPermission().assetCreate(); }
    public Number assetDelete()                                 { if( isAdmin() ) return _YES; return techPermission().assetDelete(); }
    public Number assetEdit()                                   { if( isAdmin() ) return _YES; return techPermission().assetEdit(); }
    public Number assetImport()                                 { if( isAdmin() ) return _YES; return techPermission().assetImport(); }
    public Number assetView()                                   { if( isAdmin() ) return _YES; return techPermission().assetView(); }
    public Number assignmentOverride()                          { if( isAdmin() ) return _YES; return techPermission().assignmentOverride(); }
    public Number clientDelete()                                { if( isAdmin() ) return _YES; return techPermission().clientDelete(); }
    public Number clientEdit()                                  { if( isAdmin() ) return _YES; return techPermission().clientEdit(); }
    public Number clientImport()                                { if( isAdmin() ) return _YES; return techPermission().clientImport(); }
    public Number clientNoteEdit()                              { if( isAdmin() ) return _YES; return techPermission().clientNoteEdit(); }
    public Number clientTsvDownload()                           { if( isAdmin() ) return _YES; return techPermission().clientTsvDownload(); }
    public Number clientView()                                  { if( isAdmin() ) return _YES; return techPermission().clientView(); }
    public Number closeDateEdit()                               { if( isAdmin() ) return _YES; return techPermission().closeDateEdit(); }
    public Number departmentEdit()                              { if( isAdmin() ) return _YES; return techPermission().departmentEdit(); }
    public Number departmentGroupEdit()                         { if( isAdmin() ) return _YES; return techPermission().departmentGroupEdit(); }
    /**
     * The limit flags work the other way round: admins get 0, meaning no restriction.
     */
    public Number departmentGroupLimit()                        { if( isAdmin() ) return _NO; return techPermission().departmentGroupLimit(); }
    public Number dueDateEdit()                                 { if( isAdmin() ) return _YES; return techPermission().dueDateEdit(); }
    public Number faqApprove()                                  { if( isAdmin() ) return _YES; return techPermission().faqApprove(); }
    public Number faqEdit()                                     { if( isAdmin() ) return _YES; return techPermission().faqEdit(); }
    public Number faqImport()                                   { if( isAdmin() ) return _YES; return techPermission().faqImport(); }
    public Number helpRequestEdit()                             { if( isAdmin() ) return _YES; return techPermission().helpRequestEdit(); }
    public Number locationEdit()                                { if( isAdmin() ) return _YES; return techPermission().locationEdit(); }
    public Number locationGroupEdit()                           { if( isAdmin() ) return _YES; return techPermission().locationGroupEdit(); }
    /**
     * This one and companyLimit also return 0 when no permission record can be resolved, which
     * keeps locations() usable in that case.
     */
    public Number locationGroupLimit()                          { if( isAdmin() ) return _NO;  return techPermission() != null ? techPermission().locationGroupLimit() : _NO; }
    public Number locationImport()                              { if( isAdmin() ) return _YES; return techPermission().locationImport(); }
    public Number modelEdit()                                   { if( isAdmin() ) return _YES; return techPermission().modelEdit(); }
    public Number noteDateEdit()                                { if( isAdmin() ) return _YES; return techPermission().noteDateEdit(); }
    public Number openDateEdit()                                { if( isAdmin() ) return _YES; return techPermission().openDateEdit(); }
    public Number partEdit()                                    { if( isAdmin() ) return _YES; return techPermission().partEdit(); }
    public Number poEdit()                                      { if( isAdmin() ) return _YES; return techPermission().poEdit(); }
    public Number poImport()                                    { if( isAdmin() ) return _YES; return techPermission().poImport(); }
    public Number publicMessageCreate()                         { if( isAdmin() ) return _YES; return techPermission().publicMessageCreate(); }
    public Number reportEdit()                                  { if( isAdmin() ) return _YES; return techPermission().reportEdit(); }
    public Number reportView()                                  { if( isAdmin() ) return _YES; return techPermission().reportView(); }
    public Number requestTypeEdit()                             { if( isAdmin() ) return _YES; return techPermission().requestTypeEdit(); }
    public Number surveyEdit()                                  { if( isAdmin() ) return _YES; return techPermission().surveyEdit(); }
    public Number surveyResultsView()                           { if( isAdmin() ) return _YES; return techPermission().surveyResultsView(); }
    public Number taskEdit()                                    { if( isAdmin() ) return _YES; return techPermission().taskEdit(); }
    public Number techEdit()                                    { if( isAdmin() ) return _YES; return techPermission().techEdit(); }
    public Number techGroupLimit()                              { if( isAdmin() ) return _NO;  return techPermission().techGroupLimit(); }
    public Number techMessageCreate()                           { if( isAdmin() ) return _YES; return techPermission().techMessageCreate(); }
    public Number techReassign()                                { if( isAdmin() ) return _YES; return techPermission().techReassign(); }
    public Number techView()                                    { if( isAdmin() ) return _YES; return techPermission().techView(); }
    public Number ticketClose()                                 { if( isAdmin() ) return _YES; return techPermission().ticketClose(); }
    public Number otherGroupTicketCreate()                      { if( isAdmin() ) return _YES; return techPermission().otherGroupTicketCreate(); }
    public Number ticketDelete()                                { if( isAdmin() ) return _YES; return techPermission().ticketDelete(); }
    public Number ticketImport()                                { if( isAdmin() ) return _YES; return techPermission().ticketImport(); }
    public Number ticketPriority()                              { if( isAdmin() ) return _YES; return techPermission().ticketPriority(); }
    public Number unassignedTicketEdit()                        { if( isAdmin() ) return _YES; return techPermission().unassignedTicketEdit(); }
    public Number vacationEdit()                                { if( isAdmin() ) return _YES; return techPermission().vacationEdit(); }
    public Number manageAssetReservations()                     { if( isAdmin() ) return _YES; return techPermission().manageAssetReservations(); }
    public Number companyLimit()                                { if( isAdmin() ) return _NO;  return techPermission() != null ? techPermission().companyLimit() : _NO; }

    // boolean accessor methods:
    public boolean assetDeleteBoolean()                         { return _YES.equals( assetDelete() ); }
    /**
     * Each Boolean helper is true only when the accessor returns an Integer equal to 1.
     */
    public boolean locationGroupLimitBoolean()                  { return _YES.equals( locationGroupLimit() ); }
    public boolean departmentGroupLimitBoolean()                { return _YES.equals( departmentGroupLimit() ); }
    public boolean techGroupLimitBoolean()                      { return _YES.equals( techGroupLimit() ); }
    public boolean techMessageCreateBoolean()                   { return _YES.equals( techMessageCreate() ); }
    public boolean clientNoteEditBoolean()                      { return _YES.equals( clientNoteEdit() ); }
    public boolean ticketDeleteBoolean()                        { return _YES.equals( ticketDelete() ); }
    public boolean unassignedTicketEditBoolean()                { return _YES.equals( unassignedTicketEdit() ); }
    public boolean assetEditBoolean()                           { return _YES.equals( assetEdit() ); }
    public boolean vacationEditBoolean()                        { return _YES.equals( vacationEdit() ); }
    public boolean companyLimitBoolean()                        { return _YES.equals( companyLimit() ); }

    public String toString() {
        // Uses the login-bearing display name, so printing a tech needs its subscriber and
        // preference to be reachable.
        return displayNameLoginId();
    }

}
