package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class InvoiceLineItem
{
    private static Logger _logger = LoggerUtils.getLogger(InvoiceLineItem.class);

    public static final int LABOR = 1;
    public static final int TRAVEL = 2;
    public static final int PART = 3;
    public static final int SHIPPING = 4;
    /**
     * Total lines share lineType 4 with shipping, so use isTotalLineItem or isShippingLineItem to
     * tell them apart.
     */
    public static final int TOTAL = SHIPPING;
    
    
    public BigDecimal quantity = new BigDecimal(0);           // Qty worked, things added etc.
    public String id = "";                                    // Any user ordering id string.
    public String description = "";                           // Description text, reason it was purchased etc.
    public BigDecimal cost = new BigDecimal(0);               // Cost applied, per unit.
    public BigDecimal extension = new BigDecimal(0);          // Total pre-tax charge for the item, including quantity.
    public BigDecimal discount = new BigDecimal(0);           // Discount for this item.
    public BigDecimal effectiveAfterTaxDiscount = new BigDecimal(0);  // After tax discount only for this total line item.
    public NSArray taxes = new NSArray();          // InvoiceTaxValue objects.
    public BigDecimal total = new BigDecimal(0);              // Final, after-tax charge for the item, including quantity, and after any extended discount.
    public int lineType = 0;                                  // One of LABOR, TRAVEL, PART or SHIPPING. 
    public boolean isShippingLineItem = false;                // Flag used to indicate line item should be drawn specially in view.
    public boolean isTotalLineItem = false;                   // Flag used to indicate line item should be drawn specially in view.
    public boolean isNormalLineItem = false;                  // Flag used to indicate line item should be drawn normally in view.
    public boolean isTaxFree = false;                         // Flag to indicate the item is tax free.
    
    
    /**
     * Replaces a null quantity with zero on the item itself. It then converts the quantity at 60
     * per unit to whole minutes, rounding half to even: 1.25 gives 75, 0.125 gives 8 (from 7.5),
     * and 0.175 gives 10 (from 10.5).
     */
    public Number quantityAsMinutes() {
        if (quantity == null) {
            quantity = new BigDecimal(0);
        }
        BigDecimal minutes = quantity.multiply(new BigDecimal(60)).setScale(0, BigDecimal.ROUND_HALF_EVEN);
        return new Long(minutes.longValue());
    }
    
    public boolean hasDiscount() {
        // compareTo ignores scale, so 0.00 counts as no discount, just like 0.
        return (discount != null && discount.compareTo(new BigDecimal(0.0D)) != 0); 
    }
    
    /** Overrides */
    
    @Override
    public String toString() {
        return
            "Line Item [" + lineType + "]: " +
            "{qty: " + quantity + " + (minutes: " + quantityAsMinutes() + ") " +
            "id: " + id +
            " desc: " + description + " cost: " + cost + " ext: " + extension +
            " disc: " + discount + " effAfterTaxDisc: " + effectiveAfterTaxDiscount +
            " taxes: " + taxes + " total: " + total + " isTaxFree: " + isTaxFree +
            "}";
    }

    /** Accessors */
    
    public BigDecimal taxTotal() {
        // A null taxes array counts as zero.
        return (taxes == null) ? new BigDecimal(0) : (BigDecimal)taxes.valueForKeyPath("@sum.taxAmount");
    }
    
    public BigDecimal taxRateTotal() {
        return (taxes == null) ? new BigDecimal(0) : (BigDecimal)taxes.valueForKeyPath("@sum.taxRateProvider.rate");
    }
    

    /** Factory methods. */
    
    public static InvoiceLineItem createEmptyLineItem() {
        return new InvoiceLineItem();
    }
    
    /**
     * Returns a new total line and leaves both operands unchanged. Every BigDecimal field and the
     * taxes array must be non-null on both items. The result is tax-free only if both items are.
     */
    public InvoiceLineItem add(InvoiceLineItem aLineItem) {
        InvoiceLineItem newItem = new InvoiceLineItem();
        
        newItem.quantity = quantity.add(aLineItem.quantity);
        newItem.description = "";
        newItem.id = "";
        newItem.cost = cost.add(aLineItem.cost);
        newItem.extension = extension.add(aLineItem.extension);
        newItem.discount = discount.add(aLineItem.discount);
        newItem.effectiveAfterTaxDiscount = effectiveAfterTaxDiscount.add(aLineItem.effectiveAfterTaxDiscount);
        newItem.total = total.add(aLineItem.total);
        newItem.lineType = TOTAL;
        newItem.isTotalLineItem = true;
        newItem.isTaxFree = isTaxFree && aLineItem.isTaxFree;
                
        // The result has exactly one tax entry per entry of this item, in this item's order, so
        // a.add(b) and b.add(a) can differ in their taxes.
        NSMutableArray taxes = new NSMutableArray();
        Enumeration objEnum = this.taxes.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            InvoiceTaxValue aTaxValue = (InvoiceTaxValue)objEnum.nextElement();
            // The clone is what receives the added amount, so this item's own tax values stay
            // unchanged.
            InvoiceTaxValue sumTaxValue = (InvoiceTaxValue)aTaxValue.clone();
            Enumeration aLineItemTaxEnum = aLineItem.taxes.objectEnumerator();
            while (aLineItemTaxEnum.hasMoreElements()) {
                InvoiceTaxValue aLineItemTaxValue = (InvoiceTaxValue)aLineItemTaxEnum.nextElement();
                boolean matches = false;
                // An entry of aLineItem matches when it has the same rate provider, or when it is
                // a TicketTaxRate whose taxRateSource is this entry's provider.
                if (MDSUtils.eoEqualsEo((EOEnterpriseObject)aTaxValue.taxRateProvider, 
                                          (EOEnterpriseObject)aLineItemTaxValue.taxRateProvider))
                {   matches = true;
                } else if ((aLineItemTaxValue.taxRateProvider instanceof TicketTaxRate)
                            && (MDSUtils.eoEqualsEo((EOEnterpriseObject)aTaxValue.taxRateProvider,
                                                      ((TicketTaxRate)aLineItemTaxValue.taxRateProvider)
                                                      .taxRateSource())))
                {   matches = true;
                }
                if (matches) {
                    sumTaxValue.taxAmount = sumTaxValue.taxAmount.add(aLineItemTaxValue.taxAmount);
                    // Only the first matching entry of aLineItem is added to each of this item's
                    // taxes.
                    break;
                }
            }
            taxes.addObject(sumTaxValue);
        }
        newItem.taxes = taxes;
        
        return newItem;
    }
    
}
