package com.bravelin.whd.util.helper;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.ui.InlineCustomFieldsSearch;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldHelper {
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldHelper.class);

    /**
     * @return Formats the string for a search on a custom field value, choosing the right number of asterisks
     *         for wildcards.
     */
    public static String getSearchFieldValue(CustomFieldDefinition fieldDef, String searchVal) {
        String searchFieldValue;
        if (fieldDef.displayStyle().isCheckBoxType()) {
            // checkboxes are searched as "*<value>*"
            searchFieldValue = MDSUtils.wrapWithAsterisks(searchVal);
        }
        else {
            searchFieldValue = MDSUtils.appendAsterisk(searchVal);
        }
        return searchFieldValue;
    }
    
    /**
     * Extracts the custom search fields from a search qualifier, which is expected to be an EOAndQualifier.
     * Malformed field qualifiers are skipped.
     */
	public static NSArray<InlineCustomFieldsSearch.CustomSearchField> getCustomSearchFieldsFromQualifier(EOEditingContext ec, EOQualifier qualifier){
		NSMutableArray<InlineCustomFieldsSearch.CustomSearchField> customSearchFields = new NSMutableArray<InlineCustomFieldsSearch.CustomSearchField>();
		
		// The cast assumes the search qualifier is an AND qualifier; any other type throws
		// ClassCastException out of this method.
		EOAndQualifier fetchQual = (EOAndQualifier)qualifier;
		Enumeration<EOQualifier> fetchQualEnum = fetchQual.qualifiers().objectEnumerator();
		while(fetchQualEnum.hasMoreElements()){
			EOQualifier aQual = fetchQualEnum.nextElement();
			EOOrQualifier multFieldsQualifier = null;
			try {
				// Only OR qualifiers hold custom field searches. Any other conjunct fails this
				// cast and is skipped.
				multFieldsQualifier = (EOOrQualifier) aQual;
				_logger.debug("InlineCustomFieldsSearch._getCustomSearchFieldsFromQualifier(): orQual is " + multFieldsQualifier);
			} catch (ClassCastException e) {
				continue; // This is just one of the normal qualifiers
			}
			
			Enumeration fieldQualifierEnum = multFieldsQualifier.qualifiers().objectEnumerator();
			while(fieldQualifierEnum.hasMoreElements()) {
				EOAndQualifier fieldQualifier;
				EOKeyValueQualifier defQual;
				EOQualifier valueQual;
				try { // catch and ignore broken qualifiers...
					// A part that is not an AND qualifier stops the rest of this OR group. Fields
					// already collected are kept, and the next conjunct is still examined.
					fieldQualifier = (EOAndQualifier) fieldQualifierEnum.nextElement();
					defQual = null;
					valueQual = null;
				} catch (ClassCastException dex) {
					break;
				}
				try {
					// Each field qualifier must hold exactly two parts, definition and value. Any
					// other count drops the rest of this OR group.
					if(fieldQualifier.qualifiers().count() != 2)
							break;
					defQual = (EOKeyValueQualifier) fieldQualifier.qualifiers().objectAtIndex(0);
					valueQual = fieldQualifier.qualifiers().objectAtIndex(1);		
					// "contains" also matches "customFields.definitionId" keys. When the
					// definition comes second, the two parts are swapped so defQual always carries
					// the definition key.
					if(defQual != null && !defQual.key().contains("customFields.definition")) { //Handle the case of "value = '*blah*' AND definition = 7"
						if(!(valueQual instanceof EOKeyValueQualifier) || !((EOKeyValueQualifier)valueQual).key().contains("customFields.definition"))
							break;
						EOKeyValueQualifier tempQual = (EOKeyValueQualifier)valueQual;
						valueQual = defQual;
						defQual = tempQual;
					}
					
					InlineCustomFieldsSearch.CustomSearchField aSearchField = createSearchFieldFromDefAndValue(ec, defQual, valueQual);
					// A definition that cannot be resolved ends this OR group.
					if(aSearchField == null)
						break;
					
					_logger.debug("Created CustomSearchField " + aSearchField + " from qualifier...");
					customSearchFields.addObject(aSearchField);
				} catch(ClassCastException cce) { break; }
			}
		}
		
		return customSearchFields;
	}
	
	/**
	 * <b>Assumptions:</b>
	 *   -- The key of the definition qualifier ends with 'customFields.definitionId' or 'customFields.definition'
	 *   -- A definition id refers to a known custom field definition's primary key
	 *
	 * @param ec An editing context to retrieve the keys from
	 * @param defQual The part of the search qualifier which represents the definition of the custom field
	 * @param valueQual The part of the search qualifier which represents the value to search for
	 * @return A custom fields search object which contains the definition of the field and the value to search for,
	 *         or null if the definition can't be resolved
	 */
	private static InlineCustomFieldsSearch.CustomSearchField createSearchFieldFromDefAndValue(
			EOEditingContext ec, EOKeyValueQualifier defQual, EOQualifier valueQual) {
		InlineCustomFieldsSearch.CustomSearchField aSearchField = new InlineCustomFieldsSearch.CustomSearchField();
		
		String key = defQual.key();
		
		_logger.debug("defQual: " + key + " = " + defQual.value());
		
		// "customFields.definitionId" does not end with "customFields.definition", so the two
		// branches never overlap. Here the qualifier value is the definition object itself.
		if(key != null && key.endsWith("customFields.definition")) {
			aSearchField.fieldDef = (CustomFieldDefinition)defQual.value();
		}
		else if(key != null && key.endsWith("customFields.definitionId")) {
			Object defId = defQual.value();
			// Looked up by the "id" attribute. If several rows match, the first one is used.
			NSArray<CustomFieldDefinition> objects = EOUtilities.objectsMatchingKeyAndValue(ec, "CustomFieldDefinition", "id", defId);
			if(objects.count() == 0) { //Something is wrong here; the definition ID given doesn't match a definition...
				_logger.warn("Qualifier refers to non-existent custom field definition id " + defId + ". Ignoring...");
				return null;
			}
			aSearchField.fieldDef = objects.objectAtIndex(0);
		} 
		else return null;
		
		// A value is read only from key-value qualifiers. For any other type the value stays
		// unset, but the qualifier is still kept for the search.
		if(valueQual instanceof EOKeyValueQualifier)
			aSearchField.value = ((EOKeyValueQualifier)valueQual).value();
		aSearchField.valueQualifier = valueQual;
		
		return aSearchField;
	}
	
	/**
	 * Returns the requestTypes for which the given custom field definition is valid.
	 *
	 */
	
	public static NSArray<ProblemType> matchingRequestTypesForCustomFieldDef(NSArray<ProblemType> requestTypes, CustomFieldDefinition customFieldDef)
	{
		NSArray<ProblemType> matchingRequestTypes = new NSMutableArray<ProblemType>();
		
		for(ProblemType requestType : requestTypes)
		{
			// Types with specific custom fields match only when the definition is in their list.
			// The others match only when specificCustomFields equals Integer 0, so null or any
			// other number excludes them.
			if(requestType.specificCustomFieldsBoolean())
			{
				if(MDSUtils.eoArrayContainsEo(requestType.customFieldDefinitions(), customFieldDef))
					matchingRequestTypes.add(requestType);
			}
			else if (new Integer(0).equals(requestType.specificCustomFields()))
				matchingRequestTypes.add(requestType);
		}
		
		return matchingRequestTypes;
	}
    
}
