/*
 * Builds invoice line items from a job ticket's parts, billable tech notes and shipping amount,
 * and sums lists of items into "Total" items. Each builder sets type, quantity, cost, discount and
 * the tax-free flag, then calls _completeLineItem, which derives the extension, per-provider
 * taxes, total and after-tax discount from those fields. The tax rate providers are read from the
 * ticket once per factory, and every taxes list built here follows their order, which
 * createTotalLineItemForLineItems relies on when it adds taxes by index. The ticket preference
 * decides whether discounts reduce the taxable amount.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class InvoiceLineItemFactory {
    private static Logger _logger = LoggerUtils.getLogger(InvoiceLineItemFactory.class);

    /**
     * Provider list fixed at construction; its order sets the index of each entry in every taxes
     * array this factory builds.
     */
    private NSArray _taxRateProviders;
    private JobTicket _ticket;

    public InvoiceLineItemFactory(JobTicket ticket) {
        super();
        _ticket = ticket;
        // Read once, so all items from one factory share the same providers in the same order.
        _taxRateProviders = _ticket.ticketTaxRatesInitializedIfEmpty();
    }

    public NSArray createNormalLineItems(NSDictionary<String, String> translationDict) {
        // The cast holds because createPartLineItems builds an NSMutableArray; part items come
        // first, then labor items.
        NSMutableArray lineItems = (NSMutableArray)createPartLineItems();
        lineItems.addObjectsFromArray(createLaborLineItems(translationDict));
        return lineItems;
    }

    public InvoiceLineItem createShippingLineItem() {
        // The ticket's shipping amount becomes a single quantity-one item.
        return _createShippingLineItem(_ticket.shipping());
    }

    public NSArray createPartLineItems() {
        NSMutableArray lineItems = new NSMutableArray();

        // One part item per ticket part, in the ticket's order.
        Enumeration objEnum = _ticket.parts().objectEnumerator();
        while (objEnum.hasMoreElements()) {
            JobTicketPart aTicketPart = (JobTicketPart) objEnum.nextElement();
            lineItems.addObject(_createPartLineItem(aTicketPart));
        }

        return lineItems;
    }

    public InvoiceLineItem createPartTotalLineItem() {
        // Part items are rebuilt from the ticket on each call rather than cached.
        return createTotalLineItemForLineItems(createPartLineItems());
    }

    public NSArray createLaborLineItems(NSDictionary<String, String> translationDict) {
        NSMutableArray lineItems = new NSMutableArray();

        // Only notes returned by techNotesWithBillingTime produce labor items.
        Enumeration objEnum = _ticket.techNotesWithBillingTime().objectEnumerator();
        while (objEnum.hasMoreElements()) {
            TechNote aTechNote = (TechNote) objEnum.nextElement();
            lineItems.addObject(createLaborLineItem(aTechNote, translationDict));
        }

        return lineItems;
    }

    //Note this will return labor totals.  If there are multiple tech's under the ticket, you'll lose the breakdown by tech.
    public InvoiceLineItem createLaborTotalLineItem(NSDictionary<String, String> translationDict) {
        return createTotalLineItemForLineItems(createLaborLineItems(translationDict));
    }

    private InvoiceLineItem _createPartLineItem(JobTicketPart ticketPart) {
        InvoiceLineItem lineItem = new InvoiceLineItem();
        // Type 3 makes taxForInvoiceLineItemAndTaxRateProvider consult applyToParts.
        lineItem.lineType = 3;
        // The integer count becomes the quantity; a count of 3 at a cost of 12.50 later gives an
        // extension of 37.50.
        lineItem.quantity = new BigDecimal(ticketPart.lineItemCount().intValue());
        lineItem.id = ticketPart.part().number();
        lineItem.description = ticketPart.part().partDescription();
        lineItem.cost = ticketPart.customerCost();
        lineItem.discount = ticketPart.discount();
        // A tax-free ticket overrides the part's own flag; otherwise the part's flag decides.
        lineItem.isTaxFree = _ticket.isTaxFreeBoolean() ? true : ticketPart.isTaxFreeBoolean();
		lineItem.isNormalLineItem = true;
        // Must run after every field is set, since extension, taxes and totals are computed from
        // them.
        _completeLineItem(lineItem);
        return lineItem;
    }

    public InvoiceLineItem createLaborLineItem(TechNote techNote, NSDictionary<String, String> translationDict) {
        InvoiceLineItem lineItem = new InvoiceLineItem();
        // Billing hours are the quantity that _completeLineItem multiplies by the rate value.
        lineItem.quantity = techNote.billingHours();

        //Should always have a billing rate to generate an invoice, but one may be missing.
        if (techNote != null && techNote.billingRate() != null) {
            // A rate whose isTravel equals 1 gives type 2, any other rate type 1, so tax follows
            // applyToTravel or applyToLabor.
            lineItem.lineType =  new Integer(1).equals(techNote.billingRate().isTravel()) ? 2 : 1;
            lineItem.id = techNote.billingRate().invoiceItemNumber(translationDict);
            lineItem.description = techNote.billingRate().rateName();
            lineItem.cost = techNote.billingRate().rateValue();
        } else {
            // Without a billing rate the item is labor with empty id and description and zero
            // cost, so its extension and taxes come out zero.
            lineItem.lineType = 1;
            lineItem.id = "";
            lineItem.description = "";
            lineItem.cost = new BigDecimal(0.0);
        }

        lineItem.discount = techNote.discount();
        // Labor items use only the ticket-level tax-free flag.
        lineItem.isTaxFree = _ticket.isTaxFreeBoolean();
		lineItem.isNormalLineItem = true;
        _completeLineItem(lineItem);
        _logger.debug("InvoiceLineItemFactory.createLaborLineItem(): " + lineItem);
        return lineItem;
    }

    /**
     * With quantity one the extension is the shipping amount rounded to two places; type 4 is
     * taxed under applyToShipping.
     */
    public InvoiceLineItem _createShippingLineItem(BigDecimal shipping) {
        InvoiceLineItem lineItem = new InvoiceLineItem();
        lineItem.lineType = 4;
        lineItem.quantity = new BigDecimal(1);
        lineItem.id = "";
        lineItem.description = "Shipping";
        lineItem.cost = shipping;
        lineItem.isTaxFree = _ticket.isTaxFreeBoolean();
		lineItem.isShippingLineItem = true;
        _completeLineItem(lineItem);
        return lineItem;
    }

    /**
     * Builds the "Total" item directly without _completeLineItem, so its extension, discount,
     * taxes and total are all sums computed here.
     */
    public InvoiceLineItem createTotalLineItemForLineItems(NSArray lineItems) {
        InvoiceLineItem lineItem = new InvoiceLineItem();
        lineItem.lineType = 4;
        lineItem.quantity = new BigDecimal(1);
        lineItem.id = "";
        lineItem.description = "Total";
        lineItem.cost = new BigDecimal(0.0);

        lineItem.isTotalLineItem = true;

        //Calculate our subtotals, then apply the taxes if necessary after.
        BigDecimal discountTotal = new BigDecimal(0.0);
        BigDecimal extensionTotal = new BigDecimal(0.0);
        BigDecimal effectiveAfterTaxDiscountTotal = new BigDecimal(0);

        //Lets add InvoiceTaxValues for every tax provider on the ticket.
        NSMutableArray taxes = new NSMutableArray();
        // One zero accumulator per provider, in the same order as each item's taxes list.
        Enumeration objEnum = _taxRateProviders.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            TaxRateProvider provider = (TaxRateProvider)objEnum.nextElement();
            taxes.addObject(new InvoiceTaxValue(provider, new BigDecimal(0.0)));
        }

        //Add up all the line items first
        objEnum = lineItems.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            InvoiceLineItem aLineItem = (InvoiceLineItem) objEnum.nextElement();
            extensionTotal = extensionTotal.add(aLineItem.extension);
            discountTotal = discountTotal.add(aLineItem.discount);
            effectiveAfterTaxDiscountTotal = effectiveAfterTaxDiscountTotal.add(aLineItem.effectiveAfterTaxDiscount);

            //Add each tax amount parallel to the ticket's taxrateproviders
            for(int i=0; i < _taxRateProviders.count(); i++) {
                InvoiceTaxValue lineItemInvoiceTaxValue = (InvoiceTaxValue) aLineItem.taxes.objectAtIndex(i);
                InvoiceTaxValue totalInvoiceTaxValue = (InvoiceTaxValue) taxes.objectAtIndex(i);
                totalInvoiceTaxValue.taxAmount = totalInvoiceTaxValue.taxAmount.add(lineItemInvoiceTaxValue.taxAmount);
            }
        }
        lineItem.extension = extensionTotal;
        lineItem.discount = discountTotal;
        lineItem.effectiveAfterTaxDiscount = effectiveAfterTaxDiscountTotal;
        lineItem.taxes = taxes;

        // Taxes already reflect the discount preference, so the total is a plain sum, e.g. 100 −
        // 10 + 7.20 = 97.20.
        BigDecimal total = extensionTotal.subtract(discountTotal).add(lineItem.taxTotal());
        _logger.debug("InvoiceLineItemFactory.createTotalLineItemForLineItems(): extensionTotal = " + extensionTotal + " taxTotal = " + lineItem.taxTotal() + " discountTotal = " + discountTotal + " total = " + total);

        lineItem.total = total;
        return lineItem;
    }


    private void _completeLineItem(InvoiceLineItem lineItem) {
        // The one-argument form never rounds totals or the after-tax discount.
        _completeLineItem(lineItem, false);
    }

    private void _completeLineItem(InvoiceLineItem lineItem, boolean performRounding) {
        // Extension is rounded half up to cents: 2.5 hours × 33.33 = 83.325 becomes 83.33.
        lineItem.extension = lineItem.quantity.multiply(lineItem.cost).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Taxes need the extension, so they are computed after it.
        lineItem.taxes = _taxesForInvoiceLineItem(lineItem);
        BigDecimal taxTotal = lineItem.taxTotal();
        if (_ticket.preference().applyDiscountsBeforeTaxBoolean()) {
            // Here each tax was computed on extension minus discount, so subtracting the discount
            // before adding tax keeps the total consistent.
            lineItem.total = lineItem.extension.subtract(lineItem.discount).add(taxTotal);
			if (performRounding) lineItem.total = lineItem.total.setScale(2, BigDecimal.ROUND_HALF_UP);

            // The discount is grossed up by the summed percent of the rates that tax this item. For
            // example, a discount of 10 with rates totalling 8 gives 10 × 1.08 = 10.80.
            lineItem.effectiveAfterTaxDiscount = lineItem.discount;
            Enumeration taxEnum = _taxRateProviders.objectEnumerator();
            while (taxEnum.hasMoreElements()) {
                TaxRateProvider taxRate = (TaxRateProvider)taxEnum.nextElement();
                // For each provider, tax on the full extension minus tax on the discounted amount
                // is the tax the discount saved; providers that do not apply contribute zero.
                lineItem.effectiveAfterTaxDiscount = lineItem.effectiveAfterTaxDiscount.add(taxForInvoiceLineItemAndTaxRateProvider(lineItem, taxRate, false)).subtract(taxForInvoiceLineItemAndTaxRateProvider(lineItem, taxRate, true));
            }
            // Unrounded unless performRounding is true.
            if (performRounding) lineItem.effectiveAfterTaxDiscount = lineItem.effectiveAfterTaxDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        else {
            // Taxes were computed on the full extension, so the discount only comes off at the
            // end.
            lineItem.total = lineItem.extension.add(taxTotal).subtract(lineItem.discount);
			if (performRounding) lineItem.total = lineItem.total.setScale(2, BigDecimal.ROUND_HALF_UP);

            // The discount did not lower any tax, so the after-tax discount equals it.
            lineItem.effectiveAfterTaxDiscount = lineItem.discount;
        }
    }

    private NSArray _taxesForInvoiceLineItem(InvoiceLineItem lineItem) {
        NSMutableArray taxes = new NSMutableArray();

        Enumeration objEnum = _taxRateProviders.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            TaxRateProvider taxRate = (TaxRateProvider)objEnum.nextElement();
            // The preference passed here must match the branch taken in _completeLineItem for
            // totals and taxes to agree.
            BigDecimal tax = taxForInvoiceLineItemAndTaxRateProvider(lineItem, taxRate, _ticket.preference().applyDiscountsBeforeTaxBoolean());
            taxes.addObject(new InvoiceTaxValue(taxRate, tax));
            _logger.debug("InvoiceLineItemFactory._taxesForInvoiceLineItem(): " + taxRate.name() + "=" + tax);
        }
        return taxes;
    }

    /**
     * Returns zero when cost is null, the item is tax-free, or the provider's handler does not
     * apply to the line type; otherwise rate percent times the taxable amount, e.g. rate 8,
     * extension 50, discount 5 before tax: 8 × 45 × 0.01 = 3.60.
     */
    public static BigDecimal taxForInvoiceLineItemAndTaxRateProvider(InvoiceLineItem lineItem, TaxRateProvider taxRate, boolean applyDiscountsBeforeTax) {
        BigDecimal tax = new BigDecimal(0.0);

        if (lineItem.cost != null && !lineItem.isTaxFree) {
            // Line types: 1 = labor, 2 = travel, 3 = part, 4 = shipping/misc
            if (((lineItem.lineType == 2) && taxRate.handler().applyToTravel()) ||
                ((lineItem.lineType == 1) && taxRate.handler().applyToLabor() ) ||
                ((lineItem.lineType == 3) && taxRate.handler().applyToParts() ) ||
                ((lineItem.lineType == 4) && taxRate.handler().applyToShipping() ) ) {

                BigDecimal taxable = lineItem.extension;
                if (applyDiscountsBeforeTax) taxable = taxable.subtract(lineItem.discount);
                // The rate is a percent, hence the 0.01 factor; the result is not rounded.
                tax = taxRate.rate().multiply(taxable).multiply(new BigDecimal("0.01"));
            }
        }
        return tax;
    }

}
