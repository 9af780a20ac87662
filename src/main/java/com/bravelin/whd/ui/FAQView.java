/*
 * List view for searching, filtering, editing and exporting FAQs in its own editing context.
 * filterFAQs combines qualifiers from the search text and from the selected company, location,
 * department, model, expiry and approval settings. It fetches FAQs with the newest first, filters
 * them for the tech and subscriber, and then narrows them to the chosen problem type and its
 * children. The list display group holds both the results and the selection the detail editor
 * works on, and newFAQ, editFAQ and hideDetail switch between list and detail. The export actions
 * briefly turn off batching so that every filtered FAQ is written.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.FaqImporter;
import com.bravelin.whd.util.FaqFilterUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.log4j.Logger;

public class FAQView extends ListComponent {
    protected static Logger _logger = LoggerUtils.getLogger(FAQView.class);
    
// Instance Variables
    public FAQ aFAQ;
    public FAQ aFAQToEdit;
    public ProblemType aProblemType;
    public String searchText;
    public FAQAttachment aFAQAttachment;

    // Create array for maximum number of records to display
    public NSMutableArray maxDisplay = new NSMutableArray();
    public Location aLocation;
    public Location selectedLocation;
    public Model aModel;
    public Model selectedModel;
    public MDSUtils.BrowserInfo browserInfo;
    public Department aDepartment;
    public Department selectedDepartment;
    /**
     * filterFAQs compares this with 1: a value of 1 selects expired FAQs, while null or any other
     * value selects unexpired ones.
     */
    public Integer isExpired;
    public String approved;

    public NSMutableArray approvalOptions = new NSMutableArray();
    public ERXFetchSpecification<EOEnterpriseObject> faqFetchSpec;
    public boolean searchTextAndBoolean;
    /**
     * Set once the initialProblemType binding has been applied. The automatic filter therefore
     * runs only on the first render and does not overwrite the user's later filters.
     */
    private boolean popupFiltered;
    /**
     * A value of 1 selects FAQs whose approved flag is 0; anything else fetches only FAQs with the
     * flag set to 1.
     */
    public Integer notApproved;
    public Company aCompany;
    public Company selectedCompany;

    public FAQView(WOContext context) {
        super(context);
        searchTextAndBoolean = true;
        setListVisible(true);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * The list panel is created on the first render. When an initial problem type is bound, it is
     * copied into this view's editing context and the list is filtered once before rendering.
     */
    public void appendToResponse(WOResponse r, WOContext c) {
        if (listPanel == null) {
            listPanel = new ListPanel("FAQView", currentTech(), listDG(), (Session)session());
        }
        if (((ProblemType)valueForBinding("initialProblemType") != null) && !popupFiltered) {
            ProblemType initialProblemType = (ProblemType)valueForBinding("initialProblemType");
            aProblemType = MDSUtils.localInstanceOfObject(ec(), initialProblemType);
            popupFiltered = true;
            filterFAQs();
        }
        super.appendToResponse(r, c);
    }

    private EOEditingContext _ecCache = null;
    /**
     * A dedicated editing context is created on first use and kept for the component's lifetime,
     * so fetched FAQs and new ones share one context.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("faqViewEc"); 
        }
        return _ecCache;
    }

    /**
     * Browser info is taken from each request before the superclass pushes the form values.
     */
    public void takeValuesFromRequest(WORequest req, WOContext c) {
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }

    public Boolean popupView() {
        return (Boolean)valueForBinding("popupView");
    }

    /**
     * A new FAQ is inserted, selected in the list display group, and the list is hidden to show
     * the detail editor. hideDetail removes the FAQ again if it is still new.
     */
    public WOComponent newFAQ() {
        aFAQToEdit = new FAQ();
        ec().insertObject(aFAQToEdit);
        aFAQToEdit.setSubscriber(subscriber);
        aFAQToEdit.setTechCreator(currentTech());
        listDG().setSelectedObject(aFAQToEdit);
        setListVisible(false);
        return null;
    }

    public WOComponent editFAQ() {
        listDG().setSelectedObject(aFAQ);
        setListVisible(false);
        return null;
    }

    /**
     * Each call starts from fresh basic qualifiers for the subscriber, so filters never pile up.
     * searchTextAndBoolean decides whether the question or the answer must contain all words of
     * the search text or any one of them.
     */
    public WOComponent filterFAQs() {
        qualifierArray = FaqFilterUtils.basicQualifiersForSearch(((Session)session()).subscriber());
        if (searchText != null) {
            EOQualifier searchTextQualifier;
            if (searchTextAndBoolean) {
                searchTextQualifier = ERXQ.or(new EOQualifier[] {
                    ERXQ.containsAll("question", searchText), ERXQ.containsAll("answer", searchText) });
            } else {
                searchTextQualifier = ERXQ.or(new EOQualifier[] {
                    ERXQ.containsAny("question", searchText), ERXQ.containsAny("answer", searchText) });
            } qualifierArray.addObject(searchTextQualifier);
        } if (selectedCompany != null) {
            qualifierArray.addObject(ERXQ.equals("companies", selectedCompany));
        } if (selectedLocation != null) {
            qualifierArray.addObject(ERXQ.equals("locations", selectedLocation));
        } if (selectedDepartment != null) {
            qualifierArray.addObject(ERXQ.equals("departments", selectedDepartment));
        } if (selectedModel != null) {
            qualifierArray.addObject(ERXQ.equals("models", selectedModel));
        } if (new Integer(1).equals(isExpired)) {
            qualifierArray.addObject(ERXQ.lessThan("expirationDate", new NSTimestamp()));
        } else {
            qualifierArray.addObject(ERXQ.or(new EOQualifier[] {
                ERXQ.greaterThan("expirationDate", new NSTimestamp()),
                ERXQ.isNull("expirationDate") }));
        } if (new Integer(1).equals(notApproved)) {
            qualifierArray.addObject(ERXQ.equals("approved", new Integer(0)));
        } else {
            qualifierArray.addObject(ERXQ.equals("approved", new Integer(1)));
        }
        ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
        // Results are sorted by faqId descending, so the highest IDs come first. The session's
        // maxFetchResults preference caps the fetch when it is set.
        faqFetchSpec = new ERXFetchSpecification("FAQ", fetchQualifier, null, false, false, null);
        faqFetchSpec.setRefreshesRefetchedObjects(true);
        EOSortOrdering faqOrder = EOSortOrdering.sortOrderingWithKey("faqId", EOSortOrdering.CompareDescending);
        NSArray<EOSortOrdering> orderings = new NSArray(faqOrder);
        faqFetchSpec.setSortOrderings(orderings);
        Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
        if (fetchLimit != null) {
            faqFetchSpec.setFetchLimit(fetchLimit.intValue());
        } NSArray fetchResults = ec().objectsWithFetchSpecification(faqFetchSpec);

        // Setup Display Group
        listDG().setNumberOfObjectsPerBatch(0);
        listDG().setObjectArray(FaqFilterUtils.faqsFilteredForUserAndSubscriber(fetchResults, currentTech(), ((Session)session()).subscriber()));
        listDG().qualifyDisplayGroup();

        // If Problem Type exist, then create Qualifier to Display subcategories too.
        if (aProblemType != null) {
            // A temporary display group keeps only FAQs whose problemtype is the chosen type or
            // one of its children. That subset then replaces the list's contents.
            WODisplayGroup problemTypeResults = new WODisplayGroup();
            problemTypeResults.setObjectArray(listDG().displayedObjects());
            problemTypeResults.setQualifier(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
            problemTypeResults.updateDisplayedObjects();
            listDG().setObjectArray(problemTypeResults.displayedObjects());
        } updateBatching();

        return null;
    }

    /**
     * Every filter field is reset, and both the list and its query match are emptied. The list
     * stays empty until filterFAQs runs again.
     */
    public WOComponent clearFilterSelections() {
        searchText = null;
        aProblemType = null;
        selectedDepartment = null;
        selectedLocation = null;
        selectedModel = null;
        isExpired = null;
        notApproved = null;
        selectedCompany = null;
        listDG().queryMatch().removeAllObjects();
        listDG().setObjectArray(NSArray.EmptyArray);
        return null;
    }

    /**
     * Returns to the list. If the selected FAQ was never saved, deleteSelection removes it from
     * the display group.
     */
    public WOComponent hideDetail() {
        setListVisible(true);
        if (listDG().selectedObject() != null && ((FAQ)listDG().selectedObject()).isNew()) {
            listDG().deleteSelection();
        }
        return null;
    }

    /**
     * The batch size comes from the tech's ticket row preference, and row shading restarts with an
     * unshaded first row.
     */
    public void updateBatching() {
        listDG().setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
        rowColorGenerator.setStartRowShaded(false);
    }

    public WOComponent updateMaxDisplayCount() {
        updateBatching();
        return null;
    }

    /**
     * Both export actions build their exporter from the same FaqImporter. The Excel variant
     * converts it with excelExporter before the shared export path.
     */
    public WOActionResults makeSpreadsheet() {
        FaqImporter exportFormatter = new FaqImporter(aPreference, ((Session)session()).currentTech());
        SpreadsheetExporter exporter = exportFormatter.exporter();
        return makeSpreadsheetWithExporter(exporter);
    }

    public WOActionResults makeExcelSpreadsheet() {
        FaqImporter exportFormatter = new FaqImporter(aPreference, ((Session)session()).currentTech());
        SpreadsheetExporter exporter = exportFormatter.exporter().excelExporter();
        return makeSpreadsheetWithExporter(exporter);
    }
    
    /**
     * With a batch size of 0, displayedObjects holds all filtered FAQs rather than only the
     * current page; the tech's row preference is restored afterwards. On an export error the
     * method logs and returns null, so the current page is shown again.
     */
    private WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
        WOActionResults nextPage = null;
        // Temporarily resize Batching
        listDG().setNumberOfObjectsPerBatch(0);
        listDG().updateDisplayedObjects();

        try {
            nextPage = exporter.performExport(listDG().displayedObjects(), context(), aPreference.exporterCharset());
        } catch (ExporterException e) {
            _logger.error((new StringBuilder()).append("Error while exporting data as spreadsheet: ").append(e).toString());
            nextPage = null;
        }

        // Change batch size back      
        listDG().setNumberOfObjectsPerBatch(currentTech.ticketRowPref().intValue());
        listDG().updateDisplayedObjects();

        return nextPage;
    }

    /**
     * answerVisible is a field on the FAQ object, so the toggle affects only the row bound to aFAQ
     * and lasts as long as that object instance.
     */
    public WOComponent toggleAnswerVisibility() {
        aFAQ.answerVisible = !aFAQ.answerVisible;
        return null;
    }

    /**
     * Picks the translated hide or show label from the session's translation dictionary, depending
     * on whether the answer is visible.
     */
    public String toggleActionTitle() {
        return aFAQ.answerVisible ? (String)((Session)session()).translationDict().valueForKey("btn.hideAnswer") : (String)((Session)session()).translationDict().valueForKey("btn.showAnswer");
    }

    /**
     * When a company is selected in the filter, the location choices narrow to that company's
     * locations.
     */
    public NSArray<Location> locationArray() {
        if (selectedCompany != null) {
            return selectedCompany.locations();
        } else {
            return super.locationArray();
        }
    }
}
