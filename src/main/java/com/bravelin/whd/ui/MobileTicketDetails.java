/*
 * Reuses TicketDetailsTab unchanged; the constructor only forwards the context.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileTicketDetails extends TicketDetailsTab {

    public MobileTicketDetails(WOContext context) {
        super(context);
    }
}
