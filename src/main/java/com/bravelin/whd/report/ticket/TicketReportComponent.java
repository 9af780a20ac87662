/*
 * Renders one ticket report on a page. It wraps the Report in a TicketReport and, at the start of
 * each response, builds category results with TicketCategoryResultsBuilder. From those results it
 * exposes chart images and a results table. appendToResponse clears the per-render caches and the
 * error message, then builds the results container before the page is rendered, so chartImages and
 * ticketReportTable work from fresh results. A builder failure for missing category items or
 * unauthorized access becomes the error message and leaves the container null. The editing
 * context, dialog message and current user are read lazily from bindings, with fallbacks.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.UnauthorizedAccessException;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;

import org.apache.log4j.Logger;

public class TicketReportComponent extends MDSPlugInComponent
{
    //************************************************************************
    // Static definitions
    //************************************************************************
    protected static Logger _logger = LoggerUtils.getLogger(TicketReportComponent.class);
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CURRENT_USER_KEY = "currentUser";
    
    //************************************************************************
    // Initialization and lifecycle
    //************************************************************************
    private boolean _refreshReport;
    
    public TicketReportComponent(Report report, HelpdeskUser currentUser,
                                 WOContext context)
    {
        super(context);
        
        _logger.debug("Constructing TicketReportComponent...");
        _report = report;
        _refreshReport = true;
        _activeTicketFilters = null;
        _currentUser = currentUser;
    }
    
    /**
     * Bindings are pulled on demand with valueForBinding instead of being synchronized
     * automatically.
     */
    public boolean synchronizesVariablesWithBindings() {return false;}
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Clearing these caches forces the TicketReport, results, table and editing context to be
        // rebuilt from the report's current arguments. _initResultsContainer runs before super
        // renders because chartImages and ticketReportTable read _resultsContainer.
        _ecCache = null;
        _ticketReport = null;
        _resultsContainer = null;
        _ticketReportTable = null;
        _refreshReport = true;
        setErrorMessage(null);
        
        _initResultsContainer();
        super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    //************************************************************************
    // Accessors
    //************************************************************************
    private EOEditingContext _ecCache = null;
    
    public EOEditingContext ec() {
        if (_ecCache == null) {
            // Prefers an editing context bound by the parent, and falls back to the session
            // default when none is bound.
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("TicketReportComponent: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        
        return _ecCache;
    }
    
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            // With no bound dialog message, a fresh DialogMessage is used and cached.
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        
        return _dialogMessageObjectCache;
    }
    
    public Report report() {
        return _report;
    }
    
    public TicketReport ticketReport()
    {
        if (_ticketReport == null)
        {
            // Built lazily from the report, user and translations. appendToResponse resets it so
            // each render sees the current report arguments.
            _ticketReport = new TicketReport(report(), currentUser(), translationDict());
        }
        return _ticketReport;
    }
    
    private boolean _useSvgForCharts = false;
    public void setUseSvgForCharts(boolean value) {
        _useSvgForCharts = value;
    }
    public boolean useSvgForCharts() {
        return _useSvgForCharts;
    }
    
    private HelpdeskUser _currentUser;
    public HelpdeskUser currentUser()
    {
        // The binding is consulted only when the constructor received no user.
        if (_currentUser == null) {
            _currentUser = (HelpdeskUser)valueForBinding(_CURRENT_USER_KEY);
        }
        
        return _currentUser;
    }
    
    private NSArray _activeTicketFilters;
    public NSArray activeTicketFilterSettings()
    {
        if (_activeTicketFilters == null)
        {
            // Cached for the component's life. initializedFilterSettings also prunes unusable
            // settings from the report's stored list.
            _activeTicketFilters = ticketReport().initializedFilterSettings(currentUser());
        }
        
        return _activeTicketFilters;
    }
    
    public NSData anImage;
    
    public NSArray chartImages()
    {
        // _refreshReport is set by the constructor and by each render. Chart images are built on
        // the first call of a render and reused for the rest of that render.
        if(_refreshReport)
        {
            // With no results, for example after a builder error, no chart is drawn and an empty
            // array is returned.
            if (_resultsContainer == null)
            {
                _chartImages = NSArray.EmptyArray;
            }
            else
            {
                _logger.debug("TicketReportComponent.chartImages(): _refreshReport = true");
                // validateCategories may move the grouping category into the major slot before
                // categories() is read for the chart.
                ticketReport().validateCategories();
                CategoryResultsChart chart = new CategoryResultsChart(report(), _resultsContainer,
                                                                      ticketReport().categories(),
                                                                      ticketReport().isPieChart(),
                                                                      translationDict());
                _chartImages = chart.generateImages(useSvgForCharts(), translationDict());
            }
            
            _refreshReport = false;
        }
        
        return _chartImages;
    }
    
    NSArray _chartImages;
    
    private TicketReportTable _ticketReportTable;
    
    public TicketReportTable ticketReportTable()
    {
        // Uses the _ticketReport field directly, which _initResultsContainer already filled
        // through ticketReport(). Returns null while there are no results.
        if (_ticketReportTable == null  && _resultsContainer != null)
        {
            _ticketReportTable = new TicketReportTable(_ticketReport, _resultsContainer, useLongCategoryItemLabels());
        }
        
        return _ticketReportTable;
    }
    
    private String _errorMessage = null;
    private CategoryResultsContainer _resultsContainer;
    
    public String errorMessage()
    {
        return _errorMessage;
    }
    
    public void setErrorMessage(String msg)
    {
        _errorMessage = msg;
    }
    
    
    /**
     * Passed to TicketReportTable. Subclasses can override this to request shorter category item
     * labels.
     */
    protected boolean useLongCategoryItemLabels()
    {
        return true;
    }
    
    private void _initResultsContainer()
    {
        // Reset first so that a failed build leaves no results and chartImages and
        // ticketReportTable fall back.
        _resultsContainer = null;
        TicketCategoryResultsBuilder builder
            = new TicketCategoryResultsBuilder(ticketReport(), currentUser(), translationDict());
        try
        {
            _resultsContainer = builder.buildCategoryResults();
            _logger.debug("Results container: " + _resultsContainer);
        }
        catch(TicketCategoryResultsBuilder.NoItemsInCategoryException e)
        {
            // The builder's message is shown to the user in place of results.
            setErrorMessage(e.getMessage());
        }
        catch(UnauthorizedAccessException e)
        {
            setErrorMessage(e.getMessage());
        }
    }
    
    private Report _report;
    private TicketReport _ticketReport;
    public CategoryFilterSetting aFilterSetting;
    public CategoryItem aCategoryItem;
}
