package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Displays editable fields or easily enabled/disabled custom field values.
 * The custom field values are read from and written to the customFieldsDict
 * binding, keyed by custom field definition id.
 * This component essentially renders all the visible custom fields for the
 * passed in currentUser on a four-column table(s) with input and label columns
 * and label and data columns alternating.  The label and data <td>'s can
 * assume different class attributes and will be rendered within each < tr >
 * row as suit's either alternating rows vs. labels above cells or a weird
 * in-between layout (possibly for use as one of many details of a single master
 * such as a purchase order or help desk ticket).  In an attempt to keep the
 * tables as short as possible while still providing potentially long labels
 * (e.g., information a administrator might need), the label-input and
 * label-data <td> pairs are not split over multiple <tr>'s.
 * Each pair of data items from the iterated visible custom field list, get
 * arranged on the display in as "left-left-right-right".
 * <br>
 * <br>
 * <br>
 * <b>Bindings</b>:
 * <li>currentUser -- (HelpdeskUser) value passed in here will
 *     define which custom fields are visible to the user. (Required)
 * <li>customFieldDefinitionAccessor: (CustomFieldDefinitionAccessor)
 *     configured CustomFieldDefinitionAccessor for the current domain
 * <li>editMode -- (boolean) if true, then custom fields that are
 *     editable are displayed in input form fields (defaults to false).
 * <li>customFieldsDict -- (NSMutableDictionary) key'ed by CustomFieldDefinition
 *     id()s with the value object contained within the dictionary for the
 *     key corresponding to the id() key being the user data value for
 *     the custom field definition defined by the id() key.  (Required)
 * <li>labelWidth -- Width in pixels or percentage string for label TDs.
 * <li>labelTdClass -- Class to use in label table cells (defaults to "label").
 * <li>labelRequiredTdClass -- Class to use in required label table cells.
 *     (if unbound, defaults to labelTdClass)
 * <li>dataTdClass -- Class to use for table cell(s) holding data value displays
 *     (defaults to "data").
 * <li>problemTypeForFiltering -- (optional) constraint object for constraining
 *     dynamic custom field definitions (only applicable to entity types
 *     CustomFieldDefinitionAccessor.TICKET_TYPE and TASK_ELEMENT_TYPE).
 * <li>statusTypeForFiltering -- (optional) same as problemTypeForFiltering,
 *     but constraining by status type.
 * <li>assetTypeForFiltering -- (optional) constraint object for constraining
 *     custom field definitions of entity type CustomFieldDefinitionAccessor.ASSET_TYPE.
 * <p>
 *
 */
public class InlineCustomFieldsDictEditor extends ERXComponent {

	// ========================================================================================
	// LOGGING
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsDictEditor.class);
	
	// ========================================================================================
	// CONSTANTS
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
	private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
	private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
	private static final String _CURRENT_USER_KEY		= "currentUser";
	private static final String _DEF_ACCESSOR_KEY		= "customFieldDefinitionAccessor";
	private static final String _CUSTOM_FIELDS_DICT_KEY		= "customFieldsDict";
	private static final String _LABEL_WIDTH_KEY		= "labelWidth";
	private static final String _PROBLEM_TYPE_FOR_FILTERING_KEY = "problemTypeForFiltering";
	private static final String _STATUS_TYPE_FOR_FILTERING_KEY = "statusTypeForFiltering";
	private static final String _ASSET_TYPE_FOR_FILTERING_KEY = "assetTypeForFiltering";

	/**
	 * Public constructor
	 * @param context context for the component
	 */
	public InlineCustomFieldsDictEditor(WOContext context) {
		super(context);
	}
	
	@Override
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are pulled on demand. Values set through setACustomFieldValue reach the parent
		// only because the bound dictionary is changed in place.
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Each render reads these bindings again.
		_editMode =	null;
		_labelWidth = null;
		_currentUser = null;
		_customFieldsDict =	null;
		_defAccessor = null;
		_customFieldDefinitions = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ========================================================================================
	// ACCESSOR AND UTILITY METHODS
	// ----------------------------------------------------------------------------------------
	private Boolean _editMode = null;
	/**
	 * Access "editMode" boolean
	 * @return 'editMode' value
	 */
	public Boolean editMode() {
		if (_editMode == null) {
			// An unset or null editMode means read-only. aCustomFieldIsEditable relies on this
			// never being null.
			_editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
			if (_editMode == null) {
				_editMode = Boolean.FALSE;
			}
		}
		return(_editMode);
	}

	/**
	 * Value to plug in for the labelTdClass attribute for
	 * label table cells.
	 * @return Class value to use in a <td> class attribute.
	 */
	public String labelTdClass() {
		// Not cached, so the binding is read on every call, once per rendered cell.
		String value	= (String)valueForBinding(_LABEL_TD_CLASS_KEY);
		if (value == null) {
			value = "label";
		}
		return(value);
	}
	
	/**
	 * Value to plug in for the labelRequiredTdClass attribute for
	 * required associated label table cells.
	 * @return Class value to use in a <td> class attribute.
	 */
	public String labelRequiredTdClass() {
		String value	= (String)valueForBinding(_LABEL_REQUIRED_TD_CLASS_KEY);
		if (value == null) {
			// Falls back to labelTdClass, including its "label" default. Required labels therefore
			// look like the others unless this binding is set.
			value = labelTdClass();
		}
		return(value);
	}

	/**
	 * Value to plug in for the dataTdClass attribute for
	 * data table cells.
	 * @return Class value to use in a <td> class attribute.
	 */
	public String dataTdClass() {
		String value	= (String)valueForBinding(_DATA_TD_CLASS_KEY);
		if (value == null) {
			value = "data";
		}
		return(value);
	}

	private String _labelWidth;
	/**
	 * Get width to use for label table column if specified.
	 * @return Width for label table column, expressed as a string.
	 * 		The string may be expressed in pixels or percentage, but if
	 * 		it's a number without a '%' then Web Objects assumes it's in
	 * 		pixels.  Returns null if the binding is unset or null.
	 */
	public String labelWidth() {
		if (_labelWidth == null) {
			Object dataObj = valueForBinding(_LABEL_WIDTH_KEY);
			if (dataObj != null) {
				_labelWidth	= dataObj.toString();
			}
		}
		return(_labelWidth);
	}
	
	private HelpdeskUser _currentUser;
	/**
	 * HelpdeskUser object for the user for whom custom field
	 * information is to be access.  NOTE: THIS HELPDESK USER MUST BE FROM THE
	 * SAME EDITING CONTEXT AS THE CUSTOM FIELDS BEING REPRESENTED IN THE
	 * 'customFieldsDict'!
	 * @return A non-null HelpdeskUser object
	 */
	public HelpdeskUser currentUser() {
		if (_currentUser == null) {
			_currentUser = (HelpdeskUser)valueForBinding(_CURRENT_USER_KEY);
			// This is a required binding. It fails at once rather than running the visibility,
			// edit and required checks against no user.
			if (_currentUser == null) {
				throw new RuntimeException("INTERNAL ERROR: '" + _CURRENT_USER_KEY + "' is a required binding for InlineCustomFieldsEditor.");
			}
		}
		return(_currentUser);
	}
	
	private CustomFieldDefinitionAccessor _defAccessor;
	/**
	 * CustomFieldDefinitionAccessor (required)
	 * @return CustomFieldDefinitionAccessor.  Should be
	 * 		set for the EO editing context.
	 */
	public CustomFieldDefinitionAccessor defAccessor() {
		if (_defAccessor == null) {
			// Not checked for null. customFieldDefinitions calls it without a guard, so leaving
			// this binding unset fails with a NullPointerException when the list is first built.
			_defAccessor = (CustomFieldDefinitionAccessor)valueForBinding(_DEF_ACCESSOR_KEY);
		}
		return(_defAccessor);
	}
	
	private NSMutableDictionary _customFieldsDict;
	/**
	 * Access dictionary containing custom field data values.
	 * @return NSMutableDictionary holding the data values keyed by
	 * 		custom field definition id.
	 */
	public NSMutableDictionary customFieldsDict() {
		if (_customFieldsDict == null) {
			_customFieldsDict = (NSMutableDictionary)valueForBinding(_CUSTOM_FIELDS_DICT_KEY);
		}
		return(_customFieldsDict);
	}

	public CustomFieldDefinition aCustomFieldDefinition;
	
	private NSArray _customFieldDefinitions;
	/**
	 * Array of custom field definitions available to the current user,
	 * filtered by the bound filtering objects where they apply.
	 * @return Array of CustomFieldDefinition objects.
	 */
	public NSArray customFieldDefinitions() {
		if (_customFieldDefinitions == null) {
			// Filters that are not bound are left out of the dictionary entirely. For example,
			// with only a status type bound it holds just "StatusType". For entity types other
			// than ticket, task element and asset it is always empty, and no filter binding is
			// read.
			NSMutableDictionary<String,Object> bindings	= new NSMutableDictionary<String,Object>();
			// Ticket and task element definitions filter by problem and status type, asset definitions by asset type.
			if (CustomFieldDefinitionAccessor.TICKET_TYPE.equals(defAccessor().entityType()) || CustomFieldDefinitionAccessor.TASK_ELEMENT_TYPE.equals(defAccessor().entityType())) {
				ProblemType problemType =(ProblemType)valueForBinding(_PROBLEM_TYPE_FOR_FILTERING_KEY);
				if (problemType != null) {
					bindings.setObjectForKey(problemType, "ProblemType");
				}
				StatusType statusType = (StatusType)valueForBinding(_STATUS_TYPE_FOR_FILTERING_KEY);
				if (statusType != null) {
					bindings.setObjectForKey(statusType, "StatusType");
				}
			} else if (CustomFieldDefinitionAccessor.ASSET_TYPE.equals(defAccessor().entityType())) {
				AssetType assetType =(AssetType)valueForBinding(_ASSET_TYPE_FOR_FILTERING_KEY);
				if (assetType != null) {
					bindings.setObjectForKey(assetType, "AssetType");
				}
			}
			
			// Cached until appendToResponse clears it, so the filter bindings are read only when
			// this list is rebuilt.
			_customFieldDefinitions = defAccessor().definitionsFilteredForUserHandlerAndBindings(currentUser(), null, bindings);
		}
		return(_customFieldDefinitions);
	}

	// ========================================================================================
	// FORMATTING LOGIC
	
	/**
	 * Tag parameters that should be used for label cells.
	 * @return a String representing tag parameters (width, if set,
	 * 		and class) for the label cell
	 */
	public String labelOtherTagString() {
		// Depends on aCustomFieldDefinition through labelClassString, so it is only valid while a
		// definition is being iterated. With labelWidth "30%", a required field and no class
		// bindings, the result is width="30%" class="label".
		return(labelWidthString() + " " + labelClassString());
	}
	
	/**
	 * Use labelWidth if specified to determine the label column width to use.
	 * @return The width attribute for the label column, or "" if no width is set.
	 */
	public String labelWidthString() {
		String widthString	= "";
		if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
			widthString	= "width=\"" + labelWidth() + "\"";
		}
		return(widthString);
	}

	/**
	 * String representation of 'class' attribute for labels that appear to
	 * the left of fields.
	 * @return a string containing the HTML for specifying the class attribute for the
	 * 		label cell.
	 */
	public String labelClassString() {
		String classString	= "";
		String tdClass = aCustomFieldIsRequired() ? labelRequiredTdClass() : labelTdClass();
		// A null binding has already become a default, so only a binding of "" drops the class
		// attribute.
		if (!"".equals(tdClass)) {
			classString	= "class=\"" + tdClass + "\"";
		}
		return(classString);
	}
	
	/**
	 * String representation of 'class' attribute for data cells.
	 * @return a string containing the HTML for specifying the class attribute for the
	 * 		data cell.
	 */
	public String dataClassString() {
		String classString	= "";
		String tdClass = dataTdClass();
		if (!"".equals(tdClass)) {
			classString	= "class=\"" + tdClass + "\"";
		}
		return(classString);
	}

	
	// ========================================================================================
	// INITIALIZATION UTILITY METHODS
	/**
	 * Get the value for the current field.
	 * @return The current field's value.
	 */
	public Object aCustomFieldValue() {
		// Keyed by the id object itself, not its string form, so the caller's dictionary must use
		// the same key type. A null result covers both an absent key and a cleared field.
		return(customFieldsDict().objectForKey(aCustomFieldDefinition.id()));
	}
	/**
	 * Set value for a custom field.  A null value removes the entry.
	 * @param value Value for the currently iterated custom field which was bound to through the custom field's id key.
	 * 
	 */
	public void setACustomFieldValue(Object value) {
		// A null removes the key rather than being stored, because an NSMutableDictionary cannot
		// hold null values.
		if (value == null) {
			customFieldsDict().removeObjectForKey(aCustomFieldDefinition.id());
		} else {
			customFieldsDict().setObjectForKey(value, aCustomFieldDefinition.id());
		}
	}

	/**
	 * Is a retrieved or previously selected custom field item visible for the
	 * current user?
	 * @return true if the currently iterated custom field would be in the visible
	 * 		list or false if it wouldn't get included.
	 */
	public boolean aCustomFieldIsViewable() {
		return(aCustomFieldDefinition.isVisibleForUser(currentUser()));
	}

	/**
	 * Is a retrieved or previously selected custom field item editable for the
	 * current user?  Custom fields can be set to be editable or not depending on
	 * object and user states as well as when bound, overall screen editing states.
	 * @return true if the currently iterated custom field would be in the editable
	 * 		list or false if it wouldn't get included.
	 */
	public boolean aCustomFieldIsEditable() {
	// Outside edit mode nothing is editable, whatever the definition allows this user.
	return(Boolean.TRUE.equals(editMode()) && aCustomFieldDefinition.isEditableForUser(currentUser()));
}

	/**
	 * Determine if the current field is required.
	 * @return true if the field is required.
	 */
	public boolean aCustomFieldIsRequired() {
		return(aCustomFieldDefinition.isRequiredForUser(currentUser()));
	}
	
	/**
	 * Determine if a "*" indicating the current custom field is
	 * required should be displayed.
	 * @return If the binding for the current user has client view
	 *     permissions and the custom field is set as required, then
	 *     this method will return "*".  If any of those conditions
	 *     are false, a String of length 0 (i.e., "") is returned.
	 */
	public String requiredForClientIndicator() {
		String indicator	= "";
		// Only client users get the asterisk. For all other users this returns an empty string.
		if (currentUser().isClientUser() && aCustomFieldIsRequired()) {
			indicator	= "*";
		}
		return(indicator);
	}
}
