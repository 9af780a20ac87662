/*
 * Persistent definition of a custom field: its label, owning record type, visibility for client
 * and tech users, display style, option list, layout sizes and storage flags. Several getters
 * return a default when nothing is stored, such as searchable 1, width 30, height 1, useLongString
 * 1, and scale 2 for currency or 0 otherwise. Options come from an uploaded file decoded as UTF-8
 * when that text is non-empty, and otherwise from the inline options string. The type number
 * selects the value record class, a translated label, and the entity whose short column width
 * decides useLongString for option styles.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.io.UnsupportedEncodingException;
import java.text.Format;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CustomFieldDefinition extends MDSGenericRecord {

	/**
	 * Attribute name shared with CustomField for the width-cut string column and for the model
	 * width lookups here.
	 */
	public static final String SHORT_STRING_VALUE_ATTR_NAME = "shortStringValue";

	private static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinition.class);
	public static final int MAX_VISIBLE_OPTIONS_CHARS = 80;
	/**
	 * Set on insertion and cleared once save validation succeeds; setIsNew lets callers override
	 * it.
	 */
	private boolean _isNew = false;

	/**
     * Public constructor
     */
    public CustomFieldDefinition() {
        super();
    }

	//awake

	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// New definitions start as not deleted.
		setDeleted(new Integer(0));
		
		_isNew = true;
	}

    /* ===== validation ===== */

	public void validateForSave() {
		super.validateForSave();
		// Reached only if the superclass validation did not throw, so a failed validation leaves
		// the record marked new.
		_isNew = false;
	}
	
    public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}

	public Number searchable() {
		Number value;
		value = (Number) storedValueForKey("searchable");

		if (value == null) {
			value = Integer.valueOf(1);	// default is searchable = true
		}
		return value;
	}

	public void setSearchable(Number value) {takeStoredValueForKey(value, "searchable");}

	public boolean useEncryptionBoolean() {
		// Only a stored Integer 1 enables encryption; a missing value reads as 0 through
		// useEncryption().
		return new Integer(1).equals(useEncryption());
	}
	
	public void setUseEncryptionBoolean(boolean value) {
		setUseEncryption(new Integer(value ? 1 : 0));
	}

	public Number useEncryption() {
		Number value;
		value = (Number) storedValueForKey("useEncryption");

		if (value == null) {
			value = new Integer(0);	// default is false
		}
		return value;
	}

	public void setUseEncryption(Number value) {takeStoredValueForKey(value, "useEncryption");}
	
	//use business time

	public Number useBusinessTime() {
		Number value;
		value = (Number) storedValueForKey("useBusinessTime");

		if (value == null) {
			value = Integer.valueOf(1);	// default is useBusinessTime = true
		}
		return value;
	}

	public void setUseBusinessTime(Number value) {takeStoredValueForKey(value, "useBusinessTime");}

	public Number textFieldWidth() {
		Number value = (Number) storedValueForKey("textFieldWidth");

		if (value == null) {
			value = new Integer(30);	// default width
		}
		return value;
	}

	public void setTextFieldWidth(Number value) {
		takeStoredValueForKey(value, "textFieldWidth");
	}
	
	//text field height
	
	public Number textFieldHeight() {
		Number value = (Number) storedValueForKey("textFieldHeight");

		if (value == null) {
			value = new Integer(1);	// default to single-line text field
		}
		return value;
	}

	public void setTextFieldHeight(Number value) {
		takeStoredValueForKey(value, "textFieldHeight");
	}

	public Number visibilityForUser(HelpdeskUser aUser) {
		Number visibility;
		
		// Client users get the client visibility and all other users get the tech visibility; a
		// null user throws NullPointerException.
		if (aUser.isClientUser()) {
			visibility = clientVisibility();
		} else {
			visibility = techVisibility();
		}
		
		return visibility;
	}

	public boolean isRequiredForUser(HelpdeskUser aUser) {
		boolean value = false;

		// Only the REQUIRED permission makes the field mandatory.
		if (Permission.REQUIRED.equals(visibilityForUser(aUser))) {
			value = true;
		}
		return value;
	}

	public boolean isVisibleForUser(HelpdeskUser aUser) {
		boolean value = false;

		// Admins see every field; other users see it unless their visibility is HIDE, so a null
		// visibility also counts as visible.
		if (aUser.isAdmin() || !Permission.HIDE.equals(visibilityForUser(aUser))) {
			value = true;
		}
		return value;
	}
	
	public boolean isEditableForUser(HelpdeskUser aUser) {
		boolean value = false;

		// Admins may always edit; other users need EDIT or REQUIRED, so HIDE or a null visibility
		// leaves the field read-only.
		if (aUser.isAdmin()) {
			value = true;
		}
		else {
			Number visibility = visibilityForUser(aUser);
			if (Permission.EDIT.equals(visibility) || Permission.REQUIRED.equals(visibility)) {
				value = true;
			}
		}
		return value;
	}

	public boolean isCurrentlyUsedForClients() {
		boolean isUsed = false;

		// True only for client, ticket and asset field types.
		if (	CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(type()) ||
				CustomFieldDefinitionAccessor.TICKET_TYPE.equals(type()) ||
				CustomFieldDefinitionAccessor.ASSET_TYPE.equals(type()))
		{
			isUsed = true;	// currently
		}

		return isUsed;
	}

	/**
	 * Help text for this field; null when not set.
	 * 
	 * @return String
	 */
	public String helpMessage() {
		return (String) storedValueForKey("helpMessage");
	}

	public void setHelpMessage(String value) {
		takeStoredValueForKey(value, "helpMessage");
	}
	
	/* ===== file-based options list ===== */

	public boolean hasOptionsFile() {
		// Depends only on the uploaded file, so inline options() do not count here.
		return (MDSUtils.isEmptyOrNullString(optionsFileString()) == false);
	}

	/**
	 * @return String version of the contents of the options file, decoded as UTF-8.
	 */
	public String optionsFileString() {
		String optionsString = null;
		NSData optionsFile = optionsFile();
		if (optionsFile != null) {
			try {
				// UTF-8 is a charset every Java runtime must support, so the catch branch is not
				// expected to run.
				optionsString = new String(optionsFile.bytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				_logger.error("INTERNAL ERROR: " + MDSUtils.beautifiedMessageForThrowable(e), e);
			}
		}
		return optionsString;
	}

	public void setOptionsFileString(String value) {
		NSData data = null;
		if (value != null) {
			// A null string clears the stored file rather than storing empty data.
			data = new NSData(value, "UTF-8");
		}
		setOptionsFile(data);
	}

	public String optionsString() {
		String optionsString = optionsFileString();
		// The file text wins when it is non-empty; otherwise the inline options are used, and the
		// result may still be null.
		if (MDSUtils.isEmptyOrNullString(optionsString)) {
			optionsString = options();
		}
		return optionsString;
	}

	public NSArray<String> optionsArray() {
		NSArray<String> optionsArray = null;
		String optionsString = optionsString();
		if (optionsString != null) {
			// The options text is split on semicolons; with no options text at all the result is
			// null, not an empty array.
			optionsArray = MDSUtils.parseValuesFromSemicolonDelimitedString(optionsString, true);
		}
		return optionsArray;
	}
	
	public String shortTruncatedOptionsString() {
		// Cuts to 60 characters for short previews; longTruncatedOptionsString uses 500.
		return MDSUtils.cutoffString(optionsString(), 60);
	}

	public String longTruncatedOptionsString() {
		return MDSUtils.cutoffString(optionsString(), 500);
	}

	/* ===== attributes ===== */

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public Number oldCustomFieldNumber() {
		return (Number) storedValueForKey("oldCustomFieldNumber");
	}

	public void setOldCustomFieldNumber(Number value) {
		takeStoredValueForKey(value, "oldCustomFieldNumber");
	}
	
	public Number clientVisibility() {
		return (Number) storedValueForKey("clientVisibility");
	}

	public void setClientVisibility(Number value) {
		takeStoredValueForKey(value, "clientVisibility");
	}

	public Number techVisibility() {
		return (Number) storedValueForKey("techVisibility");
	}

	public void setTechVisibility(Number value) {
		takeStoredValueForKey(value, "techVisibility");
	}

	public String label() {
		return (String) storedValueForKey("label");
	}

	public void setLabel(String label) {
		takeStoredValueForKey(label, "label");
	}

	public Number displayOrder() {
		return (Number) storedValueForKey("displayOrder");
	}

	public void setDisplayOrder(Number value) {
		takeStoredValueForKey(value, "displayOrder");
	}

	public Number deleted() {
		return (Number) storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number type() {
		return (Number) storedValueForKey("type");
	}

	public void setType(Number value) {
		takeStoredValueForKey(value, "type");
	}

	/**
	 * Maps the type code to the value record class; unknown or null types return null, which
	 * callers must handle.
	 */
	public Class typeClass() {
		Class typeClass;
		Number type = type();

		if (CustomFieldDefinitionAccessor.TICKET_TYPE.equals(type)) {
			typeClass = TicketCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.ASSET_TYPE.equals(type)) {
			typeClass = AssetCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(type)) {
			typeClass = ClientCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.LOCATION_TYPE.equals(type)) {
			typeClass = LocationCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.DEPARTMENT_TYPE.equals(type)) {
			typeClass = DepartmentCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.PO_TYPE.equals(type)) {
			typeClass = POCustomField.class;
		}
		else if (CustomFieldDefinitionAccessor.TASK_ELEMENT_TYPE.equals(type)) {
			typeClass = TicketCustomField.class; // task elements share the ticket custom field entity
		}
		else if (CustomFieldDefinitionAccessor.PART_TYPE.equals(type)) {
			typeClass = PartCustomField.class;
		}
		else {
			typeClass = null;
		}
		return typeClass;
	}
	
	/**
	 * @return String eg "Asset Custom Field"
	 */
	public String typeLbl(NSDictionary<String, String> translationDict) {
		String typeLblKey;
		Number type = type();
		
		if (CustomFieldDefinitionAccessor.TICKET_TYPE.equals(type)) {
			typeLblKey = "lbl.ticket";
		}
		else if (CustomFieldDefinitionAccessor.ASSET_TYPE.equals(type)) {
			typeLblKey = "lbl.asset";
		}
		else if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(type)) {
			typeLblKey = "lbl.client";
		}
		else if (CustomFieldDefinitionAccessor.LOCATION_TYPE.equals(type)) {
			typeLblKey = "lbl.location";
		}
		else if (CustomFieldDefinitionAccessor.DEPARTMENT_TYPE.equals(type)) {
			typeLblKey = "lbl.department";
		}
		else if (CustomFieldDefinitionAccessor.PO_TYPE.equals(type)) {
			typeLblKey = "lbl.purchaseOrder";
		}
		else if (CustomFieldDefinitionAccessor.TASK_ELEMENT_TYPE.equals(type)) {
			typeLblKey = "lbl.taskElement";
		}
		else if (CustomFieldDefinitionAccessor.PART_TYPE.equals(type)) {
			typeLblKey = "lbl.part";
		}
		else {
			// Unlike typeClass, an unrecognized type raises an exception here instead of returning
			// null.
			throw new RuntimeException("Unknow custom field type: " + type);
		}

		// For the ticket type with translations "Ticket" and "Custom Field", the result is "Ticket
		// Custom Field".
		return translationDict.objectForKey(typeLblKey) + " " + translationDict.objectForKey("lbl.customField");
	}

	public Number storedDisplayStyle() {
		Number displayStyle;
		displayStyle = (Number) storedValueForKey("storedDisplayStyle");

		return displayStyle;
	}

	public void setStoredDisplayStyle(Number value) {takeStoredValueForKey(value, "storedDisplayStyle");}

	// display style

	public DisplayStyle displayStyle() {
		// The style is resolved from the stored integer on every call. If that gives null, a
		// definition without options text falls back to TEXT and one with options falls back to
		// POPUP.
		DisplayStyle _displayStyle = null;
		if (_displayStyle == null) {
			_displayStyle = DisplayStyle.styleForStoredValue(storedDisplayStyle());
			if (_displayStyle == null) {
				if (MDSUtils.isEmptyOrNullString(optionsString())) {
					_displayStyle = DisplayStyle.TEXT; // a reasonable default choice
				}
				else {
					_displayStyle = DisplayStyle.POPUP; // a reasonable default choice
				}
			}
		}
		return _displayStyle;
	}
	
	/**
	 * Only the integer storableValue is kept, so a null argument throws NullPointerException.
	 */
	public void setDisplayStyle(DisplayStyle value) {
		// display style is stored as an integer
		setStoredDisplayStyle(value.storableValue);
	}

	public boolean isMultilineStringType() {
		// Needs a text style and a height above 1; the default height of 1 gives a single-line
		// field.
		return displayStyle().isTextType() && (textFieldHeight().intValue() > 1);
	}
	
	// data type

	public Number dataType() {
		Number value;
		value = (Number) storedValueForKey("dataType");

		return value;
	}

	public void setDataType(Number value) {takeStoredValueForKey(value, "dataType");}

	public String options() {
		return (String) storedValueForKey("options");
	}

	public void setOptions(String value) {
		takeStoredValueForKey(value, "options");
	}

	public NSData optionsFile() {
		return (NSData) storedValueForKey("optionsFile");
	}

	public void setOptionsFile(NSData value) {
		takeStoredValueForKey(value, "optionsFile");
	}

	public Number scale() {
		Number value;
		value = (Number) storedValueForKey("scale");
		if (value == null) {
			// With no stored scale, currency fields use two decimal places and all other styles
			// use none.
			value = displayStyle().isCurrencyType() ? Integer.valueOf(2) : Integer.valueOf(0);
		}
		return value;
	}

	public void setScale(Number value) {takeStoredValueForKey(value, "scale");}

	// creation date

	public NSTimestamp creationTime() {
		return (NSTimestamp) storedValueForKey("creationTime");
	}

	public void setCreationTime(NSTimestamp value) {
		takeStoredValueForKey(value, "creationTime");
	}

	// preference

	public Preference preference() {
		return (Preference) storedValueForKey("preference");
	}

	public void setPreference(Preference value) {
		takeStoredValueForKey(value, "preference");
	}

	// accessor

	public CustomFieldDefinitionAccessor accessor() {
		// Requires a preference; the accessor is chosen by this definition's type.
		return preference().customFieldDefinitionAccessors().accessorForEntityType(type());
	}

	public Format valueFormatter(TimeZoneProvider timeZoneProvider) {
		// Default formatting targets HTML output rather than PDF.
		return valueFormatter(timeZoneProvider, true, false);
	}
	
	public Format valueFormatter(	TimeZoneProvider timeZoneProvider, 
									boolean forHtml,
									boolean forPdf)
		{return CustomFieldUtils.formatterForDefinitionAndTimeZoneProvider(	this, 
																			timeZoneProvider,
																			forHtml,
																			forPdf);}

	public boolean isTicketType() {
		return CustomFieldDefinitionAccessor.TICKET_TYPE.equals(type());
	}
	
	public boolean useLongStringBoolean() {
		return NumberUtils.INTEGER_ONE.equals(useLongString());
	}

	public Number useLongString() {
		Number value;
		value = (Number) storedObjectForKey("useLongString");
		// A missing value counts as 1, so fields use long string storage by default.
		value = (value == null) ? NumberUtils.INTEGER_ONE : value;

		return value;
	}

	public void setUseLongString(Number value) {takeStoredValueForKey(value, "useLongString");}
	
	/**
	 * 
	 * @return Boolean
	 */
	public boolean displayStyleRequiresOptions() {
		return displayStyle().isOptionsType();
	}

	/**
	 * 
	 * @return Boolean
	 */
	public boolean isCheckBoxType() {
		return displayStyle().isCheckBoxType();
	}

	public void updateUseLongStringPropertyAccordingToOptions() {
		// Only option styles recompute the flag. For example, a longest option of 120 against a
		// column width of 100 sets 1, and a longest option of 40 sets 0.
		if (displayStyle().isOptionsType()) {
			int longestOption = longestOptionForDef(this);
			Class typeClass = typeClass();
			// The width is looked up in the entity named after the value class, so a null
			// typeClass cannot be handled here.
			int columnWidth = MDSDatabaseUtils.widthOfAttributeInEntity(SHORT_STRING_VALUE_ATTR_NAME, typeClass.getSimpleName());

			if (longestOption > columnWidth) {
				setUseLongString(NumberUtils.INTEGER_ONE);
			}
			else {
				setUseLongString(NumberUtils.INTEGER_ZERO);
			}
		}
	}

	public static int longestOptionForDef(CustomFieldDefinition def) {
		int longestOption;
		
		if (def.displayStyle().isOptionsType()) {
			longestOption = 0;	// starting point
			// For options "A;BB", a checkbox measures 4 characters while a popup measures 2.
			if (def.displayStyle().isCheckBoxType()) {
				// checkbox fields are measured by the length of the raw options string
				String optionsStr = def.optionsString();
				longestOption = optionsStr == null ? 0 : optionsStr.length();
			}
			else {
				NSArray<String> options = def.optionsArray();
				if (options != null) {
					// Keeps the maximum option length; an empty or null list leaves 0.
					for (String option : options) {
						int length = option.length();
						if (length > longestOption) {longestOption = length;}
					}
				}
			}
		}
		else {
			longestOption = 0;
		}
		
		return longestOption;
	}
	
	/**
	 * @return String
	 */
	public String sortKey() {
		String sortKey;
		DisplayStyle displayStyle = displayStyle();
		
		// Numeric, date and period styles sort on "custom" plus the display order, and text-like
		// styles on "padded" plus it. For example, order 3 gives "custom3" or "padded3"; any other
		// style throws.
		switch (displayStyle) {
			case NUMBER:
			case CURRENCY:
			case DATE:
			case DATE_TIME:
			case TIME_PERIOD:
				sortKey = "custom" + displayOrder();
				break;
			case TEXT:
			case CHECKBOX:
			case RADIO_BUTTON:
			case POPUP:
				sortKey = "padded" + displayOrder();
				break;
			default:
				throw new RuntimeException("INTERNAL ERROR: Unrecognized custom field data type: " + displayStyle);
		}
		return sortKey;
	}
	
}
