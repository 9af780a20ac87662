/*
 * Runs the Report Filters tab of the ticket report editor: it lists the report's filter settings,
 * offers the filter providers a new setting can use, and hosts an inline editor for adding,
 * editing and deleting one setting at a time. The editor's state lives in fields kept on the
 * component: showFilterEditor selects editor or list behaviour, selectedFilterSetting holds the
 * setting being edited, and editingNewRecord marks whether it is new. The cached list and provider
 * array are dropped after deletes, saves and tab moves, so they are rebuilt from the report and
 * subscriber preferences. Save and cancel variants act on the editor when it is open and otherwise
 * defer to the base tab.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class TicketReportFiltersTab extends TicketReportTabComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TicketReportFiltersTab.class);
	
    /**
     * True while the editor holds a setting not yet added to the report; deleteFilterSetting and
     * saveAction branch on it.
     */
    public boolean editingNewRecord;
    public CategoryFilterProvider aFilterProvider;
    /**
     * Set from outside to the list row being acted on; editAction copies it into
     * selectedFilterSetting.
     */
    public CategoryFilterSetting aFilterSetting = null;
    public CategoryFilterSetting selectedFilterSetting = null;
    /**
     * Switches save and cancel between editor behaviour and the base tab's behaviour.
     */
    public boolean showFilterEditor = false;
    public CategoryItem aCategoryItem;
    
    private WODisplayGroup _listDG;
    
    /**
     * Loaded lazily with the report's filter settings initialized for the current technician;
     * setting _listDG to null forces a reload on next access.
     */
    public WODisplayGroup listDG() {
    	if (_listDG == null) {
    		_listDG = new WODisplayGroup();
    		_listDG.setObjectArray(ticketReport().initializedFilterSettings(_currentUser()));
    	}

    	return _listDG;
    }


    private NSMutableArray<CategoryFilterProvider> _filterProviders;
    
    /**
     * Built once until switchedTab clears it, in the order offered to the user. Each provider gets
     * the report, the current technician and translations. Unlike the details tab's categories,
     * date filters cover only hour of day and day of week.
     */
    public NSArray<CategoryFilterProvider> filterProviders() {
    	if (_filterProviders == null) {
    		_filterProviders = new NSMutableArray<CategoryFilterProvider>();
    		
    		_filterProviders.addObject(new AlertLevelFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new AlertConditionFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new StatusTypeFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new PriorityTypeFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new ProblemTypeFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new CreatorTechFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new TechFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new TechGroupFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new TechGroupLevelFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new LocationFilter(ticketReport().report(), _currentUser(), translationDict()));
			// Room, the department pair and company filters follow the same subscriber preferences
			// as the matching categories.
			if (report().subscriber().preference().useRoomsBoolean())
	    		_filterProviders.addObject(new RoomFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new LocationGroupFilter(ticketReport().report(), _currentUser(), translationDict()));
			if (report().subscriber().preference().useDepartmentsBoolean()) {
	    		_filterProviders.addObject(new DepartmentFilter(ticketReport().report(), _currentUser(), translationDict()));
	    		_filterProviders.addObject(new DepartmentGroupFilter(ticketReport().report(), _currentUser(), translationDict()));
			}
			if (report().subscriber().preference().useCompaniesBoolean())
				_filterProviders.addObject(new CompanyFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new OnTimeStatusFilter(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new TicketTypeFilter(ticketReport().report(), _currentUser(), translationDict()));

            // Add custom field filters
            NSMutableArray<CustomFieldDefinition> customFieldDefs = new NSMutableArray<CustomFieldDefinition>();

            customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions());
            customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().clientDefsAccessor().definitions());
            customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().locationDefsAccessor().definitions());

            // Every custom field is logged at debug level, but only those whose display style
            // needs options become filters.
            for (CustomFieldDefinition aDef : customFieldDefs) {
            	_logger.debug("TicketReportFiltersTab.filterProviders(): Found custom field: " + aDef.label());
            	if (aDef.displayStyleRequiresOptions()) {
            		_filterProviders.addObject(new TicketCustomFieldFilter(ticketReport().report(), _currentUser(), aDef, translationDict()));
            	}
            }

    		_filterProviders.addObject(new HourOfDayFilters.Opened(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new HourOfDayFilters.WorkedOn(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new HourOfDayFilters.Scheduled(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new HourOfDayFilters.Closed(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new DayOfWeekFilters.Opened(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new DayOfWeekFilters.WorkedOn(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new DayOfWeekFilters.Scheduled(ticketReport().report(), _currentUser(), translationDict()));
    		_filterProviders.addObject(new DayOfWeekFilters.Closed(ticketReport().report(), _currentUser(), translationDict()));
    	}
    	
    	return _filterProviders;
    }
    
    public TicketReportFiltersTab(WOContext aContext) {
        super(aContext);
    }
    
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    // Page cycle handlers
    
    public String tabLabel() { return "Report Filters"; }
    
    /**
     * Returning null keeps the current page, so this action only triggers a redisplay with the
     * submitted values.
     */
    public WOComponent updateDisplay() {
      return null;
    }

    public WOComponent addFilterSetting() {
       	editingNewRecord = true;
       	showFilterEditor = true;
       	// The new setting is not added to the report here; saveAction decides whether it is kept.
       	selectedFilterSetting = new CategoryFilterSetting();
    	
    	return null;
    }

    /**
     * A new setting was never added, so closing the editor is enough; an existing one is removed
     * and the editing context saved at once.
     */
    public WOComponent deleteFilterSetting() {
    	showFilterEditor = false;

    	if (!editingNewRecord) {
        	ticketReport().deleteFilterSetting(selectedFilterSetting);
        	ticketReport().report().editingContext().saveChanges();
    	}
    	
    	// Forces the list to reload so the deleted row disappears.
    	_listDG = null;
    	
      return null;
    }

    public WOComponent editAction() {
    	selectedFilterSetting = aFilterSetting;
    	showFilterEditor = true;
    	editingNewRecord = false;
    	return null;
    }
    
    /**
     * In the editor, a new setting is added only when it has a provider and is either locked to
     * the user or has at least one selected item; otherwise it is passed to deleteFilterSetting.
     * For example, a new status filter with no items chosen and no user lock is discarded. Outside
     * the editor the base save runs and its page is returned.
     */
    public WOComponent saveAction() {
    	WOComponent nextPage = null;
    	
    	if (showFilterEditor) {
    		if (editingNewRecord) {
    			_logger.debug("TicketReportFiltersTab.saveAction(): Adding filter setting: " + selectedFilterSetting);
    	    	
	    		if ((selectedFilterSetting.provider() != null) && (selectedFilterSetting.isLockedToUser() || (selectedFilterSetting.selectedCategoryItems().count() > 0))) {
	    			ticketReport().addFilterSetting(selectedFilterSetting);
		    	} else {
		    		ticketReport().deleteFilterSetting(selectedFilterSetting);
		    	}
    		}

    		_listDG = null;

    		// The base result is ignored so the user stays on this tab after the editor closes.
    		super.saveAction();

        	showFilterEditor = false;
    	} else {
    		nextPage = super.saveAction();
    	}
    	
    	return nextPage;
    }
    
    /**
     * Saves, then on success leaves the tab through the base cancel and returns its page; on a
     * save error the current page stays.
     */
    public WOComponent shiftSaveAction() {
    	WOComponent nextPage = saveAction();

    	if (!dialogMessageObject().isShowingErrorMessage()) {
        	showFilterEditor = false;
    		nextPage = super.cancelAction();
    	}
    	
    	return nextPage;
    }
    
    /**
     * Saves, then on success opens the editor on a fresh setting so several filters can be entered
     * in a row.
     */
    public WOComponent altSaveAction() {
       	WOComponent nextPage = saveAction();
       	
       	if (!dialogMessageObject().isShowingErrorMessage()) {
       		nextPage = addFilterSetting();
       		// The message is appended to whatever the save already put in the dialog.
       		dialogMessageObject().appendInfoMessage("<br>Editing new filter.");
       	}
    	
    	return nextPage;
    }
    
    public WOComponent cancelAction() {
    	WOComponent nextPage = null;
    	
    	if (showFilterEditor) {
    		// revert discards every unsaved change in the report's editing context, not only those
    		// made to the filter being edited.
    		ticketReport().report().editingContext().revert();
        	showFilterEditor = false;
    	} else {
    		nextPage = super.cancelAction();
    	}
    	
    	return nextPage;
    }

    /**
     * Clearing both caches makes the list and the provider choices reflect the report and
     * preferences as they stand on return.
     */
    public WOComponent switchedTab() {
    	_logger.debug("TicketReportFiltersTab.switchedTab()...");

    	showFilterEditor = false;
    	_listDG = null;				// Ensure the filter list is refreshed.
    	_filterProviders = null;	// Ensure the filter providers list is refreshed.
    	
    	return null;
    }
    
    /**
     * Resets editor state and caches before the base class moves to the next item; prevItem does
     * the same for the previous one.
     */
    public WOComponent nextItem() {
    	switchedTab();
    	return super.nextItem();
    }
    
    public WOComponent prevItem() {
    	switchedTab();
    	return super.prevItem();
    }
    
    // Accessory methods
    protected HelpdeskUser _currentUser() { return ((Session) session()).currentTech(); }
}
