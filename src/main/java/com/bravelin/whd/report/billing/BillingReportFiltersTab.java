/*
 * Filters tab of the billing report setup, listing the filter providers a user can set.
 * filterProviders() builds one provider per filter type, each given the ticket report's Report,
 * the current user and the translation dictionary. Room, department and company filters are added
 * only when the subscriber's preferences enable them, plus one filter for each option-based custom
 * field. The list is cached in a private field that nothing here resets, so it is built once per
 * component instance. Its time filters cover only hour of day and day of week.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.report.ticket.CategoryFilterProvider;
import com.bravelin.whd.report.ticket.CompanyFilter;
import com.bravelin.whd.report.ticket.DayOfWeekFilters;
import com.bravelin.whd.report.ticket.DepartmentFilter;
import com.bravelin.whd.report.ticket.DepartmentGroupFilter;
import com.bravelin.whd.report.ticket.HourOfDayFilters;
import com.bravelin.whd.report.ticket.LocationFilter;
import com.bravelin.whd.report.ticket.LocationGroupFilter;
import com.bravelin.whd.report.ticket.OnTimeStatusFilter;
import com.bravelin.whd.report.ticket.PriorityTypeFilter;
import com.bravelin.whd.report.ticket.ProblemTypeFilter;
import com.bravelin.whd.report.ticket.RoomFilter;
import com.bravelin.whd.report.ticket.StatusTypeFilter;
import com.bravelin.whd.report.ticket.TechGroupFilter;
import com.bravelin.whd.report.ticket.TechGroupLevelFilter;
import com.bravelin.whd.report.ticket.TicketCustomFieldFilter;
import com.bravelin.whd.report.ticket.TicketReportFiltersTab;
import com.bravelin.whd.report.ticket.TicketTypeFilter;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class BillingReportFiltersTab extends TicketReportFiltersTab {
	protected static Logger _logger = LoggerUtils.getLogger( BillingReportFiltersTab.class );
	
    /**
     * Translation: Instead of a "FilterTab", this is technically the Report Setup "Filters"
     * Tab Page.
     *
     * @param context the pass-thru constructor.
     */
    public BillingReportFiltersTab( WOContext context ) {
        super( context );
    }
	
	// ---------------------------------------------------------------------------
	public String tabLabel() {
		return( "Report Filters" );
	}
	
    // ---------------------------------------------------------------------------
    // Filter Provider Accessor
    // ---------------------------------------------------------------------------
    private NSMutableArray<CategoryFilterProvider> _filterProviders;
    /**
     * The first call fills _filterProviders, and later calls return the same mutable list typed as
     * NSArray; because the field is private and set only here, preference changes after that first
     * call do not show up in this instance.
     */
    public NSArray<CategoryFilterProvider> filterProviders() {
        if ( _filterProviders == null ) {
            _filterProviders = new NSMutableArray<CategoryFilterProvider>();
            // Each provider is constructed with ticketReport().report(), _currentUser() and
            // translationDict(); list order follows these calls. Unlike the details tab's
            // categories, there are no alert-level or alert-condition entries.
            _filterProviders.addObject( new StatusTypeFilter(            ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new PriorityTypeFilter(          ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new ProblemTypeFilter(           ticketReport().report() , _currentUser(), translationDict() ));
            // The billing-specific tech filter sits between problem type and tech group, the same
            // position BillingReportTechCategory holds in the details tab.
            _filterProviders.addObject( new BillingReportTechFilter(     ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new TechGroupFilter(             ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new TechGroupLevelFilter(        ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new LocationFilter(              ticketReport().report() , _currentUser(), translationDict() ));
            
            // Preference flags are read through report() while the providers receive
            // ticketReport().report(). Example: with rooms off, LocationGroupFilter directly
            // follows LocationFilter.
            if ( report().subscriber().preference().useRoomsBoolean() ) {
                _filterProviders.addObject( new RoomFilter(                  ticketReport().report() , _currentUser(), translationDict() ));
            }
            
            _filterProviders.addObject( new LocationGroupFilter(         ticketReport().report() , _currentUser(), translationDict() ));
            
            // Department and department-group filters come as a pair under one flag.
            if ( report().subscriber().preference().useDepartmentsBoolean() ) {
                _filterProviders.addObject( new DepartmentFilter(            ticketReport().report() , _currentUser(), translationDict() ));
                _filterProviders.addObject( new DepartmentGroupFilter(       ticketReport().report() , _currentUser(), translationDict() ));
            }
            
            if ( report().subscriber().preference().useCompaniesBoolean() ) {
                _filterProviders.addObject( new CompanyFilter(               ticketReport().report() , _currentUser(), translationDict() ));
            }
            
            _filterProviders.addObject( new OnTimeStatusFilter(          ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new TicketTypeFilter(            ticketReport().report() , _currentUser(), translationDict() ));
            
            // We use a mutable array to add all of the different-type custom field  master objects.
            NSMutableArray<CustomFieldDefinition> customFieldDefs = new NSMutableArray<CustomFieldDefinition>();
            
        	// Ticket Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions() );

        	// Client Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().clientDefsAccessor().definitions() );

        	// Location Custom Fields
        	customFieldDefs.addObjectsFromArray( report().subscriber().preference().customFieldDefinitionAccessors().locationDefsAccessor().definitions() );
        	
            // Definitions are merged from the ticket, client and location accessors in that order.
            // Each one whose display style requires options gets a TicketCustomFieldFilter, which
            // takes the definition between the user and translation dictionary arguments.
            for ( CustomFieldDefinition aDef : customFieldDefs ) {
                if ( aDef.displayStyleRequiresOptions() ) {
                    _filterProviders.addObject( new TicketCustomFieldFilter( ticketReport().report() , _currentUser(), aDef, translationDict() ));
                }
            }


            // Four hour-of-day variants come first, then four day-of-week variants, each in
            // Opened, WorkedOn, Scheduled, Closed order; no day, week, month or year filters are
            // added here.
            _filterProviders.addObject( new HourOfDayFilters.Opened(          ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new HourOfDayFilters.WorkedOn(        ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new HourOfDayFilters.Scheduled(       ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new HourOfDayFilters.Closed(          ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new DayOfWeekFilters.Opened(          ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new DayOfWeekFilters.WorkedOn(        ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new DayOfWeekFilters.Scheduled(       ticketReport().report() , _currentUser(), translationDict() ));
            _filterProviders.addObject( new DayOfWeekFilters.Closed(          ticketReport().report() , _currentUser(), translationDict() ));
        }
        return( _filterProviders );
    }
    
}
