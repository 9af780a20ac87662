/*
 * Reuses TicketLocationRoomDepartment unchanged; the constructor only passes the component context
 * upward.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileTicketLocationRoomDepartment extends TicketLocationRoomDepartment {

    public MobileTicketLocationRoomDepartment(WOContext context) {
        super(context);
    }
}
