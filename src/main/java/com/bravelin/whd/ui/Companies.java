package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.importer.CompanyImporter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

/**
 * List page for the subscriber's companies. It switches between the list and the detail panel of
 * the selected company.
 */
public class Companies extends ListComponent {

    /**
     * Default constructor.
     * 
     * @param context Context this component operates within.
     */
    public Companies(WOContext context)
    {
        super(context);
        // Starts with the list showing.
        setListVisible(true);
    }

    /**
     * Indicates whether this component synchronizes its variables with the bindings declared in it's parent.
     *
     * @return False. We do not want to sync variables with bindings.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        // Bindings move only through explicit valueForBinding calls, never automatically.
        return false;
    }
    
    public Company aCompanyToEdit;
    public Company aCompany;
    public Tech aTech;
    public Location aLocation;
    public MDSUtils.BrowserInfo browserInfo;
    
    /**
     * {@inheritDoc}
     * <p>
     * This method is overridden to build the list and its list panel
     * when the list is visible.
     *
     * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse (WOResponse res, WOContext context)
    {
        if (listVisible()) {
            // The list is built lazily, so an empty result is fetched again on each render while
            // the list is showing.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
                refreshList();
            }
            if (listPanel == null) {
                // Made once and reused, with the display group current at that time.
                listPanel = new ListPanel("Companies", currentTech(), listDG(), (Session)session());
            }
        }
       super.appendToResponse(res, context);
    }
    
       
    /**
     * {@inheritDoc}
     * <p>
     * This method is overridden to record the browser info of the request.
     *
     * @see er.extensions.components.ERXComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    @Override
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
        // Read after super on every request, so it always describes the latest request.
        browserInfo = MDSUtils.browserInfo(aRequest);
    }

    
    
    
    /**
     * Caches the editing context used for this component.
     */
    private EOEditingContext _ecCache = null;
    
    /**
     * Override of base class to control class used for EC.
     */
    @Override
    public EOEditingContext ec()
    {
        if (_ecCache == null) {
            // A context of its own per component instance, created on first use.
            _ecCache = MDSEditingContext.newEditingContext("companiesEc");
        }
        return _ecCache;
    }
    

    /**
     * Public object for repetition(s).
     */
    public Client aClient;

    
    
    
    /*==============================================================================
    | ACTION METHODS
    \==============================================================================*/
    /**
     * Shows the detail panel for the selected company.
     */
    public WOComponent editCompany()
    {
        // aCompany is the repetition's current row. Selecting it switches the page to the detail
        // panel.
        listDG().setSelectedObject(aCompany);
        setListVisible(false);
        return null;  // Stay
    }
    
    /**
     * Adds a new company for this subscriber and enters edit mode.
     * 
     * @return Null to stay on current page.
     */
    public WOComponent newCompany()
    {
        aCompanyToEdit = new Company();
        // Inserted into ec() before the subscriber is set, so the relationship is recorded in that
        // context.
        ec().insertObject(aCompanyToEdit);
        aCompanyToEdit.setSubscriber(subscriber);
        listDG().setSelectedObject(aCompanyToEdit);
        setListVisible(false);
        // STAY WHERE WE ARE
        return null;
    }


    @Override
    public WOComponent hideDetail() {
        setListVisible(true);
        // The list is rebuilt on return so edits and new companies show.
        refreshList();
        return null;
    }




    /**
     * Performs filter action.
     * 
     * @return Null to stay on current page.
     */
    public WOComponent filterCompanies() 
    {
        refreshList();
        // The list is rebuilt before qualifying, so the filter applies to fresh contents.
        listDG().qualifyDisplayGroup();
        return null;
    }
    
    /**
     * Builds (or rebuilds) list contents/read meta data.
     */
    public void refreshList() 
    {
        buildList("Company", "Companies", 25);
        // After each rebuild, row shading starts with an unshaded row.
        rowColorGenerator.setStartRowShaded(false);
    }
    
    /*==============================================================
    | SpreadSheet generation
    \==============================================================*/

    public WOActionResults makeSpreadsheet()
    {
        SpreadsheetExporter exporter = new CompanyImporter(aPreference, ((Session)session()).currentTech()).exporter();
        return makeSpreadsheetWithExporter(exporter);
        
    }
    
    public WOActionResults makeExcelSpreadsheet()
    {
        SpreadsheetExporter exporter = new CompanyImporter(aPreference, ((Session)session()).currentTech()).exporter().excelExporter();
        return makeSpreadsheetWithExporter(exporter);
    }

    
    public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter)
    {
        WOActionResults nextPage = null;
        // The current paging is saved so it can be restored after the export.
        int numberItemsPerBatch = listDG().numberOfObjectsPerBatch();
        int curBatchIdx = listDG().currentBatchIndex();
        // A batch size of 0 turns batching off, so the export gets every qualified row, not just
        // the current page.
        listDG().setNumberOfObjectsPerBatch(0);
        listDG().updateDisplayedObjects();
        
        try {
            nextPage = exporter.performExport(listDG().displayedObjects(),
                                              context(),
                                              aPreference.exporterCharset());
        } catch (ExporterException e) {
            // A failed export returns null, which keeps the current page.
            _logger.error("Error while exporting location data: " + e);
            nextPage = null;
        } finally {
            // Paging is restored even when the export throws.
            listDG().setNumberOfObjectsPerBatch(numberItemsPerBatch);
            listDG().setCurrentBatchIndex(curBatchIdx);
            listDG().updateDisplayedObjects();
        }
        return nextPage;
    }
}
