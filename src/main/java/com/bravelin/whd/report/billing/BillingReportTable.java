/*
 * Renders a billing report table whose data comes from a BillingReportGenerator built from the
 * ticketReport and categoryResultsRootContainer bindings. The bindings are read lazily and cached
 * in fields. appendToResponse clears those caches at the start of each render, so the generator,
 * formatter and column count follow the current bindings. Action methods hand the same generator
 * to tab-separated export pages, or open a popup listing the tickets behind one report row. An
 * inner updater refills that popup from the row's contributing tickets.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMinutesFormatter;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.InvoiceTaxValue;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRateProvider;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ticket.CategoryItem;
import com.bravelin.whd.report.ticket.CategoryResultsContainer;
import com.bravelin.whd.report.ticket.TicketReport;
import com.bravelin.whd.report.ticket.TicketReportListPopup;
import com.bravelin.whd.report.ticket.TicketReportTableCell;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSNumberFormatter;

import org.apache.log4j.Logger;

public class BillingReportTable extends MDSPlugInComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(BillingReportTable.class);
    
    private static final String _TICKET_REPORT_KEY = "ticketReport";
    private static final String _RESULTS_CONTAINER_KEY = "categoryResultsRootContainer";
 
 
    public BillingReportTable(WOContext context) {
        super(context);
    }
    
    /**
     * Every cached value is cleared before columnCount is computed, so generator() is rebuilt from
     * the current bindings. columnCount is ten fixed columns plus one per current tax rate; for
     * example, two tax rates give 12.
     */
    public void appendToResponse(WOResponse response,WOContext context) {
        _generator = null;
        _categoryResultsRootContainer = null;
        _ticketReport = null;
        _minutesFormatter = null;
        columnCount = 10 + generator().currentTaxRates().count();
        super.appendToResponse(response, context);
    }
    
    public void takeValuesFromRequest(WORequest req, WOContext c){
        // Browser details are taken from each incoming request before the superclass pushes form
        // values into the fields.
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }   
    
    public boolean synchronizesVariablesWithBindings() {
        /* Bindings are not pulled automatically; the cached values are
         * reset in appendToResponse() and read lazily via valueForBinding().
         */
        return false;
    }
    
    /**
     * The binding is read only when the cache is empty, so a null binding value is read again on
     * every call.
     */
    public TicketReport ticketReport() {
        if (_ticketReport == null)
           _ticketReport = (TicketReport)valueForBinding(_TICKET_REPORT_KEY);
         return _ticketReport;
    }

    public CategoryResultsContainer categoryResultsRootContainer() {
        if (_categoryResultsRootContainer == null)
            _categoryResultsRootContainer = (CategoryResultsContainer)valueForBinding(_RESULTS_CONTAINER_KEY);
        return _categoryResultsRootContainer;
    }
    
    public EOEditingContext ec = session().defaultEditingContext();
    
    public boolean showGraph;
    public String openTotal, pendingTotal, techName, closedTotal, cancelledTotal;
    public Number openMinutes;
    public int jobTotal;
    public String openTime;
    public String subjectName; 
    public Object selectedItem;
    public JobTicket aJobTicket;
    public NSArray jobTickets = null;
    public MDSUtils.BrowserInfo browserInfo;
    public String title;
    public TaxRateProvider aTaxRate;
    public InvoiceTaxValue anInvoiceTaxValue;
    public int columnCount;
    public NSArray closedTickets;
    public NSArray techNotes;
    private BillingReportGenerator _reportGenerator;
    
    private TicketReport _ticketReport;
    private CategoryResultsContainer _categoryResultsRootContainer;

    public BillingReportGenerator.BillingReportItem aBillingReportItem;
    public BillingReportGenerator.PartSummaryItem aPartSummaryItem;

    private static String TECH_ATTRIBUTE_PATH = "clientTech.lastFirst";

    private MDSMinutesFormatter _minutesFormatter;
    /**
     * The formatter is built once per render from the minutes in a work day of the subscriber's
     * default business zone. It needs ticketReport() and each object in that chain to be non-null.
     */
    public MDSMinutesFormatter minutesFormatter() {
        if (_minutesFormatter == null) {
            _minutesFormatter = new MDSMinutesFormatter(ticketReport().report().subscriber().preference().defaultBusinessZone().minutesInWorkDay());
        }
        return _minutesFormatter;
    }
    
    public Preference aPreference() { 
        return ticketReport().report().subscriber().preference();
    }
    
    public boolean isPrintView() {
        // The result is true only for a Boolean TRUE stored under isPrintView. A missing userInfo,
        // or any other value such as the string "true", gives false.
        NSDictionary userInfo = context().response().userInfo();
        return userInfo != null && Boolean.TRUE.equals(userInfo.objectForKey("isPrintView"));
    }
    
    public NSArray billingReportItems() {
        return generator().billingReportItems();
    }
    
    public NSArray doaPartSummaryItems() {
        return generator().doaPartSummaryItems();
    }
    
    /**
     * Returns an empty string when the report has no major category, so callers get an empty
     * heading instead of dereferencing a null category.
     */
    public String groupHeading() {
        return ticketReport().majorCategory() == null
            ? ""
            : ticketReport().majorCategory().name();
    }

    public BillingReportGenerator generator() {
        if (_generator == null) {
            // Built from both bindings, the long-label flag and the session, then cached until
            // appendToResponse clears it. Subclasses change the labelling by overriding
            // useLongCategoryItemLabels.
            _generator = new BillingReportGenerator(ticketReport(), categoryResultsRootContainer(), useLongCategoryItemLabels(), (Session) session());
        }
        return _generator;
    }
    private BillingReportGenerator _generator;
    
    protected boolean useLongCategoryItemLabels() {
        return true;
    }
    
  /**
   * Formats with one decimal place. Values whose integer part exceeds 60 become hours; for
   * example, 90 gives "1.5 hours". 60.9 stays "60.9 minutes" because intValue truncates it to 60.
   * avgMinutes must be non-null, since it is dereferenced straight away.
   */
  public void setOpenTime(Number avgMinutes){      
        String time    = null;
        NSNumberFormatter formatter = new NSNumberFormatter();
        formatter.setPattern("0.0");
        if(avgMinutes.intValue() > 60 ){
            Float hours    = new Float(avgMinutes.floatValue()/60);
            time = formatter.stringForObjectValue(hours);
            time += " hours";
        }else{
            Float minutes  = new Float(avgMinutes.floatValue());
            time = formatter.stringForObjectValue(minutes);
            time += " minutes";
        }
        openTime = time;
    }
    
    public String openTime(){
        return openTime;
    }

    public WOComponent makeSpreadsheet() {
        _logger.debug("BillingReportTable.makeSpreadsheet()");
        // Passes the generator and items that are already built to the TSV page, so the export
        // matches the table without a second generation.
        BillingReportPlugInTSV nextPage = (BillingReportPlugInTSV) pageWithName("BillingReportPlugInTSV");
        nextPage.generator = generator();
        nextPage.billingReportItems = billingReportItems();
        nextPage.groupHeadingString = groupHeading();
        nextPage.title = title;
        return nextPage;
    }
    
    public WOComponent makeDoaPartsSpreadsheet() {
        DOAPartsSummaryPlugInTSV nextPage = (DOAPartsSummaryPlugInTSV) pageWithName("DOAPartsSummaryPlugInTSV");
        nextPage.generator = generator();
        nextPage.doaPartSummaryItems = doaPartSummaryItems();
        nextPage.title = title;
        return nextPage;
    }

    public WOComponent createReport(){
        // Sets the flag and returns null, so the action redisplays the current page.
        showGraph = true;
        return null;
    }

    public WOComponent showContributingTickets() {
        TicketReportListPopup nextPage =
            (TicketReportListPopup) pageWithName("TicketReportListPopup");
         _logger.debug(
              "BillingReportTable.showContributingTickets(): nextPage " 
            + " is "
            + ((nextPage == null) 
                ?  "null"
                : nextPage.getClass().getName()
                  + " [" + nextPage.getClass().getClassLoader() + "]"));
        _logger.debug("  This class loader = " + this.getClass().getClassLoader());
        // Builds a cell for the report's major category and the grouping of the row currently held
        // in aBillingReportItem, so the popup lists tickets for that row only.
        TicketReportTableCell cell = TicketReportTableCell.createCell(null, null, new CategoryItem(ticketReport().report(), ticketReport().majorCategory(), null, aBillingReportItem.grouping, null, null), null);
        // currentUser must be a Tech or the cast fails. The updater gets the same row, so later
        // refreshes reload that row's contributing tickets.
        nextPage.init(ticketReport(), cell, (Tech) ticketReport().currentUser(), new BillingTicketDisplayUpdater(aBillingReportItem));
        return nextPage;
    }
    
    /**
     * Holds one report row and, when the popup calls it, replaces the popup's ticket list with
     * that row's contributing tickets.
     */
    private class BillingTicketDisplayUpdater implements TicketReportListPopup.TicketDisplayUpdater {
        BillingReportGenerator.BillingReportItem _aBillingReportItem;
        public BillingTicketDisplayUpdater(BillingReportGenerator.BillingReportItem aBillingReportItem) {
            super();
            _aBillingReportItem = aBillingReportItem;
        }
        public WOComponent updateTicketDisplay(TicketReportListPopup popupComponent) {
            
            TicketReport ticketReport = popupComponent.ticketReport;
            
            // The batch index is saved before the objects are replaced and requalified, which can
            // move the batch. Restoring it afterwards returns the user to the page they were on.
            int currentBatchIndex = popupComponent.ticketDG.currentBatchIndex();
            popupComponent.ticketDG.setObjectArray(_aBillingReportItem.contributingTickets.allObjects());
            popupComponent.ticketDG.qualifyDisplayGroup();
            popupComponent.updateBatching();

            popupComponent.ticketDG.setCurrentBatchIndex(currentBatchIndex);
            
            return null;
        }
        
    }

}
