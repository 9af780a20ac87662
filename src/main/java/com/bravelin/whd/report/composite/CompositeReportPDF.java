/*
 * Subclass used by the composite engine's foComponent. It adds only its own logger, so it collects
 * and renders sub-reports exactly like CompositeReportComponent.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class CompositeReportPDF extends CompositeReportComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(CompositeReportPDF.class);
	
	public CompositeReportPDF(Report report, HelpdeskUser currentUser, WOContext context) {
		super(report, currentUser, context);
	}
}
