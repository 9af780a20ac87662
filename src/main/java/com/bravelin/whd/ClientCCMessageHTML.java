/*
 * HTML client CC message that logs its creation and uses ClientCCMessage's static rule to decide
 * whether the recipient may edit.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class ClientCCMessageHTML extends TicketUpdateClientMessageHTML 
{
    public ClientCCMessageHTML(WOContext context) 
    {
        super(context);
        _logger.info("Creating Client CC Message . . .");
    }
    
    public boolean recipientCanEditTicket()
    {
        return ClientCCMessage.recipientCanEditTicket(recipientHelpdeskUser(), aJobTicket);
    }

}
