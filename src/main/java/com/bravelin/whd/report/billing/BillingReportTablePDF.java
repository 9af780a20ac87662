/*
 * PDF variant of the billing report table that adds a header column span and a fixed shading
 * colour for the print layout.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class BillingReportTablePDF extends BillingReportTable {

    private static Logger _logger = LoggerUtils.getLogger(BillingReportTablePDF.class);
    private static final String _SHADED_COLOR = "#e9e9e9";
    private static final String _UNSHADED_COLOR = "#fff";
 
    public BillingReportTablePDF(WOContext context) {
        super(context);
    }
    
    public int titleHeaderColSpan() {
        /* 10 fixed columns plus one column per current tax rate. */
        return 10 + generator().currentTaxRates().count();
    }
    
    /**
     * The same shaded colour is returned on every call, whatever the row.
     */
    public String shadingColor() { return _SHADED_COLOR; }
     
    protected boolean useLongCategoryItemLabels() {
        return true;
    }
}
