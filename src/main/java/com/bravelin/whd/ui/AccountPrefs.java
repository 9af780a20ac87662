/*
 * Maps the preference's password-reset attribute to and from numbered choices for a selection
 * list, alongside an accepted-domains string and a user-name flag. appendToResponse rebuilds every
 * map and array from aPreference() before the page renders, so the getters and both sides of
 * selectedResetAttribute rely on it having run first. Fixed choices 1 to 3 stand for random,
 * e-mail and user name; each client custom field definition then gets the next number from 4
 * upward.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

public class AccountPrefs
	extends LoginPref 
{
	/**
	 * Selection numbers in ascending order, with labels held at the same positions in the
	 * companion array.
	 */
	private NSArray _passwordAttributeSelectionValues;
	private NSArray _passwordAttributeSelectionLabels;
	/**
	 * Selection number to the reset attribute it stands for; every custom-field number maps to
	 * PASSWORD_RESET_CUSTOM_FIELD.
	 */
	private NSMutableDictionary _resetAttributesValues;
	private NSMutableDictionary _resetAttributesLabels;
	private NSDictionary _resetAttributesValuesForCustomFields;
	private NSDictionary _resetAttributesLabelsForCustomFields;
	// Definitions keyed by the selection values they correspond to: 
	private NSDictionary _customFieldDefsForSelectionValues;
	
	public AccountPrefs(WOContext context) {
		super(context);
	}

	public String acceptedLocationDomains(){
		return EmailDomainFilter.acceptedLocationDomainsString(aPreference());
	}
	public NSArray passwordAttributeSelectionValues(){
		return _passwordAttributeSelectionValues;
	}
	public NSArray passwordAttributeSelectionLabels(){
		return _passwordAttributeSelectionLabels;
	}
	/**
	 * For a non-custom attribute the number is found by reverse lookup. A custom attribute is
	 * resolved through its field definition instead, because numbers 4 and up all share one
	 * attribute value.
	 */
	public Number selectedResetAttribute(){
		Number selectionValue;
		if (! Preference.PASSWORD_RESET_CUSTOM_FIELD.equals(aPreference().passwordResetAttribute())){
			selectionValue = (Number)_resetAttributesValues.allKeysForObject(aPreference().passwordResetAttribute()).objectAtIndex(0);
		} else {
			NSArray fieldDefs = _customFieldDefsForSelectionValues.allKeysForObject(aPreference().passwordResetCustomFieldDef()); 
			// A custom definition that matches no client definition shows as the Random choice.
			if (fieldDefs.count() == 0 ){
				selectionValue = (Number)(_resetAttributesValues.allKeysForObject(Preference.PASSWORD_RESET_RANDOM).
						objectAtIndex(0));
			} else {
				selectionValue = (Number)fieldDefs.objectAtIndex(0);
			}
		}
		return selectionValue;
	}
	/**
	 * Selecting 5 with two client definitions A and B sets the attribute to
	 * PASSWORD_RESET_CUSTOM_FIELD and the custom field definition to B. Selecting 1 to 3 clears
	 * the definition.
	 */
	public void setSelectedResetAttribute(Number value){
		aPreference().setPasswordResetAttribute((Number)_resetAttributesValues.objectForKey(value));		
		if (Preference.PASSWORD_RESET_CUSTOM_FIELD.equals(aPreference().passwordResetAttribute())){
			aPreference().setPasswordResetCustomFieldDef((CustomFieldDefinition)_customFieldDefsForSelectionValues.objectForKey(value));			
		} else {
			aPreference().setPasswordResetCustomFieldDef(null);
		}
	}
	private void _initLabelsAndValues(Preference preference){
		// Don't invoke setValue methods on preference here! 

		_resetAttributesValues = new NSMutableDictionary();
    	_resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_RANDOM, new Integer(1));
    	_resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_EMAIL, new Integer(2));
    	_resetAttributesValues.setObjectForKey(Preference.PASSWORD_RESET_USERNAME, new Integer(3));
		// Custom entries start at 4 so they follow the three fixed choices without clashing with
		// them.
		_initResetSelectionsForCustomFieldsUsingBaseIndex(preference,4);
		_resetAttributesValues.addEntriesFromDictionary(_resetAttributesValuesForCustomFields);
		// Dictionary keys have no set order, so the numbers are sorted by intValue to give the
		// list a stable order.
		_passwordAttributeSelectionValues = EOSortOrdering.
    										sortedArrayUsingKeyOrderArray(
    											_resetAttributesValues.allKeys(), 
    											new NSArray(new EOSortOrdering("intValue", 
    													EOSortOrdering.CompareAscending)));
		_resetAttributesLabels = new NSMutableDictionary();
    	_resetAttributesLabels.setObjectForKey("Random", new Integer(1));
    	_resetAttributesLabels.setObjectForKey("E-Mail", new Integer(2));
    	_resetAttributesLabels.setObjectForKey("User Name", new Integer(3));
		_resetAttributesLabels.addEntriesFromDictionary(_resetAttributesLabelsForCustomFields);
		// Labels are added in the sorted order of the values. With definitions A and B this gives
		// Random, E-Mail, User Name, A.label(), B.label().
		NSMutableArray selectionLabels = new NSMutableArray();
		Enumeration objEnum = _passwordAttributeSelectionValues.objectEnumerator();
		while (objEnum.hasMoreElements()){
			Number value = (Number)objEnum.nextElement();
			selectionLabels.addObject(_resetAttributesLabels.objectForKey(value));
		}
		_passwordAttributeSelectionLabels = selectionLabels;
	}
	/**
	 * Builds the three custom-field maps in locals and assigns them at the end. An empty
	 * definition list leaves all three maps empty.
	 */
	private void _initResetSelectionsForCustomFieldsUsingBaseIndex(Preference preference, int baseIdx){
		NSMutableDictionary defsForSelections = new NSMutableDictionary();
		NSMutableDictionary resetAttributesValuesForSelections = new NSMutableDictionary();
		NSMutableDictionary resetAttributesLabelsForSelections = new NSMutableDictionary();
		NSArray clientFieldDefs  = preference.customFieldDefinitionAccessors().clientDefsAccessor().definitions();
		int idx = baseIdx;
		Enumeration objEnum = clientFieldDefs.objectEnumerator();
		while (objEnum.hasMoreElements()){
			CustomFieldDefinition def = (CustomFieldDefinition)objEnum.nextElement();
			// Each definition is taken as an instance in aPreference()'s editing context, the same
			// context used when the definition is set on the preference or compared in
			// selectedResetAttribute.
			def = MDSUtils.
										localInstanceOfObject(aPreference().editingContext(),
												def);
			defsForSelections.setObjectForKey(def, new Integer(idx));
			resetAttributesValuesForSelections.setObjectForKey(Preference.PASSWORD_RESET_CUSTOM_FIELD, new Integer(idx));
			resetAttributesLabelsForSelections.setObjectForKey(def.label(), new Integer(idx));
			idx++;
		}
		_customFieldDefsForSelectionValues = defsForSelections;
		_resetAttributesValuesForCustomFields = resetAttributesValuesForSelections;
		_resetAttributesLabelsForCustomFields = resetAttributesLabelsForSelections;
	}
	/**
	 * Rebuilds the choices before every render so that definitions added or removed since the last
	 * render appear.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext){
		_initLabelsAndValues(aPreference());
		super.appendToResponse(aResponse,aContext);
	}
	/**
	 * The session's preference login attribute must equal an Integer holding
	 * LOGIN_ATTRIBUTE_USER_NAME.
	 */
	public boolean userNameRequired(){
		return new Integer(Preference.LOGIN_ATTRIBUTE_USER_NAME).equals(((Session)session()).aPreference().loginAttribute());
	}

}
