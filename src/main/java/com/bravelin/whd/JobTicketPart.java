/*
 * Wraps a stored record for a part used on a job ticket and exposes typed getters and setters over
 * keyed values read through storedValueForKey. Several numeric getters substitute a default when
 * the stored value is missing. On top of these, it derives invoice figures: a billable count
 * (items minus DOA), per-unit markup and tax from percentage rates, and per-line extensions that
 * multiply a per-unit amount by that count. Tax comes out as zero whenever the linked job ticket's
 * isTaxFree is an Integer equal to 1.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

import java.math.BigDecimal;

public class JobTicketPart extends MDSGenericRecord {
    public boolean isTaxFreeBoolean() {
        // Integer.equals matches only an Integer holding 1, so a Long 1 here reads as false; a
        // missing value defaults to 0 and reads as false.
        return new Integer(1).equals(isTaxFree());
    }
    
    public Number isTaxFree() {
        return (Number)storedValueForKey("isTaxFree") == null ? new Integer(0) : (Number)storedValueForKey("isTaxFree");
    }
    
    public void setIsTaxFree(Number value) {
        takeStoredValueForKey(value, "isTaxFree");
    }
    
    public BigDecimal discount() {
        return (BigDecimal)storedValueForKey("discount") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("discount");
    }
    
    public void setDiscount(BigDecimal value) {
        takeStoredValueForKey(value, "discount");
    }
    
    public boolean hasDiscount() {
        // compareTo ignores scale, so a stored 0.00 counts as no discount.
        return discount().compareTo(new BigDecimal(0)) != 0;
    }
    
    public NSTimestamp addDate() {
        return (NSTimestamp)storedValueForKey("addDate");
    }
    
    public void setAddDate(NSTimestamp value) {
        takeStoredValueForKey(value, "addDate");
    }
    
    public BigDecimal ourCost() {
        return (BigDecimal)storedValueForKey("ourCost");
    }
    
    public void setOurCost(BigDecimal value) {
        takeStoredValueForKey(value, "ourCost");
    }
    
    public BigDecimal customerCost() {
        return (BigDecimal)storedValueForKey("customerCost") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("customerCost");
    }
    
    public void setCustomerCost(BigDecimal value) {
        takeStoredValueForKey(value, "customerCost");
    }
    
    public Tech tech() {
        return (Tech)storedValueForKey("tech");
    }
    
    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
    
    public Part part() {
        return (Part)storedValueForKey("part");
    }
    
    public void setPart(Part value) {
        takeStoredValueForKey(value, "part");
    }
    
    public JobTicket jobTicket() {
        return (JobTicket)storedValueForKey("jobTicket");
    }
    
    public void setJobTicket(JobTicket value) {
        takeStoredValueForKey(value, "jobTicket");
    }
    
    public PartLocationPart partLocationPart() {
        return (PartLocationPart)storedValueForKey("partLocationPart");
    }
    
    public void setPartLocationPart(PartLocationPart value) {
        takeStoredValueForKey(value, "partLocationPart");
    }
    
    
    // missing counts fall back to these defaults
    public Number itemCount() {
        return (Number)storedValueForKey("itemCount") == null ? new Integer(1) : (Number)storedValueForKey("itemCount");
    }
    
    public void setItemCount(Number value) {
        takeStoredValueForKey(value, "itemCount");
    }
    
    public Number previousCount() {
        return (Number)storedValueForKey("previousCount") == null ? new Integer(0) : (Number)storedValueForKey("previousCount");
    }
    
    public void setPreviousCount(Number value) {
        takeStoredValueForKey(value, "previousCount");
    }
    
    public Number doaCount() {
        return (Number)storedValueForKey("doaCount") == null ? new Integer(0) : (Number)storedValueForKey("doaCount");
    }
    
    public void setDoaCount(Number value) {
        takeStoredValueForKey(value, "doaCount");
    }
    
    
    // these are the values to be used for invoicing
    // (they take the 'DOA' and 'good' counts into account)
    public BigDecimal lineItemTotalWithTax() {
        // Each unit is priced at customerCost plus partTax. For example, 3 billable units at 10.00
        // with a rate of 8.25 gives 3 × 10.8250 = 32.4750.
        return new BigDecimal(lineItemCount().intValue()).multiply(customerCostWithTax());
    }
    
    public BigDecimal customerLineItemExtension() {
        return new BigDecimal(lineItemCount().intValue()).multiply(customerCost());
    }
    
    public BigDecimal ourLineItemExtension() {
        // A null ourCost counts as zero here, although ourCost() itself returns null.
        return new BigDecimal(lineItemCount().intValue()).multiply(ourCost() == null ? new BigDecimal(0) : ourCost());
    }
    
    public Integer lineItemCount() {
        // intValue truncates fractional counts, and the result is not clamped. A doaCount above
        // itemCount gives a negative count, which in turn gives negative extensions. For example,
        // itemCount 5 and doaCount 2 give 3.
        return new Integer(itemCount().intValue() - doaCount().intValue());
    }
    
    public BigDecimal lineItemTax() {
        // When no job ticket is linked, the result is zero. partTax still applies the stored rate
        // in that case.
        if ( jobTicket() != null && ! new Integer(1).equals(jobTicket().isTaxFree()) ) {
            return new BigDecimal(lineItemCount().intValue()).multiply(partTax());
        } else {
            return new BigDecimal(0);
        }
    }

    
    public BigDecimal partTaxRate() {
        // return zero if the jobticket is taxfree
        if ( ( jobTicket() != null &&
                new Integer(1).equals(jobTicket().isTaxFree()) )
                ||
                (BigDecimal)storedValueForKey("partTaxRate") == null ) {
            return new BigDecimal(0);
        } else {
            return (BigDecimal)storedValueForKey("partTaxRate");
        }
    }
    
    public void setPartTaxRate(BigDecimal value) {
        takeStoredValueForKey(value, "partTaxRate");
    }
    
    public BigDecimal partMarkupRate() {
        return (BigDecimal)storedValueForKey("partMarkupRate") == null ? new BigDecimal(0) : (BigDecimal)storedValueForKey("partMarkupRate");
    }
    
    public void setPartMarkupRate(BigDecimal value) {
        takeStoredValueForKey(value, "partMarkupRate");
    }
    
    public BigDecimal partMarkup() {
        // The 4 passed to divide is the half-up rounding mode, not a scale; multiplying before
        // dividing keeps the scale of cost times rate.
        return customerCost().multiply(partMarkupRate()).divide(new BigDecimal(100), 4);
    }
    
    public BigDecimal customerCostWithMarkup() {
        return customerCost().add(partMarkup());
    }
    
    public BigDecimal partTax() {
        // For example, 10.00 × 8.25 = 82.5000 at scale 4, and dividing by 100 gives 0.8250.
        return customerCost().multiply(partTaxRate())
                .divide(new BigDecimal(100), 4);
    }
    
    public BigDecimal customerCostWithTax() {
        return customerCost().add(partTax());
    }
}
