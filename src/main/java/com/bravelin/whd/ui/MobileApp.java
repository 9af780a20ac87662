/*
 * Acts as the mobile app's top-level page, choosing which of six panels to show through
 * selectedComponent and one boolean flag per panel. updateComponents turns the selected number
 * into flags only while refreshView is set, falling back to a cookie or to home when nothing has
 * been chosen yet. Before each render, a ticket id requested through the session is selected in
 * ticketDG, and the linked-ticket panel is shown unless an error message is up, in which case home
 * is shown. setSelectedComponent stores the choice in a cookie, while hideDetail and
 * appendToResponse assign the field directly so no cookie is written.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

public class MobileApp extends ERXComponent {
    /**
     * Zero means no panel chosen yet; any other value is one of the constants below.
     */
    private int selectedComponent=0;
    public static final int _HOME = 1;
    public static final int _MY_TICKETS = 2;
    public static final int _GROUP_TICKETS = 3;
    public static final int _SEARCH_TICKETS = 4;
    public static final int _LINKED_TICKET = 5;
    public static final int _SEARCH_CLIENTS = 6;
    public static final String MOBILE_SELECTED_TAB_PREFDICT_KEY = "MobileHomeSelection";

    public boolean homeSelected;
    public boolean myTicketsSelected;
    public boolean groupTicketsSelected;
    public boolean searchTicketsSelected;
    public boolean linkedTicketSelected;
    public boolean searchClientsSelected;
    
    public boolean listVisible = true;
    public boolean refreshView = true;  //  need to refresh initially
    public boolean refreshList;
    public boolean firstView = true;
    public WODisplayGroup ticketDG = new MDSEODisplayGroup();
    public DialogMessage dialogMessageObject = new DialogMessage(this);
    public WODisplayGroup bulkActionDG = null;


	public MobileApp(WOContext context) {
        super(context);
        // Runs with refreshView true and selectedComponent zero, so the first panel comes from the
        // cookie or defaults to home.
        updateComponents();
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    //  support for viewing a ticket selected through session.viewTicketId
    private static final String WOMetaRefreshSenderId = null;    
	public void appendToResponse(WOResponse aResponse, WOContext aContext) { 
		Integer viewTicketId = ((Session)session()).viewTicketId;
		if (viewTicketId!=null) {  //  force selection of ticket specified by session.viewTicketId
			TicketSearch.selectRefreshedTicketInDisplayGroupForTicketIdAndCurrentTech(ec(), ticketDG, viewTicketId, ((Session)session()).currentTech(), dialogMessageObject);
        }
		((Session)session()).viewTicketId = null;
		_initBulkActionDG();
		// Example: the session asks for ticket 42 and it is selected without an error message, so
		// the linked-ticket panel is shown; if an error is showing, the else branch switches to
		// home instead.
		if (ticketDG.selectedObject()!=null && !dialogMessageObject.isShowingErrorMessage()) {  //  show ticket if set
			refreshView = true;
        	selectedComponent = _LINKED_TICKET;
        	this.updateComponents();
        } else if (ticketDG.selectedObject()!=null && dialogMessageObject.isShowingErrorMessage()) { 
        	//  ticket selected but an error message is showing: go back to home
        	refreshView = true;
        	selectedComponent = _HOME;
        	this.updateComponents();        	
        }
		
		super.appendToResponse(aResponse, aContext);
		//  following prevents reloading the page
		aResponse.removeHeadersForKey("Refresh");
		// Prototype for the pages' scripts (the ticket's heartbeat uses Ajax.Request), as Menubar loads it
		AjaxUtils.addScriptResourceInHead(aContext, aResponse, "Ajax", "prototype.js");
	}
	
	private void _initBulkActionDG() {

			if (bulkActionDG==null)
    			bulkActionDG = new WODisplayGroup();

    		// Read before the array is replaced so that the same bulk action can be found again in
    		// the new array and reselected.
    		EOEnterpriseObject currentlySelectedObject = (EOEnterpriseObject)bulkActionDG.selectedObject();
    		
    		// The bulk actions are reloaded from the session on every render.
    		bulkActionDG.setObjectArray(((Session)session()).ticketBulkActions());
    		
    		bulkActionDG.setSelectedObject(MDSUtils.eoInArrayMatchingEo(bulkActionDG.allObjects(), currentlySelectedObject));  //  reselect the matching bulk action in the new array
	}
	
    public EOEditingContext ec() {
    	return session().defaultEditingContext();
    }
    
    public WOComponent updateComponents() {
    	if (refreshView) {
    		resetComponents();
    		//  no selection yet: use the selection stored in the cookie
	    	if (selectedComponent==0) {
	    		refreshView = true;
	    		String homePref = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(context().request(), MOBILE_SELECTED_TAB_PREFDICT_KEY);
	    		if (MDSUtils.isEmptyOrNullString(homePref))
	    			selectedComponent = _HOME;
	    		else 
	    			selectedComponent = Integer.parseInt(homePref);
	    	}
	    	// Each case sets exactly one panel flag; the list panels also make the list visible,
	    	// the linked ticket marks firstView, and any unknown number falls back to home.
	    	switch (selectedComponent) {
	    	case _HOME :
	    		homeSelected = true;
	    		break;
	    	case _MY_TICKETS :
	    		myTicketsSelected = true;
	    		listVisible = true;
	    		break;
	    	case _GROUP_TICKETS :
	    		groupTicketsSelected = true;
				listVisible = true;	    		
	    		break;
	    	case _SEARCH_TICKETS :
	    		searchTicketsSelected = true;
	    		listVisible = true;
	    		break;
	    	case _LINKED_TICKET :
	    		linkedTicketSelected = true;
	    		firstView = true;
	    		break;
	    	case _SEARCH_CLIENTS :
	    		searchClientsSelected = true;
	    		listVisible = true;
	    		break;
	    	default :
	    		homeSelected = true;
	    		break;
	    	}
	    }

    	return null;
    }
    
    public int selectedComponent() {
    	return selectedComponent;
    }
    
    public void setSelectedComponent(int value) {
    	selectedComponent = value;
		// The linked-ticket panel is never written to the cookie by this method; every other value
		// is.
		if (selectedComponent!=_LINKED_TICKET) {  //  no cookie for linked ticket
			// The cookie is scoped to path "/" and expires 25 years from now.
			WOCookie cookie = new WOCookie(MOBILE_SELECTED_TAB_PREFDICT_KEY, String.valueOf(selectedComponent), "/", null, new NSTimestamp().timestampByAddingGregorianUnits(25,0,0,0,0,0), false);
			context().response().addCookie(cookie);	    
		}
    }
    
    private void resetComponents() {
    	searchClientsSelected = false;
    	linkedTicketSelected = false;
    	searchTicketsSelected = false;
    	groupTicketsSelected = false;
    	myTicketsSelected = false;
    	homeSelected = false;    	
		// Clears every panel flag and sets refreshList, but leaves listVisible and firstView as
		// they were.
		refreshList = true;
    }
         
   public WOComponent hideDetail() {
		ticketDG.setSelectedObject(null);  //  de-selects record
		refreshView = true;
		selectedComponent = _HOME;  //  assigned directly so no cookie is set
		updateComponents();
		return null;
    }
                      
}
