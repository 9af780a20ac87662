/*
 * Renders a ticket report for PDF output. The constructor switches charts to SVG, and
 * chartSvgString returns the chart image's bytes as text for embedding, logging the markup at
 * debug level. Long category item labels are always used.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketReportPDF extends TicketReportComponent {

    protected static Logger _logger = LoggerUtils.getLogger(TicketReportPDF.class);

    public TicketReportPDF(Report report, HelpdeskUser currentUser, WOContext context) {
        super(report, currentUser, context);
        
        setUseSvgForCharts(true);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
   public String chartSvgString() {
       // The bytes are decoded with the platform default charset.
       String svgData = new String(anImage.bytes());
       if (_logger.isDebugEnabled()) {
           _logger.debug("chartSvgData = \n" + svgData);
       }
       return svgData;
   }
   
   protected boolean useLongCategoryItemLabels() {
       return true;
   }
   
} // End ~/report/ticket/TicketReportPDF.java
