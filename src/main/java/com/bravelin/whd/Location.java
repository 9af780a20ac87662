/*
 * Represents one stored location record for a subscriber: its attributes and relationships are
 * read and written by key, and most getters replace a null stored value with a default. Some flags
 * default to zero or one, and others fall back to the subscriber's preference object. Derived
 * values include rooms fetched and sorted, service minutes remaining, the effective tax rates and
 * formatted addresses, and several of these run a database fetch on every call. Insertion marks
 * the record undeleted and new, and save validation fills a missing name and clears the new flag.
 * Many fallbacks go through subscriber().preference(), so the subscriber relationship must be set
 * before those getters run.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Attachment callbacks only log, and custom fields go through one handler that is built when first
 * requested.
 */
public class Location extends MDSGenericRecord implements CustomFieldsContainer, AttachmentContainer {
    /**
     * Shared by every location instance; only the attachment callbacks write to it.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Location.class);
    /**
     * Only setRoomCount writes this field; the roomCount() getter counts a fresh fetch instead and
     * never reads it.
     */
    protected int roomCount;
    /**
     * A plain field outside the stored-value keys; only setOpenTotal and openTotal touch it.
     */
    protected String openTotal;
    protected boolean defaultAction;
    /**
     * True from insertion until validateForSave finishes, unless setIsNew changes it.
     */
    private boolean _isNew = false;

    public Location() {
        super();
    }

    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        // The superclass runs first so the record is fully set up in its editing context before
        // deleted is assigned.
        super.awakeFromInsertion(ec);
        // New locations start with deleted 0, so they are not treated as deleted before anything
        // else sets the value.
        this.setDeleted(new Integer(0));
        _isNew = true;
    }

    @Override
    public void validateForSave() {
        // If the superclass validation throws, the name default and the reset of _isNew below do
        // not happen, and isNew() still returns true.
        super.validateForSave();
        // Reads the raw stored value because locationName() turns null into "", so testing through
        // the getter would never see the missing name.
        if (storedValueForKey("locationName") == null)
            this.setLocationName("Undefined");
        // Cleared on each validation pass, so a record that has validated once reports false even
        // if the save itself later fails.
        _isNew = false;
    }
    
    public boolean isNew() {
        return _isNew;
    }
    
    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }
    
    private CustomFieldHandler _customFieldHandler = null;
    /**
     * Built on the first call and cached afterwards, so the definitions accessor is taken from the
     * subscriber's preference at that moment; subscriber and preference must be non-null then.
     */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null)
            _customFieldHandler = new CustomFieldHandler(this, subscriber().preference().customFieldDefinitionAccessors().locationDefsAccessor());
        return _customFieldHandler;
    }    

    public void handleAttachmentWasAdded(Attachment attachment, HelpdeskUser currentUser) {
        // The cast means any Attachment that is not a GenericAttachment throws ClassCastException
        // here.
        GenericAttachment anAttacment = (GenericAttachment)attachment;
        // Only logs the file name and data length at debug level; the location is not changed.
        _logger.debug("Attached file '" + anAttacment.fileName() + "' (" + anAttacment.fileData().length() + ")");
    }

    public void handleAttachmentWillBeDeleted(Attachment attachment, HelpdeskUser currentUser) {
        // Works on the Attachment interface directly, with no cast, and also only logs.
        _logger.debug("Deleting attachment '" + attachment.fileName() + "' (" + attachment.fileData().length() + ")");
    }

    /**
     * The attachment relationship is edited through the include and exclude helpers, not by
     * changing the array in place.
     */
    public NSArray genericAttachments() {
        return ((NSArray)(storedValueForKey("genericAttachments")));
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

    public BusinessZone resolvedBusinessZone() {
        // The location's own zone wins. When none is stored, the subscriber's default zone is
        // returned, which needs subscriber and preference to be set.
        BusinessZone value = businessZone();
        if (value == null)
            value = subscriber().preference().defaultBusinessZone();
        return value;
    }

    public BusinessZone businessZone() {
        return ((BusinessZone)(storedValueForKey("businessZone")));
    }
    public void setBusinessZone(BusinessZone value) {
        this.takeStoredValueForKey(value, "businessZone");
    }

    // Attributes
    public Number hasParts() {
        // A null stored value reads as 0 but is not written back; the key is read twice.
        return (Number) storedValueForKey("hasParts") == null ? new Integer(0) : (Number) storedValueForKey("hasParts");
    }
    public void setHasParts(Number value) {
        takeStoredValueForKey(value, "hasParts");
    }
    public String hasPartsString() {
        // Only exactly 1 gives "Yes"; 0, 2 or any other value gives "No".
        return (this.hasParts().intValue() == 1 ? "Yes" : "No");
    }
    public String locationName() {
        // Never returns null: an unset name comes back as "", so callers cannot tell unset from
        // empty through this getter.
        String value = (String) storedValueForKey("locationName");
        if (value == null)
            value = "";
        return value;
    }
    public void setLocationName(String value) {
        takeStoredValueForKey(value, "locationName");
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
    public String postalCode() {
        return (String) storedValueForKey("postalCode");
    }
    public void setPostalCode(String value) {
        takeStoredValueForKey(value, "postalCode");
    }
    public String country() {
        return (String) storedValueForKey("country");
    }
    public void setCountry(String value) {
        takeStoredValueForKey(value, "country");
    }
    public String phone() {
        return (String) storedValueForKey("phone");
    }
    public void setPhone(String value) {
        takeStoredValueForKey(value, "phone");
    }
    public String phone2() {
        return (String) storedValueForKey("phone2");
    }
    public void setPhone2(String value) {
        takeStoredValueForKey(value, "phone2");
    }
    public String note() {
        return (String) storedValueForKey("note");
    }
    public void setNote(String value) {
        takeStoredValueForKey(value, "note");
    }
    public String fax() {
        return (String) storedValueForKey("fax");
    }
    public void setFax(String value) {
        takeStoredValueForKey(value, "fax");
    }
    /**
     * Set to 0 on insertion; unlike the flag getters, this one returns the raw stored value, which
     * may be null.
     */
    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }
    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }
    public Number groupId() {
        return (Number) storedValueForKey("groupId");
    }
    public void setGroupId(Number value) {
        takeStoredValueForKey(value, "groupId");
    }
    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    
    // Relationships
    public LocationGroup locationgroup() {
        return (LocationGroup)(storedValueForKey("locationgroup"));
    }
    public void setLocationgroup(LocationGroup value) {
        takeStoredValueForKey(value, "locationgroup");
    }
    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    /**
     * The add and remove methods below cast this array to mutable and change it in place, so the
     * stored value must be a non-null NSMutableArray.
     */
    public NSArray rooms() {
        return (NSArray)(storedValueForKey("rooms"));
    }
    public void setRooms(NSMutableArray value) {
        takeStoredValueForKey(value, "rooms");
    }
    public void addToRooms(Room object) {
        NSMutableArray array = (NSMutableArray)rooms();
        // willChange is called before the array changes so the editing context sees the record as
        // modified; mutating first would skip that notice.
        willChange();
        array.addObject(object);
    }
    public void removeFromRooms(Room object) {
        NSMutableArray array = (NSMutableArray)rooms();
        willChange();
        array.removeObject(object);
    }

    public NSArray assets() {
        return ((NSArray)(storedValueForKey("assets")));
    }
    public void setAssets(NSMutableArray value) {
        takeStoredValueForKey(value, "assets");
    }
    public void addToAssets(Asset object) {
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.addObject(object);
    }
    public void removeFromAssets(Asset object) {
        NSMutableArray array = (NSMutableArray)assets();
        willChange();
        array.removeObject(object);
    }

    public NSArray clients() {
        return ((NSArray)(storedValueForKey("clients")));
    }
    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }
    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.addObject(object);
    }
    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.removeObject(object);
    }

    public NSArray jobtickets() {
        return (NSArray)(storedValueForKey("jobtickets"));
    }
    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }
    public void addToJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.addObject(object);
    }
    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray)jobtickets();
        willChange();
        array.removeObject(object);
    }

    public int roomCount() {
        // Each call runs the room fetch and sort, and the stored roomCount field plays no part.
        return this.sortedRooms().count();
    }

    public void setRoomCount(int newRoomCount) {
        this.roomCount = newRoomCount;
    }

    public void setOpenTotal(String newOpenTotal) {
        this.openTotal = newOpenTotal;
    }

    public String openTotal() {
        return this.openTotal;
    }

    public NSArray sortedRooms() {
        // EOFetchSpecification
        NSArray rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.editingContext(), "Room", "Rooms", new NSDictionary(this, "location"));
        // Sorts by paddedRoomName ascending, so the order follows that key rather than the plain
        // room name.
        EOSortOrdering roomOrder = EOSortOrdering.sortOrderingWithKey("paddedRoomName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(roomOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(rooms, orderings);
    }

    // the billing contact is stored in the supervisor relationship
    public Client billingContact() {
        return supervisor();
    }
    public void setBillingContact(Client value) {
        setSupervisor(value);
    }
    public Client supervisor() {
        return (Client)(storedValueForKey("supervisor"));
    }
    public  void setSupervisor(Client value) {
        takeStoredValueForKey(value, "supervisor");
    }

    public boolean sendSupervisorTktUpdatesBoolean() {
        // Integer.equals also checks the type, so only an Integer 1 is true; a stored Long or
        // decimal 1 would give false.
        return new Integer(1).equals(this.sendSupervisorTktUpdates());
    }
    public void setSendSupervisorTktUpdates(boolean value) {
        // The boolean overload stores 1 for true and 0 for false through the Number setter.
        this.setSendSupervisorTktUpdates(new Integer(value ? 1 : 0));
    }
    
    public Number sendSupervisorTktUpdates() {
        // A null stored value reads as 0, which makes the boolean and string forms false and "No".
        return (Number) storedValueForKey("sendSupervisorTktUpdates") == null ? new Integer(0) : (Number) storedValueForKey("sendSupervisorTktUpdates");
    }

    public void setSendSupervisorTktUpdates(Number value) {
        takeStoredValueForKey(value, "sendSupervisorTktUpdates");
    }
    
    public String sendSupervisorTktUpdatesString() {
        return (this.sendSupervisorTktUpdatesBoolean() ? "Yes" : "No");
    }
    
    public BillingRate billingRate() {
        return ((BillingRate) (this.storedValueForKey("billingRate")));
    }

    public void setBillingRate(BillingRate value) {
        takeStoredValueForKey(value, "billingRate");
    }

    public NSArray faqs() {
        return (NSArray)(storedValueForKey("faqs"));
    }

    public boolean showClientDeleteOption() {
        // The delete option shows only when a billing contact, that is a supervisor, is set.
        return (this.billingContact() != null);
    }

    public String domainName() {
        // A company's domain always wins; the stored domainName is used only when no company is
        // set, so setDomainName has no visible effect while a company is linked.
        return company() != null ? company().domainName() : (String)(storedValueForKey("domainName"));
    }
    public  void setDomainName(String value) {
        takeStoredValueForKey(value, "domainName");
    }

    public Number adminTicketEdit() {
        return (Number) storedValueForKey("adminTicketEdit") == null ? new Integer(0) : (Number) storedValueForKey("adminTicketEdit");
    }
    public void setAdminTicketEdit(Number value) {
        takeStoredValueForKey(value, "adminTicketEdit");
    }

    public String adminTicketEditString() {
        // An Integer 1 gives "Edit"; the default 0 and every other value give "View".
        return new Integer(1).equals(adminTicketEdit()) ? "Edit" : "View";
    }

    public Number useSpecificPriorityTypes() {
        Number value = (Number)storedObjectForKey("useSpecificPriorityTypes");
        // Defaults to 0 when nothing is stored, like the other flag getters.
        return value == null ? Integer.valueOf(0) : value;
    }

    public void setUseSpecificPriorityTypes(Number value) {
        takeStoredValueForKey(value, "useSpecificPriorityTypes");
    }

    @SuppressWarnings("unchecked")
    public NSArray<PriorityType> priorityTypes() {
        return (NSArray<PriorityType>)storedObjectForKey("priorityTypes");
    }

    public void setPriorityTypes(NSArray<PriorityType> value) {
        takeStoredValueForKey(value, "priorityTypes");
    }

    public void addToPriorityTypes(PriorityType value) {
        includeObjectIntoPropertyWithKey(value, "priorityTypes");
    }
    
    public void removeFromPriorityTypes(PriorityType value) {
        excludeObjectFromPropertyWithKey(value, "priorityTypes");
    }

    /**
     * A single priority type, kept apart from the priorityTypes list handled through the include
     * and exclude helpers.
     */
    public PriorityType priorityType() {
        return (PriorityType) storedValueForKey("priorityType");
    }

    public void setPriorityType(PriorityType value) {
        takeStoredValueForKey(value, "priorityType");
    }

    /**
     * A null stored value reads as 0.
     */
    public Number noteTimeVisible() {
        return (Number) storedValueForKey("noteTimeVisible") == null ? new Integer(0) : (Number) storedValueForKey("noteTimeVisible");
    }

    public void setNoteTimeVisible(Number value) {
        takeStoredValueForKey(value, "noteTimeVisible");
    }

    public NSArray adminContacts() {
        return (NSArray) storedValueForKey("adminContacts");
    }

    public void setAdminContacts(NSMutableArray value) {
        takeStoredValueForKey(value, "adminContacts");
    }

    public void addToAdminContacts(Client object) {
        NSMutableArray array = (NSMutableArray)adminContacts();
        willChange();
        array.addObject(object);
    }

    public void removeFromAdminContacts(Client object) {
        NSMutableArray array = (NSMutableArray)adminContacts();
        willChange();
        array.removeObject(object);
    }    

    public NSArray sortedAdminContacts() {
        // Sorts a new array by lastName ascending; the stored relationship order is unchanged.
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(adminContacts(), orderings);
    }

    public Client adminContact() {
        // Returns the admin contact whose last name sorts first, or null when there are none; the
        // sort runs again for each call inside this method.
        if ((sortedAdminContacts() != null) && (sortedAdminContacts().count() > 0))
            return (Client) sortedAdminContacts().objectAtIndex(0);
        return null;        
    }

    public NSArray serviceTimeBlocks() {
        return ((NSArray)(this.storedValueForKey("serviceTimeBlocks")));
    }
    public void setServiceTimeBlocks(NSMutableArray value) {
        takeStoredValueForKey(value, "serviceTimeBlocks");
    }
    public void addToServiceTimeBlocks(ServiceTimeBlock object) {
        NSMutableArray array = (NSMutableArray)this.serviceTimeBlocks();
        willChange();
        array.addObject(object);
    }
    public void removeFromServiceTimeBlocks(ServiceTimeBlock object) {
        NSMutableArray array = (NSMutableArray)this.serviceTimeBlocks();
        willChange();
        array.removeObject(object);
    }

    public NSArray ticketsWithServiceEnabled() {
        //   FETCH SPEC "ticketsForLocationWithServiceTime"
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "JobTicket", "ticketsForLocationWithServiceTime", new NSDictionary(this, "location"));
    }
    
    public Number serviceTimeRemaining() {
        // Blocks of 120 and 60 minutes give 180; with 200 used minutes the result is -20. intValue
        // drops any fraction of either sum before subtracting.
        return new Integer(this.totalServiceMinutes().intValue() - this.usedServiceMinutes().intValue());
    }

    public Number totalServiceMinutes() {
        // Adds up timeActual over every service time block of this location.
        return (Number) this.serviceTimeBlocks().valueForKeyPath("@sum.timeActual");
    }
    
    /**
     * The body is empty, so a value written through this setter is dropped and the getter keeps
     * computing from the blocks.
     */
    public void setTotalServiceMinutes(Number value) {
    }
    
    public Number usedServiceMinutes() {
        // Adds up each fetched ticket's jobTimeFromTechNotesWithSubtractTimeEnabled value.
        return (Number) this.ticketsWithServiceEnabled().valueForKeyPath("@sum.jobTimeFromTechNotesWithSubtractTimeEnabled");
    }
    
    /**
     * The body is empty; the used minutes are always recomputed from the fetch.
     */
    public void setUsedServiceMinutes(Number value) {
    }
    
    public boolean hasServiceTimeBlocks() {
        // False both when the relationship is null and when it is empty.
        return (this.serviceTimeBlocks() != null && this.serviceTimeBlocks().count() > 0);
    }
    
    public boolean serviceTimeOverdrawn() {
        // Requires at least one block, so a location without blocks never reports overdrawn
        // however many minutes its tickets used.
        return (this.hasServiceTimeBlocks() && (this.serviceTimeRemaining().intValue() < 0));
    }
    
    /**
     * The body is empty; remaining minutes are always derived from the two sums.
     */
    public void setServiceTimeRemaining(Number value) {
    }

    public Number serviceTimeEnabled() {
        // A subscriber-wide value of 0 forces 0 whatever this location stores; subscriber and
        // preference must be non-null here.
        if (new Integer(0).equals(this.subscriber().preference().serviceTimeEnabled()))
            return new Integer(0);
        return (Number) this.storedValueForKey("serviceTimeEnabled") == null ? new Integer(0) : (Number) this.storedValueForKey("serviceTimeEnabled");
    }

    public void setServiceTimeEnabled(Number value) {
        this.takeStoredValueForKey(value, "serviceTimeEnabled");
    }

    public boolean hasTimeBlocksAndServiceTimeEnabled() {
        // True only when blocks exist and the effective enabled value is an Integer 1.
        return (this.hasServiceTimeBlocks() && new Integer(1).equals(this.serviceTimeEnabled()));
    }
    
    public Number createWebTickets() {
        // Unlike most flags here, a null stored value falls back to the subscriber's preference
        // rather than 0.
        return (Number) this.storedValueForKey("createWebTickets") == null ? this.subscriber().preference().createWebTickets() : (Number) this.storedValueForKey("createWebTickets");
    }

    public void setCreateWebTickets(Number value) {
        this.takeStoredValueForKey(value, "createWebTickets");
    }
    
    public Number createEmailTickets() {
        return (Number) this.storedValueForKey("createEmailTickets") == null ? this.subscriber().preference().createEmailTickets() : (Number) this.storedValueForKey("createEmailTickets");
    }

    public void setCreateEmailTickets(Number value) {
        this.takeStoredValueForKey(value, "createEmailTickets");
    }

    /*
     * Returns the per-location override, falling back to the
     * subscriber's preference when none is stored
     */
    public Number clientLoginEnabled() {
        // The default of 1 survives only when no subscriber is set; otherwise the stored value or
        // the preference replaces it.
        Number value = new Integer(1);
        if (this.subscriber() != null)
            value = (Number) this.storedValueForKey("clientLoginEnabled") == null ? this.subscriber().preference().clientLoginEnabled() : (Number) this.storedValueForKey("clientLoginEnabled");
        return value;
    }

    public void setClientLoginEnabled(Number value) {
        this.takeStoredValueForKey(value, "clientLoginEnabled");
    }
    
    public String createTicketsString() {
        // With both channels at 1 the result is "Web Interface, E-Mail"; with neither it stays
        // "None".
        String createTicketsString = new String("None");
        NSMutableArray componentsArray = new NSMutableArray();
        
        if ((new Integer(1)).equals(this.createWebTickets()))
            componentsArray.addObject("Web Interface");
        if ((new Integer(1)).equals(this.createEmailTickets()))
            componentsArray.addObject("E-Mail");
        
        if (componentsArray.count() != 0)
            createTicketsString = componentsArray.componentsJoinedByString(", ");
        
        return createTicketsString;
    }

    public String webFormattedAddress() {
        // Builds an HTML fragment with a line break after the street and non-breaking spaces
        // between city, state and postal code. For example: "1 Main
        // St<br>Springfield&nbsp;IL&nbsp;62701". Missing parts are skipped, and country is never
        // included.
        String addressString = "";
        addressString = (this.address() != null ? (this.address() + "<br>") : "");
        addressString += (this.city() != null ? (this.city() + "&nbsp;") : "");
        addressString += (this.state() != null ? (this.state() + "&nbsp;") : "");
        addressString += (this.postalCode() != null ? this.postalCode() : "");

        return addressString;
    }
    
    public String textFormattedAddress() {
        String addressString = "";
        // Plain-text version: the street is followed by a space and a carriage return, and the
        // other parts are joined by spaces, for example "1 Main St \rSpringfield IL 62701";
        // country is left out.
        addressString = this.address() != null ? (this.address() + " \r") : "";
        addressString += (this.city() != null ? (this.city() + " ") : "");
        addressString += (this.state() != null ? (this.state() + " ") : "");
        addressString += (this.postalCode() != null ? this.postalCode() : "");

        return addressString;
    }
    
    public boolean hasLocationGroup() {
        // True whenever a location group relationship is set.
        return (this.locationgroup() != null);
    }
    
    public Number adminReportForOthers() {
        // A null stored value reads as 0.
        return (Number) storedValueForKey("adminReportForOthers") == null ? new Integer(0) : (Number) storedValueForKey("adminReportForOthers");
    }
    public void setAdminReportForOthers(Number value) {
        this.takeStoredValueForKey(value, "adminReportForOthers");
    }

    public boolean showMapButton() {
        boolean canShowMapButton = false;
        // Only null counts as missing, so an empty string still enables the button; country counts
        // here although neither address formatter includes it.
        if (this.address() != null || this.city() != null || this.state() != null || this.postalCode() != null || this.country() != null)
            canShowMapButton = true;
        return canShowMapButton;
    }

    public Number taxRateOption() {
        return (Number) storedValueForKey("taxRateOption") == null ? new Integer(0) : (Number) storedValueForKey("taxRateOption");
    }

    public void setTaxRateOption(Number value) {
        takeStoredValueForKey(value, "taxRateOption");
    }

    public NSArray taxRates() {
        NSArray rates = NSArray.EmptyArray;
        // Prefers the stored subscriberId and then the subscriber's id; with neither, an empty
        // array is returned and no fetch runs.
        Number subscriberId = subscriberId() != null ? subscriberId() : ( subscriber() != null ? subscriber().id() : null);
        if (subscriberId != null) {
            // Option 0 always uses the subscriber's default rates. Any other option uses the
            // location's own list, and an empty list falls back to the defaults: option 1 with no
            // rates stored returns the defaults.
            if (new Integer(0).equals(taxRateOption())) {
                rates = TaxRate.defaultTaxRatesForSubscriberId(this.editingContext(), subscriberId);                    
            } else {
                NSArray locationTaxRates = (NSArray)storedValueForKey("taxRates");
                if (locationTaxRates.count() == 0) {
                    rates = TaxRate.defaultTaxRatesForSubscriberId(this.editingContext(), subscriberId);                        
                } else {
                    rates = locationTaxRates;
                }
            }
        }
        return rates;
    }

    public void setTaxRates(NSMutableArray value) {
        takeStoredValueForKey(value, "taxRates");
    }

    public void addToTaxRates(TaxRate object) {
        // Reads the stored list directly, not taxRates(), because taxRates() may hand back the
        // subscriber defaults instead of the location's own list.
        NSMutableArray array = (NSMutableArray)storedValueForKey("taxRates");
        willChange();
        array.addObject(object);
    }

    public void removeFromTaxRates(TaxRate object) {
        NSMutableArray array = (NSMutableArray)storedValueForKey("taxRates");
        willChange();
        array.removeObject(object);
    }

    public String taxRateOptionString() {
        // 0 gives "Default"; every other value gives "Specific".
        return new Integer(0).equals(taxRateOption()) ? "Default" : "Specific";
    }

    public NSArray<LocationApproverTypeLocation> locationApproverTypeLocations() {
        return ((NSArray)(this.storedValueForKey("locationApproverTypeLocations")));
    }
    
    public void setLocationApproverTypeLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "locationApproverTypeLocations");
    }

    public void addToLocationApproverTypeLocations(LocationApproverTypeLocation object) {
        NSMutableArray array = (NSMutableArray)locationApproverTypeLocations();
        willChange();
        array.addObject(object);
    }

    public void removeFromLocationApproverTypeLocations(LocationApproverTypeLocation object) {
        NSMutableArray array = (NSMutableArray)locationApproverTypeLocations();
        willChange();
        array.removeObject(object);
    }
    
    public Number costVisible() {
        // Unlike the other flags, this one defaults to 1 when nothing is stored.
        return (Number) storedValueForKey("costVisible") == null ? new Integer(1) : (Number) storedValueForKey("costVisible");
    }
    
    public void setCostVisible(Number value) {
        this.takeStoredValueForKey(value, "costVisible");
        }
    
    @SuppressWarnings("unchecked")
    public NSArray availableLocationApproverTypes() {
        // Fetches every approver type for this subscriberId and keeps those that
        // MDSUtils.eoArrayContainsEo does not find among locationApproverTypes(), which is read
        // again on each pass of the loop.
        NSMutableArray availableLocationApproverTypes = new NSMutableArray();
        NSArray allLocationApproverTypes = EOUtilities.objectsWithFetchSpecificationAndBindings(this.editingContext(), "LocationApproverType", "LocationApproverTypes", new NSDictionary(this.subscriberId(), "subscriberId"));
        Enumeration allApproverTypeEnum = allLocationApproverTypes.objectEnumerator();
        while (allApproverTypeEnum.hasMoreElements()) {
            LocationApproverType aType = (LocationApproverType) allApproverTypeEnum.nextElement();
            if (!MDSUtils.eoArrayContainsEo(this.locationApproverTypes(), aType)) {
                availableLocationApproverTypes.addObject(aType);
            }
        }
        return availableLocationApproverTypes;
    }
    
    public NSArray locationApproverTypes() {
        return ((NSArray)(this.storedValueForKey("locationApproverTypes")));
    }

    public String inventoryAlertAddresses() {
        // Only null falls back to the subscriber's preference; a stored empty string is returned
        // as it is.
        String value = (String) storedValueForKey("inventoryAlertAddresses");
        if (value == null)
            value = subscriber().preference().inventoryAlertAddresses();
        return value;        
    }
    public void setInventoryAlertAddresses(String value) {
        takeStoredValueForKey(value, "inventoryAlertAddresses");
    }

    public Number clientAssetSearchEnabled() {
        // A null stored value falls back to the subscriber's preference, which must be reachable.
        Number value = (Number) storedValueForKey("clientAssetSearchEnabled");
        if (value == null)
            value = subscriber().preference().clientAssetSearchEnabled();
        return value;        
    }

    public void setClientAssetSearchEnabled(Number value) {
        takeStoredValueForKey(value, "clientAssetSearchEnabled");
    }

    @SuppressWarnings("unchecked")
    public NSArray<com.bravelin.whd.ClientAdminPermission> clientAdminPermissions() {
        return (NSArray<com.bravelin.whd.ClientAdminPermission>)storedValueForKey("clientAdminPermissions");
    }

    public void setClientAdminPermissions(NSArray<com.bravelin.whd.ClientAdminPermission> value) {
        takeStoredValueForKey(value, "clientAdminPermissions");
    }

    public void addToClientAdminPermissions(ClientAdminPermission object) {
        includeObjectIntoPropertyWithKey(object, "clientAdminPermissions");
    }

    public void removeFromClientAdminPermissions(ClientAdminPermission object) {
        // Removal uses removeObjectFromPropertyWithKey, while additions use
        // includeObjectIntoPropertyWithKey.
        removeObjectFromPropertyWithKey(object, "clientAdminPermissions");
    }
    
    public Number createReservationsForOthers() {
        Number value = (Number)storedValueForKey("createReservationsForOthers");
        // A null stored value reads as 0.
        return value == null ? new Integer(0) : value;
    }

    public void setCreateReservationsForOthers(Number value) {
        takeStoredValueForKey(value, "createReservationsForOthers");
    }    
    
    public ClientAdminPermission permissionForClient(Client client) {
        ClientAdminPermission permissionForClient = null;
        // A linear scan that stops at the first permission whose client matches by
        // MDSUtils.eoEqualsEo; null means no permission names this client.
        for (ClientAdminPermission permission : clientAdminPermissions()) {
            if (MDSUtils.eoEqualsEo(client, permission.client())) {
                permissionForClient = permission;
                break;
            }
        }
        return permissionForClient;
    }

    public Company company() {
        // The company, when set, also supplies domainName().
        return (Company)storedValueForKey("company");
    }

    public void setCompany(Company value) {
        takeStoredValueForKey(value, "company");
    }

    public NSArray clientsSecondary() {
        return (NSArray)storedValueForKey("clientsSecondary");
    }

    public void setClientsSecondary(NSMutableArray value) {
        takeStoredValueForKey(value, "clientsSecondary");
    }

    public void addToClientsSecondary(Client object) {
        // Like the other to-many add and remove methods, the stored array must already be a
        // mutable, non-null array, and willChange is called before it changes.
        NSMutableArray array = (NSMutableArray)clientsSecondary();
        willChange();
        array.addObject(object);
    }

    public void removeFromClientsSecondary(Client object) {
        NSMutableArray array = (NSMutableArray)clientsSecondary();
        willChange();
        array.removeObject(object);
    }

}
