package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/**
 * Column header for Client lists.
 */
public class ClientColumnHeader extends ColumnHeader {
	
    /**
     * All behaviour comes from ColumnHeader; this only passes the context.
     */
    public ClientColumnHeader(WOContext context) {
        super(context);
    }
}
