package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.discovery.CustomFieldAttributeSelection;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Allow users to see and manage how all available custom field
 * definitions map to the system attributes they are to match
 * against.
 * <br>
 * <br>
 * <br>
 * <b>Bindings</b>:
 * <li>dialogMessageObject -- Object of class DialogMessage
 *     that will be used to report any lookup problems to the
 *     user.
 * <li>customFieldDefinitions -- Array of CustomFieldDefinition
 *     objects.
 * <li>customFieldAttributesDictionary -- NSMutableDictionary
 *     with keys corresponding to CustomFieldDefinition id()s and
 *     values being the corresponding CustomFieldAttributeSelection
 *     for the definition identified by the key.
 * <li>attributeLabels -- Array of String (required).
 * <li>attributeValues -- Array of String (required).
 * <li>labelWidth -- Width in pixels or percentage string for label TDs.
 * <p>
 *
 */
public class InlineCustomFieldsAttributeMapping extends ERXComponent {
	
	// ========================================================================================
	// LOGGING
	protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsAttributeMapping.class);
	
	// ========================================================================================
	// CONSTANTS
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _CUSTOM_FIELD_ATTRIBUTES_DICT_KEY	 = "customFieldAttributesDictionary";
	private static final String _CUSTOM_FIELD_DEFINITIONS_KEY = "customFieldDefinitions";
	private static final String _ATTRIBUTE_LABELS_KEY = "attributeLabels";
	private static final String _ATTRIBUTE_VALUES_KEY = "attributeValues";
	private static final String _LABEL_WIDTH_KEY		= "labelWidth";

	/**
	 * Public constructor
	 * @param context WOContext for the component
	 */
	public InlineCustomFieldsAttributeMapping(WOContext context) {
		super(context);
	}
	
	@Override
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are pulled on demand through valueForBinding and nothing is pushed back. Edits
		// reach the parent only because the bound dictionary is changed in place.
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Only these three caches are dropped before each render, so only they are read again from
		// their bindings. customFieldDefinitions, labelWidth and the dialog message object keep
		// their first value for the life of this component instance.
		_customFieldAttributesDictionary	= null;
		_attributeLabels							= null;
		_attributeValues							= null;
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	// ========================================================================================
	// ACCESSOR AND UTILITY METHODS
	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * Retrieves object of class DialogMessage that will get
	 * info about an problems with the user.
	 * @return An object of class DialogMessage
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			// With no bound message object a private one is created, so problems reported to it
			// are not seen by the parent component.
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return(_dialogMessageObjectCache);
	}
	
	private NSArray _customFieldDefinitions;
	/**
	 * Access all custom field definitions for the current client.
	 * @return All managed custom field definitions.  Should not
	 * 		return null (but theoretically could).
	 */
	public NSArray customFieldDefinitions() {
		if (_customFieldDefinitions == null) {
			_customFieldDefinitions = (NSArray)valueForBinding(_CUSTOM_FIELD_DEFINITIONS_KEY);
		}
		return(_customFieldDefinitions);
	}
	
	private NSMutableDictionary<String,CustomFieldAttributeSelection> _customFieldAttributesDictionary	= null;
	private NSArray _attributeLabels;
	private NSArray _attributeValues;
	/**
	 * Dictionary of which all values are CustomFieldAttributeSelection
	 * objects.
	 * @return An NSMutableDictionary with keys corresponding to CustomFieldDefinition
	 * 		id()s and values being the corresponding CustomFieldAttributeSelection for
	 * 		the definition identified by the key.  Should not return null (but theoretically
	 * 		could).
	 */
	private NSMutableDictionary<String,CustomFieldAttributeSelection> customFieldAttributesDictionary() {
		if (_customFieldAttributesDictionary == null) {
			// There is no default when this is unbound. A null here makes
			// attributeSelectionForCurrentCustomFieldDefinition fail with a NullPointerException.
			_customFieldAttributesDictionary = (NSMutableDictionary<String,CustomFieldAttributeSelection>)valueForBinding(_CUSTOM_FIELD_ATTRIBUTES_DICT_KEY);
		}
		return(_customFieldAttributesDictionary);
	}
	
	/**
	 * Labels used for the attribute popup menus.
	 * The attributeLabels array should be kept in sync with
	 * the attributeValues array.
	 * @return An array of String objects to serve as the visible popup
	 * 	menu options
	 */
	public NSArray attributeLabels() {
		if (_attributeLabels == null) {
			// Fails on first use rather than building popups from a null array.
			if (!hasBinding(_ATTRIBUTE_LABELS_KEY)) {
				throw new RuntimeException("INTERNAL ERROR: '" + _ATTRIBUTE_LABELS_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
			}
			_attributeLabels = (NSArray)valueForBinding(_ATTRIBUTE_LABELS_KEY);
		}
		return(_attributeLabels);
	}

	/**
	 * Values for the attribute popup menus.
	 * The attributeValues array should be kept in sync with
	 * the attributeLabels array.
	 * @return An array of String objects to serve as the visible popup
	 * 	menu option values.  The objectAtIndex() for an attributeLabel
	 * 	should correspond to the same index in the attributeValues array.
	 */
	public NSArray attributeValues() {
		if (_attributeValues == null) {
			if (!hasBinding(_ATTRIBUTE_VALUES_KEY)) {
				throw new RuntimeException("INTERNAL ERROR: '" + _ATTRIBUTE_VALUES_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
			}
			_attributeValues = (NSArray)valueForBinding(_ATTRIBUTE_VALUES_KEY);
		}
		return(_attributeValues);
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

	public CustomFieldDefinition aCustomFieldDefinition;
	public CustomFieldAttributeSelection aCustomFieldAttributeSelection;
	/**
	 * Get attribute selection for the current custom field definition.
	 * If it's not already been mapped, created a new instance of
	 * CustomFieldAttributeSelection and add it to the dictionary.  Note
	 * that an empty selection is not the same as no entry/non-existent
	 * for a change tracking perspective.  Changing an entry from no-selection
	 * to an empty attribute selection should be considered a change to the
	 * attributes dictionary.
	 * @return The selected attribute selection or a new instance of
	 * 		CustomFieldAttributeSelection if there wasn't a selection to access.
	 */
	public CustomFieldAttributeSelection attributeSelectionForCurrentCustomFieldDefinition() {
		// The dictionary is keyed by the id's string form, so an id of 42 is stored under "42". A
		// lookup with the id object itself would not find it.
		String defIdStr = aCustomFieldDefinition.id().toString();
		CustomFieldAttributeSelection selection = customFieldAttributesDictionary().objectForKey(defIdStr);

		// Rendering alone changes the bound dictionary. Every listed definition without an entry
		// gets a new empty selection here, and by the rule above that counts as a change to the
		// dictionary.
		if (selection == null) {
			selection = new CustomFieldAttributeSelection();
			customFieldAttributesDictionary().setObjectForKey(selection, defIdStr);
		}
		
		return(selection);
	}

	/**
	 * Label (for the currently iterated custom field definition) of
	 * the selected value in the popup menu.
	 * @return Currently selected value label or null if nothing
	 * 		is selected.
	 */
	public String selectedValueLabel() {
		String label			= null;
		String attributeTagString = attributeSelectionForCurrentCustomFieldDefinition().attributeTagString(); 
		if (!MDSUtils.isEmptyOrNullString(attributeTagString)) {
			// attributeValues and attributeLabels are parallel arrays. With values ["a","b"],
			// labels ["A","B"] and a tag of "b", idx is 1 and the label is "B". A tag that is not
			// in attributeValues gives null, and a labels array shorter than the values array
			// throws at objectAtIndex.
			int idx = attributeValues().indexOfObject(attributeSelectionForCurrentCustomFieldDefinition().attributeTagString()); 
			if (idx != NSArray.NotFound) {
				label = (String)attributeLabels().objectAtIndex(idx);
			}
		}
		return(label);
	}

	// ========================================================================================
	// FORMATTING LOGIC
	
	/**
	 * Tag parameters that should be used for label cells.
	 * @return a String representing tag parameters (width, if set,
	 * 		and class) for the label cell
	 */
	public String labelOtherTagString() {
		// The class is always "label" in this component. With no width the result starts with a
		// space, as in  class="label", which still reads as a valid tag parameter.
		return(labelWidthString() + " class=\"label\"");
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
}
