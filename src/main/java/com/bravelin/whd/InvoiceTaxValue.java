/*
 * Pairs a tax rate provider with a tax amount and supplies static helpers that build, align, look
 * up and add lists of these pairs. Zero-valued lists follow a provider list's order; filtering
 * realigns an existing list to a provider list by cloning matched entries and filling gaps with
 * zeros. Matching compares providers as enterprise objects and also accepts a TicketTaxRate whose
 * source equals the given provider. Adding two lists requires the very same provider object at
 * each index.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class InvoiceTaxValue implements Cloneable {
    private static Logger _logger = LoggerUtils.getLogger(InvoiceTaxValue.class);

    public TaxRateProvider taxRateProvider;
    public BigDecimal taxAmount;

    public boolean isEmpty() {
        // Both a null and a zero amount count as empty.
        return MDSUtils.isZeroOrNull(taxAmount);
    }

    public InvoiceTaxValue (TaxRateProvider taxRateProviderParam, BigDecimal taxAmountParam) {
        super();
        taxRateProvider = taxRateProviderParam;
        taxAmount = taxAmountParam;
    }

    @Override
    public String toString() {
        // Gives the provider name, "=", then the amount, e.g. A=3.60.
        return taxRateProvider.name() + "=" + taxAmount;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields, so the clone shares the provider and the immutable
            // amount.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur since the class implements Cloneable; rewrapped as unchecked.
            throw new RuntimeException(e);
        }
    }


    //Class Level Methods
    public static NSArray emptyInvoiceTaxValuesForTaxRateProviders(NSArray taxRateProviders) {
        // One zero entry per provider, in the providers' order.
        NSMutableArray taxValues = new NSMutableArray();
        Enumeration objEnum = taxRateProviders.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            TaxRateProvider aProvider = (TaxRateProvider) objEnum.nextElement();
            taxValues.addObject(new InvoiceTaxValue(aProvider, new BigDecimal(0)));
        }
        return taxValues;
    }

    public static NSArray invoiceTaxValuesFilteredToRateProviders(NSArray taxValues, NSArray taxRateProviders) {
        NSMutableArray filteredTaxValues = new NSMutableArray();

        // Output has exactly one entry per provider in provider order; values matching no provider
        // are dropped.
        Enumeration objEnum = taxRateProviders.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            TaxRateProvider aProvider = (TaxRateProvider) objEnum.nextElement();
            InvoiceTaxValue matchingTaxValue = matchingInvoiceTaxValue(taxValues, aProvider);
            if (matchingTaxValue != null) {
                // Cloning leaves the input list's entry untouched when its provider is replaced.
                InvoiceTaxValue clone = (InvoiceTaxValue)matchingTaxValue.clone();
                clone.taxRateProvider = aProvider;
                filteredTaxValues.addObject(clone);
            }
            else {
                // A provider with no matching value gets a zero amount.
                filteredTaxValues.addObject(new InvoiceTaxValue(aProvider, new BigDecimal(0)));
            }
        }

        return filteredTaxValues;
    }

    public static InvoiceTaxValue matchingInvoiceTaxValue(NSArray taxValues, TaxRateProvider aProvider) {
        // The first matching value wins; null when none matches.
        InvoiceTaxValue matchingValue = null;

        InvoiceTaxValue aValue;
        Enumeration objEnum = taxValues.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            aValue = (InvoiceTaxValue) objEnum.nextElement();
            boolean matches = false;

            //Check supplied rate objects first against each other.
            if (MDSUtils.eoEqualsEo((EOEnterpriseObject)aValue.taxRateProvider, (EOEnterpriseObject)aProvider)) {
                matches = true;
            }
            //If they aren't equal, maybe one of them points back to the other
            else if (aValue.taxRateProvider instanceof TicketTaxRate) {
                if (MDSUtils.eoEqualsEo((EOEnterpriseObject)aProvider, ((TicketTaxRate)aValue.taxRateProvider).taxRateSource())) matches = true;
            }

            if (matches) {
                matchingValue = aValue;
                break;
            }
        }
        return matchingValue;
    }

    public static NSArray addInvoiceTaxValuesWithIdenticalTaxProviders(NSArray taxValuesA, NSArray taxValuesB) {
        //They should match, so just pick one to check the count
        NSMutableArray taxValues = new NSMutableArray();

        // The count comes from A; B must be at least as long, and any extra B entries are ignored.
        for(int i=0; i < taxValuesA.count(); i++) {
            InvoiceTaxValue taxValueA = (InvoiceTaxValue) taxValuesA.objectAtIndex(i);
            InvoiceTaxValue taxValueB = (InvoiceTaxValue) taxValuesB.objectAtIndex(i);

			// Reference comparison, so equal but distinct provider objects still throw.
			if (taxValueA.taxRateProvider != taxValueB.taxRateProvider) {
				throw new RuntimeException("INTERNAL ERROR: InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders() called with non-identical tax providers.");
			}

            _logger.debug("InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders: adding " + taxValueA.taxAmount + " to " + taxValueB.taxAmount + " (" + taxValueA.taxRateProvider.name() + ")");

			// Results are new objects, so neither input list is changed.
			InvoiceTaxValue taxValue = new InvoiceTaxValue(taxValueA.taxRateProvider, taxValueA.taxAmount.add(taxValueB.taxAmount));
			taxValues.addObject(taxValue);
        }

        return taxValues;
    }

}
