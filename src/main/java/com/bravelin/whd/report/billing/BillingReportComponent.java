package com.bravelin.whd.report.billing;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ticket.CategoryFilterSetting;
import com.bravelin.whd.report.ticket.CategoryItem;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.TicketCategoryResultsBuilder;
import com.bravelin.whd.report.ticket.TicketReport;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;

import org.apache.log4j.Logger;

/**
 * Chart view of a billing report. It rebuilds its results on every response, using the report and
 * user given to the constructor.
 */
public class BillingReportComponent extends MDSPlugInComponent {
	protected static Logger _logger = LoggerUtils.getLogger( BillingReportComponent.class );
	private static final String _EC_KEY							= "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY		= "dialogMessageObject";
	private static final String _CURRENT_USER_KEY				= "currentUser";

    private boolean _refreshReport;
	
	/**
	 * currentUser may be null here. currentUser() then falls back to the 'currentUser' binding.
	 */
	public BillingReportComponent( Report report, HelpdeskUser currentUser , WOContext context ) {
        super( context );
		_logger.debug( "Constructing BillingReportComponent..." );
		_report         = report;
		_refreshReport  = true;
		_currentUser	= currentUser;
    }
	
	// ---------------------------------------------------------------------------
	/**
	 * This page component is to be non-stateless.
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false stops bindings being pushed and pulled automatically. The accessors
		// below read them on demand through valueForBinding.
		return false;
	}
	
	/**
	 * Override this to clear out the cached values and rebuild the results each time a response is generated.
	 */
	// ---------------------------------------------------------------------------
	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
		// These caches are cleared before _initResultsContainer runs, because it calls
		// ticketReport(). Otherwise the previous BillingReport and editing context would be
		// reused. Filter settings and the dialog message object are not cleared, so they last for
		// the component's life.
		_ecCache			= null;
		_ticketReport       = null;
		_resultsContainer	= null;
		// Cleared so a message from an earlier response does not show once results build again.
		errorMessage        = null;
		_initResultsContainer();
		
		super.appendToResponse(aResponse, aContext);
	}

	// ---------------------------------------------------------------------------
	public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	// ---------------------------------------------------------------------------
	// "ec" Editing Context
	// ---------------------------------------------------------------------------
	private EOEditingContext _ecCache = null;
	/**
	 * Returns the editing context to be used when fetching the properties list. 
	 * If no editing context is given, then one is obtained from the current session.
	 * @return
	 */
	public EOEditingContext ec() {
		// The binding is read only while nothing is cached. A null binding falls back to the
		// session's default editing context, which stays cached until the next appendToResponse.
		if ( _ecCache == null ) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
			if ( _ecCache == null ) {
				_logger.debug("BillingReportComponent: No 'ec' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return(_ecCache);
	}
	
	// ---------------------------------------------------------------------------
	// 'dialogMessageObject' binding
	// ---------------------------------------------------------------------------
	DialogMessage _dialogMessageObjectCache = null;
	public DialogMessage dialogMessageObject() {
		// With no binding, an empty DialogMessage is created. It stays cached for the component's
		// life because appendToResponse never clears it.
		if ( _dialogMessageObjectCache == null ) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if ( _dialogMessageObjectCache == null ) {
				_dialogMessageObjectCache = new DialogMessage();
			}
		}
		return(_dialogMessageObjectCache);
	}
	
	// ---------------------------------------------------------------------------
	// IVARS
	// ---------------------------------------------------------------------------
    private Report              _report;
    private TicketReport        _ticketReport;
	private HelpdeskUser		_currentUser;
    public NSData               anImage;
    public CategoryFilterSetting aFilterSetting;                // Used to iterate over the active filter settings for the report.
    public CategoryItem aCategoryItem;                  // Used to iterate over the selectable items in the above filter setting.
    public String errorMessage;
    
    // ---------------------------------------------------------------------------
    // Internal Variables
    // ---------------------------------------------------------------------------
    private NSArray _activeFilters;
    private CategoryResultsContainer _resultsContainer;
	
	// ---------------------------------------------------------------------------
	// ACCESSORS
	// ---------------------------------------------------------------------------
    /**
     * Returns the actual report that we're generating.
     * @return
     */
    public Report report() {
        return(_report);
    }
    
    /**
     * Builds and returns a subclass of the TicketReport object type, which allows us to tap into category-generation code, etc.
     * @return The ticket report created from the report object.
     */
    public TicketReport ticketReport() {
        // Built lazily from report(), currentUser() and translationDict(). appendToResponse clears
        // it so each response gets a fresh BillingReport.
        if ( _ticketReport == null ) {
        	_ticketReport = new BillingReport( report(), currentUser(), translationDict() );
        }
        return(_ticketReport);
    }

    // ---------------------------------------------------------------------------
	/**
	 * Returns the current user, falling back to the 'currentUser' binding.
	 */
    public HelpdeskUser currentUser() {
        // A null user rereads the binding on every call until it yields a value. A binding that
        // returns null leaves this null, and callers receive null.
        if ( _currentUser == null ) {
            _currentUser = (HelpdeskUser)valueForBinding(_CURRENT_USER_KEY);
        }
        return(_currentUser);
    }

    // ---------------------------------------------------------------------------
    /**
     * Returns the filter settings initialized by the ticket report for the current user.
     */
    public NSArray activeFilterSettings() {
        // Computed on first use and kept across responses, since appendToResponse does not reset
        // it.
        if ( _activeFilters == null ) {
            _activeFilters = ticketReport().initializedFilterSettings( currentUser() ); 
        }
        return(_activeFilters);
    }

    public CategoryResultsContainer resultsContainer() {
    	// Null before the first response, and null whenever the builder threw
    	// NoItemsInCategoryException. In that case errorMessage holds the reason.
    	return(_resultsContainer);
    }
    
    /**
     * Builds the results container; if no items are found in a category,
     * the exception's message is stored in 'errorMessage' instead.
     */
    public void _initResultsContainer() {
        // Cleared first so a failed build leaves null rather than the previous container.
        _resultsContainer = null;
        TicketCategoryResultsBuilder builder = new TicketCategoryResultsBuilder( ticketReport(), currentUser(), translationDict() );
        try {
			_resultsContainer = builder.buildCategoryResults();
			_logger.debug( "Results container: " + _resultsContainer );
		}
		catch ( TicketCategoryResultsBuilder.NoItemsInCategoryException e ) {
			// Only this exception is caught. Any other failure from the builder propagates out of
			// appendToResponse.
			errorMessage = e.getMessage();
		}
    }
}
