/*
 * Models a helpdesk client user as a stored record whose properties are read and written by key
 * through storedValueForKey, storedObjectForKey and takeStoredValueForKey, plus in-memory flags
 * for bulk selection, newness and a pending password. Many settings fall back from the client's
 * own value to its location or to the subscriber's preference. The business zone, locale,
 * formatters, ticket creation flags and email options are all chosen this way. Display strings
 * come from the preference's name template plus status and verification markers. The asset, room,
 * location and department lists merge the primary, secondary and admin-contact relations.
 * awakeFromInsertion sets the starting values, and validateForSave fills a missing last name and
 * ends the new state; most derived values need subscriber() and its preference to be set first.
 */
package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.util.helper.ClientHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;
import com.brimemex.foundation.NSValidation;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.Format;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Acts as a helpdesk user that is never an admin, holds custom fields through a lazily built
 * handler, and can be flagged for bulk actions.
 */
public class Client extends MDSGenericRecord implements HelpdeskUser, CustomFieldsContainer, BulkActionTarget {

    /**
     * Shared by every instance; used for address-building failures, survey sort failures and
     * locale changes.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Client.class);

    /**
     * Integer 1 and 0 used as flag values; comparisons are written as _TRUE.equals(value) or
     * _FALSE.equals(value), so a null value matches neither and only an Integer with the same
     * value matches.
     */
    private static Integer _TRUE = new Integer(1);
    private static Integer _FALSE = new Integer(0);

    /**
     * The bulk-selection flag lives in the _selectedForBulkAction field, not in any stored key, so
     * it is never saved and is false for each new object.
     */
    public boolean selectedForBulkAction() {
        return _selectedForBulkAction;
    }

    public void setSelectedForBulkAction(boolean value) {
        _selectedForBulkAction = value;
    }


    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        // The superclass initialization runs first; the defaults below are applied after it.
        super.awakeFromInsertion(ec);
        // Starts the record as not deleted and not locked, stamps the creation time and marks it
        // new; isNew stays true until validateForSave passes or setIsNew changes it.
        setDeleted(new Integer(0));
        setLocked(new Integer(0));
        setCreationDate(new NSTimestamp());
        _isNew = true;
    }

    public boolean isNew() {
        return _isNew;
    }

    /**
     * Lets callers reset the in-memory new marker; it is not stored with the record.
     */
    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    public String newPassword() {
        // Until a new password is set, the stored password is returned, so a form bound to this
        // key shows the current value; setting null restores that fallback.
        if (_newPassword == null) {
            return password();
        }
        return _newPassword;
    }

    public void setNewPassword(String value) {
        _newPassword = value;
    }

    @Override
    public void validateForSave() throws NSValidation.ValidationException {
        // Base validation runs first; if it throws, neither the last-name default nor the company
        // cleanup below happens and _isNew stays true.
        super.validateForSave();
        if (lastName() == null) {
            // A null last name is replaced with the literal "Undefined", so a record that passes
            // this validation never has a null last name.
            setLastName("Undefined");
        }
        // Without a company, each location in secondaryLocations() is asked to drop this client
        // through its removeFromClientsSecondary.
        if (company() == null) {
            Collection<Location> secondaryLocations = secondaryLocations();
            for (Location aLocation : secondaryLocations) {
                aLocation.removeFromClientsSecondary(this);
            }
        }
        // Cleared only after the checks above have passed.
        _isNew = false;
    }

    @Override
    public String toString() {
        // Uses displayNameLoginId, so printing or logging a client needs subscriber() and its
        // preference to be set.
        return displayNameLoginId();
    }

    public Number itemsPerPageForLargeListPopups() {
        return (Number) storedValueForKey("itemsPerPageForLargeListPopups");
    }

    public void setItemsPerPageForLargeListPopups(Number value) {
        takeStoredValueForKey(value, "itemsPerPageForLargeListPopups");
    }

    private CustomFieldHandler _customFieldHandler = null;

    public CustomFieldHandler customFieldHandler() {
        // Built on first use from the client custom-field definitions of the subscriber's
        // preference and then reused for the life of this object; the first call needs a
        // subscriber with a preference.
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, subscriber().preference().customFieldDefinitionAccessors().clientDefsAccessor());
        }
        return _customFieldHandler;
    }

    private ClientTimeZone _clientTimeZone;

    /**
     * Time-zone provider view of a client; it keeps no zone of its own and forwards each request
     * to the business zone the client resolves at the moment of the call.
     */
    public class ClientTimeZone implements TimeZoneProvider {
        private Client _client;

        public ClientTimeZone(Client client) {
            _client = client;
        }

        /**
         * Resolves the business zone again on every call, so a change of location or preference is
         * seen by the next call without rebuilding this object.
         */
        public NSTimeZone timeZoneObject() {
            return _delegateBusinessZone().timeZoneObject();
        }

        public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time) {
            return _delegateBusinessZone().newWorkCalendarForTimestamp(time);
        }

        public NSTimestampFormatter dateTimeFormatter() {
            // Only the date-time and time formatters receive the _showTimeZone flag; dateFormatter
            // and the number formatters are taken from the zone unchanged.
            return _delegateBusinessZone().dateTimeFormatter(_showTimeZone());
        }

        public NSTimestampFormatter dateFormatter() {
            return _delegateBusinessZone().dateFormatter();
        }

        public NSTimestampFormatter timeFormatter() {
            return _delegateBusinessZone().timeFormatter(_showTimeZone());
        }

        public Format currencyFormatter() {
            return _delegateBusinessZone().currencyFormatter();
        }

        public Format integerFormatter() {
            return _delegateBusinessZone().integerFormatter();
        }

        public Format percentFormatter() {
            return _delegateBusinessZone().percentFormatter();
        }

        public Format decimalFormatter() {
            return _delegateBusinessZone().decimalFormatter();
        }

        public Format decimalFormatter(int numberOfDecimalPlaces) {
            return _delegateBusinessZone().decimalFormatter(numberOfDecimalPlaces);
        }

        private BusinessZone _delegateBusinessZone() {
            // Delegates to Client.resolvedBusinessZone, which picks between the location and the
            // preference default.
            return _client.resolvedBusinessZone();
        }

        private boolean _showTimeZone() {
            // True when the client has no location or its location has no businessZone of its own,
            // that is when the zone in use was not set directly on the client's location; the flag
            // goes to the date-time and time formatters.
            return _client.location() == null || _client.location().businessZone() == null;
        }
    }

    public BusinessZone resolvedBusinessZone() {
        // A client without a location uses the preference's default business zone; otherwise the
        // choice is left to location().resolvedBusinessZone().
        return location() == null ? preference().defaultBusinessZone() : location().resolvedBusinessZone();
    }

    public TimeZoneProvider timeZoneProvider() {
        // Created once and cached in _clientTimeZone; the cached instance needs no refresh because
        // it looks the zone up on each call.
        if (_clientTimeZone == null) {
            _clientTimeZone = new ClientTimeZone(this);
        }
        return _clientTimeZone;
    }

    public String lastIpAddress() {
        return (String) storedValueForKey("lastIpAddress");
    }

    public void setLastIpAddress(String value) {
        takeStoredValueForKey(value, "lastIpAddress");
    }

    /**
     * Constant answer for the HelpdeskUser contract: a client is never an admin here, whatever its
     * admin-contact relations, which isAdminContact checks instead.
     */
    public boolean isAdmin() {
        return false;
    }

    public String firstInitialAndLastName() {
        // Builds "A. Lee" from first name "Ann" and last name "Lee"; with an empty first name only
        // "Lee" is returned, and with a null last name the result is "A. ".
        String name = "";

        if ((firstName() != null) && (firstName().length() >= 1)) {
            name += firstName().charAt(0) + ". ";
        }
        name += (lastName() == null) ? "" : lastName();
        return name;
    }

    public String fullName() {
        // firstName() turns null into "", so a missing first name gives a leading space, as in "
        // Lee".
        return firstName() + " " + lastName();
    }

    public String displayName() {
        // Fills the user tags of the preference's display-name template with this client's first
        // name, last name, login id and email.
        String template = preference().userDisplayNameTemplate();
        String displayName = TagReplacementUtils.replaceUserTags(template, firstName(), lastName(), loginId(), email());
        // An unverified client gets the translated not-verified label in parentheses instead of
        // the status suffix, so status is shown only once the email is verified or verification is
        // not required.
        if (!isAuthenticated()) {
            String notVerifiedLbl = translationDict().objectForKey("lbl.notVerified");
            return displayName + " (" + notVerifiedLbl + ")";
        }
        return displayName + status();
    }

    public String status() {
        // Deleted takes precedence over inactive: deleted gives " [D]" whatever the inactive flag,
        // inactive but not deleted gives " [I]", and active and not deleted gives "". Each suffix
        // starts with a space so it can be appended directly to a name.
        if (!isActive() && !isDeleted()) {
            return " [I]";
        } else if (!isDeleted()) {
            return "";
        } else {
            return " [D]";
        }
    }

    public boolean isActive() {
        // inactive() maps null to 0, so a client with no stored flag counts as active.
        return _FALSE.equals(inactive());
    }

    public String lastFirst() {
        // For "Ann" "Lee" marked inactive this gives "Lee, Ann [I]"; lastFirstLoginId then adds
        // the login id, e.g. "Lee, Ann [I] [alee]".
        return lastName() + ", " + firstName() + status();
    }

    public String lastFirstLoginId() {
        return lastFirst() + " [" + loginId() + ']';
    }

    public String displayNameLoginId() {
        String template = preference().userDisplayNameTemplate();
        // The login id is forced into the label: a template without the login_id tag gets "
        // [<login_id>]" appended before tag replacement, so a template that yields "Ann Lee"
        // yields "Ann Lee [alee]" instead. Unlike displayName, no status suffix is added.
        if (!template.contains("login_id")) {
            template += " [<login_id>]";
        }
        String displayName = TagReplacementUtils.replaceUserTags(template, firstName(), lastName(), loginId(), email());
        if (!isAuthenticated()) {
            String notVerifiedLbl = translationDict().objectForKey("lbl.notVerified");
            displayName += " (" + notVerifiedLbl + ")";
        }
        return displayName;
    }

    public String mailTo() {
        String mailTo = "mailto:" + email();

        return mailTo;
    }

    public String shortMail() {
        // Uses the trimmed email, with 30 as the cutoff length passed to MDSUtils.cutoffString.
        return MDSUtils.cutoffString(email(), 30);
    }

    public String shortSecondaryMail() {
        return MDSUtils.cutoffString(secondaryEmail(), 30);
    }

    public Number maxTicketDisplay() {
        Number value = (Number) storedValueForKey("maxTicketDisplay");
        if (value == null) {
            value = new Integer(10); // default to 10
        }
        return value;
    }

    public void setMaxTicketDisplay(Number value) {
        takeStoredValueForKey(value, "maxTicketDisplay");
    }

    public String baseDN() {
        return (String) storedValueForKey("baseDN");
    }

    public void setBaseDN(String value) {
        takeStoredValueForKey(value, "baseDN");
    }

    public String rdn() {
        return (String) storedValueForKey("rdn");
    }

    public void setRdn(String value) {
        takeStoredValueForKey(value, "rdn");
    }

    public boolean isLdapClient() {
        // Both an LDAP connection and a relative DN are required; a client with only one of them
        // is not treated as an LDAP client.
        return ((ldapConnection() != null) && (rdn() != null));
    }

    public NSTimestamp creationDate() {
        return (NSTimestamp) storedValueForKey("creationDate");
    }

    public void setCreationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "creationDate");
    }

    public NSTimestamp lastActivity() {
        return (NSTimestamp) storedValueForKey("lastActivity");
    }

    public void setLastActivity(NSTimestamp value) {
        takeStoredValueForKey(value, "lastActivity");
    }

    public LdapConnection ldapConnection() {
        return (LdapConnection) storedValueForKey("ldapConnection");
    }

    public void setLdapConnection(LdapConnection value) {
        takeStoredValueForKey(value, "ldapConnection");
    }

    public Location location() {
        return (Location) storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    public Company company() {
        return (Company) storedValueForKey("company");
    }

    public void setCompany(Company value) {
        takeStoredValueForKey(value, "company");
    }

    public String locationName() {
        return (String) storedValueForKey("locationName");
    }

    public void setLocationName(String value) {
        takeStoredValueForKey(value, "locationName");
    }

    public String roomName() {
        return (String) storedValueForKey("roomName");
    }

    public void setRoomName(String value) {
        takeStoredValueForKey(value, "roomName");
    }

    public String departmentName() {
        return (String) storedValueForKey("departmentName");
    }

    public void setDepartmentName(String value) {
        takeStoredValueForKey(value, "departmentName");
    }

    public Number locked() {
        return (Number) storedValueForKey("locked");
    }

    public void setLocked(Number value) {
        takeStoredValueForKey(value, "locked");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public Number initializedCustomFields() {
        return (Number) storedValueForKey("initializedCustomFields");
    }

    public void setInitializedCustomFields(Number value) {
        takeStoredValueForKey(value, "initializedCustomFields");
    }

    public String custom1() {
        return (String) storedValueForKey("custom1");
    }

    public void setCustom1(String value) {
        takeStoredValueForKey(value, "custom1");
    }

    public String custom2() {
        return (String) storedValueForKey("custom2");
    }

    public void setCustom2(String value) {
        takeStoredValueForKey(value, "custom2");
    }

    public String custom3() {
        return (String) storedValueForKey("custom3");
    }

    public void setCustom3(String value) {
        takeStoredValueForKey(value, "custom3");
    }

    public String custom4() {
        return (String) storedValueForKey("custom4");
    }

    public void setCustom4(String value) {
        takeStoredValueForKey(value, "custom4");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public String userName() {
        return (String) storedValueForKey("userName");
    }

    public void setUserName(String value) {
        takeStoredValueForKey(value, "userName");
    }

    public Number roomId() {
        return (Number) storedValueForKey("roomId");
    }

    public void setRoomId(Number value) {
        takeStoredValueForKey(value, "roomId");
    }

    public String phone() {
        return (String) storedValueForKey("phone");
    }

    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }

    public String phoneInParantheses() {
        // Returns "(555-0100)" for phone "555-0100" and "" for a null or empty phone, so it can
        // follow a name without leaving empty parentheses.
        return (phone() != null && !phone().equals("")) ? ("(" + phone() + ")") : "";
    }

    public String password() {
        return (String) storedValueForKey("password");
    }

    public void setPassword(String value) {
        takeStoredValueForKey(value, "password");
    }

    public NSTimestamp passwordCacheDate() {
        return (NSTimestamp) storedValueForKey("passwordCacheDate");
    }

    public void setPasswordCacheDate(NSTimestamp value) {
        takeStoredValueForKey(value, "passwordCacheDate");
    }

    public String lastName() {
        return (String) storedValueForKey("lastName");
    }

    public void setLastName(String value) {
        takeStoredValueForKey(value, "lastName");
    }

    public String firstName() {
        // A missing first name reads as "", which keeps name concatenations from printing "null"
        // for it.
        String value = (String) storedValueForKey("firstName");
        if (value == null) {
            value = "";
        }
        return value;
    }

    public void setFirstName(String value) {
        takeStoredValueForKey(value, "firstName");
    }

    public String email() {
        // Email is trimmed on read and on write with the null-safe StringUtils.trim, so values
        // read here carry no surrounding whitespace and null stays null.
        return StringUtils.trim((String) storedValueForKey("email"));
    }

    public void setEmail(String value) {
        takeStoredValueForKey(StringUtils.trim(value), "email");
    }

    public InternetAddress internetAddress() {
        InternetAddress address;
        try {
            // Uses the full name as the personal part, encoded in the preference's charset.
            address = new InternetAddress(email(), fullName(), preference().charset());
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is logged and an empty InternetAddress is returned instead of
            // throwing, so callers must handle an address with no email in it.
            _logger.error("Could not create Internet address object for Client: " + fullName() + " Eamil: " + email(), e);
            address = new InternetAddress();
        }

        return address;
    }

    public String secondaryEmail() {
        return StringUtils.trim((String) storedValueForKey("secondaryEmail"));
    }

    public void setSecondaryEmail(String value) {
        takeStoredValueForKey(StringUtils.trim(value), "secondaryEmail");
    }

    public InternetAddress secondaryInternetAddress() {
        InternetAddress address = null;
        try {
            // Any exception here, not only an unsupported charset, is logged and yields an empty
            // InternetAddress.
            address = new InternetAddress(secondaryEmail(), fullName(), preference().charset());
        } catch (Exception e) {
            _logger.error("Could not create Secondary Internet address object for Client: " + fullName() + " Eamil: " + secondaryEmail(), e);
            address = new InternetAddress();
        }
        return address;
    }

    public String phone2() {
        return (String) storedValueForKey("phone2");
    }

    public void setPhone2(String value) {
        takeStoredValueForKey(value, "phone2");
    }

    public String address() {
        return (String) storedValueForKey("address");
    }

    public void setAddress(String value) {
        takeStoredValueForKey(value, "address");
    }

    public String city() {
        return (String) storedValueForKey("city");
    }

    public void setCity(String value) {
        takeStoredValueForKey(value, "city");
    }

    public String state() {
        return (String) storedValueForKey("state");
    }

    public void setState(String value) {
        takeStoredValueForKey(value, "state");
    }

    public String zip() {
        return (String) storedValueForKey("zip");
    }

    public void setZip(String value) {
        takeStoredValueForKey(value, "zip");
    }

    public Number departmentId() {
        return (Number) storedValueForKey("departmentId");
    }

    public void setDepartmentId(Number value) {
        takeStoredValueForKey(value, "departmentId");
    }

    public Room room() {
        return (Room) storedValueForKey("room");
    }

    public void setRoom(Room value) {
        takeStoredValueForKey(value, "room");
    }

    public Department departmentUsers() {
        return (Department) storedValueForKey("departmentUsers");
    }

    public void setDepartmentUsers(Department value) {
        takeStoredValueForKey(value, "departmentUsers");
    }

    public Department department() {
        return (Department) storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public NSArray technotes() {
        return (NSArray) storedValueForKey("technotes");
    }

    public void setTechnotes(NSMutableArray value) {
        takeStoredValueForKey(value, "technotes");
    }

    public void addToTechnotes(TechNote object) {
        // To-many relations here are changed in place: the stored array is cast to NSMutableArray,
        // so it must be mutable, and willChange() is called before the change so the editing
        // context records this object as modified. The other addTo and removeFrom methods that
        // call willChange() follow the same order.
        NSMutableArray array = (NSMutableArray) technotes();

        willChange();
        array.addObject(object);
    }

    public void removeFromTechnotes(TechNote object) {
        NSMutableArray array = (NSMutableArray) technotes();

        willChange();
        array.removeObject(object);
    }

    public NSArray techGroups() {
        return (NSArray) storedValueForKey("techGroups");
    }

    public void setTechGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "techGroups");
    }

    public void addToTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray) techGroups();

        willChange();
        array.addObject(object);
    }

    public void removeFromTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray) techGroups();

        willChange();
        array.removeObject(object);
    }

    public NSArray techGroupClients() {
        return (NSArray) storedValueForKey("techGroupClients");
    }

    public void setTechGroupClients(NSMutableArray value) {
        takeStoredValueForKey(value, "techGroupClients");
    }

    /**
     * Takes any EOGenericRecord, so the element type of this relation is not checked here.
     */
    public void addToTechGroupClients(EOGenericRecord object) {
        NSMutableArray array = (NSMutableArray) techGroupClients();

        willChange();
        array.addObject(object);
    }

    public void removeFromTechGroupClients(EOGenericRecord object) {
        NSMutableArray array = (NSMutableArray) techGroupClients();

        willChange();
        array.removeObject(object);
    }

    public NSArray purchasorderoriginator() {
        return (NSArray) storedValueForKey("purchasorderoriginator");
    }

    public void setPurchasorderoriginator(NSMutableArray value) {
        takeStoredValueForKey(value, "purchasorderoriginator");
    }

    public void addToPurchasorderoriginator(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray) purchasorderoriginator();

        willChange();
        array.addObject(object);
    }

    public void removeFromPurchasorderoriginator(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray) purchasorderoriginator();

        willChange();
        array.removeObject(object);
    }

    public NSArray purchaseorderdelverto() {
        return (NSArray) storedValueForKey("purchaseorderdelverto");
    }

    public void setPurchaseorderdelverto(NSMutableArray value) {
        takeStoredValueForKey(value, "purchaseorderdelverto");
    }

    public void addToPurchaseorderdelverto(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray) purchaseorderdelverto();

        willChange();
        array.addObject(object);
    }

    public void removeFromPurchaseorderdelverto(PurchaseOrder object) {
        NSMutableArray array = (NSMutableArray) purchaseorderdelverto();

        willChange();
        array.removeObject(object);
    }

    public NSArray problemtypes() {
        return (NSArray) storedValueForKey("problemtypes");
    }

    public void setProblemtypes(NSMutableArray value) {
        takeStoredValueForKey(value, "problemtypes");
    }

    public void addToProblemtypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray) problemtypes();

        willChange();
        array.addObject(object);
    }

    public void removeFromProblemtypes(ProblemType object) {
        NSMutableArray array = (NSMutableArray) problemtypes();

        willChange();
        array.removeObject(object);
    }

    public NSArray managedGroups() {
        return (NSArray) storedValueForKey("managedGroups");
    }

    public void setManagedGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "managedGroups");
    }

    public void addToManagedGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray) managedGroups();

        willChange();
        array.addObject(object);
    }

    public void removeFromManagedGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray) managedGroups();

        willChange();
        array.removeObject(object);
    }

    public NSArray locationGroups() {
        return (NSArray) storedValueForKey("locationGroups");
    }

    public void setLocationGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "locationGroups");
    }

    public void addToLocationGroups(LocationGroup object) {
        NSMutableArray array = (NSMutableArray) locationGroups();

        willChange();
        array.addObject(object);
    }

    public void removeFromLocationGroups(LocationGroup object) {
        NSMutableArray array = (NSMutableArray) locationGroups();

        willChange();
        array.removeObject(object);
    }

    public NSArray locationGroupClients() {
        return (NSArray) storedValueForKey("locationGroupClients");
    }

    public void setLocationGroupClients(NSMutableArray value) {
        takeStoredValueForKey(value, "locationGroupClients");
    }

    public void addToLocationGroupClients(EOGenericRecord object) {
        NSMutableArray array = (NSMutableArray) locationGroupClients();

        willChange();
        array.addObject(object);
    }

    public void removeFromLocationGroupClients(EOGenericRecord object) {
        NSMutableArray array = (NSMutableArray) locationGroupClients();

        willChange();
        array.removeObject(object);
    }

    public NSArray jobticketsTech() {
        return (NSArray) storedValueForKey("jobticketsTech");
    }

    public void setJobticketsTech(NSMutableArray value) {
        takeStoredValueForKey(value, "jobticketsTech");
    }

    public void addToJobticketsTech(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsTech();

        willChange();
        array.addObject(object);
    }

    public void removeFromJobticketsTech(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsTech();

        willChange();
        array.removeObject(object);
    }

    public NSArray jobticketsLoggedBy() {
        return (NSArray) storedValueForKey("jobticketsLoggedBy");
    }

    public void setJobticketsLoggedBy(NSMutableArray value) {
        takeStoredValueForKey(value, "jobticketsLoggedBy");
    }

    public void addToJobticketsLoggedBy(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsLoggedBy();

        willChange();
        array.addObject(object);
    }

    public void removeFromJobticketsLoggedBy(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsLoggedBy();

        willChange();
        array.removeObject(object);
    }

    public NSArray jobticketsClient() {
        return (NSArray) storedValueForKey("jobticketsClient");
    }

    public void setJobticketsClient(NSMutableArray value) {
        takeStoredValueForKey(value, "jobticketsClient");
    }

    public void addToJobticketsClient(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsClient();

        willChange();
        array.addObject(object);
    }

    public void removeFromJobticketsClient(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsClient();

        willChange();
        array.removeObject(object);
    }

    public NSArray historyentries() {
        return (NSArray) storedValueForKey("historyentries");
    }

    public void setHistoryentries(NSMutableArray value) {
        takeStoredValueForKey(value, "historyentries");
    }

    public void addToHistoryentries(HistoryEntry object) {
        NSMutableArray array = (NSMutableArray) historyentries();

        willChange();
        array.addObject(object);
    }

    public void removeFromHistoryentries(HistoryEntry object) {
        NSMutableArray array = (NSMutableArray) historyentries();

        willChange();
        array.removeObject(object);
    }

    public NSArray clientnotes() {
        return (NSArray) storedValueForKey("clientnotes");
    }

    public void setClientnotes(NSMutableArray value) {
        takeStoredValueForKey(value, "clientnotes");
    }

    public void addToClientnotes(ClientNote object) {
        NSMutableArray array = (NSMutableArray) clientnotes();

        willChange();
        array.addObject(object);
    }

    public void removeFromClientnotes(ClientNote object) {
        NSMutableArray array = (NSMutableArray) clientnotes();

        willChange();
        array.removeObject(object);
    }

    public NSArray assets() {
        return (NSArray) storedValueForKey("assets");
    }

    public NSArray assignedAssets() {
        // Keeps own assets whose deleted flag is null or 0; visibility to the client is not
        // checked here, unlike assetArray.
        return ERXQ.filtered(assets(), ERXQ.or(new EOQualifier[]{ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))}));
    }

    public NSArray assetArray() {
        // Starts from own assets that are not deleted and whose status is visible to the client.
        NSArray assetArray = ERXQ.filtered(assets(), ERXQ.and(new EOQualifier[]{ERXQ.or(new EOQualifier[]{ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))}), ERXQ.isTrue("statusIsVisibleToClient")}));
        // Room assets are merged only when the preference enables both rooms and room assets, each
        // equal to Integer 1, and the client has a primary room; secondary rooms are read only
        // inside that branch, so without a primary room they add nothing.
        if ((new Integer(1)).equals(preference().useRooms())) {
            if ((new Integer(1)).equals(preference().showRoomAssets()) && (room() != null)) {
                assetArray = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(assetArray, room().assetArray());
                if ((secondaryRooms() != null) && (secondaryRooms().count() != 0)) {
                    for (Room aRoom : (NSArray<Room>) secondaryRooms()) {
                        assetArray = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(assetArray, aRoom.assetArray());
                    }
                }
                // Re-applies the visibility filter to the merged list, since the room arrays are
                // added here without that check.
                assetArray = ERXQ.filtered(assetArray, ERXQ.isTrue("statusIsVisibleToClient"));
            }
        }
        // Sorts case-insensitively on paddedAssetNumber into a new array; the assets relation
        // keeps its stored order.
        EOSortOrdering sortOrdering = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
        NSArray orderings = new NSArray(sortOrdering);
        assetArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(assetArray, orderings);
        return assetArray;
    }

    public NSMutableArray allAssetsArray() {
        // Builds a new mutable list instead of filtering: own assets need only be not deleted,
        // while room assets must also be visible to the client.
        NSMutableArray assetArray = new NSMutableArray();
        Asset aAsset;
        Enumeration enumerator = assets().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            aAsset = (Asset) enumerator.nextElement();
            if ((aAsset.deleted() == null) || (aAsset.deleted().equals(new Integer(0)))) {
                assetArray.addObject(aAsset);
            }
        }

        // Room assets are added only when the preference has both useRooms and showRoomAssets
        // equal to Integer 1.
        if ((new Integer(1)).equals(preference().useRooms())) {
            if ((new Integer(1)).equals(preference().showRoomAssets())) {
                NSMutableArray roomAssets = new NSMutableArray();
                if (room() != null) {
                    Enumeration roomEnum = room().assetArray().objectEnumerator();
                    while (roomEnum.hasMoreElements()) {
                        aAsset = (Asset) roomEnum.nextElement();
                        // Skips assets already in the client's own list, checked against
                        // assetArray, and any asset not visible to the client.
                        if (!assetArray.containsObject(aAsset) && (aAsset.statusIsVisibleToClient() == true)) {
                            roomAssets.addObject(aAsset);
                        }
                    }
                }
                // Unlike assetArray, secondary rooms are scanned even when the client has no
                // primary room.
                if ((secondaryRooms() != null) && (secondaryRooms().count() != 0)) {
                    Enumeration secondaryRoomEnum = secondaryRooms().objectEnumerator();
                    while (secondaryRoomEnum.hasMoreElements()) {
                        Room aRoom = (Room) secondaryRoomEnum.nextElement();
                        Enumeration assetEnum = aRoom.assetArray().objectEnumerator();
                        while (assetEnum.hasMoreElements()) {
                            aAsset = (Asset) assetEnum.nextElement();
                            if (!assetArray.containsObject(aAsset) && (aAsset.statusIsVisibleToClient() == true)) {
                                roomAssets.addObject(aAsset);
                            }
                        }
                    }
                }
                // Room assets are appended after the own assets, and the whole list is sorted
                // afterwards.
                assetArray.addObjectsFromArray(roomAssets);
            }
        }
        EOSortOrdering sortOrdering = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
        NSArray orderings = new NSArray(sortOrdering);
        // Sorts the mutable list in place by paddedAssetNumber, case-insensitive ascending, and
        // returns that same list.
        EOSortOrdering.sortArrayUsingKeyOrderArray(assetArray, orderings);
        return assetArray;
    }

    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }

    public void addToAssets(Asset object) {
        NSMutableArray array = (NSMutableArray) assets();

        willChange();
        array.addObject(object);
    }

    public void removeFromAssets(Asset object) {
        NSMutableArray array = (NSMutableArray) assets();

        willChange();
        array.removeObject(object);
    }

    public NSArray assetsToOne() {
        return (NSArray) storedValueForKey("assetsToOne");
    }

    public void setAssetsToOne(NSMutableArray value) {
        takeStoredValueForKey(value, "assetsToOne");
    }

    public void addToAssetsToOne(Asset object) {
        NSMutableArray array = (NSMutableArray) assetsToOne();

        willChange();
        array.addObject(object);
    }

    public void removeFromAssetsToOne(Asset object) {
        NSMutableArray array = (NSMutableArray) assetsToOne();

        willChange();
        array.removeObject(object);
    }

    public NSArray secondaryRooms() {
        return (NSArray) storedValueForKey("secondaryRooms");
    }

    public void setSecondaryRooms(NSMutableArray value) {
        takeStoredValueForKey(value, "secondaryRooms");
    }

    public void addToSecondaryRooms(Room object) {
        NSMutableArray array = (NSMutableArray) secondaryRooms();

        willChange();
        array.addObject(object);
    }

    public void removeFromSecondaryRooms(Room object) {
        NSMutableArray array = (NSMutableArray) secondaryRooms();

        willChange();
        array.removeObject(object);
    }

    public NSArray billingDepartments() {
        return (NSArray) storedValueForKey("billingDepartments");
    }

    public void setBillingDepartments(NSMutableArray value) {
        takeStoredValueForKey(value, "billingDepartments");
    }

    public void addToBillingDepartments(Department object) {
        NSMutableArray array = (NSMutableArray) billingDepartments();

        willChange();
        array.addObject(object);
    }

    public void removeFromBillingDepartments(Department object) {
        NSMutableArray array = (NSMutableArray) billingDepartments();

        willChange();
        array.removeObject(object);
    }

    public NSArray billingLocations() {
        return (NSArray) storedValueForKey("billingLocations");
    }

    public void setBillingLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "billingLocations");
    }

    public void addToBillingLocations(Location object) {
        NSMutableArray array = (NSMutableArray) billingLocations();

        willChange();
        array.addObject(object);
    }

    public void removeFromBillingLocations(Location object) {
        NSMutableArray array = (NSMutableArray) billingLocations();

        willChange();
        array.removeObject(object);
    }

    /**
     * True only when the relation exists and holds at least one location; a null relation counts
     * as none.
     */
    public boolean isLocationAdminContact() {
        return ((adminContactLocations() != null) && (adminContactLocations().count() > 0));
    }

    public boolean isDepartmentAdminContact() {
        return ((adminContactDepartments() != null) && (adminContactDepartments().count() > 0));
    }

    public ClientType clienttype() {
        // Fetches the ClientType whose clientTypeId is 3 from this client's editing context on
        // every call; the result depends on no field of this client.
        return (ClientType) EOUtilities.objectMatchingKeyAndValue(editingContext(), "ClientType", "clientTypeId", new Integer(3));
    }

    public boolean isClientUser() {
        // Constant true, the counterpart of isAdmin() returning false.
        return true;
    }

    public NSArray tickets() {
        // Runs the named fetch specification ClientTickets on JobTicket with this client bound to
        // the client key; NSDictionary takes the value first and the key second.
        // ticketsWithPrivate uses ClientTicketsWithPrivate in the same way.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "JobTicket", "ClientTickets", new NSDictionary(this, "client"));
    }

    public NSArray ticketsWithPrivate() {
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "JobTicket", "ClientTicketsWithPrivate", new NSDictionary(this, "client"));
    }

    public String loginAttributeName() {
        String loginAttribute;
        // Hosted deployments always use email as the login attribute; otherwise the preference
        // names it.
        if (AppProperties.isHosted()) {
            loginAttribute = "email";
        } else {
            loginAttribute = subscriber().preference().loginAttributeString();
        }
        return loginAttribute;
    }

    public String friendlyLoginAttributeName() {
        String loginAttribute;
        if (AppProperties.isHosted()) {
            loginAttribute = "E-Mail";
        } else {
            loginAttribute = subscriber().preference().friendlyLoginAttributeString();
        }
        return loginAttribute;
    }

    public String loginId() {
        String id = "";
        // Reads the property named by the preference's login attribute through valueForKey and
        // returns "" when it is null; the value must be a String. The hosted email rule of
        // loginAttributeName is not applied here. Example: with loginAttributeString "userName"
        // this returns userName().
        if (valueForKey(subscriber().preference().loginAttributeString()) != null) {
            id = (String) valueForKey(subscriber().preference().loginAttributeString());
        }
        return id;
    }

    public NSArray surveyResponses() {
        return (NSArray) storedValueForKey("surveyResponses");
    }

    public void setSurveyResponses(NSArray value) {
        takeStoredValueForKey(value, "surveyResponses");
    }

    public void addToSurveyResponses(SurveyResponse object) {
        // Unlike the willChange() helpers, survey responses, generic attachments, admin
        // permissions and cab lists are changed through includeObjectIntoPropertyWithKey and
        // excludeObjectFromPropertyWithKey.
        includeObjectIntoPropertyWithKey(object, "surveyResponses");
    }

    public void removeFromSurveyResponses(SurveyResponse object) {
        excludeObjectFromPropertyWithKey(object, "surveyResponses");
    }

    public NSMutableArray surveyResponsesForSurvey(Survey survey) {
        // Returns a new array on every call: empty when the survey or the responses relation is
        // null, otherwise the responses whose survey equals the given one, in relation order.
        NSMutableArray surveyResponsesForSurvey = new NSMutableArray();
        if (survey == null) {
            return surveyResponsesForSurvey;
        }
        NSArray surveyResponses = surveyResponses();
        if (surveyResponses == null) {
            return surveyResponsesForSurvey;
        }
        Enumeration responsesEnum = surveyResponses.objectEnumerator();
        while (responsesEnum.hasMoreElements()) {
            SurveyResponse aResponse = (SurveyResponse) responsesEnum.nextElement();
            if (survey.equals(aResponse.survey())) {
                surveyResponsesForSurvey.addObject(aResponse);
            }
        }
        return surveyResponsesForSurvey;
    }

    public NSMutableArray orderedSurveyResponsesForSurvey(Survey survey) {
        // Sorts the freshly built array in place; the stored relation keeps its order.
        NSMutableArray surveyResponsesForSurvey = surveyResponsesForSurvey(survey);
        orderSurveyResponsesByTicketId(surveyResponsesForSurvey);
        return surveyResponsesForSurvey;
    }

    public NSArray orderedSurveyResponses() {
        // Sorts a mutable copy so the stored relation is not reordered; a null relation yields
        // null, not an empty array.
        NSMutableArray surveyResponses = (surveyResponses() == null) ? null : surveyResponses().mutableClone();
        orderSurveyResponsesByTicketId(surveyResponses);
        return surveyResponses;
    }

    public void orderSurveyResponsesByTicketId(NSArray surveyResponses) {
        if (surveyResponses == null) {
            return;
        }
        orderSurveyResponsesByTicketId(surveyResponses.mutableClone());
    }

    /**
     * The overload is chosen by static type: an argument declared as NSMutableArray lands here and
     * is sorted in place with SurveyResponseTicketComparator.
     */
    public void orderSurveyResponsesByTicketId(NSMutableArray surveyResponses) {
        if (surveyResponses == null) {
            return;
        }
        try {
            surveyResponses.sortUsingComparator(new SurveyResponse.SurveyResponseTicketComparator());
        } catch (Exception e) {
            // A comparator failure is logged and not rethrown, so callers receive the array
            // without an exception and cannot rely on it being ordered.
            _logger.error("Caught exception while attempting to sort survey responses.", e);
        }
    }

    public String localeString() {
        return (String) storedValueForKey("localeString");
    }

    public void setLocaleString(String value) {
        takeStoredValueForKey(value, "localeString");
    }

    public ULocale locale() {
        // With no stored locale string, the business-zone locale is used, taken from the location
        // or the preference; otherwise the string, such as "de_DE", is parsed by
        // LocalizationUtils.
        String localeString = localeString();
        if (localeString == null) {
            return resolvedBusinessZone().localeObject();
        } else {
            return LocalizationUtils.localeFromLocaleString(localeString);
        }
    }

    public void setLocale(ULocale newLocale) {
        // null is ignored, so this setter cannot clear the stored locale; setLocaleString(null)
        // does that and restores the business-zone fallback.
        if (newLocale != null) {
            _logger.info("Setting locale for " + fullName() + " to " + newLocale);
            setLocaleString(newLocale.toString());
        }
    }

    public TranslationDictionary translationDictFromLastLogin() {
        // Looks up the dictionary for locale() on each call, so it follows the current stored
        // locale string or the zone fallback.
        return LocalizationUtils.translationDictionaryForLocale(locale());
    }

    public NSDictionary<String, String> translationDictionaryFromLastLogin() {
        TranslationDictionary dictionary = translationDictFromLastLogin();
        // Returns the dictionary's substituted strings; displayName reads lbl.notVerified from
        // this map through translationDict().
        return dictionary.dictWithSubstitutions();
    }

    public NSDictionary<String, String> translationDict() {
        return translationDictionaryFromLastLogin();
    }

    public boolean isDeleted() {
        // Only a deleted value equal to Integer 1 counts; null or 0 means not deleted.
        return _TRUE.equals(deleted());
    }

    public Preference preference() {
        // Needs subscriber() to be non-null; the preference-driven defaults in this class are read
        // through here or through subscriber().preference() directly.
        return subscriber().preference();
    }

    public String ticketCC() {
        return (String) storedValueForKey("ticketCC");
    }

    public void setTicketCC(String value) {
        takeStoredValueForKey(value, "ticketCC");
    }

    public NSArray departments() {
        // Collects the primary department, then each admin-contact department not already present,
        // so a department held both ways appears once.
        NSMutableArray departments = new NSMutableArray();
        if (department() != null) {
            departments.addObject(department());
        }
        if ((adminContactDepartments() != null) && (adminContactDepartments().count() > 0)) {
            Enumeration adminContactDepartmentEnum = adminContactDepartments().objectEnumerator();
            while (adminContactDepartmentEnum.hasMoreElements()) {
                Department aDepartment = (Department) adminContactDepartmentEnum.nextElement();
                if (!departments.containsObject(aDepartment)) {
                    departments.addObject(aDepartment);
                }
            }
        }

        // CompareAscending is case-sensitive, unlike the case-insensitive ordering used for
        // assets.
        EOSortOrdering departmentOrder = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(departmentOrder);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(departments, orderings);
    }

    public boolean hasDepartments() {
        // Each has/multiple check rebuilds its list on the call, so the counts follow the current
        // relations.
        return departments().count() > 0;
    }

    public NSArray locations() {
        // Starts from the primary location if set, then adds without duplicates: secondary
        // locations when companies are used and a company is set, secondary-room locations when
        // rooms are used, and admin-contact locations in every case. The result is not sorted.
        NSArray locations = (location() != null) ? (new NSArray(location())) : (new NSArray());
        if (preference().useCompaniesBoolean() && (company() != null)) {
            locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, secondaryLocations());
        }
        if (preference().useRoomsBoolean()) {
            locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, secondaryRoomLocations());
        }
        locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, adminContactLocations());
        return locations;
    }

    public boolean hasLocations() {
        return locations().count() > 0;
    }

    public NSMutableArray<Room> rooms() {
        // Primary room first, then each non-null secondary room in relation order.
        NSMutableArray rooms = new NSMutableArray();
        if (room() != null) {
            rooms.addObject(room());
        }
        if ((secondaryRooms() != null) && (secondaryRooms().count() > 0)) {
            for (Enumeration enumerator = secondaryRooms().objectEnumerator();
                    enumerator.hasMoreElements(); ) {
                Room aRoom = (Room) enumerator.nextElement();
                if (aRoom != null) {
                    rooms.addObject(aRoom);
                }
            }
        }
        return rooms;
    }

    public boolean hasMultipleLocations() {
        return locations().count() > 1;
    }

    public boolean hasMultipleRooms() {
        // True if any of these holds: more than one room in rooms(), more than one entry in the
        // secondaryRooms relation, the client is a location admin contact, or it has more than one
        // location.
        return (rooms().count() > 1) || (secondaryRooms().count() > 1) || isLocationAdminContact() || hasMultipleLocations();
    }

    public boolean hasMultipleDepartments() {
        return departments().count() > 1;
    }

    public NSArray<Location> adminContactLocations() {
        return (NSArray) storedValueForKey("adminContactLocations");
    }

    public NSArray<Department> adminContactDepartments() {
        return (NSArray) storedValueForKey("adminContactDepartments");
    }

    public NSArray<Location> companyLocations() {
        return (NSArray) storedValueForKey("companyLocations");
    }

    public boolean createWebTickets() {
        // A client with a location takes the flag from the location alone, even when the
        // location's value is null, which reads as false; only a client without a location uses
        // the preference. createEmailTickets and assetSearchEnabled follow the same rule.
        if (location() != null) {
            return (new Integer(1)).equals(location().createWebTickets());
        } else {
            return (new Integer(1)).equals(preference().createWebTickets());
        }
    }

    public boolean createEmailTickets() {
        if (location() != null) {
            return (new Integer(1)).equals(location().createEmailTickets());
        } else {
            return (new Integer(1)).equals(preference().createEmailTickets());
        }
    }

    public boolean assetSearchEnabled() {
        if (location() != null) {
            return (new Integer(1)).equals(location().clientAssetSearchEnabled());
        } else {
            return (new Integer(1)).equals(preference().clientAssetSearchEnabled());
        }
    }

    /**
     * Builds HTML. The client's own fields are used when address or city is set; state or zip
     * alone do not count and fall through to the location. The street line ends with "<br>", the
     * other parts are separated by "&nbsp;", and missing parts are skipped. With no usable address
     * anywhere, the result is "".
     */
    public String addressForTicketView() {
        // Example: address "1 Main", city null, state "CA", zip "95616" gives "1
        // Main<br>CA&nbsp;95616", with each part HTML-escaped.
        String addressString = "";
        if ((address() != null) || (city() != null)) {
            addressString += ((address() != null) ? StringEscapeUtils.escapeHtml(address()) + "<br>" : "");
            addressString += (city() != null) ? StringEscapeUtils.escapeHtml(city()) + "&nbsp;" : "";
            addressString += (state() != null) ? StringEscapeUtils.escapeHtml(state()) + "&nbsp;" : "";
            addressString += (zip() != null) ? StringEscapeUtils.escapeHtml(zip()) : "";
        } else if (location() != null) {
            // The location's formatted address is used only if the location has an address, city
            // or state; zip is not checked, and otherwise "" is returned.
            if ((location().address() != null) || (location().city() != null) || (location().state() != null)) {
                return location().webFormattedAddress();
            }
        }
        return addressString;
    }

    public String addressForTSVDownload() {
        String addressString = "";
        // Plain-text twin of addressForTicketView: no escaping, the street ends with " \r" and the
        // other parts are joined by spaces. Example: "1 Main", "Davis", "CA", "95616" gives "1
        // Main \rDavis CA 95616".
        if ((address() != null) || (city() != null)) {
            addressString += ((address() != null) ? address() + " \r" : "");
            addressString += (city() != null) ? city() + " " : "";
            addressString += (state() != null) ? state() + " " : "";
            addressString += (zip() != null) ? zip() : "";
        } else if (location() != null) {
            if ((location().address() != null) || (location().city() != null) || (location().state() != null)) {
                return location().textFormattedAddress();
            }
        }
        return addressString;
    }

    public String sortingState() {
        // The location's state followed by its city is used when the location has a state;
        // otherwise the client's state and city with nulls as "", so "CA" and "Davis" give
        // "CADavis"; with neither, null is returned.
        if ((location() != null) && (location().state() != null)) {
            return location().state() + location().city();
        } else if ((state() != null) || (city() != null)) {
            return StringUtils.defaultString(state()) + StringUtils.defaultString(city());
        } else {
            return null;
        }
    }

    public String notes() {
        return (String) storedValueForKey("notes");
    }

    public void setNotes(String value) {
        takeStoredValueForKey(value, "notes");
    }

    public NSArray genericAttachments() {
        return (NSArray) storedValueForKey("genericAttachments");
    }

    public void setGenericAttachments(NSArray value) {
        takeStoredValueForKey(value, "genericAttachments");
    }

    public void addToGenericAttachments(GenericAttachment object) {
        includeObjectIntoPropertyWithKey(object, "genericAttachments");
    }

    public void removeFromGenericAttachments(GenericAttachment object) {
        excludeObjectFromPropertyWithKey(object, "genericAttachments");
    }

    public boolean isAdminContact() {
        return isLocationAdminContact() || isDepartmentAdminContact();
    }

    public boolean permissionEnabledAtLocation(String permissionKey) {
        // Only location admin contacts can hold the permission; the check then needs at least one
        // admin-contact location where it is enabled.
        if (!isLocationAdminContact()) {
            return false;
        }
        return adminContactLocationsWithPermissionEnabled(permissionKey).count() > 0;
    }

    public boolean permissionEnabledAtDepartment(String permissionKey) {
        if (!isDepartmentAdminContact()) {
            return false;
        }
        return adminContactDepartmentsWithPermissionEnabled(permissionKey).count() > 0;
    }

    public NSMutableArray<Location> adminContactLocationsWithPermissionEnabled(String permissionKey) {
        NSMutableArray<Location> locationArray = new NSMutableArray();
        // A null or empty key yields an empty list, so the permission checks above return false.
        if (!MDSUtils.isEmptyOrNullString(permissionKey)) {
            Enumeration locationEnum = adminContactLocations().objectEnumerator();
            while (locationEnum.hasMoreElements()) {
                Location location = (Location) locationEnum.nextElement();
                // A client-specific ClientAdminPermission overrides the location: when present
                // only its value counts, otherwise the location's own value for the key. Example:
                // a location value of 1 with a permission record holding 0 leaves the location
                // out. Values must equal Integer 1.
                ClientAdminPermission permission = location.permissionForClient(this);
                if ((permission == null) && new Integer(1).equals(location.valueForKey(permissionKey))) {
                    locationArray.addObject(location);
                } else if ((permission != null) && new Integer(1).equals(permission.valueForKey(permissionKey))) {
                    locationArray.addObject(location);
                }
            }
        }
        return locationArray;
    }

    public NSMutableArray<Department> adminContactDepartmentsWithPermissionEnabled(String permissionKey) {
        NSMutableArray<Department> departmentArray = new NSMutableArray();
        // Same rule as the location version: a per-client permission record on the department
        // overrides the department's own value, and an empty key gives an empty list.
        if (!MDSUtils.isEmptyOrNullString(permissionKey)) {
            Enumeration departmentEnum = adminContactDepartments().objectEnumerator();
            while (departmentEnum.hasMoreElements()) {
                Department department = (Department) departmentEnum.nextElement();
                ClientAdminPermission permission = department.permissionForClient(this);
                if ((permission == null) && new Integer(1).equals(department.valueForKey(permissionKey))) {
                    departmentArray.addObject(department);
                } else if ((permission != null) && new Integer(1).equals(permission.valueForKey(permissionKey))) {
                    departmentArray.addObject(department);
                }
            }
        }
        return departmentArray;
    }

    public Number inactive() {
        // A missing inactive flag reads as 0, which isActive treats as active.
        return ((Number) storedValueForKey("inactive") == null) ? new Integer(0) : (Number) storedValueForKey("inactive");
    }

    public void setInactive(Number value) {
        takeStoredValueForKey(value, "inactive");
    }

    public boolean showMapButton() {
        // Any one of the four address parts is enough to show the map button; the location is not
        // consulted.
        return (address() != null) || (city() != null) || (state() != null) || (zip() != null);
    }

    public NSArray ticketApprovalStepClientVotes() {
        return (NSArray) storedValueForKey("ticketApprovalStepClientVotes");
    }

    public NSArray approvalVoteTickets() {
        return (NSArray) storedValueForKey("approvalVoteTickets");
    }

    public AdminContactRole adminContactRole() {
        return (AdminContactRole) storedValueForKey("adminContactRole");
    }

    public void setAdminContactRole(AdminContactRole value) {
        takeStoredValueForKey(value, "adminContactRole");
    }

    public NSArray<ProblemType> adminContactProblemTypes() {
        // Returns null, not an empty array, when the client has no admin contact role.
        if (adminContactRole() != null) {
            return adminContactRole().sortedProblemTypes();
        }
        return null;
    }

    public boolean useHTMLEmailBoolean() {
        return (new Integer(1)).equals(useHTMLEmail());
    }

    public Number useHTMLEmail() {
        Number value = (Number) storedValueForKey("useHTMLEmail");
        // An unset per-client value falls back to the preference default; useHTMLEmailBoolean then
        // needs that value to equal Integer 1.
        return (value == null) ? preference().defaultUseHTMLEmail() : value;
    }

    public void setUseHTMLEmail(Number value) {
        takeStoredValueForKey(value, "useHTMLEmail");
    }

    public boolean useEmbeddedImages() {
        // Both image checks use the mode resolved by htmlEmailDisplayMode, which falls back to the
        // preference default; a mode matching neither constant makes both false.
        return Preference.EMAIL_IMAGES_EMBEDDED.equals(htmlEmailDisplayMode());
    }

    public boolean useNoImages() {
        return Preference.EMAIL_IMAGES_NONE.equals(htmlEmailDisplayMode());
    }

    public Number htmlEmailDisplayMode() {
        Number value = (Number) storedValueForKey("htmlEmailDisplayMode");
        return (value == null) ? preference().defaultEmailImageDisplayMode() : value;
    }

    public void setHtmlEmailDisplayMode(Number value) {
        takeStoredValueForKey(value, "htmlEmailDisplayMode");
    }

    public NSArray<ClientAdminPermission> clientAdminPermissions() {
        return (NSArray) storedValueForKey("clientAdminPermissions");
    }

    public void setClientAdminPermissions(NSArray<ClientAdminPermission> value) {
        takeStoredValueForKey(value, "clientAdminPermissions");
    }

    public void addToClientAdminPermissions(ClientAdminPermission object) {
        includeObjectIntoPropertyWithKey(object, "clientAdminPermissions");
    }

    public void removeFromClientAdminPermissions(ClientAdminPermission object) {
        excludeObjectFromPropertyWithKey(object, "clientAdminPermissions");
    }

    public Number useSpecificCabLocations() {
        // An unset flag reads as 0.
        Number value = (Number) storedObjectForKey("useSpecificCabLocations");
        return (value == null) ? Integer.valueOf(0) : value;
    }

    public void setUseSpecificCabLocations(Number value) {
        takeStoredValueForKey(value, "useSpecificCabLocations");
    }

    public NSArray<Location> cabLocations() {
        // With a company and the flag at 0, the cab locations are the company's locations with
        // duplicates removed, and the stored cabLocations list is ignored; otherwise, including a
        // client with no company, the stored list is returned.
        if ((company() != null) && (_FALSE.equals(useSpecificCabLocations()))) {
            return ERXArrayUtilities.arrayWithoutDuplicates(companyLocations());
        } else {
            return (NSArray) storedObjectForKey("cabLocations");
        }
    }

    public void setCabLocations(NSArray<Location> locations) {
        takeStoredValueForKey(locations, "cabLocations");
    }

    public void addToCabLocations(Location location) {
        includeObjectIntoPropertyWithKey(location, "cabLocations");
    }

    public void removeFromCabLocations(Location location) {
        excludeObjectFromPropertyWithKey(location, "cabLocations");
    }

    public Number useSpecificCabDepartments() {
        Number value = (Number) storedObjectForKey("useSpecificCabDepartments");
        return (value == null) ? Integer.valueOf(0) : value;
    }

    public void setUseSpecificCabDepartments(Number value) {
        takeStoredValueForKey(value, "useSpecificCabDepartments");
    }

    public NSArray<Department> cabDepartments() {
        // There is no company fallback here: the stored list is returned as is, whatever
        // useSpecificCabDepartments holds.
        return (NSArray) storedObjectForKey("cabDepartments");
    }

    public void setCabDepartments(NSArray<Department> departments) {
        takeStoredValueForKey(departments, "cabDepartments");
    }

    public void addToCabDepartments(Department department) {
        includeObjectIntoPropertyWithKey(department, "cabDepartments");
    }

    public void removeFromCabDepartments(Department department) {
        excludeObjectFromPropertyWithKey(department, "cabDepartments");
    }

    public boolean allowedToUpdateAnyTicketBoolean() {
        return NumberHelper.booleanValue(allowedToUpdateAnyTicket());
    }

    public Number allowedToUpdateAnyTicket() {
        return (Number) storedObjectForKey("allowedToUpdateAnyTicket");
    }

    public void setAllowedToUpdateAnyTicket(Number value) {
        takeStoredValueForKey(value, "allowedToUpdateAnyTicket");
    }

    public Number ticketApprovalMethod() {
        Number approvalMethod = (Number) storedObjectForKey("ticketApprovalMethod");
        // A null per-client method defers to the preference; approveTicketsViaWeb compares the
        // resolved value with Preference.EMAIL_ACTION_WEB.
        return (approvalMethod == null) ? preference().ticketApprovalMethod() : approvalMethod;
    }

    public void setTicketApprovalMethod(Number value) {
        takeStoredValueForKey(value, "ticketApprovalMethod");
    }

    public boolean approveTicketsViaWeb() {
        return Preference.EMAIL_ACTION_WEB.equals(ticketApprovalMethod());
    }

    public String authenticationKey() {
        return (String) storedObjectForKey("authenticationKey");
    }

    public void setAuthenticationKey(String value) {
        takeStoredValueForKey(value, "authenticationKey");
    }

    public String decryptedAuthenticationKey() {
        String key = authenticationKey();
        // A null key stays null; other values pass through MDSCryptString.decryptIfEncrypted.
        return (key == null) ? null : MDSCryptString.decryptIfEncrypted(key);
    }

    public void generateAndSetAuthKey() {
        // Draws a 64-bit value from SecureRandom and stores its decimal text through
        // encryptAndSetAuthKey; the text can be negative, as in "-417".
        SecureRandom random = new SecureRandom();
        long randomLong = random.nextLong();
        encryptAndSetAuthKey(String.valueOf(randomLong));
    }

    public void encryptAndSetAuthKey(String key) {
        // Stores whatever MDSCryptString.encryptIfUnencrypted returns for the key;
        // decryptedAuthenticationKey is the matching read path.
        String authenticationKey = MDSCryptString.encryptIfUnencrypted(key);
        setAuthenticationKey(authenticationKey);
    }

    public NSTimestamp authenticationDate() {
        return (NSTimestamp) storedObjectForKey("authenticationDate");
    }

    public void setAuthenticationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "authenticationDate");
    }

    public String authenticatedEmail() {
        return (String) storedObjectForKey("authenticatedEmail");
    }

    public void setAuthenticatedEmail(String value) {
        takeStoredValueForKey(value, "authenticatedEmail");
    }

    public boolean isAuthenticated() {
        if (!NumberHelper.booleanValue(preference().requireEmailAuthentication())) {
            // verification not required
            return true;
        }
        if (authenticationKey() == null) {
            // no verification key has been issued
            return true;
        }
        return (email() != null) && email().equalsIgnoreCase(authenticatedEmail());
    }

    public Number blockWhdEmailToClient() {
        return (Number) storedObjectForKey("blockWhdEmailToClient");
    }

    public boolean blockWhdEmailToClientBoolean() {
        // Only Integer 1 blocks mail; null, 0 or a number of another type do not.
        return NumberUtils.INTEGER_ONE.equals(blockWhdEmailToClient());
    }

    public void setBlockWhdEmailToClient(Number value) {
        takeStoredValueForKey(value, "blockWhdEmailToClient");
    }

    public String supportKey() {
        return (String) storedObjectForKey("supportKey");
    }

    public void setSupportKey(String value) {
        takeStoredValueForKey(value, "supportKey");
    }

    public boolean hasActiveSupportContract() {
        // A null error message from ClientHelper for the stored support key means the contract
        // counts as active.
        return ClientHelper.errorMessageForInvalidSupportLicense(supportKey()) == null;
    }

    public NSArray secondaryLocations() {
        return (NSArray) storedValueForKey("secondaryLocations");
    }

    public void setSecondaryLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "secondaryLocations");
    }

    public void addToSecondaryLocations(EOGenericRecord object) {
        // Follows the in-place willChange() order of the other to-many helpers, with untyped
        // EOGenericRecord elements.
        NSMutableArray array = (NSMutableArray) secondaryLocations();

        willChange();
        array.addObject(object);
    }

    public void removeFromSecondaryLocations(EOGenericRecord object) {
        NSMutableArray array = (NSMutableArray) secondaryLocations();

        willChange();
        array.removeObject(object);
    }

    public NSArray secondaryRoomLocations() {
        return (NSArray) storedValueForKey("secondaryRoomLocations");
    }

    /**
     * These three fields are kept only on this Java object; no stored key reads or writes them, so
     * they are not saved with the record.
     */
    private boolean _selectedForBulkAction = false;
    private boolean _isNew = false;
    private String _newPassword;
}
