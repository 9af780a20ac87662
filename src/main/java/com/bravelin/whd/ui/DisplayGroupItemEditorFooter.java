package com.bravelin.whd.ui;

import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSKeyValueCoding;

public class DisplayGroupItemEditorFooter
extends WOComponent {
	
    
    public DisplayGroupItemEditorFooter (WOContext context) {
    	super (context);
    }
    
    
    public boolean synchronizesVariablesWithBindings () {
    	return false;
    }
    
    
    public WOComponent saveAction () {
    	WOComponent result = null;
    
    	// look for a direct binding to the save action
    	if (this.hasBinding ("saveAction")) {
    		result = (WOComponent)this.valueForBinding ("saveAction");
    	}
    
    	// otherwise, get it from the parent's handler
    	else {
    		result = (WOComponent)this.parent ().valueForKeyPath ("displayGroupItemHandler.save");
    	}
    
    	// return the result
    	return result;
    }
    
    
    public WOComponent cancelAction () {
    	WOComponent result = null;
    
    	// determine whether or not the selected object is new
    	boolean isNew = false;
    	try {
    		isNew = Boolean.TRUE.equals (this.parent ().valueForKeyPath ("displayGroupItemHandler.selectedObject.isNew"));
    	}
    	catch (NSKeyValueCoding.UnknownKeyException e) {
    		// do nothing; the key was not found
    	}
    
    	// now query the handler
    	DisplayGroupItemHandler handler = (DisplayGroupItemHandler) this.parent ().valueForKeyPath ("displayGroupItemHandler");
    
    	result = handler.cancel (isNew);
    
    	// return the result
    	return result;
    }
    
}
