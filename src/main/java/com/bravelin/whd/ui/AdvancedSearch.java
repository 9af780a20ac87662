/*
 * Asset search page that always keeps its result list visible. When clearFields is set, it resets
 * the search parameters once before rendering, then clears the flag so the reset does not repeat.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class AdvancedSearch extends AssetSearch {
    public Boolean clearFields;
    
    public AdvancedSearch(WOContext context) {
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
    
    public Integer assetTypeRowSpan() {
        // Two rows when the session uses departments, otherwise one.
        return ((Session)session()).useDepartments() ? new Integer(2) : new Integer(1);
    }
}
