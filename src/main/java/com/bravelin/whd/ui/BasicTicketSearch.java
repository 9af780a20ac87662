/*
 * Ticket search page component that starts with its result list visible. It clears its criteria
 * before rendering whenever the clearFields binding asks for it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * Basic ticket search UI component.
 */

public class BasicTicketSearch extends TicketSearch {
    private static Logger _logger = LoggerUtils.getLogger(BasicTicketSearch.class);

    public Boolean clearFields;

    public BasicTicketSearch(WOContext context) {
        super(context);
        setListVisible(true);
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _logger.debug("BasicTicketSearch.appendToResponse(): clearFields = " + clearFields);

        // Clears only when the flag is TRUE, then sets it to FALSE so later renders keep the
        // entered criteria.
        if (Boolean.TRUE.equals(clearFields)) {
            super.resetSearchParameters();
            clearFields = Boolean.FALSE;
        }

        super.appendToResponse(aResponse, aContext);
    }

    public int dateRowSpan() {
        return ((Session) session()).useCompanies() ? 2 : 1;
    }


}
