package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

/**
 * Client CC message whose link may offer editing only to recipients who pass
 * recipientCanEditTicket.
 */
public class ClientCCMessage extends TicketUpdateClientMessage 
{

    public ClientCCMessage(WOContext context) 
    {
        super(context);
    }

    public boolean recipientCanEditTicket()
    {
        return recipientCanEditTicket(recipientHelpdeskUser(), aJobTicket);
    }
    
    /**
     * Checks run from broadest to narrowest. Any user who is not a Tech is cast to Client, so
     * other HelpdeskUser types must not reach this point.
     */
    public static boolean recipientCanEditTicket(HelpdeskUser user, JobTicket ticket)
    {
        // if we don't have a user or a ticket then we can't edit it
        if (user == null || ticket == null)
        {
            return false;
        }        
        
        // user is instance of tech 
        if (user instanceof Tech)
        {
            return true;
        }
        
        // user is client contact for ticket
        Client recipient = (Client)user;
        if (MDSUtils.eoEqualsEo(ticket.clientReporter(), recipient))
        {
            return true;
        }
        
        // user is client contact for ticket location with edit permission
        NSArray<Location> adminContactLocations = recipient.adminContactLocationsWithPermissionEnabled("adminTicketEdit");
        // A null list is treated as having no permission, the same as an empty one.
        if (adminContactLocations != null && MDSUtils.eoArrayContainsEo(adminContactLocations, ticket.location())) 
        {   
            return true;
        }
        
        // user is client contact for ticket department with edit permission
        NSArray<Department> adminContactDepartments = recipient.adminContactDepartmentsWithPermissionEnabled("adminTicketEdit");
        if (adminContactDepartments != null && MDSUtils.eoArrayContainsEo(adminContactDepartments, ticket.department()))
        {
            return true;
        }
        
        return false;
    }    
}
