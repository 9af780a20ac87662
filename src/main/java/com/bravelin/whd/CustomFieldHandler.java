package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXEnterpriseObject;
import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import java.text.Format;
import java.util.Enumeration;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/** I look up and create the {@link CustomField customfields} of my {@link #entity()}
  * based on the {@link CustomFieldDefinition CustomFieldDefinitions} of my
  * {@link #definitionAccessor() definition accessor}.
  *
  * <p><pre>
  *   CustomFieldHandler handler = ...;
  *
  *   // See what your "5" attribute is set to:
  *   Object five = handler.valueForCustomField(5);
  *
  *   // set your "8" attribute to something new:
  *   handler.setValueForCustomField("SLC", 8);
  * </pre></p>
  *
  * <P>Custom fields can also be accessed using valueForKey, e.g.
  * <code>valueForKey("custom3")</code> for the CustomField whose definition has
  * {@link CustomFieldDefinition#displayOrder() displayOrder} 3.
  * For definitions without a stored CustomField, reading returns the value of a
  * {@link CustomFieldFault}, while writing creates and inserts a new CustomField.
  * If there is no definition with that displayOrder, an IllegalArgumentException is thrown.</P>
  */
public class CustomFieldHandler implements NSKeyValueCoding {




	private Logger _logger = LoggerUtils.getLogger(CustomFieldHandler.class);
	private EOEnterpriseObject entity;
	private CustomFieldDefinitionAccessor defsAccessor;


	/** Use by clients who just want custom field info quick 'n' dirty,
	  * without any checking to make sure they even <i>have</i> any permission
	  * to access a given field.
	  *
	  * @see #readOnlySelectedCustomFields()
	  * @see #readOnlyCustomFieldsFilteredForUser(HelpdeskUser)
	  */
	public static final int LIGHT = 1;


	/** Use by any clients who want to actually write to custom fields.
	 * @see #writableCustomFields()
	 */
	public static final int HEAVY = 2;


	/** Width to which numeric custom field values are pre-padded
	  * for sorting. @see MDSUtils#stringPrePaddedToWidthIfNumeric
	  */
	public static final int PADDED_CUSTOM_FIELD_WIDTH = 255;


	/** I&rsquo;m the key prefix that clients should use
	  * to obtain the value of a custom field.
	  */
	public static final String CUSTOM_FIELD_KEY = "custom";



	/** I&rsquo;m the key prefix that clients should use to obtain
	  * the value of a custom field pre-padded to {@link #PADDED_CUSTOM_FIELD_WIDTH}
	  * if it is numeric.
	  *
	  * <p>For example, <code>valueForKey("padded2")</code> can be sorted numerically
	  * in a WODisplayGroup.</p>
	  *
	  * @see #valueForKey
	  */
	public static final String PADDED_FIELD_KEY = "padded";




	/** Standard Constructor.
	  * @param entity         The entity to whom the custom fields apply.
	  *                         Can be in a different ec than
	  *                         <code>preference</code>.
	  * @param defsAccessor   Who I ask for my {@link #customFieldDefinitions()}.
	  */
	public CustomFieldHandler (EOEnterpriseObject entity, CustomFieldDefinitionAccessor defsAccessor) {
		super();
		this.defsAccessor = defsAccessor;

		// Definitions come from the preference's editing context. Keeping entity in that same
		// context lets stored fields and definitions be compared and related without crossing
		// contexts.
		EOEditingContext preferenceEc = defsAccessor.preference().editingContext();
		EOEditingContext entityEc = entity.editingContext();
		if (preferenceEc.equals(entityEc)) {
			this.entity = entity;
		} else {
			_logger.warn("Entity " + entity.entityName() + " is in a different EC than preference. Retrieving local instance...");
			this.entity = MDSUtils.localInstanceOfObject(preferenceEc, entity);
		}
	}




// CONSTANTS


		private static final int _CUSTOM_FIELD_KEY_LENGTH = CUSTOM_FIELD_KEY.length();
		private static final int _PADDED_FIELD_KEY_LENGTH = PADDED_FIELD_KEY.length();




// Entity relationship names
	/** The name, relative to {@link #entity}, of the
	  * to-many relationship to its {@link CustomField CustomFields}.
	  * <em>Must</em> be <code>customFields</code>.
	  */
	public static final String CUSTOM_FIELDS_RELATIONSHIP_NAME = "customFields";
	public static final String DEFINITION_RELATIONSHIP_NAME = "definition";




// My Interface
	/** Override to recognize keys beginning with the {@link #CUSTOM_FIELD_KEY}
	  * or the {@link #PADDED_FIELD_KEY},
	  * and return the corresponding CustomField's {@link CustomField#value value}.
	  * @see #valueForCustomField
	  */
	public Object valueForKey(String key) {
		Object value;

		// "custom3" yields 3. Keys without the prefix or without a number after it yield -1 and
		// fall through to the next check.
		int customFieldNumber = customFieldNumberFromKey(CUSTOM_FIELD_KEY,_CUSTOM_FIELD_KEY_LENGTH,key);
		if(customFieldNumber >= 0) {
			value = valueForCustomField(customFieldNumber);
		} else {
			customFieldNumber = customFieldNumberFromKey(PADDED_FIELD_KEY,_PADDED_FIELD_KEY_LENGTH,key);
			if(customFieldNumber >= 0) {
				value = valueForCustomField(customFieldNumber);
            // A missing value is padded as the empty string so sorting always sees a String.
            // Values that aren't Strings, such as time periods, come back unpadded.
            if(value == null) {
               value = "";
            }
				if(value instanceof String) {
					value = MDSUtils.stringPrePaddedToWidthIfNumeric((String) value,PADDED_CUSTOM_FIELD_WIDTH);
				}
			} else {
				// Any other key goes to the standard key-value lookup on this handler, e.g.
				// "entity" or "customFieldDefinitions".
				value = NSKeyValueCoding.DefaultImplementation.valueForKey(this,key);
			}
		}
		return value;

	}

	/** Override to recognize keys beginning with the {@link #CUSTOM_FIELD_KEY},
	  * and set the corresponding CustomField's {@link CustomField#setValue value}.
	  */
	public void takeValueForKey(Object value, String key) {
		// Only "custom" keys are written as custom fields. "padded" keys go to the default
		// implementation.
		int customFieldNumber = customFieldNumberFromKey(CUSTOM_FIELD_KEY,_CUSTOM_FIELD_KEY_LENGTH,key);
		if(customFieldNumber >= 0) {
			setValueForCustomField(value,customFieldNumber);
		} else {
			NSKeyValueCoding.DefaultImplementation.takeValueForKey(this,value,key);
		}
	}


	/** @return Value of this handler&rsquo;s custom field
	  * number <code>number</code>.
	  * @see #customFieldNumbered
	  */
	public Object valueForCustomField(int number) {
		// LIGHT never inserts anything. A definition with no stored field answers its
		// CustomFieldFault default.
		return customFieldNumbered(null,number,LIGHT).value();
	}


	/**  Set the {@link CustomField#value value} of the custom field identified
	  *  by <code>{@link CustomField#definition() definition}.{@link CustomFieldDefinition#displayOrder() displayOrder} == number</code>.
	  *  If no CustomField exists for the corresponding {@link CustomFieldDefinition CustomFieldDefinition},
	  *  then a new CustomField will be created for you and inserted into my {@link #entity}.
	  */
	public void setValueForCustomField(Object value, int number) {
		// HEAVY inserts a CustomField into entity's editing context when none exists for the
		// number.
		customFieldNumbered(null,number,HEAVY).setValue(value);
	}


	public EOEnterpriseObject entity() {return entity;}
	public CustomFieldDefinitionAccessor definitionAccessor() {return defsAccessor;}


	/** @return Array of {@link CustomFieldDefinition}s on which my
	  *         {@link #entity} can have custom field values.
	  */
	public NSArray customFieldDefinitions() {
		return defsAccessor.definitions();
	}



	private NSMutableArray<CustomField> storedCustomFields () {
		// permanentlyStripInvalidFields filters the returned array in place. A replacement array
		// created here is not attached to entity.
		NSMutableArray<CustomField> storedCustomFields = (NSMutableArray) entity.storedValueForKey(CUSTOM_FIELDS_RELATIONSHIP_NAME);
	// Should never be null, but better safe than sorry..
		if(storedCustomFields == null )
			storedCustomFields = new NSMutableArray();

		return storedCustomFields;
	}




	/** @return (guaranteed non-null!) read-only {@link CustomField CustomFields} of my {@link #entity}.
	  *
	  * <p>If <code>{@link #entity entity}</code> doesn&rsquo;t have a
	  * {@link CustomField} for a certain definition, then it is given a transient
	  * {@link CustomFieldFault} for it.</p>
	  *
	 * @see #readOnlyCustomFieldsFilteredForUser(HelpdeskUser)
	  */
	public NSArray<CustomFieldProvider> readOnlyCustomFields() {
		return readOnlyCustomFieldsFilteredForUser(null);
	}


	/** Same as {@link #readOnlyCustomFields()}.
	  */
	public NSArray<CustomFieldProvider> readOnlySelectedCustomFields() {
		return readOnlyCustomFieldsFilteredForUser(null);
	}


	private NSArray<CustomFieldProvider> filteredCustomFieldsReplacedWithEmptyFaults (NSArray<CustomFieldProvider> customFields) {
	// See #readOnlySelectedCustomFieldsFilteredForTech
		NSMutableArray<CustomFieldProvider> unfilteredCustomFields = new NSMutableArray();

		// Visibility is checked with a null user here. The result keeps the input's length and
		// order, with hidden entries swapped for default faults.
		NSArray<CustomFieldDefinition> visibleCustomFieldDefs = defsAccessor.definitionsFilteredForUserHandlerAndBindings(null,this,null);

		for(CustomFieldProvider aCustomField: customFields) {
			if(MDSUtils.eoArrayContainsEo(visibleCustomFieldDefs,aCustomField.definition())) {
				unfilteredCustomFields.addObject(aCustomField);
			} else {
			// The definition isn't visible, so we replace the stored custom field
			// with a {@link CustomFieldFault} that has the default value, e.g.,
			// the empty string for TEXT custom fields.
				unfilteredCustomFields.addObject( new CustomFieldFault( aCustomField.definition(), entity() ));
			}
		}
		return unfilteredCustomFields;
	}




	/** Read-only custom fields for the {@link CustomFieldDefinition}s that
	  * <code>user</code> selected as columns. Custom fields whose definition isn't
	  * visible are replaced with {@link CustomFieldFault}s.
	  */
	public NSArray<CustomFieldProvider> readOnlySelectedCustomFieldsFilteredForTech (Tech user) {
		NSMutableArray storedCustomFields = storedCustomFields();
		// Stripping first keeps fields with deleted definitions and duplicate null fields from
		// being matched below.
		permanentlyStripInvalidFields(storedCustomFields);
		EOEditingContext preferenceEc = defsAccessor.preference().editingContext();
		EOEditingContext techEc = user.editingContext();
		// The Tech is moved into the preference's context, just as the constructor does for
		// entity.
		if (preferenceEc.equals(techEc)) {
			// do nothing user is correct object
		} else {
			_logger.warn("Tech is in a different EC than preference. Retrieving local instance...");
			user = MDSUtils.localInstanceOfObject(preferenceEc, user);
		}
		NSArray<CustomFieldDefinition> customFieldDefs = defsAccessor.selectedColumnDefinitionsForTech(user);
		NSArray completedFields = addMissingAndRemoveHiddenCustomFields(storedCustomFields, customFieldDefs, LIGHT);
		completedFields = this.filteredCustomFieldsReplacedWithEmptyFaults(completedFields);
		return completedFields;
	}



		/**
		  * @param user       User by whom the CustomField is being viewed,
		  *                   <code>null</code> means &ldquo;ignore {@link CustomFieldDefinition#isVisibleToUser()}
		  *                   wrt valid custom fields, and return ALL available custom fields and definitions&rdquo;.
		  */
		public NSArray<CustomFieldProvider> readOnlyCustomFieldsFilteredForUser (HelpdeskUser user) {
			return customFieldsFilteredForUserWithWeight(user,LIGHT);
		}




		public NSArray<CustomField> writableCustomFieldsFilteredForUser (HelpdeskUser user) {
			return customFieldsFilteredForUserWithWeight(user,HEAVY);
		}




		/** Writable custom fields for ALL available definitions, ignoring
		  * {@link CustomFieldDefinition#isVisibleToUser()}.
		  */
		public NSArray<CustomField> writableCustomFields() {
			return writableCustomFieldsFilteredForUser(null);
		}




		public boolean hasEditableCustomFieldsForUser( HelpdeskUser aUser ) {
			boolean hasEditables = false;
			// Fields are gathered without a user filter. Only editability is checked against
			// aUser, and the loop stops at the first editable field.
			for( Enumeration objEnum = readOnlyCustomFields().objectEnumerator(); objEnum.hasMoreElements(); ) {
				CustomFieldProvider aCustomField = (CustomFieldProvider)objEnum.nextElement();
				if ( aCustomField.definition().isEditableForUser( aUser )) {
					hasEditables = true;
					break;
				} // end of this field is editable
			} // end of enumeration of custom fields
			return hasEditables;
		} // end of hasEditableCustomFieldsForUser()




// ERROR HANDLING
	/** @param translationDict Passed directly to {@link Permission.CustomFieldNotProvidedException#customFieldExceptionForAttribute}
	  *                        for translating the exception String.
	  */
	public void validateRequiredFields(HelpdeskUser currentUser, NSDictionary translationDict) throws Permission.CustomFieldNotProvidedException {
		// Only fields whose definitions currentUser can see are checked. The first empty required
		// one throws, so at most one missing field is reported. "" and a never time period count
		// as empty, so default faults count as missing.
		NSArray visibleDefs = defsAccessor.definitionsFilteredForUserHandlerAndBindings(currentUser,this,null);
		for(CustomFieldProvider aCustomField: readOnlyCustomFields()) {
			if(MDSUtils.eoArrayContainsEo(visibleDefs,aCustomField.definition()))
				if(CustomFieldUtils.isEmptyOrNull(aCustomField) && aCustomField.definition().isRequiredForUser(currentUser))
					throw Permission.CustomFieldNotProvidedException.customFieldExceptionForAttribute(aCustomField.definition().label(), translationDict);
		}
	}




	/**
	  * @param timeZoneProvider       Passed to {@link CustomFieldDefinition#valueFormatter}.
	  */
	public NSMutableDictionary customFieldValueStringDictKeyedByDefId (TimeZoneProvider timeZoneProvider) {
		NSMutableDictionary dict = new NSMutableDictionary();
		for (Enumeration<CustomFieldProvider> objEnum = readOnlyCustomFields().objectEnumerator(); objEnum.hasMoreElements();) {
			CustomFieldProvider aCustomField = objEnum.nextElement();
			Format formatter = aCustomField.definition().valueFormatter(timeZoneProvider);
			Object fieldValue = aCustomField.value();
			// Null values become "" without reaching the formatter. A later field with the same
			// definition id replaces an earlier entry.
			String strValue = fieldValue == null ? "" : formatter.format(fieldValue);
			dict.setObjectForKey(strValue,aCustomField.definition().id());
		}
		return dict;
	}




// PRIVATE HELPER METHODS
	/** Custom fields for all definitions, ignoring permissions.
	  * @param weight Either {@link #LIGHT} or {@link #HEAVY}, as used by
	  *               {@link #addMissingAndRemoveHiddenCustomFields}
	  *
	  * @return SORTED custom fields.
	  */
	private NSArray unfilteredCustomFieldsWithWeight (int weight) {
		NSMutableArray storedCustomFields = storedCustomFields();
		permanentlyStripInvalidFields(storedCustomFields);
		// A null user means every available definition counts, regardless of isVisibleToUser.
		NSArray<CustomFieldDefinition> customFieldDefs = defsAccessor.definitionsFilteredForUserHandlerAndBindings(null,this,null);
		return addMissingAndRemoveHiddenCustomFields(storedCustomFields, customFieldDefs, weight);
	}


	/**
	  * @param user       User by whom the CustomField is being viewed,
	  *                   <code>null</code> means &ldquo;ignore {@link CustomFieldDefinition#isVisibleToUser()}
	  *                   wrt valid custom fields, and return ALL available custom fields and definitions&rdquo;
	  * @param weight Either {@link #LIGHT} or {@link #HEAVY}, as used by
	  *               {@link #addMissingAndRemoveHiddenCustomFields}
	  *
	  * @return SORTED custom fields.
	  */
	private NSArray customFieldsFilteredForUserWithWeight (HelpdeskUser user, int weight) {
		NSMutableArray storedCustomFields = storedCustomFields();
		permanentlyStripInvalidFields(storedCustomFields);
		// With HEAVY, this inserts CustomFields for any definition in customFieldDefs that has
		// none stored.
		NSArray<CustomFieldDefinition> customFieldDefs = defsAccessor.definitionsFilteredForUserHandlerAndBindings(user,this,null);
		return addMissingAndRemoveHiddenCustomFields(storedCustomFields, customFieldDefs, weight);
	}




	/** @param customFieldKey       One of {@link #CUSTOM_FIELD_KEY}
	  *                             and {@link #PADDED_FIELD_KEY}.
	  *
	  * @param customFieldKeyLength Should be the length of <code>customFieldKey</code>, needed
	  *                             to peel off "custom" or "padded" from the front of the key.
	  *
	  * @return The number of the custom field in the <code>key</code>, or -1 if there is none.
	  */
	private int customFieldNumberFromKey (String customFieldKey, int customFieldKeyLength, String key) {
		int customFieldNumber = -1;
		try {
			// substring throws for a null key or one shorter than the prefix. parseInt throws for
			// "customX" or a bare "custom". Both are caught and give -1. "custom-2" parses to -2,
			// which callers treat as not a custom key.
			if(key.substring(0,customFieldKeyLength).equals(customFieldKey)) {
				customFieldNumber = Integer.parseInt(key.substring(customFieldKeyLength));
			}
		}
		catch (Exception e) {
			if(_logger.isDebugEnabled() ) {
				_logger.debug("CustomFieldHandler.customFieldNumberFromKey: could not determine custom field number from key: " + key, e);
			}
		}
		return customFieldNumber;
	}




	/** PERMANENTLY strips <code>storedCustomFields</code> of fields with a null or
	  * deleted {@link CustomFieldProvider#definition() definition}, marks as
	  * {@link CustomFieldProvider#deleted() deleted} a null-valued field whose definition
	  * is shared with other stored fields, and then strips all deleted fields.
	  *
	  * @param storedCustomFields Array to be stripped in place.
	  */
	private void permanentlyStripInvalidFields (NSMutableArray storedCustomFields) {

	/* Get rid of anything with a null or deleted definition: */
		EOQualifier.filterArrayWithQualifier(
			storedCustomFields,
			ERXQ.not(
				ERXQ.or(
					new EOQualifier[]{
						ERXQ.isNull("definition"),
						ERXQ.equals("definition.deleted", new Integer(1))
					}
				)
			)
		);



	/* Strip null-value CustomFields that have the same definition as another CustomField: */
		NSMutableArray<CustomFieldProvider> nullCustomFields = storedCustomFields.mutableClone();
		// Filtered on a copy, because filterArrayWithQualifier changes its argument in place and
		// storedCustomFields must keep its non-null fields.
		EOQualifier.filterArrayWithQualifier(
			nullCustomFields,
			ERXQ.isNull("value")
		);
		for(CustomFieldProvider nullCustomField: nullCustomFields) {
		// Do any other custom fields have this definition?
			NSArray customFieldsUsingSameDefinitionAsNullCustomField = ERXArrayUtilities.objectsWithValueForKeyPath(storedCustomFields, nullCustomField.definition(), "definition");


			// A null field that is its definition's only stored field is kept. When two or more
			// share a definition, the first null-valued one is marked, and the last filter below
			// drops it.
			if (customFieldsUsingSameDefinitionAsNullCustomField.count() > 1) {
			// Mark the first null-valued one of them as deleted
				CustomFieldProvider customFieldToDelete = (CustomFieldProvider)ERXArrayUtilities.firstObjectWithValueForKeyPath(customFieldsUsingSameDefinitionAsNullCustomField, null, "value");
				customFieldToDelete.setDeleted(new Integer(1));


			} // end of discovered another custom field with same definition as nullCustomField
		} // end of enumeration of nullCustomFields


	/* Strip anything marked deleted: */
		EOQualifier.filterArrayWithQualifier(storedCustomFields, ERXQ.not(ERXQ.equals("deleted", new Integer(1))));

	}


	/** For {@link #readOnlyCustomFieldsFilteredForUser}
	  * and {@link #writableCustomFieldsFilteredForUser}.
	  *
	  * @return SORTED custom fields, one for each of <code>customFieldDefs</code>.
	  */
	private NSArray addMissingAndRemoveHiddenCustomFields (NSArray<CustomField> storedCustomFields, NSArray<CustomFieldDefinition> customFieldDefs, int weight) {
		NSMutableArray completeCustomFields = new NSMutableArray();


		// There is one result entry per definition. Stored fields whose definition isn't in
		// customFieldDefs are left out.
		for (CustomFieldDefinition aCustomFieldDef: customFieldDefs) {
			CustomField matchingStoredCustomField = null;

		/* Is this def also in storedCustomFields? */
			for(CustomField aStoredCustomField: storedCustomFields) {
				CustomFieldDefinition definition = aStoredCustomField.definition();
				// The first stored field with a matching definition wins.
				if(ObjectUtils.equals(definition,aCustomFieldDef)) {
					matchingStoredCustomField = aStoredCustomField;
					break;
				}
			}


			/* With this custom field def, grab the corresponding {@link CustomField} in
			 * {@link #storedCustomFields()}. */
				if(matchingStoredCustomField != null) {
					completeCustomFields.addObject(matchingStoredCustomField);
				} else {

				CustomField newField = null;


			/* For HEAVY, create a CustomField entity for <code>this.entity()</code> for a
			 * definition for which none exists yet; otherwise use a transient fault: */
					if(weight == HEAVY)
						newField = createAndInsertCustomFieldForDefinition(aCustomFieldDef);
					// LIGHT always gets a transient fault here, so reading never inserts.
					completeCustomFields.addObject(newField != null ? newField : new CustomFieldFault(aCustomFieldDef, entity()));
				}
			}
			// Sorted by definition.displayOrder ascending, not by the order of customFieldDefs.
			return sortedCustomFields(completeCustomFields);
	}


	/** Helper to make a new CustomField entity based on <code>fieldDef</code>,
	  * and insert it into my entity.
	  * @param fieldDef       What {@link CustomField#definition()} shall the inserted
	  *                         field have?
	  *
	  * @return The inserted field.
	  */
	private CustomField createAndInsertCustomFieldForDefinition (CustomFieldDefinition fieldDef) {
		String entityName = defsAccessor.customFieldEntityName();

		EOEditingContext ec = entity().editingContext();
		// The field is inserted into entity's context. localInstanceOfObject below brings fieldDef
		// and entity into that same context.
		CustomField newField = (CustomField) EOUtilities.createAndInsertInstance (ec, entityName);

		newField.setDefinition(MDSUtils.localInstanceOfObject(ec, fieldDef));
		newField.setHandlerEntity(MDSUtils.localInstanceOfObject( ec, entity()));
		// This also adds the field to entity's customFields relationship, so the next
		// storedCustomFields lookup finds it.
		entity().addObjectToBothSidesOfRelationshipWithKey(newField,CUSTOM_FIELDS_RELATIONSHIP_NAME);
		return newField;
	}


	/**
	  * @param user User by whom the CustomField is being viewed,
	  *                   <code>null</code> means &ldquo;ignore {@link CustomFieldDefinition#isVisibleToUser()}
	  *                   wrt valid custom fields, and return ALL available custom fields and definitions&rdquo;.
	  * @param fieldNumber Possible {@link CustomFieldDefinition#displayOrder}
	  * @param weight Either {@link #LIGHT} or {@link #HEAVY}.
	  */
	private CustomFieldProvider customFieldNumbered (HelpdeskUser user, int fieldNumber, int weight) {
		Object value = null;

		// For HEAVY this already creates fields for every available definition, so only LIGHT uses
		// the fallback below.
		NSArray customFields = unfilteredCustomFieldsWithWeight(weight);

		NSArray filteredCustomFields = EOQualifier.filteredArrayWithQualifier(
			customFields,
			ERXQ.equals("definition.displayOrder",Integer.valueOf(fieldNumber))
		);
		CustomFieldProvider customField = null;

		// If several fields share a displayOrder, the first in sorted order is used.
		if(filteredCustomFields.count() > 0) {
			customField = (CustomFieldProvider) filteredCustomFields.objectAtIndex(0);
		} else {

		/* No previous custom field with this number: */

		/* Check together with the definitions that are available to us: */
			if(weight == LIGHT) {
				// This searches defsAccessor.definitions() rather than the filtered list, so a
				// number missing from that list can still be read as a fault.
				NSMutableArray<CustomFieldDefinition> defs = defsAccessor.definitions().mutableClone();
					EOQualifier.filterArrayWithQualifier(defs,
						ERXQ.equals("displayOrder", Integer.valueOf(fieldNumber)));
				if(defs.count() > 0)
					customField = new CustomFieldFault(defs.objectAtIndex(0),entity());
			}

			if(customField == null) {
				// The cast requires entity to be an ERXEnterpriseObject, for primaryKey in the
				// message.
				ERXEnterpriseObject erxEntity = (ERXEnterpriseObject)entity();
				throw new IllegalArgumentException("INTERNAL ERROR: " +
					"Entity " + entity().entityName() + " (PK=" + erxEntity.primaryKey() +
					") has no custom field #" + fieldNumber + "."
				);
			}
		}

		return customField;
	}




	/** Sorts <code>customFields</code> by the displayOrder of their definitions.
	  * Helper for {@link #addMissingAndRemoveHiddenCustomFields}.
	  */
	private static NSArray sortedCustomFields (NSArray customFields) {
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(
			customFields,
			new NSArray( new EOSortOrdering( "definition.displayOrder", EOSortOrdering.CompareAscending ))
		);
	}
}
