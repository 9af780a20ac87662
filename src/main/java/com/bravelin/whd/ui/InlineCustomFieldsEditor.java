package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import java.text.Format;

import org.apache.log4j.Logger;

/**
 * Displays editable fields or easily enabled/disabled custom field values.
 * The custom fields are taken from the bound customFieldHandler.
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
 * <li>customFieldHandler -- Object that implements CustomFieldHandler that
 *     will make configured CustomFieldProvider objects instances available
 *     for the currently logged in user.
 * <li>currentUser -- (HelpdeskUser) value passed in here will
 *     define which custom fields are visible to the user. (Required)
 * <li>editMode -- (boolean) if true, then custom fields that are
 *     editable are displayed in input form fields (defaults to false).
 * <li>labelWidth -- Width in pixels or percentage string for label TDs.
 * <li>labelExtraTdTags -- extra parameters to add to the label's <td>
 *     tag.  Some examples might include "nowrap", "valign=\"middle\"",
 *     or "colspan='2'"".
 * <li>labelTdClass -- Class to use in label table cells (defaults to "label").
 * <li>labelRequiredTdClass -- Class to use in required label table cells.
 *     (if unbound, defaults to labelTdClass)
 * <li>dataTdClass -- Class to use for table cell(s) holding data value displays
 *     (defaults to "data").
 * <li>formatForHtmlEmail -- Set this to explicitly indicate that the text should be
 *     formatted for an HTML email message.  Various tags will not be used for readability.
 *     For example, the text "*Required*" would appear as bold in the email,
 *     not in monospace and the asterisks would not appear.
 *     NOTE: LEADING SPACE INDENTATION ERRORS AND TRAILING SPACE CAN ERROR IN OUTLOOK AND OTHER
 *     POOR EMAIL CLIENTS, SO BE RIDICULOUSLY CAREFUL OF TAGS AND SPACING!!!  FOR EXAMPLE
 *     "
 *        <b>Bullet #1:</b> this bullet
 *            can't be indent too
 *            much leading spaces
 *        ** just wrap the line from WebObjects
 *     will break Outlook.
 *     "
 *     should be
 *     "
 *        <b>Bullet #1:</b> this bullet can't be indent too much leading spaces
 *        ** just wrap the line from WebObjects will break Outlook.
 *     "
 *     if used inside an ObjCSS string.
 * <li>formatForPlainHtmlEmail -- Set this to use <pre></pre> tags, but NOT
 *     a monospace font tag in place of any ObejctCSS string fields. This
 *     can help when a user may be requesting email type of information
 *     be added to a document that does not require HTML style emails.
 * <li>formatForTextEmail -- Set this to indicate that the text should be
 *     formatted for a plain text email message.  Formatting will insert text
 *     descriptions or something.  For example, the text "*Required*" would
 *     appear as "(bold start)Required(bold end)".
 * <p>
 *
 */
public class InlineCustomFieldsEditor extends ERXComponent {

	// ========================================================================================
	// LOGGING
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsEditor.class);
	
	// ========================================================================================
	// CONSTANTS
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _CUSTOM_FIELD_HANDLER_KEY	= "customFieldHandler";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _LABEL_TD_CLASS_KEY = "labelTdClass";
	private static final String _LABEL_REQUIRED_TD_CLASS_KEY = "labelRequiredTdClass";
	private static final String _DATA_TD_CLASS_KEY = "dataTdClass";
	private static final String _CURRENT_USER_KEY		= "currentUser";
	private static final String _FORMAT_FOR_HTML_EMAIL_KEY = "formatForHtmlEmail";
	private static final String _FORMAT_FOR_PLAIN_HTML_EMAIL_KEY = "formatForPlainHtmlEmail";
	private static final String _FORMAT_FOR_TEXT_EMAIL_KEY = "formatForTextEmail";
	private static final String _LABEL_WIDTH_KEY		= "labelWidth";
	private static final String _LABEL_EXTRA_TD_TAGS_KEY	= "labelExtraTdTags";

	/**
	 * Public constructor
	 * @param context context for the component
	 */
	public InlineCustomFieldsEditor(WOContext context) {
		super(context);
	}
	
	@Override
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are pulled on demand through valueForBinding, and nothing is pushed back to the
		// parent automatically.
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Each render reads these bindings again, so a changed handler or user shows up on the
		// next page. labelWidth is not reset and keeps its first non-null value.
		_logger.debug("Clearing _customFieldHandler...");
		_customFieldHandler = null;
		_editMode =	null;
		_currentUser = null;
		_formatForHtmlEmail = null;
		_formatForPlainHtmlEmail = null;
		_formatForTextEmail = null;
		_visibleCustomFields = null;
		
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// The message and the handler lookup are evaluated even when debug logging is off. The
		// checks skip the primary key lookup when there is no handler, entity or editing context.
		// The handler read here stays cached until the next appendToResponse.
		_logger.debug("customFieldHandler for InlineCustomFieldsEditor: " +
				((customFieldHandler() != null && customFieldHandler().entity() != null && customFieldHandler().entity().editingContext() != null) ? EOUtilities.primaryKeyForObject(customFieldHandler().entity().editingContext(),customFieldHandler().entity()) : "null or N/A"));
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ========================================================================================
	// ACCESSOR AND UTILITY METHODS
	// ----------------------------------------------------------------------------------------
	private CustomFieldHandler _customFieldHandler = null;
	/**
	 * CustomFieldHandler binding for accessing editable fields.
	 * @return CustomFieldHandler that should be in same editing context
	 * 		as the currentUser on the next wo request/user data save action.
	 */
	public CustomFieldHandler customFieldHandler() {
		if (_customFieldHandler == null) {
			_customFieldHandler = (CustomFieldHandler)valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
		}
		return(_customFieldHandler);
	}
	
	// ----------------------------------------------------------------------------------------
	private Boolean _editMode = null;
	/**
	 * Access "editMode" boolean
	 * @return 'editMode' value
	 */
	public Boolean editMode() {
		if (_editMode == null) {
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
			value = labelTdClass();
		}
		return(value);
	}

	/**
	 * Direct pass through of extra tags to the <td> in which the label is housed.
	 * @return String containing any extra tags which are to appear after the class
	 *    attribute for the label <td>.  Some examples might include
	 *    "nowrap", "valign=\"middle\"", or "colspan='2'"".
	 */
	public String labelExtraTdTags() {
		// Not defaulted: a null passes through, and labelOtherTagString leaves it out.
		String value	= (String)valueForBinding(_LABEL_EXTRA_TD_TAGS_KEY);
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

	/**
	 * User on whose behalf the custom fields are shown; decides which
	 * fields are visible, editable and required.
	 * @return A non-null HelpdeskUser object.
	 */
	private HelpdeskUser _currentUser;
	public HelpdeskUser currentUser() {
		if (_currentUser == null) {
			_currentUser = (HelpdeskUser)valueForBinding(_CURRENT_USER_KEY);
			if (_currentUser == null) {
				// This is a required binding. The visible, editable and required checks for every
				// field all go through this user.
				throw new RuntimeException("INTERNAL ERROR: '" + _CURRENT_USER_KEY + "' is a required binding for InlineCustomFieldsEditor.");
			}
		}
		return(_currentUser);
	}
	/**
	 * Indicates whether or not the text should be formatted as an HTML email message.
	 * @return TRUE if 'formatForHtmlEmail' had been set to TRUE as a binding.  The
	 *     binding can be null (non-existent) or FALSE.  The method should never
	 *     return null.  If the binding does not exist, it is set to FALSE.
	 */
	private Boolean _formatForHtmlEmail;
	public Boolean formatForHtmlEmail() {
		if (_formatForHtmlEmail == null) {
			// A bound value that is not a Boolean fails here with a ClassCastException. A string
			// such as "true" is not converted.
			_formatForHtmlEmail =(Boolean)valueForBinding(_FORMAT_FOR_HTML_EMAIL_KEY);
			if (_formatForHtmlEmail == null) {
				_formatForHtmlEmail = Boolean.FALSE;
			}
		}
		return(_formatForHtmlEmail);
	}

	/**
	 * Indicates whether or not the text should be formatted as a partially plain HTML text email
	 * message, using manual formatting that won't monospace or the like.
	 * @return TRUE if 'formatForPlainHtmlEmail' had been set to TRUE as a binding.  The
	 *     binding can be null (non-existent) or FALSE.  The method should never
	 *     return null.  If the binding does not exist, it is set to FALSE.
	 */
	private Boolean _formatForPlainHtmlEmail;
	public Boolean formatForPlainHtmlEmail() {
		if (_formatForPlainHtmlEmail == null) {
			_formatForPlainHtmlEmail =(Boolean)valueForBinding(_FORMAT_FOR_PLAIN_HTML_EMAIL_KEY);
			if (_formatForPlainHtmlEmail == null) {
				_formatForPlainHtmlEmail = Boolean.FALSE;
			}
		}
		return(_formatForPlainHtmlEmail);
	}

	/**
	 * Indicates whether or not the text should be a plain text email message.
	 * @return TRUE if 'formatForTextEmail' had been set to TRUE as a binding.  The
	 *     binding can be null (non-existent) or FALSE.  The method should never
	 *     return null.  If the binding does not exist, it is set to FALSE.
	 */
	private Boolean _formatForTextEmail;
	public Boolean formatForTextEmail() {
		if (_formatForTextEmail == null) {
			_formatForTextEmail =(Boolean)valueForBinding(_FORMAT_FOR_TEXT_EMAIL_KEY);
			if (_formatForTextEmail == null) {
				_formatForTextEmail = Boolean.FALSE;
			}
		}
		return(_formatForTextEmail);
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
	
	/**
	 * Public so the iteration can set it. The per-field methods below read it, so they only give
	 * meaningful results while a field is being iterated.
	 */
	public CustomFieldProvider aCustomField;
	/**
	 * Getter for current custom field provider.
	 * @return The current or last enumerated CustomFieldProvider
	 *     instance iterated.
	 */
	public CustomFieldProvider aCustomField() {
		return(aCustomField);
	}

	/**
	 * Array of custom fields that should appear in display screens:
	 * the handler's writable custom fields filtered for the current user.
	 * @return Array whose items implement the CustomFieldProvider
	 * 		interface, or null if no handler is bound.
	 */
	private NSArray _visibleCustomFields = null;
	public NSArray visibleCustomFields() {
		if (_visibleCustomFields == null) {
			CustomFieldHandler customFieldHandler	= customFieldHandler();
			if (customFieldHandler != null) {
				// With no handler bound the cache stays null. Every call then reads the binding
				// again, and callers get null rather than an empty array.
				_visibleCustomFields	= customFieldHandler.writableCustomFieldsFilteredForUser(currentUser());
			}
		}
		return(_visibleCustomFields);
	}

	// ========================================================================================
	// FORMATTING LOGIC
	
	/**
	 * Tag parameters that should be used for label cells.
	 * @return a String representing tag parameters (width, if set, class
	 * 		and any extra tags) for the label cell
	 */
	public String labelOtherTagString() {
		String extraTags = labelExtraTdTags();
		// A null labelExtraTdTags adds nothing. With labelWidth "120", a required field,
		// labelRequiredTdClass "req" and extra tags "nowrap", the result is width="120"
		// class="req" nowrap. With no width the result starts with a space.
		return(labelWidthString() + " " + labelClassString() + (extraTags == null ? "" : (" " + extraTags)));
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
		// Null class bindings have already been defaulted, so only a bound "" drops the class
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
	 * Is a retrieved or previously selected custom field item visible for the
	 * current user?
	 * @return true if the currently iterated custom field would be in the visible
	 * 		list or false if it wouldn't get included.
	 */
	public boolean aCustomFieldIsViewable() {
		return(aCustomField.definition().isVisibleForUser(currentUser()));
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
	return(Boolean.TRUE.equals(editMode()) && aCustomField.definition().isEditableForUser(currentUser()));
}

	/**
	 * Determine if the current field is required.
	 * @return true if the field is required.
	 */
	public boolean aCustomFieldIsRequired() {
		return(aCustomField.definition().isRequiredForUser(currentUser()));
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
	
	/**
	 * Determines if the text is to be formatted for email.  Certain types of text are plain text
	 * in one format and bold or something in another.
	 * @return true if *any* of the email formatting binding values is true.
	 */
	public boolean isEmail() {
		// All three accessors default to FALSE and never return null, so auto-unboxing here cannot
		// throw. Any one flag being true makes the output count as email.
		return(formatForHtmlEmail() || formatForTextEmail() || formatForPlainHtmlEmail());
	}

	/**
	 * Determines if the current field should be displayed.
	 * @return true if the field has a non-empty value or the output is not
	 *     formatted for email; false for an empty field in email output.
	 */
	public boolean isNotEmptyAndEmail() {
		// Despite the name, true means the field is shown, and an empty field is hidden only in
		// email output. When not formatting for email it is always true. For email it is true with
		// a value and false when empty.
		return(!CustomFieldUtils.isEmptyOrNull(aCustomField) || !isEmail());
	}

	/**
	 * The "formatter" just doesn't seem to work in the odd context of inside a repetition.
	 * @return A formatter object that should be used for all custom field values given
	 *     the field's CustomFiedDefinition and the user for whom it is being displayed.
	 */
	public Format customFieldFormatter() {
		// Not cached, because it depends on the currently iterated aCustomField. A new formatter
		// is built for each field rendered.
		CustomFieldDefinition definition = aCustomField.definition();
		// Retrieve the user's time zone provider; fall back to none on failure.
		HelpdeskUser currentUser = currentUser();
		TimeZoneProvider timeZoneProvider;
		try {
			// Any failure while fetching the time zone provider is logged, and the formatter is
			// then built with a null provider instead of failing the page.
			timeZoneProvider = currentUser.timeZoneProvider();
		} catch (Exception e) {
			_logger.warn("Problem retrieving timeZoneProvider for user: " + (currentUser == null ? null : currentUser.displayName()), e);
			timeZoneProvider = null;
		}

		// Get and use the formatter...
		Format customFieldFormatter	= definition.valueFormatter(timeZoneProvider);
		return(customFieldFormatter);
	}
}
