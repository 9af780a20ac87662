/*
 * Custom field tied to the ticket entity type through _entityType.
 */
package com.bravelin.whd;

public class TicketCustomField extends CustomField {
    
    @Override
    protected Integer _entityType() {
        return CustomFieldDefinitionAccessor.TICKET_TYPE;
    }
    
}
