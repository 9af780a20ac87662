/*
 * Builds one definition accessor per record kind for a single preference. Each accessor is
 * reachable through its own getter or by its numeric type code. The constructor creates all eight
 * at once and stores each one both in a named field and in the array that accessorForEntityType
 * searches.
 */
package com.bravelin.whd;

public class CustomFieldDefinitionAccessors {
    private Preference aPreference;
    private CustomFieldDefinitionAccessor[] accessors;
    private CustomFieldDefinitionAccessor assetDefsAccessor;
    private CustomFieldDefinitionAccessor clientDefsAccessor;
    private CustomFieldDefinitionAccessor departmentDefsAccessor;
    private CustomFieldDefinitionAccessor locationDefsAccessor;
    private CustomFieldDefinitionAccessor poDefsAccessor;
    private CustomFieldDefinitionAccessor ticketDefsAccessor;
    private CustomFieldDefinitionAccessor taskElementDefsAccessor;
    private CustomFieldDefinitionAccessor partDefsAccessor;
    
    public CustomFieldDefinitionAccessors(Preference aPreference) {
        this.aPreference = aPreference;
        // The assignments inside the array initializer fill the named fields as the array is
        // built, so the getters and the lookup share the same instances. Each type code appears
        // once, so the order of the array never decides which accessor matches.
        this.accessors = new CustomFieldDefinitionAccessor[] {
                (assetDefsAccessor = new CustomFieldDefinitionAccessor.AssetAccessor(aPreference)),
                (clientDefsAccessor = new CustomFieldDefinitionAccessor.ClientAccessor(aPreference)),
                (departmentDefsAccessor = new CustomFieldDefinitionAccessor.DepartmentAccessor(aPreference)),
                (locationDefsAccessor = new CustomFieldDefinitionAccessor.LocationAccessor(aPreference)),
                (poDefsAccessor = new CustomFieldDefinitionAccessor.POAccessor(aPreference)),
                (taskElementDefsAccessor = new CustomFieldDefinitionAccessor.TaskElementAccessor(aPreference)),
                (ticketDefsAccessor = new CustomFieldDefinitionAccessor.TicketAccessor(aPreference)),
                (partDefsAccessor = new CustomFieldDefinitionAccessor.PartAccessor(aPreference))
                };
    }
    
    public CustomFieldDefinitionAccessor assetDefsAccessor() {
        return assetDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor clientDefsAccessor() {
        return clientDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor departmentDefsAccessor() {
        return departmentDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor locationDefsAccessor() {
        return locationDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor poDefsAccessor() {
        return poDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor taskElementDefsAccessor() {
        return taskElementDefsAccessor;
    }
    
    public CustomFieldDefinitionAccessor ticketDefsAccessor() {
        return ticketDefsAccessor;
    }

    public CustomFieldDefinitionAccessor partDefsAccessor() {
        return partDefsAccessor;
    }

    /**
     * A null or unknown code returns null. The match uses Integer.equals, so the Number must be an
     * Integer: a Long 4 finds nothing, while an Integer 4 finds the ticket accessor.
     */
    public CustomFieldDefinitionAccessor accessorForEntityType(Number entityType) {
        CustomFieldDefinitionAccessor foundAccessor = null;
        
        if (entityType != null) {
            for (CustomFieldDefinitionAccessor accessor : accessors) {
                if (accessor.entityType().equals(entityType)) {
                    foundAccessor = accessor;
                    break;
                }
            }
        }
        
        return foundAccessor;
    }
}
