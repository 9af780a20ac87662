/*
 * A page component that only turns off automatic binding synchronization; it keeps no state and
 * defines no actions of its own.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class DisplayGroupItemEditorHeader
extends WOComponent {
    
    
    public DisplayGroupItemEditorHeader (WOContext context) {
    	super (context);
    }
    
    
    // Disables synchronization ...
    public boolean synchronizesVariablesWithBindings () {
    	return false;
    }
    
    
}
