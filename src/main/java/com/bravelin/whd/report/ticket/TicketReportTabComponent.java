/*
 * Builds the TicketReport for a report tab from the tab's report, the session's current tech and
 * the translations, and creates it only when first asked for. Each render discards the cached
 * report, so the next access builds a fresh one. Saving validates the report's categories before
 * passing the save to the superclass.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportTabComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class TicketReportTabComponent extends ReportTabComponent {
    
        /** The ticket report */
    private TicketReport _ticketReport;
    
    public TicketReport ticketReport() {
        if (_ticketReport == null) {
            _ticketReport = new TicketReport(report(), ((Session) session()).currentTech(), translationDict());
         }
         
         return _ticketReport;
    }
    
    public TicketReportTabComponent(WOContext aContext) {
        super(aContext);
    }
    

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_logger.debug("TicketReportTabComponent.appendToResponse(): Component name = " + name());
    	_ticketReport = null;
    	super.appendToResponse(aResponse, aContext);
    }
    
    public WOComponent saveAction() {
        ticketReport().validateCategories();
        
        return super.saveAction();
    }
}
