/*
 * Lets the user pick the related record used as a discovery attribute mapping's fixed relationship
 * value. objectsOfRelationship fetches the undeleted records of the fixed relationship entity for
 * the connection's subscriber, sorted by the related attribute. It also presets
 * selectedEnterpriseObject to the record matching the mapping's stored foreign key. On submit,
 * takeValuesFromRequest writes the chosen record's primary key back into the mapping.
 * selectedObjectDisplayString shows the stored choice read-only, and the attribute descriptor
 * binding is cached per render and cleared in appendToResponse.
 */
package com.bravelin.whd.discovery.components;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.discovery.HelpdeskAttribute;
import com.bravelin.whd.util.HelpdeskDatabaseUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXGenericRecord;

import org.apache.log4j.Logger;

public class FixedAttributeRelationshipPicker extends ERXComponent {

    private static Logger _logger = LoggerUtils.getLogger(FixedAttributeRelationshipPicker.class);

    /**
     * Binding names read through valueForBinding, since bindings are not synchronized
     * automatically.
     */
    public static final String AttributeDescriptorKey = "attributeDescriptor";
    public static final String IsEditModeKey = "isEditMode";
    
    private DiscoveryConnection.AttributeDescriptor attributeDescriptor;
    
	public FixedAttributeRelationshipPicker(WOContext context) {
		super(context);
	}
	
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
    	// Dropping the cached descriptor makes each render read the current binding.
    	attributeDescriptor = null;
    	super.appendToResponse(response, context);
    }

    @Override
    public void takeValuesFromRequest(WORequest request, WOContext context) {
    	// super runs first so the submitted selection is in selectedEnterpriseObject before its
    	// key is copied. When nothing was selected the stored foreign key is left as it was.
    	super.takeValuesFromRequest(request, context);
    	
    	if (selectedEnterpriseObject != null) {
    	    attributeDescriptor().mapping.setFixedRelationshipForeignKey(MDSDatabaseUtils.primaryKeyForObject((ERXGenericRecord) selectedEnterpriseObject));
    	}
    }
    
    public DiscoveryConnection.AttributeDescriptor attributeDescriptor() {
    	if (attributeDescriptor == null) {
    		attributeDescriptor = (DiscoveryConnection.AttributeDescriptor) valueForBinding(AttributeDescriptorKey);
    	}
    	return attributeDescriptor;
    }
    
    public boolean isEditMode() {
    	// Defaults to true when the binding is absent.
    	return booleanValueForBinding(IsEditModeKey, true);
    }
	
    /**
     * anEnterpriseObject is the current list item read by displayName; selectedEnterpriseObject is
     * both preset by objectsOfRelationship and filled in from the request.
     */
    public EOEnterpriseObject anEnterpriseObject;
    public EOEnterpriseObject selectedEnterpriseObject;
    
    public NSArray<EOEnterpriseObject> objectsOfRelationship() {
    	NSArray<EOEnterpriseObject> results = NSArray.emptyArray();
    	
    	final DiscoveryConnection.AttributeDescriptor descriptor = attributeDescriptor();
    	final EOEditingContext ec = descriptor.mapping.editingContext();
        final HelpdeskAttribute whdAttribute = descriptor.whdAttribute;
    	final String entityName = whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName();
    	whdAttribute.fixedValueDescriptor().fixedRelationshipName();

    	final EOQualifier fetchQual = HelpdeskDatabaseUtils.qualifierRestrictedToUndeletedObjectsForSubscriber(null, entityName, descriptor.mapping.discoveryConnection().subscriber());
    	// Sorts case-insensitively ascending on the same attribute that displayName shows.
    	final EOSortOrdering sortOrdering = EOSortOrdering.sortOrderingWithKey(whdAttribute.fixedValueDescriptor().fixedRelatedAttributeName(), EOSortOrdering.CompareCaseInsensitiveAscending);
    	final EOFetchSpecification fetchSpec = new EOFetchSpecification(entityName, fetchQual, new NSArray(sortOrdering));
    	
    	// Refetched objects are refreshed from the database instead of keeping snapshots already
    	// held by the editing context.
    	fetchSpec.setRefreshesRefetchedObjects(true);
    	
    	results = ec.objectsWithFetchSpecification(fetchSpec);
    	
    	// Fetching the list also sets the current selection as a side effect, so the picker opens
    	// on the stored value.
    	selectedEnterpriseObject = selectedEnterpriseObject(results, descriptor.mapping.fixedRelationshipForeignKey());

    	return results;
    }
    
    public String displayName() {
    	return (String) anEnterpriseObject.valueForKeyPath(attributeDescriptor().whdAttribute.fixedValueDescriptor().fixedRelatedAttributeName());
    }
    
    /**
     * Linear search that returns the first record whose primary key equals the stored key. It
     * returns null when the key is null or no record matches.
     */
    private EOEnterpriseObject selectedEnterpriseObject(NSArray<EOEnterpriseObject> results, Number selectionPrimaryKey) {
    	EOEnterpriseObject selection = null;
    	
    	if (selectionPrimaryKey != null) {
            for (final EOEnterpriseObject eo : results) {
                if (selectionPrimaryKey.equals(MDSDatabaseUtils.primaryKeyForObject(eo))) {
                    selection = eo;
                    break;
                }
            }
    	}
    	
    	return selection;
    }
    
    /**
     * Returns an empty string when no foreign key is stored. It also returns an empty string,
     * after logging a warning, when the lookup or attribute read throws.
     */
    public String selectedObjectDisplayString() {
    	String displayString = "";
    	
    	final DiscoveryConnection.AttributeDescriptor descriptor = attributeDescriptor();
    	final EOEditingContext ec = descriptor.mapping.editingContext();
    	
    	if (descriptor.mapping.fixedRelationshipForeignKey() != null) {
    	    try {
        		final EOEnterpriseObject object = EOUtilities.objectWithPrimaryKeyValue(ec, descriptor.whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName(), descriptor.mapping.fixedRelationshipForeignKey());
        	    displayString = (String) object.valueForKeyPath(descriptor.whdAttribute.fixedValueDescriptor().fixedRelatedAttributeName());
    	    } catch (final Exception e) {
    	        _logger.warn("Unable to find " + descriptor.whdAttribute.fixedValueDescriptor().fixedRelationshipEntityName() + " record with primary key " + descriptor.mapping.fixedRelationshipForeignKey() + ": " + e, e);
    	    }
    	}
    	
    	return displayString;
    }
}
