/*
 * Builds the Report Details tab of a ticket report by assembling the list of category providers
 * shown on it. categories() builds this list lazily and caches it in _categories. appendToResponse
 * clears the cache before each render, so subscriber preferences and custom field definitions are
 * read again on every response. aCategory and aMetric are public fields set from outside, and
 * metricLabel reads aMetric. Saving and request handling go straight to the parent tab component.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class TicketReportDetailsTab extends TicketReportTabComponent {
	protected static Logger _logger = LoggerUtils.getLogger(TicketReportDetailsTab.class);
	
    public TicketReportDetailsTab(WOContext aContext) {
        super(aContext);
    }
    
    /**
     * Returning false stops the component's variables from being synchronized with its bindings
     * automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_categories = null;					// Ensure the categories are re-loaded
    	
    	_logger.debug("ReportDetailsTab.hashCode = " + this.hashCode());
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    // Page cycle handlers
    
    public String tabLabel() { return "Report Details"; }
    
    /**
     * Each call returns a new, empty array, and the same holds for catValues.
     */
    public NSArray catLabels() { return new NSArray(); }
    
    public NSArray catValues() { return new NSArray(); }
    
    @Override
	public WOComponent saveAction() {
		return super.saveAction();
	}
    
    // Categories
    
    private NSArray<CategoryProvider> _categories;
    public CategoryProvider aCategory;

    /**
     * Fixed categories come first, then preference-dependent ones, then custom field categories,
     * then the date and time groupings, so this order is the order the list is returned in.
     */
    public NSArray<CategoryProvider> categories() {
    	if (_categories == null) {
    		NSMutableArray<CategoryProvider> cats = new NSMutableArray<CategoryProvider>();
			cats.addObject(new AlertLevelCategory());
			cats.addObject(new AlertConditionCategory());
			cats.addObject(new StatusTypeCategory());
			cats.addObject(new PriorityTypeCategory());
			cats.addObject(new ProblemTypeCategory());
			cats.addObject(new CreatorTechCategory());
			cats.addObject(new TechCategory());
			cats.addObject(new TechGroupCategory());
			cats.addObject(new TechGroupLevelCategory());
			cats.addObject(new LocationCategory());
			// When rooms are enabled, the Room category sits directly after Location.
			if (report().subscriber().preference().useRoomsBoolean())
				cats.addObject(new RoomCategory());
			cats.addObject(new LocationGroupCategory());
			// Department and department group are added or left out together.
			if (report().subscriber().preference().useDepartmentsBoolean()) {
				cats.addObject(new DepartmentCategory());
				cats.addObject(new DepartmentGroupCategory());
			}
			if (report().subscriber().preference().useCompaniesBoolean()) {
				cats.addObject(new CompanyCategory());
	    	}
			cats.addObject(new OnTimeStatusCategory());
			cats.addObject(new TicketTypeCategory());
			
			// Add custom field categories
			NSMutableArray<CustomFieldDefinition> customFieldDefs = new NSMutableArray<CustomFieldDefinition>();
			
	        // Ticket, client and location definitions are merged in that order, which sets the
	        // order of the custom field categories.
	        customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions());
	        customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().clientDefsAccessor().definitions());
	        customFieldDefs.addObjectsFromArray(report().subscriber().preference().customFieldDefinitionAccessors().locationDefsAccessor().definitions());
            
            for (CustomFieldDefinition aDef : customFieldDefs) {
            	// Definitions whose display style does not require options get no category.
            	if (aDef.displayStyleRequiresOptions()) {
            		cats.addObject(new TicketCustomFieldCategory(aDef));
            	}
            }
			
			cats.addObject(new DayCategories.DayOpenedCategory());
			cats.addObject(new DayCategories.DayWorkedOnCategory());
			cats.addObject(new DayCategories.DayScheduledCategory());
			cats.addObject(new DayCategories.DayClosedCategory());
			
			cats.addObject(new WeekCategories.Opened());
			cats.addObject(new WeekCategories.WorkedOn());
			cats.addObject(new WeekCategories.Scheduled());
			cats.addObject(new WeekCategories.Closed());

			cats.addObject(new MonthCategories.MonthOpenedCategory());
			cats.addObject(new MonthCategories.MonthWorkedOnCategory());
			cats.addObject(new MonthCategories.MonthScheduledCategory());
			cats.addObject(new MonthCategories.MonthClosedCategory());
			
			// The year grouping has no Scheduled variant, so it adds three entries where the other
			// time groupings add four.
			cats.addObject(new YearCategories.YearOpenedCategory());
			cats.addObject(new YearCategories.YearWorkedOnCategory());
			cats.addObject(new YearCategories.YearClosedCategory());
			
			cats.addObject(new HourOfDayCategories.Opened());
			cats.addObject(new HourOfDayCategories.WorkedOn());
			cats.addObject(new HourOfDayCategories.Scheduled());
			cats.addObject(new HourOfDayCategories.Closed());
			
			cats.addObject(new DayOfWeekCategories.Opened());
			cats.addObject(new DayOfWeekCategories.WorkedOn());
			cats.addObject(new DayOfWeekCategories.Scheduled());
			cats.addObject(new DayOfWeekCategories.Closed());
			
			// The list is cached before initialization, so the init call works on the same array
			// that later calls return.
			_categories = cats;

	    	// previewUser stays null when the session is not a Session, and initCategories
	    	// receives that null.
	    	HelpdeskUser previewUser = (session() instanceof Session) ? ((Session) session()).currentUser() : null;
	    	CategoryProviderUtils.initCategories(_categories, report(), previewUser, translationDict());
    	}
    	
		return _categories;
    }
    
    public Number aMetric;
    
    public String metricLabel() {
    	// aMetric must be set and non-null before this is called, because its int value is the
    	// metric code that gets translated.
    	return TicketReport.metricLabel(aMetric.intValue(), translationDict());
    }

    /**
     * The label comes from the translation dictionary under the lbl.ticketReports key.
     */
    public String ticketReportsLbl() { return translationDict().objectForKey("lbl.ticketReports"); }
}
