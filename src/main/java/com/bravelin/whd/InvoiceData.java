/*
 * Assembles the figures an invoice view needs from one JobTicket: tax rate providers, normal line
 * items, a shipping line, a total line summed over both, and a grand total after the ticket's
 * post-tax discount. Instances come from createInvoiceDataForTicket, which fills every field. The
 * protected empty constructor leaves them null, and the discount checks need the total line item
 * to be set.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;

public class InvoiceData
{
    private NSArray _allInvoiceLineItems;
    private NSArray _normalLineItems;
    private InvoiceLineItem _shippingLineItem;
    private InvoiceLineItem _totalLineItem;
    private BigDecimal _shippingWithTax;
    private BigDecimal _postTaxDiscount;
    private BigDecimal _grandTotal;
    private NSArray _ticketParts;
    private NSArray _techNotes;
    private NSArray _taxRateProviders;
    
    
    /** Accessors */
    
    public NSArray allInvoiceLineItems() { 
        return _allInvoiceLineItems; 
    }
    
    public NSArray normalLineItems() {
        return _normalLineItems; 
    } 
    
    public InvoiceLineItem shippingLineItem() {
        return _shippingLineItem; 
    }
    
    public InvoiceLineItem totalLineItem() {
        return _totalLineItem; 
    }
    
    public BigDecimal shippingWithTax() { 
        return _shippingWithTax; 
    }
    
    public BigDecimal postTaxDiscount() {
        return _postTaxDiscount; 
    }
    
    public BigDecimal grandTotal() {
        return _grandTotal; 
    }
    
    public NSArray ticketParts() { 
        return _ticketParts; 
    }
    
    public NSArray techNotes() {
        return _techNotes; 
    }
    
    public NSArray taxRateProviders() { 
        return _taxRateProviders; 
    }
    
    public boolean hasItemDiscounts() {
        return !MDSUtils.isZeroOrNull(_totalLineItem.discount);
    }
    
    public boolean hasPostTaxDiscount() {
        return !MDSUtils.isZeroOrNull(_postTaxDiscount);
    }
    
    
    /** Factory methods. */
    
    protected InvoiceData() {
    }
    
    public static InvoiceData createInvoiceDataForTicket(JobTicket aTicket, NSDictionary<String, String> translationDict) {
        InvoiceData invoiceData = new InvoiceData();
        
        invoiceData._taxRateProviders = aTicket.ticketTaxRatesInitializedIfEmpty();
        InvoiceLineItemFactory lineItemFactory = new InvoiceLineItemFactory(aTicket);

        invoiceData._normalLineItems = lineItemFactory.createNormalLineItems(translationDict);
        invoiceData._shippingLineItem = lineItemFactory.createShippingLineItem();
        // The shipping line's after-tax total doubles as the shipping-with-tax figure.
        invoiceData._shippingWithTax = invoiceData._shippingLineItem.total;
        
        NSMutableArray lineItemsForTotal = new NSMutableArray(); 
        lineItemsForTotal.addObjectsFromArray(invoiceData._normalLineItems);
        // Shipping always goes into the total, even when it is zero.
        lineItemsForTotal.addObject(invoiceData._shippingLineItem);
        
        invoiceData._totalLineItem = lineItemFactory.createTotalLineItemForLineItems(lineItemsForTotal);
        
        NSMutableArray allLineItems = new NSMutableArray();
        allLineItems.addObjectsFromArray(invoiceData._normalLineItems);
        // Zero or null shipping is left out of the displayed list even though it was fed into the
        // total above; the total line always comes last.
        if (!MDSUtils.isZeroOrNull(invoiceData._shippingLineItem.total)) {
            allLineItems.addObject(invoiceData._shippingLineItem);
        }
        allLineItems.addObject(invoiceData._totalLineItem);
        invoiceData._allInvoiceLineItems = allLineItems;
        
        invoiceData._postTaxDiscount = aTicket.discount();
        // The post-tax discount comes off after all taxes, e.g. a total line of 110.00 and a
        // ticket discount of 10.00 give a grand total of 100.00.
        invoiceData._grandTotal = invoiceData._totalLineItem.total.subtract(invoiceData._postTaxDiscount);
                
        return invoiceData;
    }
        
}
