/*
 * Component with no fields of its own, built only from its context.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class TicketNewLocation extends WOComponent {

    // Constructor
    public TicketNewLocation(WOContext context) {
        super(context);
    }

    // Bindings
    
    public boolean synchronizesVariablesWithBindings() {
		// False opts this component out of automatic binding synchronization.
		return false;
	}

}
