/*
 * Filters report tickets on one custom field, serializing only the definition id and re-fetching
 * the definition through the report's editing context when it is needed. Its category provider is
 * a TicketCustomFieldCategory built for the same definition, report, user and translations. Unlike
 * the category, the fetch here always goes through report(), so a report must be set.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class TicketCustomFieldFilter extends AbstractCategoryFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private Number _customFieldDefId;
    /**
     * Transient cache, rebuilt from _customFieldDefId after deserialization.
     */
    private transient CustomFieldDefinition _customFieldDef;
    
    public TicketCustomFieldFilter() {
    }
    
    public TicketCustomFieldFilter(Report report, HelpdeskUser currentUser, CustomFieldDefinition customFieldDef,
    NSDictionary<String,String> translationDict) {
        super(report, currentUser, translationDict);
        _customFieldDefId = customFieldDef.id();
        _customFieldDef = customFieldDef;
    }
    
    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (super.equals(object)) {
            // Equal only with the same non-null definition id once the inherited check passes; a
            // null id never matches.
            equals = (customFieldDefinitionId() != null) &&
                customFieldDefinitionId().equals(((TicketCustomFieldFilter)object).customFieldDefinitionId());
        }
        return equals;
    }
    
    public Number customFieldDefinitionId() { return _customFieldDefId; }
    
    /**
     * Throws without an id. Returns null while no row with that id exists, and retries the fetch
     * on each later call.
     */
    private CustomFieldDefinition _customFieldDefinition() {
        if (_customFieldDef == null) {
            if (_customFieldDefId == null) throw new RuntimeException("INTERNAL ERROR: "
                + "TicketCustomFieldFilter has no custom field definition id.");
            NSDictionary bindings = new NSDictionary(_customFieldDefId, "id");
            NSArray results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                this.report().editingContext(), "CustomFieldDefinition", "CustomFieldDefinitions", bindings);
            if (results.count() > 0) {
                _customFieldDef = (CustomFieldDefinition)results.objectAtIndex(0);
            }
        }
        return _customFieldDef;
    }
    
    /**
     * Null once the custom field definition has been deleted, so a saved filter on it selects no
     * items and is dropped like a filter without a provider.
     */
    @Override
    public CategoryProvider category() {
        return (_customFieldDefinition() == null) ? null : super.category();
    }
    
    @Override
    public CategoryProvider createCategoryProvider() {
        // Resolves the definition first, so the provider and this filter refer to the same
        // definition id.
        return new TicketCustomFieldCategory(report(), this.currentUser(), _customFieldDefinition(),
            this.translationDict());
    }
    
    @Override
    public boolean allowsLockingToUser() { return false; }

}
