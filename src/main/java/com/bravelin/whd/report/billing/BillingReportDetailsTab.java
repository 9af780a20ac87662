/*
 * Setup tab for a billing report that offers the grouping categories a user may pick. categories()
 * builds a fixed run of category providers, adds optional ones according to the subscriber's room,
 * department and company preferences, then appends custom-field categories and time-based
 * groupings. It hands the whole list to CategoryProviderUtils.initCategories along with the
 * report, the session's user and the translation dictionary. The list is cached in a field that
 * appendToResponse clears, so it is rebuilt on every response. Save is passed unchanged to the
 * superclass after a debug log.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ticket.AlertConditionCategory;
import com.bravelin.whd.report.ticket.AlertLevelCategory;
import com.bravelin.whd.report.ticket.CategoryProvider;
import com.bravelin.whd.report.ticket.CategoryProviderUtils;
import com.bravelin.whd.report.ticket.CompanyCategory;
import com.bravelin.whd.report.ticket.DayCategories;
import com.bravelin.whd.report.ticket.DayOfWeekCategories;
import com.bravelin.whd.report.ticket.DepartmentCategory;
import com.bravelin.whd.report.ticket.DepartmentGroupCategory;
import com.bravelin.whd.report.ticket.HourOfDayCategories;
import com.bravelin.whd.report.ticket.LocationCategory;
import com.bravelin.whd.report.ticket.LocationGroupCategory;
import com.bravelin.whd.report.ticket.MonthCategories;
import com.bravelin.whd.report.ticket.OnTimeStatusCategory;
import com.bravelin.whd.report.ticket.PriorityTypeCategory;
import com.bravelin.whd.report.ticket.ProblemTypeCategory;
import com.bravelin.whd.report.ticket.RoomCategory;
import com.bravelin.whd.report.ticket.StatusTypeCategory;
import com.bravelin.whd.report.ticket.TechGroupCategory;
import com.bravelin.whd.report.ticket.TechGroupLevelCategory;
import com.bravelin.whd.report.ticket.TicketCustomFieldCategory;
import com.bravelin.whd.report.ticket.TicketReportDetailsTab;
import com.bravelin.whd.report.ticket.TicketReportTabComponent;
import com.bravelin.whd.report.ticket.TicketTypeCategory;
import com.bravelin.whd.report.ticket.WeekCategories;
import com.bravelin.whd.report.ticket.YearCategories;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class BillingReportDetailsTab extends TicketReportTabComponent {
	/**
	 * Logs under the TicketReportDetailsTab logger name rather than this class's, so debug output
	 * from this tab is labelled and filtered by that name.
	 */
	protected static Logger _logger = LoggerUtils.getLogger( TicketReportDetailsTab.class );
	
    public CategoryProvider aCategory;
    /**
     * Cached result of categories(); null means it must be rebuilt, and appendToResponse resets it
     * to null before each render.
     */
    private NSArray _categories;

    /** 
     * Pass-thru constructor.
     */
    public BillingReportDetailsTab( WOContext context ) {
        super(context);
    }
	
	// ---------------------------------------------------------------------------
	/**
	 * This page component is to be non-stateless.
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false turns off automatic pushing and pulling of binding values into
		// same-named fields; nothing in this class reads bindings itself.
		return false;
	}

	/**
	 * Override this to clear out the cached categories each time a response is generated.
	 */
	// ---------------------------------------------------------------------------
	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
		// Cleared before super renders so categories() rebuilds from the current subscriber
		// preferences and custom field definitions during this response, instead of reusing a list
		// built for an earlier one.
		_categories	= null;
		// The hash code in the log shows which component instance served this response.
		_logger.debug( "ReportDetailsTab.hashCode = " + hashCode() );
		super.appendToResponse( aResponse, aContext );
	}
	
	// ---------------------------------------------------------------------------
	public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
		super.takeValuesFromRequest( aRequest, aContext );
	}

	// ---------------------------------------------------------------------------
	public String tabLabel() {
		return( "Report Details" );
	}
	
	// ---------------------------------------------------------------------------
	public NSArray catLabels() {
		// A new empty array on each call, so this tab supplies no category labels; catValues does
		// the same for values.
		return( new NSArray() );
	}
	
	// ---------------------------------------------------------------------------
	public NSArray catValues() {
		return( new NSArray() );
	}
	
	/**
	 * Logs the call and delegates to the super-class save.
	 */
	// ---------------------------------------------------------------------------
	public WOComponent saveAction() {
		_logger.debug( "In BillingReportDetailsTab.saveAction()..." );
		return( super.saveAction() );
	}
	
    // ---------------------------------------------------------------------------
    /**
     * Designators for category types, in human-readable and user-selectable format.
     * The report category setup screen.
     */
    public NSArray categories() {
        // Build only when no cached list exists; repeat calls within one response return the same
        // array instance.
        if ( _categories == null ) {
            NSMutableArray cats = new NSMutableArray();
            // The order of these addObject calls is the order of the final list; the first eight
            // entries are always present.
            cats.addObject( new AlertLevelCategory() );
            cats.addObject( new AlertConditionCategory() );
            cats.addObject( new StatusTypeCategory() );
            cats.addObject( new PriorityTypeCategory() );
            cats.addObject( new ProblemTypeCategory() );
            cats.addObject( new BillingReportTechCategory() );                      // billing-specific tech category
            cats.addObject( new TechGroupCategory() );
            cats.addObject( new TechGroupLevelCategory() );
            cats.addObject( new LocationCategory() );
            // Each optional entry depends on a subscriber preference flag. Example: rooms and
            // companies on, departments off gives Location, Room, LocationGroup, Company, then
            // OnTimeStatus, with no department entries.
            if ( report().subscriber().preference().useRoomsBoolean() ) {
            	cats.addObject( new RoomCategory() );
            }
            cats.addObject( new LocationGroupCategory() );
            // Department and department-group categories are added together or not at all.
            if ( report().subscriber().preference().useDepartmentsBoolean() ) {
            	cats.addObject( new DepartmentCategory() );
            	cats.addObject( new DepartmentGroupCategory() );
            }
            if ( report().subscriber().preference().useCompaniesBoolean() ) {
            	cats.addObject( new CompanyCategory() );
            }
            cats.addObject( new OnTimeStatusCategory() );
            cats.addObject( new TicketTypeCategory() );
            
            // We use a mutable array to add all of the different-type custom field master objects.
            NSMutableArray<CustomFieldDefinition> customFieldDefs = new NSMutableArray<CustomFieldDefinition>();

            // Ticket Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions() );

        	// Client Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().clientDefsAccessor().definitions() );

        	// Location Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().locationDefsAccessor().definitions() );
        	
        	// Ticket, client and location custom field definitions are merged in that order; only
        	// those whose display style requires options become categories, all placed after
        	// TicketType and before the time-based groups.
        	for ( CustomFieldDefinition aDef : customFieldDefs ) {
                if ( aDef.displayStyleRequiresOptions() ) {
                    cats.addObject( new TicketCustomFieldCategory( aDef ));
                }
            }

            /**
             * Time-based groups, e.g. days, weeks, months, hours, etc.
             */
            cats.addObject( new DayCategories.DayOpenedCategory() );
            // Day, week, month, hour-of-day and day-of-week each add Opened, WorkedOn, Scheduled
            // and Closed variants, while year has no Scheduled variant, so this block contributes
            // 23 entries.
            cats.addObject( new DayCategories.DayWorkedOnCategory() );
            cats.addObject( new DayCategories.DayScheduledCategory() );
            cats.addObject( new DayCategories.DayClosedCategory() );
            cats.addObject( new WeekCategories.Opened() );
            cats.addObject( new WeekCategories.WorkedOn() );
            cats.addObject( new WeekCategories.Scheduled() );
            cats.addObject( new WeekCategories.Closed() );
            cats.addObject( new MonthCategories.MonthOpenedCategory() );
            cats.addObject( new MonthCategories.MonthWorkedOnCategory() );
            cats.addObject( new MonthCategories.MonthScheduledCategory() );
            cats.addObject( new MonthCategories.MonthClosedCategory() );
            cats.addObject( new YearCategories.YearOpenedCategory() );
            cats.addObject( new YearCategories.YearWorkedOnCategory() );
            cats.addObject( new YearCategories.YearClosedCategory() );
            
            cats.addObject( new HourOfDayCategories.Opened() );
            cats.addObject( new HourOfDayCategories.WorkedOn() );
            cats.addObject( new HourOfDayCategories.Scheduled() );
            cats.addObject( new HourOfDayCategories.Closed() );
            cats.addObject( new DayOfWeekCategories.Opened() );
            cats.addObject( new DayOfWeekCategories.WorkedOn() );
            cats.addObject( new DayOfWeekCategories.Scheduled() );
            cats.addObject( new DayOfWeekCategories.Closed() );

            // The field is set before initCategories runs, so the cached array is the same object
            // that is passed for initialization.
            _categories = cats;
            // The user stays null unless the session is this application's Session type; in that
            // case initCategories receives null for the user.
            HelpdeskUser currentUser = null;
            if ( session() instanceof Session ) {
            	Session currentSubscriberSession = (Session)session();
            	currentUser = currentSubscriberSession.currentUser();
            }
            // Initialization gets the complete list at once, including optional and custom-field
            // entries, together with the report and translation dictionary.
            CategoryProviderUtils.initCategories( _categories , report() , currentUser, translationDict() );
        }
        return( _categories );
    }

}
