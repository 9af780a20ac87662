/*
 * Report engine for composite reports: chartComponent returns a CompositeReportComponent and
 * foComponent a CompositeReportPDF, each built from this engine's report and current user with the
 * caller's context.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.report.AbstractReportEngine;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class CompositeReportEngine extends AbstractReportEngine {
    private static final Logger _logger = LoggerUtils.getLogger(CompositeReportEngine.class);
    
    // -------------------------------- //
    // ReportEngine Implementation //
    // -------------------------------- //
    
    public WOComponent chartComponent(WOContext context) {
        return new CompositeReportComponent(report(), currentUser(), context);
    }

    public WOComponent foComponent(WOContext context) {
        return new CompositeReportPDF(report(), currentUser(), context);
    }
}
