/*
 * Reuses TicketHeaderRow but returns false here, opting out of automatic binding synchronization.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileTicketDetailHeader extends TicketHeaderRow {

    public MobileTicketDetailHeader(WOContext context) {
        super(context);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
}
