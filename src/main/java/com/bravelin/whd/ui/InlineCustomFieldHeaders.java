/*
 * Defines a custom-field header list component whose only own behavior is naming three recognized
 * type strings; everything else comes from its abstract parent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class InlineCustomFieldHeaders extends AbstractCustomFieldHeaderListComponent {
    
    /* STATIC MEMBERS */
    
    /** The logger */
    protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldHeaders.class);
    
    /* ABSTRACT METHOD OVERRIDES */
    @Override
    protected String[] recognizedTypes() {
        // A fresh array is built on each call, so a caller changing it cannot affect later calls.
        return new String[] {
            "pdfTableDeclaration",
            "pdfHeader",
            "tsvHeader"
        };
    }

    /**
     * Hands the context to the parent constructor and sets no state of its own.
     */
    public InlineCustomFieldHeaders(WOContext context) {
        super(context);
    }
}
