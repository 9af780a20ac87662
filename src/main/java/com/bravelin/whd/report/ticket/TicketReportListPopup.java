/*
 * Shows, as a popup page, the job tickets behind one cell of a ticket report. The component must
 * be set up with init before it renders, and appendToResponse throws if it was not. init stores
 * the report, cell and tech, loads templates through the report plugin's class loader, creates the
 * list panel and calls updateTicketDisplay. That call hands the work to the updater passed to
 * init, or to the default updater when none was given. The default updater fetches tickets,
 * filters them and loads them into ticketDG.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.PlugInTemplateLoader;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.ui.Application;
import com.bravelin.whd.ui.ListPanel;
import com.bravelin.whd.ui.TicketSearch;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.foundation.ERXArrayUtilities;

import org.apache.log4j.Logger;

public class TicketReportListPopup extends TicketSearch {
    protected static Logger _logger = LoggerUtils.getLogger(TicketReportListPopup.class);
    
    //---------------------- Instance Variables -----------------------------
    
        /** The tech this report is for. */
    public Tech currentTech;
    
    public String host;
    
    public Number id;
    
    public Number calendarType;
    public Number subscriberId;
    
        /** The current date. */
    public NSTimestamp currentDate;
    
        /** The report table cell whose tickets are listed. */
    private TicketReportTableCell _cell;

    /** The web browser in use by the tech. */
    public MDSUtils.BrowserInfo browserInfo;
    
        /** The ticket report */
    public TicketReport ticketReport;
    
        /* Iterator. */
    public CategoryFilterSetting aFilterSetting;
    public CategoryItem aCategoryItem;
    
    private PlugInTemplateLoader _templateLoader;
    
    private boolean _hasBeenInitialized = false;
    
    
    //---------------------- Constructors -----------------------------
                
    public TicketReportListPopup(WOContext context) {
        // The session marks the list as visible for this context's ID; init repeats this for the
        // context current when it runs.
        super(context);

        ((Session) session()).setIsListVisibleForContextId(true, context.contextID());
    }

    public WOElement template() {
        // _templateLoader stays null until init runs, so rendering depends on init having been
        // called.
        return _templateLoader.getTemplateForComponent(this);
    }
    
    public void init(TicketReport ticketReport, TicketReportTableCell cell, Tech currentTech, TicketDisplayUpdater ticketDisplayUpdater) {
        _hasBeenInitialized = true;
        
        // Templates come from the "Resources" location of the report plugin's class loader.
        _templateLoader = new PlugInTemplateLoader(ticketReport.report().descriptor().classLoader, "Resources");
        
        _cell = cell;
        // A null updater makes updateTicketDisplay fall back to _defaultTicketDisplayUpdater.
        _ticketDisplayUpdater = ticketDisplayUpdater;
        setListVisible(true);
        showBulkActionComponent = false;
        
        this.currentTech = currentTech;        
        this.ticketReport = ticketReport;
        
        this.listPanel = new ListPanel("TicketReportJobs", currentTech, ticketDG, (Session) session());
        
        ((Session) session()).setIsListVisibleForContextId(true, context().contextID());

        // The fetch runs at once, so the list is filled before the first render.
        updateTicketDisplay();
    }
    
    public void appendToResponse(WOResponse response, WOContext context) {
        if (!_hasBeenInitialized) {
            // Without init, the report, cell and template loader would all be null during
            // rendering.
            throw new RuntimeException("INTERNAL ERROR: TicketReportListPopup was never initialized.");
        }
        
            // Get the browser info.
        browserInfo = MDSUtils.browserInfo(context.request());        
        // Resetting the cache makes activeTicketFilterSettings rebuild the filter settings once on
        // each render.
        _activeTicketFilters = null;
        
        super.appendToResponse(response, context);
        
        // Clear the message once it has been rendered.
        showMessage = false;
    }
    
    public TicketReportTableCell cell() {
        return _cell;
    }
    
    public String pageTitle() {
        // For example, report name "Open" and cell label "Week 3" give "Open (Week 3)".
        return ticketReport.report().name() + " (" + _cell.label() + ")";
    }
    
    private NSArray _activeTicketFilters;
    /**
     * Built on first use for currentTech and cached until the next appendToResponse clears it.
     */
    public NSArray activeTicketFilterSettings() {
       if (_activeTicketFilters == null) {
           _activeTicketFilters = ticketReport.initializedFilterSettings(currentTech);
        }
        return _activeTicketFilters;
    }
    
            
    //---------------------- Update Method -----------------------------
    
    public interface TicketDisplayUpdater {
        /**
         * updateTicketDisplay returns this method's result; the default implementation returns
         * null.
         */
        public WOComponent updateTicketDisplay(TicketReportListPopup popupComponent);
    }

    private TicketDisplayUpdater _ticketDisplayUpdater = null;
    
    private TicketDisplayUpdater _defaultTicketDisplayUpdater = new TicketDisplayUpdater() {
        public WOComponent updateTicketDisplay(TicketReportListPopup popupComponent) {
            TicketReportTableCell cell = popupComponent.cell();
            TicketReport ticketReport = popupComponent.ticketReport;
            
                // Build the prequalifier from the table cell qualifier and
                // the report filters.
            NSMutableArray preQuals = new NSMutableArray();
            
            // Absent qualifiers are skipped, so the AND holds only those that exist; if there are
            // none, an empty AND goes to addBasicQualifiers.
            if (cell.preQualifier() != null) {
                preQuals.addObject(cell.preQualifier());
            }
            
                // Add the filters for prequalifiers.
            EOQualifier filterPreQual = ticketReport.fetchQualifierForFilterSettings();
            
            if (filterPreQual != null) {
                preQuals.addObject(filterPreQual);
            }
            
                // Add the report's basic qualifiers.
            EOQualifier preQual = ticketReport.addBasicQualifiers(new EOAndQualifier(preQuals));
            
                // Build the post-fetch qualifiers that filter cell results.
            NSMutableArray postQuals = new NSMutableArray();
            
            if (cell.postQualifier() != null) {
                postQuals.addObject(cell.postQualifier());
            }
            
            EOQualifier filterPostQual = ticketReport.postFetchQualifierForFilterSettings();
            
            if (filterPostQual != null) {
                postQuals.addObject(filterPostQual);
            }
            
            // With no cell or filter post-qualifier, postQual stays null and no in-memory
            // filtering happens.
            EOQualifier postQual = postQuals.count() > 0 ? new EOAndQualifier(postQuals) : null;
            
            _logger.debug("TicketReportListPopup.updateTicketDisplay(): Pre-Qualifer = " + preQual);
            _logger.debug("TicketReportListPopup.updateTicketDisplay(): Post-Qualifer = " + postQual);
            
            EOFetchSpecification fetchSpec = new EOFetchSpecification(
               "JobTicket", preQual, null, false, false, null);
            
            Number fetchLimit = ((Session) popupComponent.session()).aPreference().maxFetchResults();
            
            if (fetchLimit != null) {
                // A null preference leaves the fetch without a limit.
                fetchSpec.setFetchLimit(fetchLimit.intValue());
            }
            
            // Refetched tickets overwrite cached snapshots, so changes saved elsewhere show up in
            // the list.
            fetchSpec.setRefreshesRefetchedObjects(true);
            
            // The listed relationships are fetched together with the tickets rather than loaded
            // later one ticket at a time.
            fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[] {
                "technotes", "clientnotes", "clientReporter", 
                "location", "historyentries", "parts", "ticketStatusTimes"}));
            
                // Make sure results are sorted by jobTicketId
                // so that we can remove duplicates below.
            EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey(
                "jobTicketId", EOSortOrdering.CompareAscending);
            
            NSArray orderings = new NSArray(ticketOrder);
            fetchSpec.setSortOrderings(orderings);
            
            NSArray fetchResults = popupComponent.ec().objectsWithFetchSpecification(fetchSpec);
            // The raw array is kept because removing duplicates can shrink the count that the
            // fetch-limit check needs.
            NSArray rawFetchResults = fetchResults;
            
                // Filter out duplicate tickets.
            fetchResults = ERXArrayUtilities.arrayWithoutDuplicateKeyValue(
                fetchResults, "jobTicketId");
            
            _logger.debug("TicketReportListPopup.updateTicketDisplay(): Fetched " + fetchResults.count() + " objects.");

            // The flag is set on the enclosing popup. For example, a limit of 500 with 500 rows
            // fetched sets it to true even if only 480 tickets remain after duplicates are
            // removed.
            TicketReportListPopup.this.fetchLimitReached = fetchLimit != null
                && rawFetchResults != null && fetchLimit.intValue() == rawFetchResults.count();
            
            if (postQual != null) {
               // Post-qualifiers run in memory after duplicates are removed and after the limit
               // check, so they never affect fetchLimitReached.
               fetchResults = EOQualifier.filteredArrayWithQualifier(fetchResults, postQual);
            }
            
            _logger.debug("TicketReportListPopup.updateTicketDisplay(): After applying post-fetch filter, " + fetchResults.count() + " objects remain.");
            
                // Save the current batch index.
            int currentBatchIndex = popupComponent.ticketDG.currentBatchIndex();
            
            popupComponent.ticketDG.setObjectArray(fetchResults);
    
            popupComponent.ticketDG.qualifyDisplayGroup();
            popupComponent.updateBatching();
            
                // Restore the old batch index.
            popupComponent.ticketDG.setCurrentBatchIndex(currentBatchIndex);
                        
            return null;
        }
    };
    
    public WOComponent updateTicketDisplay() {
        // An updater passed to init takes priority over the default one.
        if (_ticketDisplayUpdater != null) {
            return _ticketDisplayUpdater.updateTicketDisplay(this);
        } else {
            return _defaultTicketDisplayUpdater.updateTicketDisplay(this);
        }
    }
    
    public void setRefreshRate(Number value) {
        _logger.debug("Setting refresh rate to " + value);
        // The new rate is saved at once through the session's default editing context.
        currentTech.setMyTicketsRefreshRate(value);
        
        session().defaultEditingContext().saveChanges();
    }
    
    /** The tech's ticket list refresh rate. */
    public Integer refreshRate() {
        // With no tech set, refreshing is reported as disabled.
        if (currentTech == null) { return Tech.PAGE_REFRESH_DISABLED; }

        return (Integer) currentTech.myTicketsRefreshRate();
    } 
    
    /**
     * Closes the ticket detail and returns to the list, with the database refresh cancelled.
     */
    public WOComponent hideDetail() {
        cancelDatabaseRefresh = true;
        setListVisible(true);
        showBulkActionComponent = false;

        // Only the selected ticket is checked; other rows stay in the list.
        if (ticketDG.selectedObject() != null) {
            if (((JobTicket) ticketDG.selectedObject()).isNew()) {
                // A new ticket that was never saved is removed from the list.
                ticketDG.deleteSelection();
            }
            else if (((JobTicket) ticketDG.selectedObject()).statustype() != null && ((JobTicket) ticketDG.selectedObject()).statustype().isHiddenFromHomeListView()) {
                // A ticket whose status type is hidden from the home list view
                // is removed from the list.
                ticketDG.deleteSelection();
            }
        }

        // Re-qualifying after a possible deletion keeps the displayed rows in step with the object
        // array.
        ticketDG.qualifyDisplayGroup();

        return null;
    }
    
    public boolean testMode() { return AppProperties.isTestMode(); }
    
    public boolean sqlDebugMode() { 
        Application application = (Application) WOApplication.application();
        return application.sqlDebug();
    }
    
    public String printViewBtnTitle() {
        // The label comes from the translation dictionary; for example, "Ticket" gives "Open
        // Ticket list in printable view".
        String ticketLbl = translationDict().objectForKey("lbl.ticket");
        return "Open " + ticketLbl + " list in printable view";
    }
} // End ~/report/ticket/TicketReportListPopup.java
