package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class AdvancedClientSearch extends ClientSearch {
    public Boolean clearFields;
    
    /**
     * Public constructor
     * @param context The context to use
     */
    public AdvancedClientSearch(WOContext context) {
        super(context);

        // Make sure the list is visible.
        setListVisible(true);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (Boolean.TRUE.equals(clearFields)) {
            super.resetSearchParameters();
            clearFields = Boolean.FALSE;
        }
        
        super.appendToResponse(aResponse, aContext);
    }
}
