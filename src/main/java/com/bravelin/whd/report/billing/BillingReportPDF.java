package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * The PDF (XSL-FO) form of a billing report, placed by PdfReportContainer as its body. Its table
 * is BillingReportTablePDF, which uses long category item labels.
 */
public class BillingReportPDF extends BillingReportComponent {

	protected static Logger _logger = LoggerUtils.getLogger(BillingReportPDF.class);

	public BillingReportPDF(Report report, HelpdeskUser currentUser, WOContext context) {
		super(report, currentUser, context);
	}
}
