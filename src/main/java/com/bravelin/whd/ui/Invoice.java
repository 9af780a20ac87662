/*
 * Renders job tickets as a PDF invoice component. The constructor fixes the current date in the
 * session user's time zone and prepares the billing logo path before any rendering. During
 * rendering, repetitions set aJobTicket and the other public fields, and the per-ticket methods
 * read aJobTicket to build invoice data, size the line-item table, pick the invoice address and
 * find the last ticket in ticketDG.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.InvoiceData;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.TechNote;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Invoice extends FOComponent {
    
    // Class variables
    protected static Logger _logger = LoggerUtils.getLogger(Invoice.class);
    
    // Repetitions
    public JobTicket aJobTicket;
    public JobTicketPart aJobTicketPart;
    public boolean usePersonalAddress;
    public String currentDate;
    public TechNote aTechNote;
    public Asset aAsset;
    public WODisplayGroup ticketDG;
    public String logoPath;
    public InvoiceLineItem anInvoiceLineItem;
    public InvoiceTaxValue anInvoiceTaxValue;
    public TaxRateProvider aTaxRateProvider;
    
    // Invoice data
    private InvoiceData _invoiceData;
    
    // Constructors
    public Invoice(WOContext context)  {
        super(context, AppProperties.fontsFolder());
        setContentType("application/pdf");       
        // The timestamp is formatted once, at construction, with the current user's own time zone
        // formatter.
        this.currentDate = ((Session)session()).currentUser().timeZoneProvider().dateFormatter().format(new NSTimestamp());
        generateLogoPath();
    }
    
    // new accessor
    public WODisplayGroup ticketDG() {return ticketDG;}
    public void setTicketDG(WODisplayGroup newTicketDG) {ticketDG = newTicketDG;}
    
    // Writes the billing logo to a temporary file and points logoPath at it
    public void generateLogoPath() {
        // This placeholder path stays when there is no billing logo or its image data is empty.
        logoPath = "/helpdesk/invisible.gif";
        if (((Session)session()).aPreference().billingLogo() != null) {
            if (((Session)session()).aPreference().billingLogo().imageData().length() > 0) {
                NSData logoImage = ((Session)session()).aPreference().billingLogo().imageData();
                // The file name is keyed only by subscriber id, so each invoice for the same
                // subscriber rewrites the same temporary file.
                File aFile = new File(System.getProperty("java.io.tmpdir"), ".whd_billing_logo_"+((Session)session()).subscriber().id());
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(aFile.getAbsolutePath());
                    try {
                        logoImage.writeToStream(fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (IOException exception) {
                   _logger.error("IO Exception writing file");
                }
                logoPath = aFile.getAbsolutePath();
            }
        }
    }
    
    public InvoiceData invoiceData() {
        
        NSMutableDictionary<String, String> translationDict = null;
        
        try {
            // If the session cannot supply a translation dictionary, the exception is swallowed
            // and null is passed on.
            translationDict = ((Session)session()).translationDict();
        } catch (Exception e) {}
        
        // No result is cached, so each call builds fresh data from the current aJobTicket.
        return InvoiceData.createInvoiceDataForTicket(aJobTicket, translationDict);
        
    }
    
    public int lineItemColumnCount() {
        // There are six base columns, or seven with item discounts, plus one per tax rate
        // provider; for example, discounts and two providers give 9, and
        // lineItemColumnsExceptTotalCount() then gives 8.
        int lineItemColumnCount = (invoiceData().hasItemDiscounts()) ? 7 : 6;
        lineItemColumnCount += invoiceData().taxRateProviders().count();
        return lineItemColumnCount;
    }
    
    public int lineItemColumnsExceptTotalCount() {
        return lineItemColumnCount() - 1;
    }
    
    public boolean usePersonalAddress() {
        // With no reporter this gives false. A reporter with an address gives true unless the
        // ticket has a location or department and invoiceContactPref equals 1. A reporter without
        // an address gives true only when the ticket has neither a location nor a department.
        if (aJobTicket.clientReporter() != null) {
            if (aJobTicket.clientReporter().address() != null) {
                if (aJobTicket.location() != null || aJobTicket.department() != null) {
                    if (! new Integer(1).equals(((Session)session()).aPreference().invoiceContactPref())) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                if (aJobTicket.location() != null || aJobTicket.department() != null) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }
    
    public void setAJobTicketPart(JobTicketPart newAJobTicketPart) {
        aJobTicketPart = newAJobTicketPart;
    }
    
    public boolean hasModelOnly() {
        // This is true when a model is set but no assets are listed, whether the list is null or
        // empty.
        return (aJobTicket.model() != null && (aJobTicket.assets() == null || aJobTicket.assets().count() == 0));
    }
    
    public boolean isLastTicket() {
        // ticketDG and aJobTicket must both be set, and the check uses equals against the last
        // displayed object.
        return ticketDG().displayedObjects().lastObject().equals(aJobTicket);
    }

}
