package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketBulkAction;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

/**
 * Shows the tickets linked to the bound job ticket, or to the bound bulk action when no job ticket
 * is bound.
 */
public class LinkedTicketsList extends ERXComponent {

    /**
     * CONSTRUCTORS
     */

    public LinkedTicketsList(WOContext context) {
        super(context);
    }
    
    // local display group for this component 
    // as it may be embedded on other pages that have its own display group for detail items
    public WODisplayGroup listDG = new WODisplayGroup();

    /**
     * STANDARD COMPONENT VARIABLES
     * 
     */
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();	

    /**
     * REUSABLE COMPONENT VARIABLES
     * 
     */
    protected static final String _JOB_TICKET_KEY = "aJobTicket";
    protected static final String _DETAIL_ITEM_DG_KEY = "detailItemDG";
    protected static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo"; //calls method on parent page that refreshes TicketInfo section on any page
    protected static final String _EC_KEY = "ec";
    protected static final String _TICKET_BULK_ACTION_KEY = "bulkTicket";
    
    // translated labels from the session's translation dictionary
    protected final String _TICKET_TYPE_LBL = ((Session) session()).translationDict().objectForKey("lbl.ticketType").toString();
    /**
     * Labels are read when the component is built. A missing key makes toString() throw and
     * construction fails.
     */
    protected final String _SERVICE_REQUEST_LBL = ((Session) session()).translationDict().objectForKey("lbl.serviceRequest").toString();
    protected final String _PROBLEM_LBL = ((Session) session()).translationDict().objectForKey("lbl.problem").toString();
    protected final String _INCIDENT_LBL = ((Session) session()).translationDict().objectForKey("lbl.incident").toString();
    protected final String _LINKED_LBL = ((Session) session()).translationDict().objectForKey("lbl.linked").toString();
    protected final String _UNLINKED_LBL = ((Session) session()).translationDict().objectForKey("lbl.unlinked").toString();
    
    //
    // Directives for changing the behavior of the standard component methods (if any)
    //
    public boolean synchronizesVariablesWithBindings() {
        // Bindings are not synchronized automatically. Each accessor reads its binding on demand.
        return false;
    }    

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Shading restarts on every render so row colors do not depend on earlier renders.
        rowColorGenerator.reset();
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * LISTPANEL COMPONENT VARIABLES
     * 
     */
    protected ListPanel _listPanel = null;
    
    public ListPanel listPanel() {
        // Built once. It keeps the listDG object, which listDG() refills on every call, so the
        // panel sees current links.
        if (_listPanel == null)
            _listPanel = new ListPanel("LinkedTicketsList", ((Session) session()).currentTech(), this.listDG(), (Session) session());
    
        return _listPanel;
    }

    /**
     * DATA ACCESS
     * Below is the methods which get the binding values based on the keys defined in this class
     */
    
    public JobTicket aJobTicket() {
        return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
    }
    
    public TicketBulkAction bulkTicket() {
    	return (TicketBulkAction) valueForBinding(_TICKET_BULK_ACTION_KEY);
    }
    
    public NSArray linkedTicketsArray() {
    	if (this.aJobTicket() != null) {
    		// An isHot value of 1 marks a parent ticket, whose children are listed. Any other
    		// value yields a one-element list holding its parent.
    		if (new Integer(1).equals(this.aJobTicket().isHot())) {
    			return this.aJobTicket().childTickets();
    		} else {
    			return new NSArray(this.aJobTicket().parent());
    		}
    	} else {
    		if (this.bulkTicket() != null) {
    			return new NSArray(bulkTicket().parent());
    		} else {
    			return NSArray.EmptyArray;
    		}
    	}
    }
        
    public WODisplayGroup detailItemDG() {
        return (WODisplayGroup) valueForBinding(_DETAIL_ITEM_DG_KEY);
    }   
    
    public WODisplayGroup listDG() {
        // Refilled on every call so the list follows changes to the bound ticket.
        listDG.setObjectArray(this.linkedTicketsArray());
        return listDG;        
    }    
    
    public JobTicket aLinkedTicket;
    public WOComponent selectTicket() {
        // Pending edits in the shared context are dropped before the selection changes. The page
        // to show comes from the parent binding.
        ec().revert();
        detailItemDG().setSelectedObject(aLinkedTicket);
        return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    public EOEditingContext ec() {
        return (EOEditingContext) valueForBinding(_EC_KEY);
    }
    
    /**
     * ACTIONS
     * 
     */

    public WOComponent unlinkFromParent() {
    	// disconnect parent relationship from this side and allow save at parent level
    	if (this.aJobTicket() != null) {
	    	// History is written before the link is cut, because it reads parent(). This requires
	    	// the ticket to have a parent.
	    	this.aJobTicket().createHistoryEntry(ec(), _UNLINKED_LBL + " " + _PROBLEM_LBL + " " + this.aJobTicket().parent().jobTicketId(), ((com.bravelin.whd.Session) session()).currentUser());
	    	this.aJobTicket().parent().createHistoryEntry(ec(), _UNLINKED_LBL + " " + _INCIDENT_LBL + " " + this.aJobTicket().jobTicketId(), ((com.bravelin.whd.Session) session()).currentUser());

			// Both sides are changed here. Nothing is saved, because the parent page saves.
			this.aJobTicket().parent().removeObjectFromPropertyWithKey(this.aJobTicket(), "childTickets");
    		aJobTicket().setParent(null);        	
    	} 
    	// Runs on its own, so when both bindings are set, both links are cleared.
    	if (this.bulkTicket() != null) {
    		bulkTicket().setParent(null);
    	}
        return null;
    }
    
    /**
     * Requires both aJobTicket and aLinkedTicket. History is written first, and the link is
     * removed in both directions.
     */
    public WOComponent removeChildTicket() {
    	// disconnect parent relationship from this side and allow save at parent level
    	this.aJobTicket().createHistoryEntry(ec(), _UNLINKED_LBL + " " + _INCIDENT_LBL + " "  + this.aLinkedTicket.jobTicketId(), ((com.bravelin.whd.Session) session()).currentUser());
    	this.aLinkedTicket.createHistoryEntry(ec(), _UNLINKED_LBL + " " + _PROBLEM_LBL + " "  + this.aJobTicket().jobTicketId(), ((com.bravelin.whd.Session) session()).currentUser());
    	
    	// remove this relationship both ways
    	this.aJobTicket().removeObjectFromPropertyWithKey(this.aLinkedTicket,"childTickets");
    	this.aLinkedTicket.setParent(null);        	
    	
        return null;
    }
    
    /**
     * HELPER METHODS
     * 
     */
    
    public boolean inBulkActionComponent() {
    	// True exactly when the bulkTicket binding yields a non-null value.
    	if (this.bulkTicket() != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
