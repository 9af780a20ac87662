/*
 * Ticket search page that keeps its result list visible and can clear the search parameters on
 * request before drawing.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class AdvancedTicketSearch extends TicketSearch {
    private Logger _logger = LoggerUtils.getLogger(AdvancedTicketSearch.class);
    public Boolean clearFields;
    
    public AdvancedTicketSearch(WOContext context) {
        super(context);
        
        // Make sure the list is visible.
        setListVisible(true);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Boolean.TRUE.equals treats a null flag as false. Setting it back to FALSE limits the
        // reset to a single render.
        if (Boolean.TRUE.equals(clearFields)) {
            super.resetSearchParameters();
            clearFields = Boolean.FALSE;
        }
        
        super.appendToResponse(aResponse, aContext);
    }
}
