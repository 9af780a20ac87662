/*
 * Renders the same ticket-update client message as its superclass, but reports itself as HTML.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class SimpleTicketUpdateClientMessageHTML extends SimpleTicketUpdateClientMessage
{
    public SimpleTicketUpdateClientMessageHTML(WOContext context) {
        super(context);
    }

    public boolean isHtmlMessage() {
        return true;
    }

    protected boolean usePlainHtml() {
        return false;
    }
}
