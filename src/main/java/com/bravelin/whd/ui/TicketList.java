/*
 * Renders a list of job tickets for a parent page and reads almost every input (display groups,
 * column handler, list panel, action results) from bindings instead of synchronized variables.
 * Bound values are cached lazily in fields, and appendToResponse clears those caches before each
 * render so bindings are read again. Setting aJobTicket resets a column counter.
 * rowSpanForCurrentColumn then counts that ticket's columns as they are drawn, while
 * headerCellColumnSpan counts header cells that size the update-message area. Row actions either
 * return a page taken from a binding or build an Invoice page themselves.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

public class TicketList extends ListComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TicketList.class);
	
	private static final String _TICKET_DG_KEY = "ticketDG";
	private static final String _COLUMN_SELECTIONS_HANDLER_KEY = "columnSelectionsHandler";
	private static final String _EDIT_TICKET_ACTION_KEY = "editTicketAction";
	private static final String _NEW_TICKET_ACTION_KEY = "newTicketAction";
	private static final String _LIST_PANEL_KEY = "listPanel";
	private static final String _IS_GROUP_JOBS_PAGE_KEY = "isGroupJobsPage";
	private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
	private static final String _COLUMN_SET_DG_KEY = "columnSetDG";
	private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";
	private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitAction";
	private static final String _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction";
	private static final String _TICKETS_FOR_BULK_ACTION = "ticketsForBulkAction";
	private static final String _UPDATE_COLUMN_SELECTIONS_HANDLER_KEY = "updateColumnSelectionsHandler";
	
	public MDSUtils.BrowserInfo browserInfo;
	
    public TicketList(WOContext context) {
        super(context);
    }
	
	/**
	 * Returning false stops the framework from copying bindings into or out of instance variables,
	 * so each bound value is read explicitly through valueForBinding in the accessors below.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// clear cached values
    	_ticketDG = null;
    	_columnSelectionsHandler = null;
    	_listPanel = null;
    	// This must go back to zero because headerCellColumnSpan adds one per header cell on every
    	// render. Without the reset, the count would keep growing and widen the update-message
    	// span.
    	_numResultColumns = 0;
    	_workCalendar = null;
    	_bulkActionDG = null;
    	_columnSetDG = null;
    	_preference = null;
    	_translationDict = null;

    	
        ((Session)session()).sessionManager().removeOldLingeringSessionsForSubscriber(subscriber);
        // Calculate browser information if we don't already have it.
        if (browserInfo == null) {
        	// The result stays on this component instance, so the request is inspected only on the
        	// first render.
        	browserInfo = MDSUtils.browserInfo(aContext.request());
        }
    	super.appendToResponse(aResponse, aContext);
    	
    	// Include the floatheader jQuery plugin on all browsers except Windows IE and Mobile Safari.
		if (!browserInfo.isWinIE && !browserInfo.isMobileSafari) {
    		AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery.min.js");
			AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery.floatheader.min.js");
			// noConflict gives the $ alias back to whatever library held it before jQuery loaded,
			// so other scripts on the page that use $ keep working.
			AjaxUtils.addScriptCodeInHead(aResponse, aContext, "jQuery.noConflict();");
		}	
    }
		
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    

	private WODisplayGroup _ticketDG = null;
    /**
     * The binding is read once and kept until appendToResponse clears the field. The list panel,
     * bulk action, column set and column selections accessors follow the same pattern.
     */
    public WODisplayGroup ticketDG() {
    	if (_ticketDG == null)
    		_ticketDG = (WODisplayGroup)valueForBinding(_TICKET_DG_KEY);
    	return _ticketDG;
    }
    
    private ListPanel _listPanel = null;
    public ListPanel listPanel() {
    	if (_listPanel == null)
    		_listPanel = (ListPanel)valueForBinding(_LIST_PANEL_KEY);
    	return _listPanel;
    }
    
    private WODisplayGroup _bulkActionDG = null;
    public WODisplayGroup bulkActionDG() {
    	if (_bulkActionDG == null)
    		_bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
    	return _bulkActionDG;
    }
    
	private WODisplayGroup _columnSetDG = null;
	public WODisplayGroup columnSetDG() {
		if (_columnSetDG == null)
			_columnSetDG = (WODisplayGroup)valueForBinding(_COLUMN_SET_DG_KEY);
		return _columnSetDG;
	}
    
    private ColumnSelectionsHandler _columnSelectionsHandler;
    /**
     * Only its parity is used, by classNameForTr to alternate row shading.
     */
    public int ticketDGcount;
    public TechNote aSolutionTechNote;
    private JobTicket aJobTicket;
    
    public boolean isGroupJobsPage() {
    	// A missing or null binding gives false, because only an explicit Boolean.TRUE matches.
    	return Boolean.TRUE.equals((Boolean)valueForBinding(_IS_GROUP_JOBS_PAGE_KEY));
    }
    
    // Holds a list of Tickets currently selected on bulk action editor page.
    public NSMutableArray ticketsForBulkAction() {
    	// Not cached, so every call reads the parent's array afresh.
    	return (NSMutableArray)valueForBinding(_TICKETS_FOR_BULK_ACTION);
    }
    
    public ColumnSelectionsHandler columnSelectionsHandler() {
    	if (_columnSelectionsHandler == null)
    		_columnSelectionsHandler = (ColumnSelectionsHandler)valueForBinding(_COLUMN_SELECTIONS_HANDLER_KEY);
    	return _columnSelectionsHandler;
    }
    
    public boolean printView() {
    	return Boolean.TRUE.equals((Boolean)valueForBinding("printView"));
    }
    
    public WOComponent updateColumnSelectionsHandler() {
    	// The parent rebuilds the handler first. The cached copy is then dropped so the next
    	// columnSelectionsHandler call reads the new binding, and null keeps the current page.
    	performParentAction(_UPDATE_COLUMN_SELECTIONS_HANDLER_KEY);
    	_columnSelectionsHandler = null; // forces reload on next access
        return null;
    }
    
    public JobTicket aJobTicket() {
    	return aJobTicket;
    }
    
    public void setAJobTicket(JobTicket newAJobTicket) {
    	aJobTicket = newAJobTicket;
    	// Resetting the counter makes rowSpanForCurrentColumn number this ticket's columns from 1
    	// again.
    	_currentColumn = 0;
    }
    
    private WorkCalendar _workCalendar = null;
    public WorkCalendar workCalendar() {
    	if (_workCalendar == null) {
    		_workCalendar = ((Session)session()).currentTech().resolvedBusinessZone().newWorkCalendar();
    	}
    	return _workCalendar;
    }
    
		
	private int _currentColumn = 0;
	/**
	 * The counter is incremented first, so the first call for a ticket sees 1. For an updated
	 * ticket, the first N columns (N = _updateMessageColumnCount()) span 1 row and later ones span
	 * 3. Example: 10 header cells give N = 4, so columns 1 to 4 return "1" and column 5 onward
	 * return "3".
	 */
	public String rowSpanForCurrentColumn() {
		_currentColumn++;
	    String rowSpan = "1";
	    if (aJobTicket.isUpdated() && _currentColumn > _updateMessageColumnCount())
	    	rowSpan = "3";
	    return rowSpan;
	}
	
	/**
	 * The span is capped at the number of columns counted so far for this ticket. With N = 4 and
	 * only 2 columns drawn, the result is 2.
	 */
	public int updateMessageColumnSpan() {
		int colSpan = _updateMessageColumnCount(); 
		if (colSpan > _currentColumn)
			colSpan = _currentColumn;
		return colSpan;
	}

	private int _numResultColumns = 0;
    public int headerCellColumnSpan() {
    	// Counting happens as a side effect, one per header cell, feeding
    	// _updateMessageColumnCount. The span returned is always 1.
    	_numResultColumns++;
        return 1;
    }

    public String updatedFlagRowSpan() {
    	return aJobTicket.isUpdated() ? "3" : "1";
    }
      
    public int colSpan() {
    	// On the group jobs page one column is added to the handler's column count.
    	if (isGroupJobsPage())
	    	return columnSelectionsHandler().columnCount().intValue() + 1;
    	else
    		return columnSelectionsHandler().columnCount().intValue();
    }
	 
	 public String classNameForTr() {
		 if (ticketDGcount % 2 == 1)
			 return "shaded";
		 else
			 return "white";	
	 }
	 
	 public String ticketType() {
		 String val = "";
		 // A null isHot value means a service request, a value equal to PROBLEM means a problem,
		 // and any other value means an incident.
		 if (aJobTicket().isHot() == null)
			 val = ((Session)session()).translationDict().objectForKey("lbl.serviceRequest");	
		 else if (aJobTicket().isHot().intValue() == JobTicket.PROBLEM.intValue())
			 val = ((Session)session()).translationDict().objectForKey("lbl.problem");			 
		 else
			 val = ((Session)session()).translationDict().objectForKey("lbl.incident");
		 return val;				 	
	 }
	 
	 private Preference _preference= null;
	 public Preference preference() {
		 if (_preference == null)
			 _preference = ((Session)session()).aPreference();
		 return _preference;
	 }

	 private NSDictionary _translationDict = null;
	 public NSDictionary translationDict() {
		 if (_translationDict == null)
			 _translationDict = ((Session)session()).translationDict(); 
		 return _translationDict;
	 }

	 public BulkActionSelector bulkActionSelector;
	 /**
	  * The value is passed up to the parent through the binding only; the public field of the same
	  * name is not set here.
	  */
	 public void setBulkActionSelector(BulkActionSelector value) {
		 setValueForBinding(value, _BULK_ACTION_SELECTOR_INSTANCE_KEY);
	 }
	 
	 public String formSubmitAction;
	 /**
	  * As with the bulk action selector, only the binding is written, not the field.
	  */
	 public void setFormSubmitAction(String value) {
		 setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);
	 }
	 
	 public WOComponent editTicket() {
			// Refetch this ticket from the database and select it in the display group.
			try {
				// The ticket is refetched by id so the edit page sees the database state. If the
				// row is gone, a warning is shown and null redisplays the list.
				aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
			} catch (EOObjectNotAvailableException ex) {
				dialogMessageObject().displayWarningMessage("Ticket " + aJobTicket.jobTicketId() + " was already deleted by another user.");
				return null;
			}
	    	// The refreshed object is selected, not the instance the list was holding.
	    	ticketDG().setSelectedObject(aJobTicket);
	    	return (WOComponent)valueForBinding(_EDIT_TICKET_ACTION_KEY);
	}	 
	 
	 public WOComponent newTicket() {
	    	return (WOComponent)valueForBinding(_NEW_TICKET_ACTION_KEY);
	 }
	 
	 public WOComponent invoicePDF() {
	    	// A one-ticket display group limits the Invoice page to this ticket. The file name
	    	// appends the ticket id, for example Invoice_1234.
	    	Invoice nextPage = (Invoice)pageWithName("Invoice");
	    	WODisplayGroup singleTicketDG = new WODisplayGroup();
	    	singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
	    	nextPage.setTicketDG(singleTicketDG);
	    	nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
	    	return nextPage;
	}
	 
	 public WOComponent pickTicket() {
		 	// The ticket is assigned to the current tech and a history entry is added, naming the
		 	// problem type's tech group when one exists. Saving comes before editTicket so its
		 	// refetch sees the assignment. editTicket's page is discarded and null keeps the list.
		 	aJobTicket.setClientTech(currentTech);
		 	HistoryEntry anEntry = new HistoryEntry();
		 	ec().insertObject(anEntry);
		 	anEntry.setJobticket(aJobTicket);
		 	if (aJobTicket.problemtype() != null && aJobTicket.problemtype().techgroup() != null)
		 		anEntry.setEntryText("Assigned to " + currentTech.displayName() + " from " + aJobTicket.problemtype().techgroup().name());
		 	else
		 		anEntry.setEntryText("Assigned to " + currentTech.displayName());
		 	anEntry.setDate(new NSTimestamp());
		 	anEntry.setTech(currentTech);
		 	ec().saveChanges();
		 	editTicket();
			return null;
	}
	 
	 public WOComponent showBulkActionEditorAction() {
		 	return (WOComponent)valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
	 }
	 
	 public boolean showReassignedFlag() {
		 // True only when the reassigned flag is set and either the ticket's client tech is the
		 // current tech, or no client tech is set and the current tech is among the tech group
		 // level's techs.
		 return (
	 		 aJobTicket.reassignedFlagSet() && 
	 		 (
		 			 (
		 					 (
				 			 aJobTicket.clientTech() != null &&
				 			 aJobTicket.clientTech().equals(currentTech())
		 					 )
		 					 || 
		 					 (
		 							 aJobTicket.clientTech() == null &&
		 							 aJobTicket.techGroupLevel() != null &&
		 							 MDSUtils.eoArrayContainsEo(aJobTicket.techGroupLevel().techs(), currentTech())
		 					 )
		 			 )
	 		)
		 );		 
	 }
	 
	 private int _updateMessageColumnCount() {
		 // The count is 40% of the counted header cells, rounded, then clamped to 1..5. Examples:
		 // 7 cells give 2.8, which rounds to 3; 1 cell gives 0.4, which rounds to 0 and is raised
		 // to 1; 20 cells give 8, which is lowered to 5.
		 int count = (int)Math.round(TicketList.PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE * _numResultColumns);
		 if (count == 0)
			 count = 1;
		 if (count > 5)
			 count = 5;
		 return count;
	 }
	 
	 public static final double PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE = 0.4;

}
