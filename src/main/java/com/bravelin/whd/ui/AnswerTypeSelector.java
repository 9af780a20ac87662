/*
 * Lets the user pick an answer type from a list of display styles and labels each choice from a
 * fixed table of strings. The list shown depends on two bindings: a custom field gets the longer
 * list with number, currency, date and time types only when new custom field types are also
 * enabled. The custom-field flag is cached for one render and cleared before each response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class AnswerTypeSelector extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AnswerTypeSelector.class);
	
	public AnswerTypeSelector(WOContext context) {
		super(context);
	}

	//---------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cached flag makes isForCustomField() read its binding afresh on every
		// render.
		_isForCustomField = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
		
	// Indexed by DisplayStyle.storableValue
	private static NSArray<String> _answerTypeDisplayStrings = new NSArray<String>("Text",
		"Multiple Choice",
		"Single Choice",
		"Popup Menu",
		"Number",
		"Currency",
		"Date",
		"Date/Time",
		"Time Period"
	);
	
	/**
	 * Choices offered when not editing a custom field, or when the new custom field types are not
	 * shown.
	 */
	private static NSArray<DisplayStyle> _answerTypeList = new NSArray<DisplayStyle>(
		DisplayStyle.TEXT,
		DisplayStyle.CHECKBOX,
		DisplayStyle.RADIO_BUTTON,
		DisplayStyle.POPUP
	);

	private static NSArray<DisplayStyle> _answerTypeCustFldList = new NSArray<DisplayStyle>(
		DisplayStyle.TEXT,
		DisplayStyle.NUMBER,
		DisplayStyle.CURRENCY,
		DisplayStyle.DATE,
		DisplayStyle.DATE_TIME,
		DisplayStyle.TIME_PERIOD,
		DisplayStyle.CHECKBOX,
		DisplayStyle.RADIO_BUTTON,
		DisplayStyle.POPUP
	);
	/**
	 * Current choice while the list is rendered; answerDisplayString() labels it.
	 */
	public DisplayStyle anAnswerType;
	
	//---------------------------------------------------------------------------------------------
	public NSArray<DisplayStyle> answerTypeList() {
		// Both flags must be true; if either binding is missing it defaults to false and the short
		// list is used.
		if ( isForCustomField() && showNewCustomFieldTypes() ) {
			return _answerTypeCustFldList;
		}
		return _answerTypeList;
	}
	
	//---------------------------------------------------------------------------------------------
	public boolean showNewCustomFieldTypes() {
		return booleanValueForBinding("showNewCustomFieldTypes", false);
	}
	
	public Boolean _isForCustomField = null;
	//---------------------------------------------------------------------------------------------
	public boolean isForCustomField() {
		if ( _isForCustomField == null ) {
			_isForCustomField = booleanValueForBinding("isForCustomField", false);
		}
		return _isForCustomField;
	}
	
	//---------------------------------------------------------------------------------------------
	public String answerDisplayString() {
		return displayStringForAnswerType(anAnswerType);
	}

	//---------------------------------------------------------------------------------------------
	public static String displayStringForAnswerType(DisplayStyle displayStyle) {
		// The label is picked by position, so each DisplayStyle's storableValue must be a valid
		// index into the table; a null style falls back to the label of TEXT.
		return _answerTypeDisplayStrings.objectAtIndex(displayStyle == null ? DisplayStyle.TEXT.storableValue : displayStyle.storableValue);
	}

}
