/*
 * A stored record holding one tax rate copied onto a ticket: its rate, its labor, parts and
 * shipping values, and links to the subscriber, the job ticket and the TaxRate it was copied from.
 * ticketTaxRatesFromTaxRates builds these copies inside an editing context, name() reads through
 * to the source rate, and a TaxRateHandler built from this record is handed out by handler(). The
 * accessors read and write stored values by key.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketTaxRate extends MDSGenericRecord
	implements TaxRateProvider {
    /**
     * Used only by name() to report a record whose source rate is missing.
     */
    private static transient Logger _logger = LoggerUtils.getLogger(TicketTaxRate.class);
    private TaxRateHandler _handler;

    public TaxRateHandler handler() {
        // The handler is built on the first call and the same one is returned on every later call
        // for this record.
        if (_handler == null) {
            _handler = new TaxRateHandler(this);
        } // end if handler
        return _handler;
    } // end handler


    /**
     * @return array of TicketTaxRate objects
     */
    public static NSArray ticketTaxRatesFromTaxRates(EOEditingContext ec, NSArray taxRates) {
        // Result keeps the order of taxRates, and an empty taxRates gives an empty array.
        NSMutableArray ticketTaxRates = new NSMutableArray();

        // the subscriber, localized into ec on first use
        Subscriber localSubscriber = null;

        // make the array of ticket taxrates...
        TicketTaxRate newTicketTaxRate;
        // Each element is cast to TaxRate, so any other element type throws a ClassCastException.
        for (Enumeration objEnum = taxRates.objectEnumerator(); objEnum.hasMoreElements();) {
            TaxRate aTaxRate = (TaxRate)objEnum.nextElement();
            // The subscriber is taken from the first rate and localized into ec once, so every
            // copy shares that one subscriber.
            if (localSubscriber == null) {
                localSubscriber = MDSUtils.localInstanceOfObject(ec, aTaxRate.subscriber());
            }

            // The copy is inserted into ec, so it is saved along with ec; its jobTicket is left
            // unset here for the caller to set.
            newTicketTaxRate = (TicketTaxRate) EOUtilities.createAndInsertInstance(ec, "TicketTaxRate");
            // set values from the original tax rate
            newTicketTaxRate.setSubscriber(localSubscriber);
            newTicketTaxRate.setRate(aTaxRate.rate());
            newTicketTaxRate.setApplyToLabor(aTaxRate.applyToLabor());
            newTicketTaxRate.setApplyToParts(aTaxRate.applyToParts());
            newTicketTaxRate.setApplyToShipping(aTaxRate.applyToShipping());
            // The source rate is localized too, so the relationship points at an object in the
            // same editing context as the copy.
            newTicketTaxRate.setTaxRateSource(MDSUtils.localInstanceOfObject(ec, aTaxRate));
            
            ticketTaxRates.addObject(newTicketTaxRate);
        }

        return ticketTaxRates;
    } // end ticketTaxRatesFromTaxRates

    
    public String name() {
        String name = null;
        // This branch builds its log message from jobTicket().jobTicketId(), so it relies on the
        // jobTicket relationship being set.
        if (taxRateSource() == null) {
            _logger.error("ERROR: TicketTaxRate for ticket " + jobTicket().jobTicketId() +
                " has null taxRateSource. Returning null for name.");
        } else {
            name = taxRateSource().name();
        } // end null parent check
        
        return name;
    } // end name()
    

  public BigDecimal rate() {
    return (BigDecimal) storedValueForKey("rate");
  }

  public void setRate(BigDecimal value) {
    takeStoredValueForKey(value, "rate");
  }

  public Number applyToLabor() {
    return (Number) storedValueForKey("applyToLabor");
  }

  public void setApplyToLabor(Number value) {
    takeStoredValueForKey(value, "applyToLabor");
  }

  public Number applyToParts() {
    return (Number) storedValueForKey("applyToParts");
  }

  public void setApplyToParts(Number value) {
    takeStoredValueForKey(value, "applyToParts");
  }

  public Number applyToShipping() {
    return (Number) storedValueForKey("applyToShipping");
  }

  public void setApplyToShipping(Number value) {
    takeStoredValueForKey(value, "applyToShipping");
  }

  public Number subscriberId() {
    return (Number) storedValueForKey("subscriberId");
  }

  public void setSubscriberId(Number value) {
    takeStoredValueForKey(value, "subscriberId");
  }

  public Number taxRateSourceId() {
    return (Number) storedValueForKey("taxRateSourceId");
  }

  public void setTaxRateSourceId(Number value) {
    takeStoredValueForKey(value, "taxRateSourceId");
  }

  public Subscriber subscriber() {
    return (Subscriber) storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }

  public JobTicket jobTicket() {
    return (JobTicket) storedValueForKey("jobTicket");
  }

  public void setJobTicket(JobTicket value) {
    takeStoredValueForKey(value, "jobTicket");
  }

  public TaxRate taxRateSource() {
    return (TaxRate) storedValueForKey("taxRateSource");
  }

  public void setTaxRateSource(TaxRate value) {
    takeStoredValueForKey(value, "taxRateSource");
  }
  
} // end TicketTaxRate class
