/*
 * Ticket permission whose required-field check forwards to the parent's four-argument validation.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSDictionary;

public class TicketPermission extends Permission {
    
    @Override
    public void validateRequiredFields(HelpdeskUser currentUser, EOEnterpriseObject aJobTicket, NSDictionary translationDict) throws Permission.RequiredAttributeNotProvidedException {
        
        // The second argument is null, and the ticket goes in the third position.
        super.validateRequiredFields(currentUser, null, aJobTicket, translationDict);    
    }
    
}
