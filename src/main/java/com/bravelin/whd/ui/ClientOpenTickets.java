/*
 * Shows the tickets of the bound ticket's client reporter in the list display group, five per
 * batch. The list is filled when the parent sets resetOpenTickets to true, which is consumed
 * during appendToResponse, and refilled whenever updateDisplay runs. The fetch ANDs together the
 * reporter, an optional status type, the current tech's group limits and a not-deleted filter.
 * Selecting a ticket first releases the session's ticket lock and reverts the editing context. It
 * then selects the ticket in the parent's detail display group and returns the parent's
 * refreshTicketInfo component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class ClientOpenTickets extends ListComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(ClientOpenTickets.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    public JobTicket aOpenTicket;
    public StatusType aStatusType;
    public StatusType selectedStatusType;
    
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _RESET_OPEN_TICKETS_KEY = "resetOpenTickets";
    private static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";

    public ClientOpenTickets(WOContext context) {
        super(context);
    }

    private ListPanel _listPanel = null;
    
    public ListPanel listPanel() {
        if (_listPanel == null)
            _listPanel = new ListPanel("ClientOpenTickets", currentTech, listDG(), (Session)session());
        return _listPanel;
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        checkResetOpenTickets();
        
        super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    @Override
    public boolean listVisible() { return false; }
    
    @Override
    public WODisplayGroup detailItemDG() { return (WODisplayGroup)valueForBinding(_DETAIL_ITEM_DG_KEY); }
    
    public JobTicket aJobTicket() { return (JobTicket)valueForBinding(_JOB_TICKET_KEY); }
    
    public void checkResetOpenTickets() {
        Boolean _resetOpenTickets = (Boolean)valueForBinding(_RESET_OPEN_TICKETS_KEY);
        // The value is unboxed, so the resetOpenTickets binding must give a non-null Boolean.
        if (_resetOpenTickets) {
            listDG.setObjectArray(openTicketArray());
            listDG.setNumberOfObjectsPerBatch(5);
            
            // Setting the binding back to false makes the refetch happen once per reset the parent
            // requests, not on every render.
            setValueForBinding(Boolean.FALSE, _RESET_OPEN_TICKETS_KEY);
        }
    }

    public NSArray openTicketArray() {
        NSArray openTicketArray;
        
        // Without a client reporter there is nothing to match, so an empty array is returned and
        // no fetch runs.
        if (aJobTicket().clientReporter() != null) {
            // Starts a fresh qualifier list for this fetch; everything added to it below is ANDed
            // together.
            qualifierArray = new NSMutableArray();
            
            if (selectedStatusType != null)
                addEqualsQualifierToArray("statustype", selectedStatusType);

            // -only show tickets for the same client reporter
            addEqualsQualifierToArray("clientReporter", aJobTicket().clientReporter());

            // -limit the open tickets to the ones that the current tech can view
            if (currentTech().techGroupLimitBoolean())
                addOrQualifierUsingArrayAndAttribute(currentTech.problemTypes(), "problemtype");

            // The location and department limits apply only when the tech has at least one such
            // entry. The problem-type limit has no count check.
            if (currentTech().locationGroupLimitBoolean() && currentTech().locations().count() > 0)
                addOrQualifierUsingArrayAndAttribute(currentTech.locations(), "location");

            if (currentTech().departmentGroupLimitBoolean() && currentTech().departments().count() > 0)
                addOrQualifierUsingArrayAndAttribute(currentTech().departments(), "department");

            // exclude deleted tickets
            EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat(
                    "(deleted=0) or (deleted=nil)", null);
            // The nil branch keeps tickets whose deleted flag is null, not only those set to 0.
            qualifierArray.addObject(notDeletedQual);            
            
            // create qualifier using array of qualifiers and perform fetch
            EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
            // Sort orderings are null, so rows come back in whatever order the database returns.
            EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, 
                    false, false, null);
            // -always refresh refetched objects, since other EC's may have edited them
            ticketFetchSpec.setRefreshesRefetchedObjects(true);
            
            // Refreshed objects overwrite the cached snapshots held by this editing context,
            // because of setRefreshesRefetchedObjects above.
            openTicketArray = ec().objectsWithFetchSpecification(ticketFetchSpec);
        } else
            openTicketArray = new NSArray();
        
        return openTicketArray;
    }
    
    public WOComponent selectTicket() {
        // Release any lock held on the current ticket before switching to another one.
        removeTicketLock();
        // Reverting discards unsaved edits in the editing context, so changes to the previous
        // ticket are not carried over to the newly selected one.
        ec().revert();
        detailItemDG().setSelectedObject(aOpenTicket);
        
        return (WOComponent)valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }
    
    /** Removes this session's lock on its current ticket and clears the session's current ticket. */
    protected void removeTicketLock() {
        JobTicket jobTicket = aJobTicket();
        if (jobTicket != null) {
            try {
                // The lock removed is the one for the session's current ticket. The bound ticket
                // is only checked for null and used in the log message. Any Throwable is logged
                // and not rethrown, so ticket selection still goes on.
                TicketLockManager.removeTicketLockForSession((EOObjectStoreCoordinator)ec().rootObjectStore(),
                        ((Session)session()).activeSessionRecord(), ((Session)session()).currentTicket());
                ((Session)session()).setCurrentTicket(null);
            } catch (Throwable e) {
                _logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e); 
            }
        }
    }

    public WOComponent updateDisplay() {
        // Refetches using the current selectedStatusType. The batch size set during the reset is
        // kept.
        listDG.setObjectArray(openTicketArray());
        return null;
    }
    
}
