/*
 * Produces the DOA parts summary as a downloadable tab-separated file.
 * BillingReportTable.makeDoaPartsSpreadsheet fills in the generator, items and title before this
 * page renders.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.TSVResponseSetter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class DOAPartsSummaryPlugInTSV extends MDSPlugInComponent {
    
    public NSArray doaPartSummaryItems;
    public String title;

    public BillingReportGenerator generator;
    
    // REPEAT ITERATOR
    public BillingReportGenerator.PartSummaryItem aPartSummaryItem;
    
    public DOAPartsSummaryPlugInTSV(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The template is rendered first, then the filled response is passed to TSVResponseSetter
        // with the file name WHD_DOAParts.tsv.
        super.appendToResponse(aResponse, aContext);
        TSVResponseSetter tsvResponseSetter = new TSVResponseSetter("WHD_DOAParts.tsv");
        tsvResponseSetter.setResponse(aResponse, aContext);
    }
    
    // HELPER
    public Preference aPreference() { 
        // generator must be set before this is called, because it is dereferenced without a null
        // check.
        return generator.ticketReport().report().subscriber().preference();
    }


}
