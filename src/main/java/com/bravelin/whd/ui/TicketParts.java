/*
 * Drives a ticket's parts and billing section: the part search, the parts assigned to the ticket,
 * and the invoice totals. Each render runs a one-time first-view setup, then reconciles stock
 * counts and rebuilds invoiceData so totals match the current part counts. Each JobTicketPart
 * keeps previousCount as the quantity already taken from its PartLocationPart;
 * updateDisplayedValues, selectPart and removePart move stock by the difference between that and
 * itemCount, so the two must be kept in step. The search puts Part objects into the inherited
 * listDG in batches of five. The save variants pass control to the parent's save action and then
 * choose where to navigate based on the dialog's error state.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.BillingTerm;
import com.bravelin.whd.InvoiceData;
import com.bravelin.whd.InvoiceLineItem;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

public class TicketParts extends ListComponent {

    @Override
    public boolean synchronizesVariablesWithBindings() {
        // False means the binding-backed accessors below read the parent's value on every call.
        return false;
    }

    public TicketParts(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // The first-view check runs before invoice data is built, because it may recalculate the
        // job cost.
        checkFirstView();
        invoiceData = InvoiceData.createInvoiceDataForTicket(aJobTicket(), translationDict());
        setListVisible(false);
        setStartingRowColors();
	updateDisplayedValues();
	super.appendToResponse(response, context);
    }

    // handle alternating background reset to display row 0 as unshaded
    private void setStartingRowColors() {
        laborRowColorGenerator.setStartRowShaded(false);
        assignedPartsRowColorGenerator.setStartRowShaded(false);
        rowColorGenerator.setStartRowShaded(false);
    }

    public JobTicketPart aJobPart;
    public BillingRate aBillingRate;
    public BillingTerm aBillingTerm;
    public TechNote aTechNote;

    public PartLocationPart aPartLocationPart;
    public Part aPart;
    public Manufacturer aManufacturer;
    public Model aModel;
    public boolean searchResultsVisible;
    public String partNumber, partDescription;
    public Manufacturer selectedManufacturer;
    public Model selectedModel;
    public InvoiceData invoiceData;
    public InvoiceTaxValue anInvoiceTaxValue;
    public InvoiceLineItem anInvoiceLineItem;
    /**
     * Iteration variables that the template fills row by row.
     */
    public TaxRateProvider aTaxRateProvider;

    // ROW COLOR GENERATORS
    public RowColorGenerator assignedPartsRowColorGenerator = new RowColorGenerator();
    public RowColorGenerator laborRowColorGenerator = new RowColorGenerator();

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _BILLING_FIRST_VIEW_KEY = "billingFirstView";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";

    ListPanel _listPanel = null;

    /**
     * Built lazily once per component instance from the current tech, the list display group and
     * the session.
     */
    public ListPanel listPanel() {
        if (_listPanel == null) {
            _listPanel = new ListPanel("TicketParts", currentTech(), listDG(), (Session) session());
        }
        return _listPanel;
    }

    // JobTicket variables
    public JobTicket aJobTicket() {
        return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
    }

    public void checkFirstView() {
        // Anything other than an explicit FALSE, a null binding included, counts as the first
        // view; the binding is set to FALSE at the end so the setup runs only once per ticket
        // view.
        if (!Boolean.FALSE.equals(valueForBinding(_BILLING_FIRST_VIEW_KEY))) {
            aJobTicket().updateJobCost();
            // The search is prefilled from the ticket's own model, or else from its asset if it
            // has exactly one; with several or no assets the filters and results are cleared.
            if (aJobTicket().model() != null) {
                selectedManufacturer = aJobTicket().model().manufacturer();
                selectedModel = aJobTicket().model();
                search();
            } else if (aJobTicket().assets() != null &&
                    aJobTicket().assets().count() == 1) {

                Asset ticketAsset = (Asset) aJobTicket().assets().objectAtIndex(0);
                selectedManufacturer = ticketAsset.model().manufacturer();
                selectedModel = ticketAsset.model();
                search();
            } else {
                resetPartSearchParmeters();
                listDG().setObjectArray(new NSArray()); //reset the displayGroup
            }
            searchResultsVisible = false;
            aJobTicket().selectedPDFType = ((Session) session()).aPreference().defaultTicketPdfType();
            setValueForBinding(Boolean.FALSE, _BILLING_FIRST_VIEW_KEY);
        }
    }

    @Override
    public boolean editMode() {
        // Casts the bound value and unboxes it directly, with no cached copy.
        return (Boolean) valueForBinding(_EDIT_MODE_KEY);
    }

    public void resetPartSearchParmeters() {
        partDescription = null;
        partNumber = null;
        selectedModel = null;
        selectedManufacturer = null;
    }

    /**
     * Each part whose itemCount differs from previousCount hands the difference to its location's
     * updateCount, then previousCount takes itemCount so the change is not applied twice. Example:
     * previousCount 2 and itemCount 5 calls updateCount(3) and sets previousCount to 5; a second
     * pass then skips that part. It also runs on every render.
     */
    public WOComponent updateDisplayedValues() {
        setStartingRowColors();
        aJobTicket().updateJobCost();
        Enumeration enumerator = aJobTicket().parts().objectEnumerator();
        while (enumerator.hasMoreElements()) {
            JobTicketPart aJobTicketPart = (JobTicketPart) enumerator.nextElement();
            // equals compares the Integer values; both counts must be non-null here.
            if (aJobTicketPart.itemCount().equals(aJobTicketPart.previousCount())) {
                continue;
            }
            aJobTicketPart.partLocationPart().updateCount(aJobTicketPart.itemCount().intValue() - aJobTicketPart.previousCount().intValue());
            aJobTicketPart.setPreviousCount(aJobTicketPart.itemCount());
        }
        // Rebuilt after the counts are reconciled so invoice totals reflect the quantities just
        // applied.
        invoiceData = InvoiceData.createInvoiceDataForTicket(aJobTicket(), translationDict());
        return null;
    }

    public WOComponent save() {
        // Stock counts are reconciled before the parent's save so they are stored in the same
        // save.
        updateDisplayedValues();
        performParentAction(saveAction());
        return null;
    }

    public WOComponent saveAndNew() {
        save();
        // The ticket lock is released and the form reset only when the save showed no error, so a
        // failed save keeps the user on the same ticket.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            removeTicketLock();
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
        } else {
            return null;
        }
    }

    protected void removeTicketLock() {
        JobTicket jobTicket = aJobTicket();
        if (jobTicket != null) {
            try {
                // The lock is removed for the session's current ticket, not the bound one; the
                // bound ticket is used only to decide whether to try and to name it in the log.
                TicketLockManager.removeTicketLockForSession((EOObjectStoreCoordinator) ec().rootObjectStore(), ((Session) session()).activeSessionRecord(), ((Session) session()).currentTicket());
                ((Session) session()).setCurrentTicket(null);
            } catch (Throwable e) {
                // Any failure is logged and swallowed so the save-and-new navigation still goes
                // ahead.
                _logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
            }
        }
    }

    public WOComponent saveAndReturnToList() {
        save();
        // Leaving through cancel reverts the editing context, which is harmless after a successful
        // save because nothing unsaved remains.
        return dialogMessageObject().isShowingErrorMessage() ? null : cancel();
    }

    public WOComponent selectPart() {
        // The new part is only inserted into the editing context; it is stored on the next save,
        // and cancel's revert discards it.
        JobTicketPart aJobTicketPart = new JobTicketPart();
        ec().insertObject(aJobTicketPart);
        aJobTicketPart.addObjectToBothSidesOfRelationshipWithKey(aJobTicket(), "jobTicket");
        aJobTicketPart.setPart(aPartLocationPart.part());
        aJobTicketPart.setAddDate(new NSTimestamp());
        aJobTicketPart.setOurCost(aPartLocationPart.part().ourCost());
        aJobTicketPart.setCustomerCost(aPartLocationPart.part().customerCost());
        aJobTicketPart.setIsTaxFree(aPartLocationPart.part().isTaxFree());
        aJobTicketPart.setTech(((Session) session()).currentTech());
        aJobTicketPart.setPartLocationPart(aPartLocationPart);
        // Starting at itemCount 1 and previousCount 0 makes the following updateDisplayedValues
        // pass updateCount(1) and then set previousCount to 1.
        aJobTicketPart.setItemCount(new Integer(1));
        aJobTicketPart.setPreviousCount(new Integer(0));
        updateDisplayedValues();
        return null;
    }

    public WOComponent removePart() {
        // Passing the negated previousCount undoes the stock already taken; previousCount 3 gives
        // updateCount(-3).
        aJobPart.partLocationPart().updateCount(-aJobPart.previousCount().intValue());
        ec().deleteObject(aJobPart);
        try {
            // Unlike selectPart, removal is saved at once; on failure the error is shown and the
            // refresh is skipped.
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem removing the part: " + ex);
            return null;
        }
        updateDisplayedValues();
        return null;
    }

    public WOComponent invoicePDF() {
        Invoice nextPage = (Invoice) pageWithName("Invoice");
        // Invoice takes a display group of tickets, so the single ticket is wrapped in one; the
        // file name is the PDF type label plus the ticket id.
        WODisplayGroup singleTicketDG = new WODisplayGroup();
        singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
        nextPage.setTicketDG(singleTicketDG);
        nextPage.setFileName(aJobTicket().selectedPDFTypeLabel() + "_" + aJobTicket().jobTicketId().toString());
        return nextPage;
    }

    public WOComponent cancel() {
        // revert drops every unsaved change in the editing context, including parts added with
        // selectPart and edited counts.
        ec().revert();
        return (WOComponent) valueForBinding(_CANCEL_ACTION_KEY);
    }

    public WOComponent search() {
        _logger.debug("TicketParts.search()...");
        // A new array each time, so filters from an earlier search never carry over.
        qualifierArray = new NSMutableArray();
        EOFetchSpecification partsFetchSpec;
        addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());
        // A null deleted flag is treated as not deleted.
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        // Blank filters are skipped; only non-null fields narrow the search, while the subscriber
        // and not-deleted conditions always apply.
        if (partNumber != null) {
            addEqualsOrLikeQualifierToArray("number", partNumber);
        }
        if (partDescription != null) {
            addEqualsOrLikeQualifierToArray("partDescription", partDescription);
        }
        if (selectedManufacturer != null) {
            addEqualsQualifierToArray("manufacturer", selectedManufacturer);
        }
        if (selectedModel != null) {
            addEqualsQualifierToArray("model", selectedModel);
        }
        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
        // Fetches Part rows matching all conditions together, with no sort orderings.
        partsFetchSpec = new EOFetchSpecification("Part", fetchQualifier, null, false, false, null);
        final NSArray fetchResults = ec().objectsWithFetchSpecification(partsFetchSpec);
        listDG().setObjectArray(fetchResults);
        updateBatching();
        setStartingRowColors();
        searchResultsVisible = true;
        return null;
    }

    /**
     * Unlike resetPartSearchParmeters, this also hides the results but leaves listDG holding the
     * last fetch.
     */
    public WOComponent clear() {
        partNumber = null;
        partDescription = null;
        selectedManufacturer = null;
        selectedModel = null;
        searchResultsVisible = false;
        return null;
    }

    public void updateBatching() {
        listDG().setNumberOfObjectsPerBatch(5);
    }

    public WOComponent updateTaxRates() {
        aJobTicket().updateTaxRates();
        return null;
    }

    public boolean showReassignedFlag() {
        // The flag shows only when the reassigned flag is set and the current tech is the assigned
        // client tech, or, with no client tech, belongs to the ticket's tech group level.
        return aJobTicket().reassignedFlagSet() && (aJobTicket().clientTech() != null && MDSUtils.eoEqualsEo(aJobTicket().clientTech(), currentTech()) || aJobTicket().clientTech() == null && aJobTicket().techGroupLevel() != null && MDSUtils.eoArrayContainsEo(aJobTicket().techGroupLevel().techs(), currentTech()));
    }

    public boolean isUpdatedOrReassigned() {
        return aJobTicket().isUpdatedFlagSet() || showReassignedFlag();
    }

    public String laborDivClass() {
        // The labor section needs a top margin only when a parts table is shown above it.
        return aJobTicket().parts().count() > 0 ? "sectionDivider" : "sectionDividerNoTopMargin";
    }
}
