/*
 * Billing-flavoured ticket report that adds no behaviour of its own: it passes the report, current
 * user and translation dictionary straight to the TicketReport constructor.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ticket.TicketReport;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class BillingReport extends TicketReport {
	private static Logger _logger = LoggerUtils.getLogger( BillingReport.class );
	
	public BillingReport( Report report , HelpdeskUser currentUser, NSDictionary<String, String> translationDict ) {
		super( report , currentUser , translationDict );
	}

}
