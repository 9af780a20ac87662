/*
 * Builds the rows of a billing report from tickets that a ticket report has already sorted into
 * category containers, plus a per-part count of parts reported dead on arrival (DOA). The
 * constructor turns the report's tech filter into a tech-note qualifier and fetches the
 * subscriber's tax rates. It then builds the billing items and DOA summaries once; the accessors
 * only return them. Each BillingReportItem sums one grouping: its TechNoteReportItem carries
 * labor, travel and note taxes from qualifying tech notes, and each ticket adds parts, shipping
 * and discounts on top. The inner classes read the outer report, tax-rate, session and qualifier
 * fields, and tax totals are summed lazily from the finished items.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSInQualifier;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceLineItemFactory;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Part;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.report.ticket.CategoryFilterSetting;
import com.bravelin.whd.report.ticket.CategoryItem;
import com.bravelin.whd.report.ticket.CategoryResultsCategoryAccessor;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.CategoryResultsSubcategoryContainer;
import com.bravelin.whd.report.ticket.TicketReport;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;

import er.extensions.eof.ERXQ;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Generates the billing report for the view.
 */

public class BillingReportGenerator {

	private static Logger _logger = LoggerUtils.getLogger(BillingReportGenerator.class);

	private TicketReport				_ticketReport;
	/**
	 * Tax rates fetched for the report's subscriber; tax value lists built here are filtered to
	 * these rate providers before they are combined.
	 */
	private NSArray						_currentTaxRates;
	/**
	 * Null when no filter setting has a BillingReportTechFilter provider; otherwise an in or
	 * not-in qualifier on clientTech, applied to the tech notes gathered for each report item.
	 */
	private EOQualifier					_techNoteTechQualifier;
	private CategoryResultsCategoryAccessor	_catAccessor;

	/**
	 * Built once in the constructor and returned unchanged by billingReportItems() and
	 * taxTotals().
	 */
	private NSArray						_billingReportItems;
	private NSArray						_doaPartSummaryItems;

	private Session						_session;

	/**
	 * Key path used both to group tickets and notes by technician and to build tech-name
	 * qualifiers against tickets.
	 */
	private static String				_TECH_ATTRIBUTE_PATH = "clientTech.fullName";
	/**
	 * Grouping given to notes and tickets whose grouping value is null;
	 * _ticketsFilteredForSelectedTechs also matches it against category labels to select tickets
	 * with a nil tech.
	 */
	private static String				_UNASSIGNED_GROUPING = "Unassigned";

	/**
	 * Class represents all of the item for a single grouped line
	 * in the billing report.  In general, all of the time, tax, and
	 * and line items for one grouping are summed.  (I.E. all of the
	 * tech notes for one accounting code.)
	 */
	public class TechNoteReportItem {

		/**
		 * Key this item sums under; it is empty for items made by the no-argument constructor.
		 */
		public String			grouping;

		/**
		 * Billing minutes summed over every note added to this item.
		 */
		public int				time = 0;

		public InvoiceLineItem	laborLineItem;
		public InvoiceLineItem	travelLineItem;

		// NSArray of InvoiceTaxValue (not TaxRate)
		public NSArray			taxValues;

		/**
		 * A set, so several notes from one ticket record that ticket once.
		 */
		public NSMutableSet		contributingTickets;

		/**
		 * Zero time, empty labor and travel lines, and taxes from filtering an empty list against
		 * the current rates; it also serves as the receiver for itemForTechNotes and
		 * itemsForTechNotesGroupedByAttribute.
		 */
		private TechNoteReportItem() {
			this.contributingTickets = new NSMutableSet();
			this.grouping = "";

			this.laborLineItem = InvoiceLineItem.createEmptyLineItem();
			this.travelLineItem = InvoiceLineItem.createEmptyLineItem();
			this.taxValues = InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(NSArray.EmptyArray, _currentTaxRates);
		}

		/**
		 * Seeds the sums from one note; a null billingMinutes counts as 0.
		 */
		private TechNoteReportItem(TechNote note, String grouping) {

			InvoiceLineItemFactory factory = new InvoiceLineItemFactory(note.jobticket());

			this.contributingTickets = new NSMutableSet();
			this.time = note.billingMinutes() == null ? 0 : note.billingMinutes().intValue();
			this.grouping = grouping;

		    // The translation dictionary is passed only while a session is set; otherwise the
		    // factory gets null.
		    InvoiceLineItem lineItem = factory.createLaborLineItem(note, _session != null ? (NSDictionary)_session.translationDict() : null);
			// line type 2 is travel
			if (lineItem.lineType == InvoiceLineItem.TRAVEL) {
				this.laborLineItem = InvoiceLineItem.createEmptyLineItem();
				this.travelLineItem = lineItem;
			}
			else {
				this.laborLineItem = lineItem;
				this.travelLineItem = InvoiceLineItem.createEmptyLineItem();
			}

			_logger.debug("TechNoteReportItem(): lineItem.taxes = " + lineItem.taxes);

			// Only taxes whose providers are among the current rates are kept.
			this.taxValues = InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(lineItem.taxes, _currentTaxRates);

			this.contributingTickets.addObject(note.jobticket());
		}

		public String toString() {
		    return "time: " + this.time + " taxes: " + this.taxValues + " grouping: " + this.grouping + " laborLineItem: " + this.laborLineItem + " travelLineItem: " + this.travelLineItem;
		}

		/**
		 * Add the noteItem in aTechNote to this reportItem
		 */
		public void addTechNote(TechNote aTechNote) {
			// Builds the note's line the same way as the constructor, then adds it to the running
			// travel line for a TRAVEL line and to the labor line for any other type.
			InvoiceLineItemFactory factory = new InvoiceLineItemFactory(aTechNote.jobticket());
		    InvoiceLineItem newLineItem = factory.createLaborLineItem(aTechNote, _session != null ? (NSDictionary)_session.translationDict() : null);

			this.time = this.time + aTechNote.billingMinutes().intValue();

			if (newLineItem.lineType == InvoiceLineItem.TRAVEL) {
				this.travelLineItem = this.travelLineItem.add(newLineItem);
			}
			else {
				this.laborLineItem = this.laborLineItem.add(newLineItem);
			}

			// The new note's taxes are filtered to the current rates and then combined with the
			// running list by provider.
			this.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(this.taxValues, InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(newLineItem.taxes, _currentTaxRates));

			_logger.debug("BillingReportGenerator.addTechNote(): new taxes: " + this.taxValues);

			this.contributingTickets.addObject(aTechNote.jobticket());
		}

		/**
		 * Creates a new TechNoteReportItem that sums anItem
		 * and this item.
		 */
		private TechNoteReportItem add(TechNoteReportItem anItem) {

			// Returns a new item, so this and anItem keep their field values and the result can be
			// stored without altering either operand.
			TechNoteReportItem newItem = new TechNoteReportItem();

			newItem.time = this.time;
			newItem.grouping = this.grouping;
			newItem.laborLineItem = this.laborLineItem;
			newItem.travelLineItem = this.travelLineItem;
			newItem.taxValues = this.taxValues;
			newItem.contributingTickets.unionSet(this.contributingTickets);

			// A null anItem yields a copy of this with the same sums.
			if (anItem != null) {
				newItem.time = (newItem.time + anItem.time);
				newItem.laborLineItem = newItem.laborLineItem.add(anItem.laborLineItem);
				newItem.travelLineItem = newItem.travelLineItem.add(anItem.travelLineItem);
				// this.taxValues equals newItem.taxValues here, since it was copied a few lines
				// above.
				newItem.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(this.taxValues, anItem.taxValues);
				newItem.contributingTickets.unionSet(anItem.contributingTickets);
			}

			return newItem;
		}

		/**
		 * Return a techNoteReportItem that groups and combines each
		 * of aNSArray of techNotes under aGrouping.
		 */
		public TechNoteReportItem itemForTechNotes(NSArray techNotes, String grouping) {

			// Returns null for a null or empty list, and callers substitute an empty item. The
			// first note seeds the item and the rest are added; for example, notes of 30, 15 and
			// 45 minutes give a time of 90.
			TechNoteReportItem item = null;
			if (techNotes != null && techNotes.count() > 0) {
				item = new TechNoteReportItem((TechNote)techNotes.objectAtIndex(0), grouping);

				if (techNotes.count() > 1) {
					for (int i = 1; i < techNotes.count(); i++) {
						item.addTechNote((TechNote)techNotes.objectAtIndex(i));
					}
				}
			}
			return item;
		}

		/**
		 * Turns an array of technotes into a dictionary, where the keys are unique
		 * values accessed from aTechNote using aKeyPath and the values are
		 * TechNoteReportItems that sum the technotes under each given
		 * accessor value.
		 */
		public NSDictionary itemsForTechNotesGroupedByAttribute(NSArray techNotes, String attribute) {
			// Keyed by grouping string, one item per distinct value; notes grouped A, B, A give
			// two items, with A holding two notes.
			NSMutableDictionary groupedTechNoteItemsDict = new NSMutableDictionary();
			Enumeration objEnum = techNotes.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				TechNote aTechNote = (TechNote)objEnum.nextElement();
				String grouping;
				try {
					grouping = (String)aTechNote.valueForKeyPath(attribute);
				} catch (NSKeyValueCoding.UnknownKeyException e) {
					// Falling back to the parent ticket if this technote doesn't respond to the attribute.
					grouping = (String)aTechNote.jobticket().valueForKeyPath(attribute);
				}
				// A null value, such as a note whose tech has no name, is still counted under the
				// unassigned grouping rather than dropped.
				if (grouping == null) {
					grouping = _UNASSIGNED_GROUPING;
				}
				if (grouping != null) {
					TechNoteReportItem storedTechNoteReportItem = (TechNoteReportItem)groupedTechNoteItemsDict.objectForKey(grouping);
					// The first note of a grouping creates its item; later notes of that grouping
					// are folded in by addTechNote.
					if (storedTechNoteReportItem == null) {
						TechNoteReportItem item = new TechNoteReportItem(aTechNote, grouping);
						groupedTechNoteItemsDict.setObjectForKey(item, grouping);
					}
					else {
						storedTechNoteReportItem.addTechNote(aTechNote);
					}
				}
			}
			return (NSDictionary)groupedTechNoteItemsDict;
		}
	}

	/**
	 * Class represents all of the line items for jobticket displays in the view.
	 * Items are summed in a manner very similar to invoices.  In general, there
	 * should be one BillingReportItem for each area in the view, where "area"
	 * is defined as the value in the grouping attirbute.  (I.E. all of the info
	 * for one accounting code, or one technician.)
	 */
	public class BillingReportItem {

		public String			grouping;

		public int				jobCount;			// number of tickets represented by this line
		/**
		 * Seeded by the constructors and replaced by a new summed item on each _addJobTicket call.
		 */
		public TechNoteReportItem	noteItem;			// labor and travel
		public InvoiceLineItem	partsLineItem;

		// NSArray of InvoiceTaxValue (not TaxRate)
		public NSArray			taxValues;

		/**
		 * Total of the factory's shipping line, summed per ticket.
		 */
		public BigDecimal		shippingWithTax;

		/**
		 * Ticket discounts plus the after-tax discounts of the labor, travel and parts lines.
		 */
		public BigDecimal		effectiveAfterTaxDiscount;
		public BigDecimal		discount;					// discount includng jobTicket global discount
		/**
		 * Only the tickets' own discount() values, kept apart because netTotal subtracts just
		 * these.
		 */
		public BigDecimal		ticketDiscountTotal;

		public NSMutableSet		contributingTickets;

		/**
		 * Labor plus travel plus parts plus shipping, minus ticket-level discounts; for example
		 * labor 100, travel 20, parts 50, shipping 10 and ticket discount 15 give 165.
		 */
		public BigDecimal netTotal() {
	                _logger.debug("BillingReportItem.netTotal:");
			_logger.debug("noteItem = " + this.noteItem);
			_logger.debug("noteItem.laborLineItem = " + this.noteItem.laborLineItem);
			_logger.debug("noteItem.laborLineItem.total = " + this.noteItem.laborLineItem.total);
			_logger.debug("noteItem.travelLineItem = " + this.noteItem.travelLineItem);
			_logger.debug("noteItem.travelLineItem.total = " + this.noteItem.travelLineItem.total);
			_logger.debug("partsLineItem = " + this.partsLineItem);
			_logger.debug("partsLineItem = " + this.partsLineItem);
			_logger.debug("shippingWithTax = " + this.shippingWithTax);
			_logger.debug("effectiveAfterTaxDiscount = " + this.effectiveAfterTaxDiscount);

			return this.noteItem.laborLineItem.total.add(this.noteItem.travelLineItem.total).add(this.partsLineItem.total).add(this.shippingWithTax).subtract(this.ticketDiscountTotal);
		}

		public String toString() {
			// Calls netTotal, so logging an item also computes its total.
			return "grouping: " + this.grouping + " jobCount: " + this.jobCount + " shipping: " + this.shippingWithTax + " discount: " + this.effectiveAfterTaxDiscount + " netTotal: " + this.netTotal() + " noteItem: " + this.noteItem;
		}

		/**
		 * Uninitialized item, used to reach the item factory methods.
		 */
		private BillingReportItem() {
		}

		/**
		 * Return an item for a grouping that holds only the given tech
		 * note item and no tickets.  _addJobTicket() must be called once
		 * for each ticket to be added.
		 */
		private BillingReportItem(String grouping, TechNoteReportItem aNoteItem) {
			// Starts with no tickets, an empty parts line and zero shipping and ticket discount,
			// so only the note item's figures are present; tickets are then added with
			// _addJobTicket.
			this.grouping = grouping;

			this.jobCount = 0;
			// A null note item becomes an empty one so the sums below and in later adds have
			// operands.
			this.noteItem = (aNoteItem == null) ? new TechNoteReportItem() : aNoteItem;

			this.partsLineItem = InvoiceLineItem.createEmptyLineItem();

			this.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(this.noteItem.taxValues, InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(this.partsLineItem.taxes, _currentTaxRates));

			this.shippingWithTax = new BigDecimal(0);

			// Both discount figures come from the note item alone until tickets are added.
			this.effectiveAfterTaxDiscount = this.noteItem.laborLineItem.effectiveAfterTaxDiscount.add(this.noteItem.travelLineItem.effectiveAfterTaxDiscount);
			this.discount = this.noteItem.laborLineItem.discount.add(this.noteItem.travelLineItem.discount);

			this.ticketDiscountTotal = new BigDecimal(0);

			this.contributingTickets = new NSMutableSet();
			if (aNoteItem != null) {
				this.contributingTickets.unionSet(aNoteItem.contributingTickets);
			}
		}

		/**
		 * Return an item describing the single job ticket aJobTicket
		 * together with its tech note item.
		 */
		private BillingReportItem(JobTicket aJobTicket, String grouping, TechNoteReportItem aNoteItem) {

			// Describes one ticket: jobCount is 1, and the factory supplies the ticket's parts
			// total and shipping lines.
			InvoiceLineItemFactory factory = new InvoiceLineItemFactory(aJobTicket);

			this.grouping = grouping;

			this.jobCount = 1;
			this.noteItem = (aNoteItem == null) ? new TechNoteReportItem() : aNoteItem;

			this.partsLineItem = factory.createPartTotalLineItem();

			this.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(this.noteItem.taxValues, InvoiceTaxValue.invoiceTaxValuesFilteredToRateProviders(this.partsLineItem.taxes, _currentTaxRates));

			this.shippingWithTax = factory.createShippingLineItem().total;

			// The ticket discount goes into discount and effectiveAfterTaxDiscount as well as into
			// ticketDiscountTotal, which netTotal subtracts.
			this.ticketDiscountTotal = aJobTicket.discount();

			this.discount = this.noteItem.laborLineItem.discount.add(this.noteItem.travelLineItem.discount).add(this.partsLineItem.discount).add(ticketDiscountTotal);
			this.effectiveAfterTaxDiscount = aJobTicket.discount().add(this.noteItem.laborLineItem.effectiveAfterTaxDiscount).add(this.noteItem.travelLineItem.effectiveAfterTaxDiscount).add(this.partsLineItem.effectiveAfterTaxDiscount);

			this.contributingTickets = new NSMutableSet();
			this.contributingTickets.addObject(aJobTicket);
			if (aNoteItem != null) {
				this.contributingTickets.unionSet(aNoteItem.contributingTickets);
			}
		}

		/**
		 * Adds aJobTicket to this item.  Must be called after instantiation
		 * on every ticket in a NSArray if the item represents an array of tickets
		 * instead of one ticket.
		 */
		private void _addJobTicket(JobTicket aJobTicket, TechNoteReportItem aNoteItem) {
			// Builds a one-ticket item and folds each of its fields into this, so the per-ticket
			// arithmetic lives in one constructor; three calls on an item starting at zero leave
			// jobCount at 3.
			BillingReportItem addBillingItem = new BillingReportItem(aJobTicket, this.grouping, aNoteItem);

			this.jobCount++;

			// add returns a new note item, so the assignment is what keeps the sum.
			this.noteItem = this.noteItem.add(addBillingItem.noteItem);

			this.partsLineItem = this.partsLineItem.add(addBillingItem.partsLineItem);

			this.taxValues = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(this.taxValues, addBillingItem.taxValues);

			this.shippingWithTax = this.shippingWithTax.add(addBillingItem.shippingWithTax);

			this.ticketDiscountTotal = this.ticketDiscountTotal.add(addBillingItem.ticketDiscountTotal);

			this.discount = this.discount.add(addBillingItem.discount);
			this.effectiveAfterTaxDiscount = this.effectiveAfterTaxDiscount.add(addBillingItem.effectiveAfterTaxDiscount);

			// The set ignores a ticket already present.
			this.contributingTickets.addObject(aJobTicket);
			this.contributingTickets.unionSet(addBillingItem.contributingTickets);
		}

		/**
		 * Utility method that returns the relevant tech notes for the array of tickets,
		 * according to the date filter parameters.
		 */
		private NSArray _techNotesForJobTickets(NSArray<JobTicket> jobTickets) {

			// Collects each ticket's notes that have billing time. When the report dates by
			// DATE_UPDATED, only notes dated within the report's start and end are kept. The tech
			// qualifier, if any, is applied last.
			NSMutableArray techNotes = new NSMutableArray();

			Enumeration ticketEnum = jobTickets.objectEnumerator();
			EOQualifier dateRangeQual = MDSUtils.dateRangeQualifier("date", _ticketReport.report().startDate(), _ticketReport.report().endDate());

			for (JobTicket aTicket :jobTickets) {
                // date attribute 4 filters on the tech note date
                if (_ticketReport.attributeForDates().intValue() == TicketReport.DATE_UPDATED) {
                    techNotes.addObjectsFromArray(EOQualifier.filteredArrayWithQualifier(aTicket.techNotesWithBillingTime(), dateRangeQual));
                } else {
                    techNotes.addObjectsFromArray(aTicket.techNotesWithBillingTime());
                }
            }

			if (_techNoteTechQualifier != null) {
				// filterArrayWithQualifier changes techNotes in place, which is why the array is
				// mutable.
				EOQualifier.filterArrayWithQualifier(techNotes, _techNoteTechQualifier);
			}
			_logger.debug("BillingReportGenerator._techNotesForJobTickets(): Found " + techNotes.count() + " qualifying tech notes");

			return techNotes;
		}

		/**
		 * Return an item describing all of the NSArray of tickets aTicketGroup.
		 */
		public BillingReportItem itemForJobTicketsAndGrouping(NSArray jobTickets, String grouping) {

			// Starts from a zero item with no note item; each ticket then adds its parts,
			// shipping, discounts and its own notes.
			BillingReportItem item = new BillingReportItem(grouping, null);

			item.jobCount = 0;

			_logger.debug("Creating billing report items for grouping \"" + grouping + "\"...");

			Enumeration objEnum = jobTickets.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				JobTicket aTicket = (JobTicket)objEnum.nextElement();

				// XXX slow.
				NSArray qualifyingTechNotes = this._techNotesForJobTickets(new NSArray(aTicket));
				item._addJobTicket(aTicket, new TechNoteReportItem().itemForTechNotes(qualifyingTechNotes, grouping));
				_logger.debug("    Note item = " + new TechNoteReportItem().itemForTechNotes(qualifyingTechNotes, grouping));
			}

		    _logger.debug("  BillingReportItem = " + item);

			return item;
		}

		/**
		 * Return an array of items for the tickets, one for each unique
		 * value of attribute, sorted by grouping.  Tickets and tech notes
		 * without a value for the attribute go into the unassigned grouping.
		 */
		public NSArray itemsForJobTicketsGroupedByAttribute(NSArray jobTickets, String attribute) {

			_logger.debug("Getting report items grouped by " + attribute + " for " + jobTickets.count() + " tickets...");

            // Runs in two passes. The first groups all qualifying notes by attribute and seeds one
            // item per grouping with jobCount 0. The second adds each ticket under the ticket's
            // own value. When a note's value differs from its ticket's, the note's time counts
            // under the note's grouping and the ticket's parts and shipping under the ticket's.
            NSDictionary<String,TechNoteReportItem> groupedTechNoteItemsDict = new TechNoteReportItem().itemsForTechNotesGroupedByAttribute(this._techNotesForJobTickets(jobTickets), attribute);
			_logger.debug("grouped tech note items = " + groupedTechNoteItemsDict);
			NSMutableDictionary groupedBillingReportItemsDict = new NSMutableDictionary();

			Enumeration noteItemKeysEnum = groupedTechNoteItemsDict.allKeys().objectEnumerator();
			while (noteItemKeysEnum.hasMoreElements()) {
				String aGrouping = (String)noteItemKeysEnum.nextElement();
                TechNoteReportItem aNoteItem = groupedTechNoteItemsDict.objectForKey(aGrouping);
				BillingReportItem aBillingReportItem = new  BillingReportItem(aGrouping, aNoteItem);
				_logger.debug(" creating report item: " + aBillingReportItem + " from note item: " + aNoteItem);
				groupedBillingReportItemsDict.setObjectForKey(aBillingReportItem, aGrouping);
			}

			Enumeration objEnum = jobTickets.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				JobTicket aJobTicket = (JobTicket)objEnum.nextElement();
				String grouping;

				grouping = (String)aJobTicket.valueForKeyPath(attribute);
				if (grouping == null) {
					grouping = _UNASSIGNED_GROUPING;
				}

				if (grouping != null) {
					BillingReportItem storedBillingReportItem = (BillingReportItem)groupedBillingReportItemsDict.objectForKey(grouping);
					if (storedBillingReportItem == null) {
						// A grouping with no notes gets a one-ticket item whose note item is
						// empty.
						BillingReportItem item = new BillingReportItem(aJobTicket, grouping, null);
						groupedBillingReportItemsDict.setObjectForKey(item, grouping);
						_logger.debug("creating report item for grouping \"" + grouping + "\" from ticket " + aJobTicket.jobTicketId() + ": " + item);
					}
					else {
						_logger.debug("Adding to grouping \"" + grouping + "\" ticket " + aJobTicket.jobTicketId());
						_logger.debug("Item before adding ticket: " + storedBillingReportItem);
						// Null is passed because this ticket's notes were already summed in the
						// first pass; passing them again would count their time twice.
						storedBillingReportItem._addJobTicket(aJobTicket, null);
						_logger.debug("Item after adding ticket: " + storedBillingReportItem);
					}
				}
			}

			NSArray billingReportItems = groupedBillingReportItemsDict.allValues();


			// Sorted ascending by grouping string, so the unassigned row takes its alphabetical
			// place among tech names.
			EOSortOrdering ordering = new EOSortOrdering("grouping", EOSortOrdering.CompareAscending);
			NSArray sortedBillingReportItems = EOSortOrdering.sortedArrayUsingKeyOrderArray(billingReportItems, new NSArray(ordering));

			return sortedBillingReportItems;
		}
	}

	/**
	 * Counts the number of a single part reported DOA within the range.
	 */
	public static class PartSummaryItem {

		/**
		 * Sum of doaCount over every ticket part row for this part.
		 */
		public int count;
		public Part part;

		public PartSummaryItem(Part part, int initCount) {
			this.part = part;
			this.count = initCount;
		}

		/**
		 * ourCost times count; for example 12.50 with a count of 3 gives 37.50.
		 */
		public BigDecimal totalOurCost() {
			return this.part.ourCost().multiply(new BigDecimal(this.count));
		}

		/**
		 * Finds every DOA part from an array of job tickets.
		 */
		private static NSArray _doaPartsInJobTickets(NSArray jobTickets) {
			// Gathers every ticket's part rows, skipping tickets whose parts() is null.
			NSMutableArray allParts = new NSMutableArray();

			Enumeration objEnum = jobTickets.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				JobTicket aJobTicket = (JobTicket)objEnum.nextElement();
				NSArray parts = aJobTicket.parts();
				if (parts != null) {
					allParts.addObjectsFromArray(parts);
				}
			}

			// Keeps only rows with a doaCount above zero.
			EOQualifier doaQual = EOQualifier.qualifierWithQualifierFormat("doaCount > 0", null);
			NSArray doaParts = EOQualifier.filteredArrayWithQualifier(allParts, doaQual);

			return doaParts;
		}

		/**
		 * Generates a count of DOA parts from a NSArray of job ticket parts.
		 */
		private static NSArray _partSummaryItemsFromJobTicketParts(NSArray jobTicketParts) {
			// Keyed by Part, so rows for the same part on different tickets merge; doaCounts of 2
			// and 1 give one item with count 3.
			NSMutableDictionary partItemsDict = new NSMutableDictionary();

			Enumeration objEnum = jobTicketParts.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				JobTicketPart aJobTicketPart = (JobTicketPart)objEnum.nextElement();
				PartSummaryItem aPartSummaryItem = (PartSummaryItem)partItemsDict.objectForKey(aJobTicketPart.part());
				if (aPartSummaryItem == null) {
					partItemsDict.setObjectForKey(new PartSummaryItem(aJobTicketPart.part(), aJobTicketPart.doaCount().intValue()), aJobTicketPart.part());
				}
				else {
					aPartSummaryItem.count += aJobTicketPart.doaCount().intValue();
				}
			}

			// Ascending by count, so the part with the fewest DOA units comes first.
			EOSortOrdering sortOrdering = new EOSortOrdering("count", EOSortOrdering.CompareAscending);
			NSArray partItems = EOSortOrdering.sortedArrayUsingKeyOrderArray(partItemsDict.allValues(), new NSArray(sortOrdering));

			return partItems;
		}

		/**
		 * Generates a count of DOA parts from a NSArray of job tickets.
		 */
		public static NSArray doaPartSummaryItemsFromJobTickets(NSArray tickets) {
			return PartSummaryItem._partSummaryItemsFromJobTicketParts(PartSummaryItem._doaPartsInJobTickets(tickets));
		}
	}

	/**
	 * The report, tech qualifier and tax rates are set before the items are built because the item
	 * constructors read them.
	 */
	public BillingReportGenerator(TicketReport ticketReport, CategoryResultsContainer rootContainer, boolean useLongCategoryItemLabels, Session session) {
		_ticketReport = ticketReport;
		_techNoteTechQualifier = this.techsQualifierForTicketReportAndUser(ticketReport, ticketReport.currentUser());
		_currentTaxRates = TaxRate.fetchTaxRatesForSubscriberId(ticketReport.report().editingContext(), _ticketReport.report().subscriber().preference().subscriberId());

		_catAccessor = new CategoryResultsCategoryAccessor(rootContainer, useLongCategoryItemLabels);

		_billingReportItems = this._constructBillingReportItems();

		_session = session;

		_doaPartSummaryItems = this._constructDoaPartSummaryItems();
	}

	public TicketReport ticketReport() {
		return _ticketReport;
	}

	/**
	 * Only the first setting whose provider is a BillingReportTechFilter is used, since the loop
	 * breaks there. Its selected items' objects form an in-qualifier on clientTech, which is
	 * negated for a non-inclusive filter; null comes back when no such setting exists.
	 */
	private EOQualifier techsQualifierForTicketReportAndUser(TicketReport ticketReport, HelpdeskUser user) {
		EOQualifier qual = null;

		NSArray<CategoryFilterSetting> filterSettings = ticketReport.initializedFilterSettings(user);
		for (CategoryFilterSetting aSetting : filterSettings) {
			if (aSetting.provider() instanceof BillingReportTechFilter) {
				NSArray<CategoryItem> categoryItems = aSetting.selectedCategoryItemsIncludingCurrentUserItems();
				qual = new MDSInQualifier("clientTech", (NSArray)categoryItems.valueForKey("object"));
				if (!aSetting.isInclusiveFilter()) {
					qual = ERXQ.not(qual);
				}
				break;
			}
		}

		return qual;
	}

	/**
	 * Creates the collection of report items for the report.
	 */
	private NSArray _constructBillingReportItems() {

		// Mutable because the non-technician branch appends one item per container.
		NSArray billingReportItems = new NSMutableArray();

		CategoryResultsSubcategoryContainer groupContainer = _catAccessor.firstGroupContainer();
		// A technician report groups all tickets of the first major container by tech name and
		// then narrows the rows to the filtered techs. Any other report gets one item per
		// subcategory of the first group container, labeled by its category label, or "" when the
		// container has no category item.
		if (_ticketReport.majorCategory() instanceof BillingReportTechCategory) {
			_logger.debug("Generating Technician billing report...");
			NSArray tickets = _catAccessor.firstMajorContainer().objects();
			billingReportItems = new BillingReportItem().itemsForJobTicketsGroupedByAttribute(tickets, _TECH_ATTRIBUTE_PATH);
			billingReportItems = _billingReportItemsFilteredForSelectedTechs(billingReportItems);
		}
		else {
			Enumeration majorContainerEnum = groupContainer.subCategoryContainers().objectEnumerator();
			while (majorContainerEnum.hasMoreElements()) {
				CategoryResultsSubcategoryContainer majorContainer = (CategoryResultsSubcategoryContainer)majorContainerEnum.nextElement();
				NSArray tickets = majorContainer.objects();
				String grouping = (majorContainer.categoryItem() == null) ? "" : majorContainer.categoryItem().label();

				((NSMutableArray)billingReportItems).addObject(new BillingReportItem().itemForJobTicketsAndGrouping(tickets, grouping));
			}
		}

		return billingReportItems;
	}

	private boolean _billingReportItemsContainsGrouping(NSArray billingReportItems, String grouping) {

		// Matches items whose grouping equals the given string exactly.
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("grouping = %@", new NSArray(grouping));
		NSArray selectedGroups = EOQualifier.filteredArrayWithQualifier(billingReportItems, qual);

		return (selectedGroups.count() > 0);
	}

	/**
	 * Return new billing report items for each of the
	 * techs that were selected in the filter.
	 */
	private NSArray _billingReportItemsFilteredForSelectedTechs(NSArray billingReportItems) {
		// Adds an empty row for each selected tech that has no item, then keeps only items whose
		// grouping equals a container label; containers Alice and Bob with items Alice and Carol
		// yield Alice and an empty Bob.
		NSMutableArray newBillingReportItems = billingReportItems.mutableClone();
		CategoryResultsSubcategoryContainer groupContainer = _catAccessor.firstGroupContainer();
		Enumeration majorContainerEnum = groupContainer.subCategoryContainers().objectEnumerator();

		NSMutableArray groupingQuals = new NSMutableArray();
		while (majorContainerEnum.hasMoreElements()) {
			CategoryResultsSubcategoryContainer majorContainer = (CategoryResultsSubcategoryContainer)majorContainerEnum.nextElement();
			String grouping = (majorContainer.categoryItem() == null) ? "" : majorContainer.categoryItem().label();

			groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat("grouping = %@", new NSArray(grouping)));

			if(!_billingReportItemsContainsGrouping(newBillingReportItems, grouping)) {
				newBillingReportItems.addObject(new BillingReportItem().itemForJobTicketsAndGrouping(NSArray.EmptyArray, grouping));
			}
		}

		return EOQualifier.filteredArrayWithQualifier(newBillingReportItems, new EOOrQualifier(groupingQuals));
	}

	/**
	 * Return only jobTickets that have a technician listed in
	 * the tech filter.
	 */
	private NSArray _ticketsFilteredForSelectedTechs(NSArray tickets) {

		// ORs one tech-name test per container label; the unassigned label becomes a nil test so
		// tickets with no tech are kept.
		CategoryResultsSubcategoryContainer groupContainer = _catAccessor.firstGroupContainer();

		NSMutableArray groupingQuals = new NSMutableArray();
		Enumeration majorContainerEnum = groupContainer.subCategoryContainers().objectEnumerator();
		while (majorContainerEnum.hasMoreElements()) {
			CategoryResultsSubcategoryContainer majorContainer = (CategoryResultsSubcategoryContainer)majorContainerEnum.nextElement();
			String grouping = (majorContainer.categoryItem() == null) ? "" : majorContainer.categoryItem().label();
			if (_UNASSIGNED_GROUPING.equals(grouping)) {
				groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat(_TECH_ATTRIBUTE_PATH + " = nil", null));
			}
			else {
				groupingQuals.addObject(EOQualifier.qualifierWithQualifierFormat(_TECH_ATTRIBUTE_PATH + " = %@", new NSArray(grouping)));
			}
		}

		return EOQualifier.filteredArrayWithQualifier(tickets, new EOOrQualifier(groupingQuals));
	}

	/**
	 * Return DOA part summary items for the report's tickets; for a
	 * technician report only tickets of the techs listed in the tech filter.
	 */
	public NSArray _constructDoaPartSummaryItems() {

		NSArray tickets;

		// Technician reports count DOA parts only on tickets whose tech matches a filter
		// container; other reports use all tickets of the first group container.
		if (_ticketReport.majorCategory() instanceof BillingReportTechCategory) {
			tickets = this._ticketsFilteredForSelectedTechs(_catAccessor.firstMajorContainer().objects());
		}
		else {
			tickets = _catAccessor.firstGroupContainer().objects();
		}

		return PartSummaryItem.doaPartSummaryItemsFromJobTickets(tickets);
	}

	public NSArray billingReportItems() {
		return _billingReportItems;
	}

	public NSArray doaPartSummaryItems() {
		return _doaPartSummaryItems;
	}

	/**
	 * Null until the first taxTotals() call, then reused, since the billing items do not change
	 * after construction.
	 */
	private NSArray _taxTotals;
	public NSArray taxTotals() {
		if (_taxTotals == null) {
			// Starts from a zero value for each current rate and merges each item's taxes by
			// provider, so providers with no taxed items still show up.
			_taxTotals = InvoiceTaxValue.emptyInvoiceTaxValuesForTaxRateProviders(_currentTaxRates);
			NSArray reportItems = this.billingReportItems();
			Enumeration objEnum = reportItems.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				BillingReportItem aBillingReportItem = (BillingReportItem)objEnum.nextElement();
				_taxTotals = InvoiceTaxValue.addInvoiceTaxValuesWithIdenticalTaxProviders(_taxTotals, aBillingReportItem.taxValues);
			}
		}

		return _taxTotals;
	}

	public NSArray currentTaxRates() {
		return _currentTaxRates;
	}

}
