/*
 * Builds a condition descriptor from a list of argument descriptors and wraps that list in one
 * popup head descriptor. The list holds the descriptors supplied by a subclass plus an optional
 * custom-field descriptor. The constructor assembles the list once, so the subclass hooks run
 * during construction. The pre-fetch and post-fetch qualifier methods both hand the condition's
 * head argument to the head descriptor.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.QualifierCondition;
import com.bravelin.whd.Session;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

public abstract class AbstractConditionDescriptor implements ConditionDescriptor
{
    protected EOEditingContext _ec;
    protected Session _session;
    protected NSDictionary<String, String> _translationDict;
    protected ConditionArgDescriptor _headDescriptor;
    
    
    /**
     * Fields are assigned before the list is built because addCustomFieldDescriptorsToArray reads
     * _session and _translationDict. The abstract hooks run here, inside the superclass
     * constructor, so an override must not rely on fields of its own subclass, which are not yet
     * initialized.
     */
    public AbstractConditionDescriptor( EOEditingContext ec, Session session, NSDictionary<String, String>translationDict )
    {
        _ec             = ec;
        _session        = session;
        _translationDict= translationDict;
        
        NSArray<ConditionArgDescriptor> conditionDescriptors = buildConditionDescriptors();
        // The first entry supplies the head's storable popup value. It is the first subclass
        // descriptor when the subclass adds any, and the custom-field descriptor otherwise, so the
        // list must hold at least one descriptor.
        ConditionArgDescriptor defaultDescriptor = conditionDescriptors.get( 0 );
        _headDescriptor = new AbstractQueryConditionDescriptor.PopupDescriptor( null, defaultDescriptor.storablePopupValue(), null, null, conditionDescriptors, _translationDict );
    }
    
    
    
    
    //
    // Methods to be implemented by subclasses:
    //
    
    protected abstract void addWhdDescriptorsToArray( NSArray<ConditionArgDescriptor> descriptors );
    /**
     * Supply the accessor and storable id used to build the custom-field descriptor that is
     * appended after the subclass's own descriptors.
     */
    protected abstract CustomFieldDefinitionAccessor customFieldDefinitionAccessor();
    protected abstract Object customFieldStorableId();
    
    
    
    
    public ConditionArgDescriptor headConditionArgDescriptor()
    {
        return _headDescriptor;
    }
    
    
    
    
    /**
     * The pre-fetch and post-fetch qualifiers come from the same head descriptor and argument,
     * differing only in which of its methods builds them.
     */
    public EOQualifier preFetchQualifierForCondition( QualifierCondition condition )
    {
        ConditionArg conditionArg = condition.headConditionArg();
        EOQualifier qualifier = _headDescriptor.qualifierForConditionArg( conditionArg );
        
        return qualifier;
    }
    
    
    
    
    public EOQualifier postFetchQualifierForCondition( QualifierCondition condition )
    {
        ConditionArg conditionArg = condition.headConditionArg();
        EOQualifier qualifier = _headDescriptor.postFetchQualifierForConditionArg( conditionArg );
        
        return qualifier;
    }
    
    
    
    
    /**
     * Returns a mutable array typed as NSArray so the subclass hook can add to it; subclass
     * descriptors come first and at most one custom-field descriptor comes last.
     */
    private NSArray<ConditionArgDescriptor> buildConditionDescriptors()
    {
        NSArray<ConditionArgDescriptor> descriptors = new NSMutableArray<ConditionArgDescriptor>();
        
        addWhdDescriptorsToArray( descriptors );
        addCustomFieldDescriptorsToArray( descriptors );
        
        return descriptors;
    }
    
    
    
    
    /**
     * Definitions are filtered for the session's current user, and nothing is added when that user
     * has no field definitions.
     */
    private void addCustomFieldDescriptorsToArray( NSArray<ConditionArgDescriptor> descriptors )
    {
        CustomFieldDefinitionAccessor defsAccessor = customFieldDefinitionAccessor();
        HelpdeskUser currentUser = _session.currentUser();
        NSDictionary<String, String> translationDict = _translationDict;
        CustomFieldsDescriptor descriptor = customFieldDescriptorForAccessor( null, defsAccessor, customFieldStorableId(), currentUser, translationDict );
        
        if ( descriptor != null )
            descriptors.add( descriptor );
    }
    
    
    
    
    /**
     * Builds and returns a {@link CustomFieldsDescriptor} for all the {@link CustomFieldDefinition}s
     * provided by the accessor for the given user.
     * <p>
     * If {@link MDSUtils#isEmptyOrNullArray} returns <code>true</code> for the
     * {@link CustomFieldDefinition}s provided by the accessor, then this method returns <strong>null</strong>.
     * <p>
     * @param parentObjectKey
     * @param defsAccessor
     * @param storableId
     * @param currentUser
     * @param translationDict
     * @return the descriptor, or null if there are no field definitions
     */
    public static CustomFieldsDescriptor customFieldDescriptorForAccessor( String parentObjectKey,
                                                                           CustomFieldDefinitionAccessor defsAccessor,
                                                                           Object storableId,
                                                                           HelpdeskUser currentUser,
                                                                           NSDictionary<String, String> translationDict )
    {
        CustomFieldsDescriptor descriptor = null;
        // Only the user is supplied to the filter; handler and bindings are passed as null.
        NSArray<CustomFieldDefinition> fieldDefs = defsAccessor.definitionsFilteredForUserHandlerAndBindings( currentUser, null, null );
        
        if ( ! MDSUtils.isEmptyOrNullArray(fieldDefs) )
        {
            descriptor = new CustomFieldsDescriptor( parentObjectKey, storableId, fieldDefs, currentUser, translationDict );
            descriptor.setIsForCustomField( true );
        }
        
        return descriptor;
    }
}
