/*
 * Renders billing report items as a tab-separated file download. The public fields carry the
 * generator, item list, headings and loop values. aPreference() and minutesFormatter() both reach
 * the subscriber preference through generator, so generator must be set before either is called.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.MDSMinutesFormatter;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.util.TSVResponseSetter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class BillingReportPlugInTSV extends MDSPlugInComponent {
	
    public BillingReportGenerator generator;
    public NSArray billingReportItems;
    public String groupHeadingString, title;
    public TaxRateProvider aTaxRate;
    public InvoiceTaxValue anInvoiceTaxValue;
    public BillingReportGenerator.BillingReportItem aBillingReportItem;
    
    private MDSMinutesFormatter _minutesFormatter;
	
	public BillingReportPlugInTSV( WOContext context ) {
		super( context );
	}

    // ---------------------------------------------------------------------------
    /**
     * On each response loop, force the minutesFormatter instance
     * variable to rebuild itself, then mark the response as a TSV download.
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    	// Reset before rendering so the formatter is rebuilt on first use in this response.
    	_minutesFormatter = null;
    	super.appendToResponse( aResponse, aContext );
    	// Set the response
    	TSVResponseSetter tsvResponseSetter = new TSVResponseSetter( "WHD_Billing.tsv" );
    	// Applied after super has written the body, naming the file WHD_Billing.tsv.
    	tsvResponseSetter.setResponse( aResponse, aContext );
	}

	public Preference aPreference() {
		return( generator.ticketReport().report().subscriber().preference() );
	}
	
    /**
     * For specifying times in days/hrs/min/etc.
     */
    public MDSMinutesFormatter minutesFormatter() {
        if ( _minutesFormatter == null ) {
            // Built with the default business zone's minutes in a work day, and kept until the
            // next response resets it.
            _minutesFormatter = new MDSMinutesFormatter( generator.ticketReport().report().subscriber().preference().defaultBusinessZone().minutesInWorkDay() );
        }
        return( _minutesFormatter );
    }

}
