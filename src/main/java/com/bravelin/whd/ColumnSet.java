/*
 * Describes one persistent, named column set whose type (ticket, asset or client) picks one of
 * three static tables of selectable list columns. Record values such as the type, name, PDF
 * settings and chosen custom field definitions are read and written through storedValueForKey and
 * takeStoredValueForKey. The chosen columns live in a single property-list string that callers
 * turn into a mutable dictionary, edit, and write back as a string. Static tables map column set
 * types to and from custom field types. A transient flag marks objects inserted since their last
 * successful save validation.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;
import com.brimemex.foundation.NSValidation;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ColumnSet extends MDSGenericRecord {

    private static Logger _logger = LoggerUtils.getLogger(ColumnSet.class);

    /**
     * Column set type codes. They index _columnSetTypeToCustomFieldTypeMap and select a table in
     * columnSelectionsArrayForType, so any value outside 1 to 3, including 0, is not a valid type
     * there.
     */
    public static final int TICKET_TYPE = 1;
    public static final int ASSET_TYPE = 2;
    public static final int CLIENT_TYPE = 3;

    /**
     * Positions within one selection row. Rows hold two or three strings, so the condition index
     * exists only on rows that carry a condition, such as the company, room and department rows.
     */
    public static final int SELECTION_LABEL_IDX = 0;
    public static final int SELECTION_KEY_IDX = 1;
    public static final int SELECTION_CONDITION_IDX = 2;

    /**
     * Not a stored value: set true by awakeFromInsertion and cleared when validateForSave
     * completes, so it is true only between insertion and the first successful save validation.
     */
    private boolean _isNew;

    /*
     * Each selection is a localizable label, a column key and an optional
     * display condition.
     */

    /*
     * The selections for the customizable columns menu in ticket list views.
     */
    private static String[][] _ticketColumnSelections = {
            { "{session.translationDict.lbl.openDate}", "jobDate" },
            { "{session.translationDict.lbl.firstResponse}", "jobFirstResponseDate" },
            { "{session.translationDict.lbl.firstResponseTime}", "jobFirstResponseTime" },
            { "{session.translationDict.lbl.lastUpdated}", "jobLastUpdate" },
            { "{session.translationDict.lbl.timeSinceUpdate}", "jobLastUpdateTime" },
            { "{session.translationDict.lbl.scheduledDate}", "jobScheduledDate" },
            { "{session.translationDict.lbl.closeDate}", "jobCloseDate" },
            { "{session.translationDict.lbl.status}", "jobStatus" },
            { "{session.translationDict.lbl.priority}", "jobPriority" },
            { "{session.translationDict.lbl.alertLevel}", "jobAlertLevel" },
            { "{session.translationDict.lbl.dueDate}", "jobDueDate" },
            { "{session.translationDict.lbl.dueHours}", "jobDueHours" },
            { "{session.translationDict.lbl.openTime}", "jobOpenTime" },
            { "{session.translationDict.lbl.workTime}", "jobTime" },
            { "{session.translationDict.lbl.tech}", "jobTech" },
            { "{session.translationDict.lbl.techGroup}", "jobTechGroup" },
            { "{session.translationDict.lbl.escalation}", "jobGroupLevel" },
            { "{session.translationDict.lbl.company}", "jobCompany", "{(b)session.useCompanies}" },
            { "{session.translationDict.lbl.location}", "jobLocation" },
            { "{session.translationDict.lbl.room}", "jobRoom", "{(b)session.useRooms}" },
            { "{session.translationDict.lbl.task}", "jobTask", "{(b)session.aPreference.isPro}" },
            { "{session.translationDict.lbl.ticketType}", "jobTicketType" },
            { "{session.translationDict.lbl.requestType}", "jobProblemType" },
            { "{session.translationDict.lbl.model}", "jobModel" },
            { "{session.translationDict.lbl.assetNumber}", "jobAssetNumber" },
            { "{session.translationDict.lbl.requestDetail}", "jobProblemReport" },
            { "{session.translationDict.lbl.client}", "jobClient" },
            { "{session.translationDict.lbl.creator}", "jobCreatedBy" },
            { "{session.translationDict.lbl.clientFirstName}", "jobClientFirstName" },
            { "{session.translationDict.lbl.clientLastName}", "jobClientLastName" },
            { "{session.translationDict.lbl.clientEmail}", "jobClientEmail" },
            { "{session.translationDict.lbl.clientPhone}", "jobClientPhone" },
            { "{session.translationDict.lbl.clientAddress}", "jobClientAddress" },
            { "{session.translationDict.lbl.poNumber}", "jobPONumber" },
            { "{session.translationDict.lbl.cost}", "jobCost" },
            { "{session.translationDict.lbl.latestTechNote}", "jobLastTechNote" },
            { "{session.translationDict.lbl.solution}", "jobSolution" },
            { "{session.translationDict.lbl.department}", "jobDepartment", "{(b)session.useDepartments}" },
            { "{session.translationDict.lbl.attachments}", "jobAttachments" } };

    /*
     * The selections for the customizable columns menu in asset list views.
     */
    private static String[][] _assetColumnSelections = {
            { "{session.translationDict.lbl.type}", "typeColumn" },
            { "{session.translationDict.lbl.model}", "modelColumn" },
            { "{session.translationDict.lbl.version}", "versionColumn" },
            { "{session.translationDict.lbl.status}", "statusColumn" },
            { "{session.translationDict.lbl.serialNumber}", "serialColumn" },
            { "{session.translationDict.lbl.ipAddress}", "ipColumn" },
            { "{session.translationDict.lbl.networkName}", "networkNameColumn" },
            { "{session.translationDict.lbl.macAddress}", "macAddressColumn" },
            { "{session.translationDict.lbl.company}", "companyColumn", "{(b)session.useCompanies}" },
            { "{session.translationDict.lbl.location}", "locationColumn" },
            { "{session.translationDict.lbl.room}", "roomColumn", "{(b)session.useRooms}" },
            { "{session.translationDict.lbl.department}", "deptCol", "{(b)session.useDepartments}" },
            { "{session.translationDict.lbl.client}", "clientColumn" },
            { "{session.translationDict.lbl.purchaseDate}", "purCol" },
            { "{session.translationDict.lbl.poNumber}", "poNumberColumn" },
            { "{session.translationDict.lbl.vendor}", "vendorColumn" },
            { "{session.translationDict.lbl.cost}", "costColumn" },
            { "{session.translationDict.lbl.installCount}", "installCountColumn" },
            { "{session.translationDict.lbl.installsAvailable}", "installCountRemainingColumn" },
            { "{session.translationDict.lbl.parents}", "parentsColumn" },
            { "{session.translationDict.lbl.children}", "childrenColumn" },
            { "{session.translationDict.lbl.auditDate}", "auditDateColumn" },
            { "{session.translationDict.lbl.serviceContract}", "servCol" },
            { "{session.translationDict.lbl.contractExp}", "contractExpColumn" },
            { "{session.translationDict.lbl.billingRate}", "billingRateColumn" },
            { "{session.translationDict.lbl.notes}", "notesColumn" },
            { "{session.translationDict.lbl.warrantyExp}", "warrantyExpColumn" },
            { "{session.translationDict.lbl.discoveryConnection}", "discoveryConnectionColumn" } };

    /*
     * The selections for the customizable columns menu in client list views.
     */
    private static String[][] _clientColumnSelections = {
            { "{session.translationDict.lbl.userName}", "userName" },
            { "{session.translationDict.lbl.email}", "email" },
            { "{session.translationDict.lbl.secondaryEmail}", "secondaryEmail" },
            { "{session.translationDict.lbl.company}", "company", "{(b)session.useCompanies}" },
            { "{session.translationDict.lbl.location}", "location" },
            { "{session.translationDict.lbl.room}", "room", "{(b)session.useRooms}" },
            { "{session.translationDict.lbl.department}", "department", "{(b)session.useDepartments}" },
            { "{session.translationDict.lbl.phone}", "phone" },
            { "{session.translationDict.lbl.phone2}", "phone2" },
            { "{session.translationDict.lbl.address}", "address" },
            { "{session.translationDict.lbl.city}", "city" },
            { "{session.translationDict.lbl.state}", "state" },
            { "{session.translationDict.lbl.zip}", "zip" },
            { "{session.translationDict.lbl.assets}", "assets" },
            { "{session.translationDict.lbl.ldapConnection}", "ldap" },
            { "{session.translationDict.lbl.lastActivity}", "lastActivity" } };

    /*
     * Maps a custom field type (the index) to a column set type. Custom field
     * types without a corresponding column set type map to zero.
     */
    private static int[] _customFieldTypeToColumnSetTypeMap = new int[] { 0, 2, 3, 0, 1, 0, 0, 0 };

    // reverse map, from column set to custom field (see above notes)
    private static Number[] _columnSetTypeToCustomFieldTypeMap = new Number[] { null, CustomFieldDefinitionAccessor.TICKET_TYPE,
            CustomFieldDefinitionAccessor.ASSET_TYPE, CustomFieldDefinitionAccessor.CLIENT_TYPE };

    /**
     * Indexes the map with the custom field type, so only 0 to 7 are accepted, and null throws
     * NullPointerException. For example, custom field type 4 reads entry 1 (TICKET_TYPE), type 1
     * reads 2 (ASSET_TYPE), and type 3 reads 0, which means no column set type.
     */
    public static Number columnSetTypeForCustomFieldType(Number customFieldType) {
        int type = _customFieldTypeToColumnSetTypeMap[customFieldType.intValue()];
        return new Integer(type);
    }

    /**
     * Accepts 0 to 3 only; 0 returns the null in the first slot and larger values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static Number customFieldTypeForColumnSetType(Number columnSetType) {
        return _columnSetTypeToCustomFieldTypeMap[columnSetType.intValue()];
    }

    /**
     * Relies on the stored columnSetType being set; a null type throws NullPointerException when
     * it is unboxed.
     */
    public Number customFieldType() {
        return customFieldTypeForColumnSetType(columnSetType());
    }

    /**
     * Keys come back in table order, so the key at position i matches the label at the same
     * position from columnSelectionLabelsForType.
     */
    public static NSArray columnSelectionKeysForType(int type) {
        return _columnSelectionItemsArray(type, SELECTION_KEY_IDX);
    }

    public static NSArray columnSelectionLabelsForType(int type) {
        return _columnSelectionItemsArray(type, SELECTION_LABEL_IDX);
    }

    /**
     * Returns the shared static table itself, so any change a caller makes to it affects every
     * column set of that type. Type codes other than 1, 2 or 3 throw a RuntimeException rather
     * than returning null.
     */
    public static String[][] columnSelectionsArrayForType(int type) {
        String[][] selections = (String[][]) null;
        switch (type) {
        case TICKET_TYPE:
            selections = _ticketColumnSelections;
            break;
        case ASSET_TYPE:
            selections = _assetColumnSelections;
            break;
        case CLIENT_TYPE:
            selections = _clientColumnSelections;
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized entity type in ColumnSet.columnSelectionsArrayForType(): " + type);
        }
        return selections;
    }

    /**
     * Follows subscriber, then its preference, then the accessor collection, then the accessor for
     * this set's custom field type. Every link must be non-null. The debug lines log each link's
     * null check in that order before the call chain runs.
     */
    public CustomFieldDefinitionAccessor customFieldDefinitionAccessor() {

        _logger.debug("subscriber == null? " + (subscriber() == null));
        _logger.debug("subscriber.preference == null? " + (subscriber().preference() == null));
        _logger.debug("subscriber.preference.customFieldDefinitionAccessors == null? "
                + (subscriber().preference().customFieldDefinitionAccessors() == null));
        return subscriber().preference().customFieldDefinitionAccessors().accessorForEntityType(customFieldType());
    }

    /**
     * Uses the stored type, so a column set with no type or an unknown type fails here.
     */
    public String[][] columnSelectionsArray() {
        return columnSelectionsArrayForType(columnSetType().intValue());
    }

    // Collects one column (label or key) of every selection for the given type.
    private static NSArray _columnSelectionItemsArray(int type, int columnIdx) {
        // Builds a new array on each call, so callers may change it without touching the static
        // tables.
        NSMutableArray items = new NSMutableArray();
        String[][] selArray = columnSelectionsArrayForType(type);
        for (int i = 0; i < selArray.length; i++) {
            items.addObject(selArray[i][columnIdx]);
        }
        return items;
    }

    /**
     * Parses the stored string as a property list, which must be a dictionary or the cast fails.
     * The mutable clone lets callers edit it; the record is unchanged until
     * setSelectionsStringFromDictionary stores the result. A null string yields an empty
     * dictionary, so a new set starts with no selections.
     */
    public NSMutableDictionary dictionaryFromSelectionsString() {
        NSMutableDictionary prefsDict;
        if (this.selections() != null) {
            prefsDict = ((NSDictionary) NSPropertyListSerialization.propertyListFromString(this.selections())).mutableClone();
        } else {
            prefsDict = new NSMutableDictionary();
        }

        return prefsDict;
    }

    // String <-- NSDictionary
    public void setSelectionsStringFromDictionary(NSDictionary prefsDict) {

        // saved stored selections to the data object
        String columnPrefsStr = NSPropertyListSerialization.stringFromPropertyList(prefsDict);
        // Replaces the whole stored string, so a caller must pass the full dictionary, usually the
        // one read from dictionaryFromSelectionsString and then edited.
        this.setSelections(columnPrefsStr);
    }

    /**
     * The editing context calls this only for objects newly inserted into it, not for fetched
     * ones, so fetched column sets keep _isNew false.
     */
    @Override
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);

        _isNew = true;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean newIsNew) {
        _isNew = newIsNew;
    }

    @Override
    public void validateForSave() throws NSValidation.ValidationException {
        super.validateForSave();

        // Runs after the superclass checks pass, so a missing name is replaced with "Undefined"
        // instead of being rejected, and the record is saved with a name.
        if (this.columnSetName() == null) {
            this.setColumnSetName("Undefined");
        }

        // Reached only if validation above did not throw; a failed validation leaves the set still
        // marked new.
        _isNew = false;
    }

    /**
     * Holds one of TICKET_TYPE, ASSET_TYPE or CLIENT_TYPE for the type-based lookups in this class
     * to work.
     */
    public Number columnSetType() {
        return (Number) storedValueForKey("columnSetType");
    }

    public void setColumnSetType(Number value) {
        takeStoredValueForKey(value, "columnSetType");
    }

    public String selections() {
        return (String) storedValueForKey("selections");
    }

    public void setSelections(String value) {
        takeStoredValueForKey(value, "selections");
    }

    public String columnSetName() {
        return (String) storedValueForKey("columnSetName");
    }

    public void setColumnSetName(String value) {
        takeStoredValueForKey(value, "columnSetName");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public Tech tech() {
        return (Tech) storedValueForKey("tech");
    }

    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }

    public Number fullText() {
        // A missing value reads as 0 rather than null.
        return ((Number) storedValueForKey("fullText")) == null ? new Integer(0) : ((Number) storedValueForKey("fullText"));
    }

    public void setFullText(Number value) {
        takeStoredValueForKey(value, "fullText");
    }

    @Override
    public String toString() {
        return columnSetName();
    }

    /**
     * PDF type codes: 1 for invoices, 0 for tickets. pdfType returns the ticket code when none is
     * stored.
     */
    public static final Integer INVOICE_PDF_TYPE = NumberUtils.INTEGER_ONE;
    public static final Integer TICKET_PDF_TYPE = NumberUtils.INTEGER_ZERO;

    public Number pdfType() {
        Number value = (Number) storedValueForKey("pdfType");
        return value == null ? TICKET_PDF_TYPE : value;
    }

    public void setPdfType(Number value) {
        takeStoredValueForKey(value, "pdfType");
    }

    /**
     * Never returns null; with nothing stored it returns the shared immutable NSArray.EmptyArray.
     */
    public NSArray<CustomFieldDefinition> selectedCustomFieldDefs() {
        NSArray value = (NSArray) storedValueForKey("selectedCustomFieldDefs");
        if (value == null) {
            value = NSArray.EmptyArray;
        }
        return value;
    }

    public void setSelectedCustomFieldDefs(NSMutableArray value) {
        takeStoredValueForKey(value, "selectedCustomFieldDefs");
    }

    /**
     * An immutable current array, for example the empty default, is copied into a new mutable
     * array and stored, so later adds and removes work on the stored array in place. willChange is
     * called before the in-place add because changing the array directly does not pass through
     * takeStoredValueForKey, so the editing context would not otherwise see the change.
     */
    public void addToSelectedCustomFieldDefs(CustomFieldDefinition object) {
        NSArray current = selectedCustomFieldDefs();
        NSMutableArray array;
        if (current instanceof NSMutableArray) {
            array = (NSMutableArray) current;
        } else {
            array = new NSMutableArray(current);
            setSelectedCustomFieldDefs(array);
        }
        willChange();
        array.addObject(object);
    }

    public void removeFromSelectedCustomFieldDefs(CustomFieldDefinition object) {
        // Requires the stored array to be an NSMutableArray, as addToSelectedCustomFieldDefs
        // leaves it; with nothing stored, the cast of NSArray.EmptyArray throws
        // ClassCastException.
        NSMutableArray array = (NSMutableArray) selectedCustomFieldDefs();
        // Called before the in-place removal for the same reason as in
        // addToSelectedCustomFieldDefs.
        willChange();
        array.removeObject(object);
    }

    public Number showTicketHistoryInPdf() {
        Number value;

        // Invoice PDFs always report 0 whatever is stored; the stored setting applies only to
        // ticket PDFs, including sets with no pdfType, which count as ticket PDFs.
        if (INVOICE_PDF_TYPE.equals(this.pdfType())) {
            value = 0;
        } else {
            value = (Number) storedObjectForKey("showTicketHistoryInPdf");
        }
        // A ticket-type set with no stored value reads as 0.
        return value == null ? new Integer(0) : value;
    }

    public void setShowTicketHistoryInPdf(Number value) {
        takeStoredValueForKey(value, "showTicketHistoryInPdf");
    }
}
