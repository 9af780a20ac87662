/*
 * A component that shows one input for a custom field, picked from the definition's display style,
 * and writes the chosen value back to its selectedValue binding. Definition, selected value,
 * options list, formatter and current user are cached lazily in private fields. Both
 * takeValuesFromRequest and appendToResponse clear those caches before the superclass runs, so
 * each phase re-reads fresh binding values. Checkbox values move through selectedValue as one
 * semicolon-delimited string: parsed into an array for display and joined again on submit.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.text.Format;

import org.apache.log4j.Logger;

/**
 * A component for selecting custom field values, given a CustomFieldDefinition.
 * This component will show a single selection of the appropriate type, given the
 * display style of the custom field definition.
 * 
 * Input bindings: 
 * 	- customFieldDefinition (CustomFieldDefinition)
 *  - selectedValue (Object)
 *  - editMode (Boolean)
 *  - isSearchField (Boolean)
 *  - uniqueNameForRadioButtonMatrix (String)
 * 
 */

public class CustomFieldSelection extends ERXComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldSelection.class);
	
	public Boolean editMode = null;
	public Boolean isForBulkAction = null;
	public Boolean isSearchField = null;
	public Number type = null;
	public String aSelection;
	public String buttonGroupName;
	
    public CustomFieldSelection(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    /**
     * The current user is not cleared here, only in appendToResponse.
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	_formatter = null;
    	_checkboxSelections = null;
    	_selectedValue = null;
    	_customFieldDefinition = null;
    	_selectionsArray = null;
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Unbound flags fall back to editMode true, isSearchField false and isForBulkAction false.
    	editMode = (Boolean) valueForBinding("editMode");
    	if (editMode == null) {
    		editMode = new Boolean(true);
    	}
    	isSearchField = (Boolean) valueForBinding("isSearchField");
    	if (isSearchField == null) {
    		isSearchField = new Boolean(false);
    	}
    	isForBulkAction = (Boolean) valueForBinding("isForBulkAction");
    	if (isForBulkAction == null) {
    		isForBulkAction = new Boolean(false);
    	}
    	buttonGroupName = (String) valueForBinding("uniqueNameForRadioButtonMatrix");
    	_formatter = null;
    	_checkboxSelections = null;
    	_selectedValue = null;
    	_customFieldDefinition = null;
    	_selectionsArray = null;
    	_currentUser = null;
        super.appendToResponse(aResponse, aContext);
    }
    
    private Object _selectedValue = null;
    private NSMutableArray _selectionsArray;
    
	public Object selectedValue() {
		// A null binding value is not cached, so the binding is queried again on every call until
		// it returns non-null.
		if (_selectedValue == null) {
			_selectedValue = valueForBinding("selectedValue");
		}
    	_logger.debug("CustomFieldSelection.selectedValue(): returning " + _selectedValue + "...");
		return _selectedValue;
	}
	
	public void setSelectedValue(Object value) {
		_logger.debug("CustomFieldSelection.setSelectedValue(): setting to " + value + "...");
		// The value goes straight to the parent binding and the cache is left as is; it is cleared
		// at the next takeValuesFromRequest or appendToResponse.
		setValueForBinding(value, "selectedValue");
	}
	
	public boolean isSingleRowTextField() {
		return customFieldDefinition().displayStyle().isTextType() &&
				customFieldDefinition().textFieldHeight().intValue() == 1;
	}
	
	/**
	 * The options list is a mutable copy of the definition's options, or an empty array when there
	 * is no definition or no options; the result is cached until the next reset.
	 */
	public NSMutableArray selectionsArray() {
    	if (_selectionsArray == null) {
    		_selectionsArray = new NSMutableArray();
    		CustomFieldDefinition def = customFieldDefinition();
    		if (def != null && def.optionsArray() != null) {
    			_selectionsArray = def.optionsArray().mutableClone();
    			// For search fields, empty and null options are dropped. Decrementing i after a
    			// removal rechecks the entry that shifted into that index: ["", "A", ""] removes
    			// index 0, rechecks "A" at 0, then removes "" at 1, leaving ["A"].
    			if (isSearchField) {
    				for (int i = 0; i < _selectionsArray.count(); i++) {
    					if (MDSUtils.isEmptyOrNullString((String) _selectionsArray.objectAtIndex(i))) {
    						_selectionsArray.removeObjectAtIndex(i);
    						i--;
    					}
    				}
    			}
    		}
    		_logger.debug("CustomFieldSelection.selectionsArray(): " + _selectionsArray);
    	}
    	return _selectionsArray;
    }
    
	private CustomFieldDefinition _customFieldDefinition = null;
	private HelpdeskUser _currentUser;
	private Format _formatter;
	public CustomFieldDefinition customFieldDefinition() {
		if (_customFieldDefinition == null) {
			_customFieldDefinition = (CustomFieldDefinition) 
				valueForBinding("customFieldDefinition");
		}
		return _customFieldDefinition;
	}
	
	public HelpdeskUser currentUser() {
		if (_currentUser == null) {
			// The session is cast to this application's Session; the user may be null, which
			// formatter() allows for.
			_currentUser = ((Session)session()).currentUser();
		}
		return _currentUser;
	}
	
	public Format formatter() {
		if (_formatter == null) {
			HelpdeskUser currentUser = currentUser();
			// With no current user a null time zone provider is passed, and the definition chooses
			// its formatter without user time zone information.
			TimeZoneProvider timeZoneProvider = ((currentUser == null) ? null : currentUser.timeZoneProvider());
			_formatter = customFieldDefinition().valueFormatter(timeZoneProvider);
		} 
		return _formatter;
	}
	
	// accessors for checkBoxes
	private NSArray _checkboxSelections = null;
	public NSArray checkboxSelections() {
		Object selectedValue = selectedValue();
		// A null selected value returns null and caches nothing, so parsing is tried again on the
		// next call.
		if (_checkboxSelections == null && selectedValue != null) {
			_checkboxSelections = MDSUtils.parseValuesFromSemicolonDelimitedString((String)selectedValue, true);
		}
		return _checkboxSelections;
	}
	
	public void setCheckboxSelections(NSArray newCheckboxSelections) {
		// An empty or null selection clears the value; otherwise entries are joined with "; ", so
		// ["A", "B"] is stored as "A; B".
		if (MDSUtils.isEmptyOrNullArray(newCheckboxSelections)) {
			setSelectedValue(null);
		} else {
			setSelectedValue(newCheckboxSelections.componentsJoinedByString("; "));
		}
	}
}
