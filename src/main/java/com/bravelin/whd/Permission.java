package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Base class for the permission subclasses to inherit from. It has
 * methods specifically for generating permission dictionaries for
 * EO classes and for validating required fields.
 */

public abstract class Permission extends MDSGenericRecord {

    /** Logging support (Log4J) */
    protected static Logger _logger = LoggerUtils.getLogger(Permission.class);

    ///////////////////////  Permission Constants  ///////////////////////
    /** Attribute can be viewed */
    public static final Integer VIEW = new Integer(0);
    /** Attribute can be edited */
    public static final Integer EDIT = new Integer(1);
    /** Attribute is not allowed to be viewed in the interface */
    public static final Integer HIDE = new Integer(2);
    /** Attribute must be provided */
    public static final Integer REQUIRED = new Integer(3);

    ///////////////////////  Inner Class Definitions  ///////////////////////

    public static class RequiredAttributeNotProvidedException extends Exception {
        public RequiredAttributeNotProvidedException() { super(); }
        public RequiredAttributeNotProvidedException(String msg) { super(msg); }

        /**
         * Factory method to create a localized RequiredAttributeNotProvidedException.
         *
         * @param attributeFriendlyName The friendly name of the attribute that
         * was left blank.
         * @param translationDict The dictionary to use for translations.
         */
        static public RequiredAttributeNotProvidedException exceptionForAttribute
            (String attributeFriendlyName,
             NSDictionary translationDict) {
            // translationDict must not be null. The template's variable 1 is replaced by the
            // friendly name.
            String msg =
                (String)translationDict.objectForKey
                ("fieldValidation.msg.fieldRequired");
            msg = LocalizationUtils.replaceVar(msg, 1, attributeFriendlyName);
            return new RequiredAttributeNotProvidedException(msg);
        }


    }

    /**
     * This extends RequiredAttributeNotProvidedException, so catch blocks for the parent also
     * receive custom-field failures.
     */
    public static class CustomFieldNotProvidedException
        extends RequiredAttributeNotProvidedException {

            public CustomFieldNotProvidedException(String msg) { super(msg); }

            /**
             * Factory method to create a localized CustomFieldNotProvidedException.
             *
             * @param attributeFriendlyName The friendly name of the attribute that
             * was left blank.
             * @param translationDict The dictionary to use for translations.
             */
            static public CustomFieldNotProvidedException customFieldExceptionForAttribute
                (String attributeFriendlyName,
                 NSDictionary translationDict) {
                String msg =
                    (String)translationDict.objectForKey
                    ("fieldValidation.msg.fieldRequired");
                msg = LocalizationUtils.replaceVar(msg, 1, attributeFriendlyName);
                return new CustomFieldNotProvidedException(msg);
            }
        }

    /**
     * Generates a dictionary representing those fields that should be hidden
     * when the object is being changed in a bulk action. All fields whose
     * permission is VIEW or HIDE are marked as hidden.
     *
     * @param hideNoAttributes Mark no attribute as hidden.
     *
     * @return isHiddenDict An NSDictionary, keyed by attribute name.
     */
    public NSDictionary generateIsHiddenDictForBulkAction(boolean hideNoAttributes) {
        // Bulk mode hides both VIEW and HIDE attributes, leaving only attributes that can be
        // changed.
        return _generateIsHiddenDictionary(hideNoAttributes, true);
    }
    
    /**
     * Generates a dictionary representing those fields that should be hidden
     * when the object is being shown individually.
     *
     * @param hideNoAttributes Mark no attribute as hidden.
     *
     * @return NSDictionary An NSDictionary, keyed by attribute name.
     */
    public NSDictionary generateIsHiddenDictionary(boolean hideNoAttributes) {
        // Individual mode hides only HIDE attributes.
        return _generateIsHiddenDictionary(hideNoAttributes, false);
    }

    /**
     * Method to create an isHiddenDictionary, keyed by attribute name,
     * used by the web interface to hide attributes based on the
     * permission values stored in this object.
     * 
     * @param hideNoAttributes Do not hide any attributes. This
     * supercedes the other option.
     *
     * @param hideNonEditableAttributes Hide all attributes that are
     * not editable, i.e. view only and hide attributes.
     *
     * @return NSDictionary An NSDictionary, keyed by attribute name.
     */
    public NSDictionary _generateIsHiddenDictionary
                    (boolean hideNoAttributes,
                     boolean hideNonEditableAttributes) {
    
        // Entries exist only for class-property attributes whose permission value is a Number. Any
        // other attribute has no key, so a lookup returns null rather than false.
        NSMutableDictionary isHiddenDict = new NSMutableDictionary();

        _logger.info("Generating new isHiddenDictionary for entity: " + entityName());
	
        // Iterate through the EO's class properties to get the attribute names,
        // and just check the permissions value stored in the permissions
        // object
	
        EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(this.entityName());
        NSArray attributes = entity.attributes();
	
        if (attributes != null) {
	  
            Enumeration attributeEnum = attributes.objectEnumerator();
	  
            while (attributeEnum.hasMoreElements()) {
	      
                EOAttribute attribute = (EOAttribute)attributeEnum.nextElement();
	      
                // This test avoids UnknownKeyExceptions later by making sure
                // only accessible attributes are manipulated.
                if (entity.classProperties().containsObject(attribute)) {
		
                    String attributeName = attribute.name();
                    Object attributeValue;
		
                    try {
		  
                        attributeValue = this.valueForKey(attributeName);
		  
                        if (attributeValue instanceof Number) {
			   
                            // This option takes precedence: every listed attribute maps to false,
                            // whatever its permission.
                            if (hideNoAttributes) {
			      
                                isHiddenDict.takeValueForKey
                                    (new Boolean(false),
                                     attributeName);
			      
                            } else if (hideNonEditableAttributes) {
			      
                                // Hide all properties that are not editable
                                // (VIEW or HIDE), leaving only those that the
                                // user should be able to change.
			       
                                boolean hide =
                                    this.HIDE.equals(attributeValue) ||
                                    this.VIEW.equals(attributeValue);
                                isHiddenDict.takeValueForKey
                                    (new Boolean(hide),
                                     attributeName);
			   
                            } else {   /**************** Non-bulk actions ****************/
			      
                                // Only HIDE is hidden here, so VIEW, EDIT and REQUIRED attributes
                                // are all shown.
                                isHiddenDict.takeValueForKey
                                    (new Boolean(this.HIDE.equals(attributeValue)),
                                     attributeName);
                                  
                            }
                        }
                    } catch (NSKeyValueCoding.UnknownKeyException e) {
                        // The attribute is left out of the dictionary and processing continues
                        // with the next one.
                        _logger.debug
                            ("UnknownKeyException while attempting to create " +
                             entityName() +
                             ".isHiddenDictionary entry for attribute " +
                             entityName() + "." + attributeName +
                             " (not necessarily an error): " + e, e);
                    }
		
                }
            }
        }
      
        return isHiddenDict;
    }
    
    /**
     * Generates a dictionary representing those fields that should be
     * editable. Fields whose permission is VIEW or HIDE are marked as
     * not editable, all others as editable.
     *
     * @param allAttributesEditable Make all attributes editable regardless
     * of view, edit, and hide preferences.
     *
     * @return NSDictionary An NSDictionary, keyed by attribute name.
     */
    public NSMutableDictionary generateIsEditableDictionary
        (boolean allAttributesEditable) {
        // Uses the same entry rules as the hidden dictionary: only class-property attributes with
        // Number values get a key.
        NSMutableDictionary isEditableDict = new NSMutableDictionary();

        _logger.info("Generating new isEditableDictionary for entity: " + entityName());

        // Iterate through the EO's class properties to get the attribute names,
        // and just check the permissions value stored in the permissions
        // object

        EOEntity entity =
            MDSDatabaseUtils.entityForEntityNamed(this.entityName());
        NSArray attributes = entity.attributes();

        if (attributes != null) {

            Enumeration attributeEnum = attributes.objectEnumerator();

            while (attributeEnum.hasMoreElements()) {

                EOAttribute attribute =
                    (EOAttribute)attributeEnum.nextElement();

                // This test avoids UnknownKeyExceptions later by making sure
                // only accessible attributes are manipulated
                if (entity.classProperties().containsObject(attribute)) {

                    String attributeName = attribute.name();
                    Object attributeValue;

                    try {

                        attributeValue = this.valueForKey(attributeName);

                        if (attributeValue instanceof Number) {

                            // Any number other than VIEW (0) or HIDE (2) counts as editable, so
                            // REQUIRED (3) is editable and 0 is not.
                            if (allAttributesEditable ||
                                !(this.VIEW.equals(attributeValue) ||
                                  this.HIDE.equals(attributeValue))) {
                                isEditableDict.takeValueForKey
                                    (new Boolean(true),
                                     attributeName);
                            } else {
                                isEditableDict.takeValueForKey
                                    (new Boolean(false),
                                     attributeName);
                            }
                        }

                    } catch (NSKeyValueCoding.UnknownKeyException e) {

                        Permission._logger.warn
                            ("Could not look up key '" +
                             attributeName +
                             "' while generating isHiddenDictionary: " + e, e);

                    }
                }
            }
        }

        return isEditableDict;
    }

    
    /**
     * Utility method to look up the friendly name for an attribute given
     * the translation dictionary for the current user.
     *
     * @param attrName The name of the attribute to look up.
     *
     * @param translationDict The language to use for the lookup.
     */
    protected String friendlyNameForAttributeName
        (String attrName,
         NSDictionary translationDict) {
        // Falls back to the raw attribute name when there is no "lbl." entry. For example, "notes"
        // looks up "lbl.notes".
        return
            ((String)translationDict.objectForKey
             ("lbl." + attrName)) != null ?
            (String)translationDict.objectForKey
            ("lbl." + attrName) :
            attrName;
    }

    /** Abstract method to validate required fields */
    abstract public void validateRequiredFields
        (HelpdeskUser currentUser,
         EOEnterpriseObject anObject,
         NSDictionary translationDict)
        throws RequiredAttributeNotProvidedException;

    /**
     * Validates required fields for an array of attribute names and the
     * passed in object. For each attribute it checks whether it is a
     * required field, and if so, that the object's value for it is not
     * null or blank. Otherwise a RequiredAttributeNotProvidedException is
     * thrown for the first invalid value. Custom fields of the object are
     * validated afterwards.
     *
     * @param currentUser The current user.
     *
     * @param attributeNamesToValidate The list of strings containing
     * attribute names to validate from the object.
     *
     * @param anObject The object to validate the required fields of.
     *
     * @param translationDict The language to use for the exception only.
     */
    protected void validateRequiredFields
        (HelpdeskUser currentUser,
         NSArray attributeNamesToValidate,
         EOEnterpriseObject anObject,
         NSDictionary translationDict)
        throws RequiredAttributeNotProvidedException {
        // With a null list, only the custom fields are checked.
        if (attributeNamesToValidate != null) {
            Enumeration objEnum = attributeNamesToValidate.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                String attrName = (String)objEnum.nextElement();
                // Permission attributes are expected to be Numbers; any
                // other value causes a ClassCastException here
                Number value = null;
                try {
                    // The same name is read as a permission here and then as a value on anObject,
                    // so both need a key with that name.
                    value = (Number)valueForKey(attrName);
                } catch (NSKeyValueCoding.UnknownKeyException e) {
                    _logger.warn("INTERNAL ERROR: '" + attrName + "' is not an " +
                                 "attribute of " + this.getClass().getName() + "; " +
                                 "cannot validate. (Ignoring...)");
                    // An unknown permission key is logged and skipped; it does not throw.
                    continue;
                }
                // Integer.equals matches only an Integer 3, so a REQUIRED value stored as another
                // Number type is not enforced.
                if (REQUIRED.equals(value)) {
                    _logger.debug(attrName + " is a required field. Checking... ");
                    try {
                        Object obj = anObject.valueForKey(attrName);
                        // A null value or an empty String fails. Non-string values such as 0 or
                        // false pass.
                        if (obj == null ||
                            ((obj instanceof String) && (MDSUtils.isEmptyOrNullString((String)obj)))) {
                            // Validation stops at the first missing attribute, so later attributes
                            // and custom fields are not checked.
                            throw RequiredAttributeNotProvidedException.exceptionForAttribute
                                (friendlyNameForAttributeName
                                 (attrName, translationDict),
                                 translationDict);
                        }
                    } catch (NSKeyValueCoding.UnknownKeyException e) {
                        // The attribute is not defined on the validated
                        // object, so it cannot be checked
                    }
                }
            }
        }
        // Custom fields are checked only after every listed attribute has passed.
        if (anObject instanceof CustomFieldsContainer) {
            ((CustomFieldsContainer)anObject)
                .customFieldHandler()
                .validateRequiredFields(currentUser,
                                        translationDict);
        }
    }

}
