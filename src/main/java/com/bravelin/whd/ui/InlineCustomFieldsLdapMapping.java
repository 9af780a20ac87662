/*
 * Renders an inline table that stores one string per custom field definition in the LDAP
 * connection's customFieldAttributesDict, keyed by the definition id as a string. Bindings are
 * read lazily through cached accessors. appendToResponse clears the connection and
 * detected-attribute caches, so each render rereads them. The dialog message and label width stay
 * cached for the life of the component. The value getter and setter both act on whichever
 * definition is in aCustomFieldDefinition at the time of the call.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.LdapConnection;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class InlineCustomFieldsLdapMapping extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger( InlineCustomFieldsLdapMapping.class );
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;


    public InlineCustomFieldsLdapMapping(WOContext context) {
        super(context);
    }


    /**
     * Returning false turns off automatic binding sync; each accessor below fetches its own
     * binding with valueForBinding on first use.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }


    /* (non-javadoc)
     * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Clearing these caches before rendering makes the accessors reread the bindings, so a new
    	// connection or newly detected attributes supplied by the parent appear on this render.
    	_ldapConnection = null;
    	_detectedAttributeLabels = null;
    	_detectedAttributeValues = null;
        super.appendToResponse(aResponse, aContext);    	
    }

    /* (non-Javadoc)
     * @see com.brimemex.appserver.WOComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    }

    /*-------------------
     * Objects
     *-------------------*/

    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    /* A DialogMessage object to be used for dialog display. */
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * Uses the bound dialog message when there is one, and otherwise creates one owned by this
     * component. This cache is never reset, so the object lasts as long as the component instance.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) _dialogMessageObjectCache = new DialogMessage(this);
        }
        return _dialogMessageObjectCache;
    }

    /*-------------------
     * Simple Properties
     *-------------------*/

    private static final String _LDAP_CONNECTION_KEY = "ldapConnection";
    /* LDAP connection holding the custom field attribute mapping */
    public LdapConnection ldapConnection() {
        if (_ldapConnection == null) {
            _ldapConnection = (LdapConnection) valueForBinding(_LDAP_CONNECTION_KEY);
        }
        return _ldapConnection;
    }
    private LdapConnection _ldapConnection;
    
    private static final String _DETECTED_ATTRIBUTE_LABELS_KEY = "detectedAttributeLabels";
    /* Labels of the detected LDAP attributes (required binding) */
    public NSArray detectedAttributeLabels() {
        if (_detectedAttributeLabels == null) {
        	// An unbound required key fails at once with a RuntimeException instead of yielding
        	// null later. A binding that is present but evaluates to null is cached as null and is
        	// read again on the next call.
        	if ( !hasBinding(_DETECTED_ATTRIBUTE_LABELS_KEY)) 
        		throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_LABELS_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
            _detectedAttributeLabels = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_LABELS_KEY);
        }
        return _detectedAttributeLabels;
    }
    private NSArray _detectedAttributeLabels;

    private static final String _DETECTED_ATTRIBUTE_VALUES_KEY = "detectedAttributeValues";
    /* Values of the detected LDAP attributes (required binding) */
    public NSArray detectedAttributeValues() {
        if (_detectedAttributeValues == null) {
        	// Same required-binding check as for the labels above.
        	if ( !hasBinding(_DETECTED_ATTRIBUTE_VALUES_KEY))
        		throw new RuntimeException("INTERNAL ERROR: '" + _DETECTED_ATTRIBUTE_VALUES_KEY + "' of '" + this.getClass().getName() + "' must be bound.");
        	_detectedAttributeValues = (NSArray) valueForBinding(_DETECTED_ATTRIBUTE_VALUES_KEY);
        }
        return _detectedAttributeValues;
    }
    private NSArray _detectedAttributeValues;
    
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    /* Width of the label cells. */
    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            // A non-null binding of any type is turned into its string form, e.g. the number 150
            // becomes "150". A null binding leaves the cache null, so it is looked up again next
            // time.
            if (binding != null) _labelWidth = binding.toString();
        }
        return _labelWidth;
    }
    private String _labelWidth;

    /**
     * Definition currently being shown. customFieldValue and setCustomFieldValue key the
     * connection's dictionary by its id, so it must be set before either is called.
     */
    public CustomFieldDefinition aCustomFieldDefinition;
    
    public String customFieldValue() {
    	// Reads the entry under the string form of the definition id, e.g. id 7 reads key "7". The
    	// cast requires the stored values to be strings.
    	return (String) ldapConnection().customFieldAttributesDict().objectForKey( aCustomFieldDefinition.id().toString() );
    }
    
    public void setCustomFieldValue(String newCustomFieldValue) {
    	Object value = newCustomFieldValue;
    	// A null value removes this definition's key rather than storing null, so clearing a field
    	// deletes its mapping.
    	if ( value == null ) {
    		ldapConnection().customFieldAttributesDict().removeObjectForKey(aCustomFieldDefinition.id().toString());
    	}
    	else {
    		ldapConnection().customFieldAttributesDict().setObjectForKey(value, aCustomFieldDefinition.id().toString());
    	}
    }
    
    public boolean gotAttributesForCustomSchema() {
    	// True only when the connection asks for schema detection and at least one detected
    	// attribute value exists. A null or empty values array gives false.
    	return ( ldapConnection().detectSchemaBoolean() != false 
    				&& ((this.detectedAttributeValues() != null) && (this.detectedAttributeValues().count() > 0)));
    }
    
    public String labelOtherTagString() {
        // Joins the width attribute with the label class, e.g. width "120" gives width="120"
        // class="label". With no width, the result starts with a space.
        return labelWidthString() + " class=\"label\"";
    }
    
    public String labelWidthString() {
        String result = "";
        // An empty or null width yields the empty string, so no width attribute is written.
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            result = "width=\"" + labelWidth() + "\"";
        }    
        return result;
    }
}
