/*
 * A priority level record holding a name, a due-time period, reminder intervals, a display order,
 * alerts and job tickets, plus static helpers that decide which priority types a ticket may use.
 * The due time is stored as timeNumber and timeUnit, exposed as an MDSTimePeriod, and converted
 * into working minutes through a business zone's work calendar. The reminder interval is also
 * exposed as a choice among fixed IntervalOption day counts, and that choice is cached in
 * selectedOption. The lifecycle hooks set defaults on insertion and keep isNew true until
 * validation.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.eof.ERXSortOrdering;
import er.extensions.qualifiers.ERXOrQualifier;

import org.apache.log4j.Logger;

public class PriorityType extends MDSGenericRecord
{
	protected static Logger _logger = LoggerUtils.getLogger( PriorityType.class );
	
	/**
	 * This is a non-static inner class, so each option holds a reference to its enclosing
	 * PriorityType.
	 */
	public class IntervalOption
	{
		public String name;
		public int value;
		public IntervalOption( String inName, int inValue )
		{
			name = inName;
			value = inValue;
		}
	}
	/**
	 * Each record has its own array of 31 options, with values 0 through 30. Each label pairs the
	 * day count with "Day" or "Days", and value 0 is labelled "None".
	 */
	private IntervalOption[] intervalOptionsArray = {
		new IntervalOption( "None", 0 ),
		new IntervalOption( "1 Day", 1 ),
		new IntervalOption( "2 Days", 2 ),
		new IntervalOption( "3 Days", 3 ),
		new IntervalOption( "4 Days", 4 ),
		new IntervalOption( "5 Days", 5 ),
		new IntervalOption( "6 Days", 6 ),
		new IntervalOption( "7 Days", 7 ),
		new IntervalOption( "8 Days", 8 ),
		new IntervalOption( "9 Days", 9 ),
		new IntervalOption( "10 Days", 10 ),
		new IntervalOption( "11 Days", 11 ),
		new IntervalOption( "12 Days", 12 ),
		new IntervalOption( "13 Days", 13 ),
		new IntervalOption( "14 Days", 14 ),
		new IntervalOption( "15 Days", 15 ),
		new IntervalOption( "16 Days", 16 ),
		new IntervalOption( "17 Days", 17 ),
		new IntervalOption( "18 Days", 18 ),
		new IntervalOption( "19 Days", 19 ),
		new IntervalOption( "20 Days", 20 ),
		new IntervalOption( "21 Days", 21 ),
		new IntervalOption( "22 Days", 22 ),
		new IntervalOption( "23 Days", 23 ),
		new IntervalOption( "24 Days", 24 ),
		new IntervalOption( "25 Days", 25 ),
		new IntervalOption( "26 Days", 26 ),
		new IntervalOption( "27 Days", 27 ),
		new IntervalOption( "28 Days", 28 ),
		new IntervalOption( "29 Days", 29 ),
		new IntervalOption( "30 Days", 30 )
	};
	/**
	 * The list wraps the same option objects as the array, so the option returned by
	 * selectedOption() is one of the list's own entries.
	 */
	public NSArray intervalOptions = new NSArray( intervalOptionsArray );
	/**
	 * Computed once and then kept. A later setReminderInterval() call does not refresh it; only
	 * setSelectedOption() replaces it.
	 */
	private IntervalOption selectedOption = null;
	public IntervalOption selectedOption()
	{
		if ( selectedOption == null )
		{
			// When nothing matches, the result falls back to the first option ("None"). This
			// happens when reminderInterval is null, is 45, or is a Long.
			IntervalOption opt = intervalOptionsArray[0];
			for ( int i = 0; i < intervalOptionsArray.length; i++ )
			{
				// The match requires an Integer with the same value. For example, reminderInterval
				// Integer 3 selects the "3 Days" option.
				if ( ( new Integer( intervalOptionsArray[i].value ) ).equals( this.reminderInterval() ) )
				{
					opt = intervalOptionsArray[i];
					break;
				}
			}
			selectedOption = opt;
		}
		return selectedOption;
	}
	public void setSelectedOption( IntervalOption option )
	{
		this.selectedOption = option;
		// Only the day count is written here; reminderIntervalUnit is left unchanged.
		this.setReminderInterval( new Integer( option.value ) );
	}
	
	private boolean _isNew = false;
	 
	// ** LIFECYCLE METHODS **
    
	public void awakeFromInsertion( EOEditingContext ec )
    {
        super.awakeFromInsertion( ec );
        // A new record starts out not deleted and carries a placeholder name until the user
        // renames it.
        this.setDeleted( new Integer( 0 ) );
        this.setPriorityTypeName( "New Type" );
        _isNew = true;
    }
	
	public void validateForSave()
    {
        super.validateForSave();
        // A null name is replaced before the save goes ahead, so a saved record always has a name.
        if ( this.priorityTypeName() == null )
            this.setPriorityTypeName( "Undefined" );
        _isNew = false;
    }
    
    // ** LIFECYCLE METHODS **
    
    
    // ** DERIVED PROPERTIES **
    
    public boolean isNew()
    {
        return _isNew;
    }
    
    public void setIsNew( boolean newIsNew )
    {
        _isNew = newIsNew;
    }
    
    /**
     * The result is null when the due period is "never". Otherwise the period is counted in work
     * minutes from the ticket's start date on the zone's calendar. The value returned is a Long.
     */
    public Number dueMinutesBasedOnStartDateAndBusinessZone(
   	    NSTimestamp ticketStartDate,
   	    BusinessZone zone
   	)
    {
   	    Long workMinutesUntilDue;
   	    if ( this.timePeriodUntilDue().isNever() )
   	    	workMinutesUntilDue = null;
   	    else
   	    {
   	    	// zone is only used in this branch, so it may be null when the period is "never".
   	    	WorkCalendar cal = zone.newWorkCalendarForTimestamp( ticketStartDate );
   	    	workMinutesUntilDue = new Long(
   	    		this.timePeriodUntilDue().minutesFromCalendarDate( cal )
   	    	);
   	    }
   	    return workMinutesUntilDue;
    }
    
    // ** DERIVED PROPERTIES **
    
    
    // ** STORED PROPERTIES **

    
	public MDSTimePeriod timePeriodUntilDue()
    {
    	// The casts assume the stored values are Integer or null. Any other Number type throws
    	// ClassCastException here.
    	return new MDSTimePeriod(
            (Integer)this.timeNumber(),
            (Integer)this.timeUnit() );
    }
   
    public void setTimePeriodUntilDue( MDSTimePeriod value )
    {
        this.setTimeNumber( value.amount() );
        this.setTimeUnit( value.unit() );
    }
    
    public Number timeNumber()
    {
        return(Number) storedValueForKey( "timeNumber" );
    }

    public void setTimeNumber( Number value )
    {
        takeStoredValueForKey( value, "timeNumber" );
    }

    public Number timeUnit()
    {
        return(Number) storedValueForKey( "timeUnit" );
    }

    public void setTimeUnit( Number value )
    {
        takeStoredValueForKey( value, "timeUnit" );
    }

    public Number priorityTypeId()
    {
        return(Number) storedValueForKey( "priorityTypeId" );
    }

    public void setPriorityTypeId( Number value )
    {
        takeStoredValueForKey( value, "priorityTypeId" );
    }

    public Number deleted()
    {
        return(Number) storedValueForKey( "deleted" );
    }

    public void setDeleted( Number value )
    {
        takeStoredValueForKey( value, "deleted" );
    }
    
    /**
     * Produces the name followed by the period in parentheses, or by "(No due date)" when the
     * period is "never". For example, "Urgent (No due date)".
     */
    public String priorityTypeNameWithDueHours()
    {
        return this.priorityTypeName() +
            " (" +
            ( this.timePeriodUntilDue().isNever() ? "No due date" : this.timePeriodUntilDue().toString() ) +
            ")";
    }
    
    public String priorityTypeName()
    {
        return(String) storedValueForKey( "priorityTypeName" );
    }

    public void setPriorityTypeName( String value )
    {
        takeStoredValueForKey( value, "priorityTypeName" );
    }

    public Number displayOrder()
    {
        return(Number) storedValueForKey( "displayOrder" );
    }

    public void setDisplayOrder( Number value )
    {
        takeStoredValueForKey( value, "displayOrder" );
    }

    public NSArray jobtickets()
    {
        return(NSArray) storedValueForKey( "jobtickets" );
    }

    public void setJobtickets( NSMutableArray value )
    {
        takeStoredValueForKey( value, "jobtickets" );
    }

    public void addToJobtickets( JobTicket object )
    {
        // The cast assumes the relationship holds a mutable array. willChange() is called before
        // the mutation so the editing context records the change. Only this side of the
        // relationship is updated here, unlike addToAlerts().
        NSMutableArray array = (NSMutableArray) this.jobtickets();
        this.willChange();
        array.addObject( object );
    }

    public void removeFromJobtickets( JobTicket object )
    {
        NSMutableArray array = (NSMutableArray) this.jobtickets();
        this.willChange();
        array.removeObject( object );
    }

    public MDSTimePeriod clientReminderIntervalPeriod()
    {
    	return new MDSTimePeriod(
            (Integer)this.clientReminderInterval(),
            (Integer)this.clientReminderIntervalUnit() );
    }
   
    public void setClientReminderIntervalPeriod( MDSTimePeriod value )
    {
        this.setClientReminderInterval( value.amount() );
        this.setClientReminderIntervalUnit( value.unit() );
    }
    
    public Number clientReminderIntervalUnit()
    {
        return(Number) storedValueForKey( "clientReminderIntervalUnit" );
    }

    public void setClientReminderIntervalUnit( Number value )
    {
        takeStoredValueForKey( value, "clientReminderIntervalUnit" );
    }

    
    public Number clientReminderInterval()
    {
        return (Number) storedValueForKey( "clientReminderInterval" );
    }

    public void setClientReminderInterval( Number value )
    {
        takeStoredValueForKey( value, "clientReminderInterval" );
    }

    public MDSTimePeriod reminderIntervalPeriod()
    {
        return new MDSTimePeriod(
            (Integer)this.reminderInterval(),
            (Integer)this.reminderIntervalUnit()
        );
    }
    
    public void setReminderIntervalPeriod( MDSTimePeriod value )
    {
        this.setReminderInterval( value.amount() );
        this.setReminderIntervalUnit( value.unit() );
    }
    
    public Number reminderIntervalUnit()
    {
        return(Number) storedValueForKey( "reminderIntervalUnit" );
    }

    public void setReminderIntervalUnit( Number value )
    {
        takeStoredValueForKey( value, "reminderIntervalUnit" );
    }

    public Number reminderInterval()
    {
        return(Number) storedValueForKey( "reminderInterval" );
    }

    public void setReminderInterval( Number value )
    {
        takeStoredValueForKey( value, "reminderInterval" );
    }

    public Number subscriberId()
    {
        return(Number) storedValueForKey( "subscriberId" );
    }

    public void setSubscriberId( Number value )
    {
        takeStoredValueForKey( value, "subscriberId" );
    }

    public Subscriber subscriber()
    {
        return(Subscriber) storedValueForKey( "subscriber" );
    }

    public void setSubscriber( Subscriber value )
    {
        takeStoredValueForKey( value, "subscriber" );
    }

    // ** Return an alert for this priority type
    //    If there is more than one alert return the first one
    public Alert anAlert()
    {
    	// "First" means the relationship's stored order, not ordered by level. This throws if
    	// there are no alerts.
    	return (Alert)this.alerts().objectAtIndex( 0 );
    }
    
    
    public NSArray alerts()
    {
        return(NSArray) storedValueForKey( "alerts" );
    }
    
    public NSArray reverseSortedAlerts()
    {
    	NSArray alerts = this.alerts();
    	if ( alerts != null )
    	{
	    	NSArray sortOrderings =
	    		new NSArray( new EOSortOrdering( "level", EOSortOrdering.CompareDescending ) );
	    	// Returns a new array sorted by level from high to low. A null alerts value is passed
	    	// through unchanged.
	    	alerts = EOSortOrdering.sortedArrayUsingKeyOrderArray( alerts, sortOrderings );
    	}
    	return alerts;
    }
    
    public NSArray sortedAlerts()
    {
    	NSArray alerts = this.alerts();
    	if ( alerts != null )
    	{
	    	NSArray sortOrderings =
	    		new NSArray( new EOSortOrdering( "level", EOSortOrdering.CompareAscending ) );
	    	// Same as reverseSortedAlerts(), but sorted from low to high level.
	    	alerts = EOSortOrdering.sortedArrayUsingKeyOrderArray( alerts, sortOrderings );
    	}
    	return alerts;
    }

    public void setAlerts( NSArray value )
    {
        takeStoredValueForKey( value, "alerts" );
    }

    public void addToAlerts( EOEnterpriseObject object )
    {
        // Unlike addToJobtickets(), this goes through includeObjectIntoPropertyWithKey rather than
        // mutating the array directly.
        this.includeObjectIntoPropertyWithKey( object, "alerts" );
    }

    public void removeFromAlerts( EOEnterpriseObject object )
    {
        this.excludeObjectFromPropertyWithKey( object, "alerts" );
    }
    
    public String toString()
    {
    	// Returns null when no name is set, for example before validateForSave() has supplied one.
    	return this.priorityTypeName();
    }

    
    // ** STORED PROPERTIES **
    
    
    // ** STATIC METHODS **
    
	/**
	 * Returns the non-deleted priority types for the ticket: those of the
	 * subscriber without specific locations if the ticket has no location,
	 * otherwise those available for the ticket's location
	 * 
	 * @param jobTicket
	 * @param ec
	 * @param subscriber
	 * @param allAvailablePriorities
	 * @return the filtered priority types
	 */
	public static NSArray<PriorityType> filteredPriorityTypesForTicket ( JobTicket jobTicket, EOEditingContext ec, Subscriber subscriber, NSArray<PriorityType> allAvailablePriorities ) {
		// A type counts as not deleted when "deleted" is null or 0.
		ERXOrQualifier notDeletedQualifier = ERXQ.isNull( "deleted" ).or(
        		ERXQ.equals( "deleted", Integer.valueOf( 0 ) )
        );
		NSArray<PriorityType> filteredPriorityTypes;
		Location ticketLocation = jobTicket.location();
		
		// Without a location, the types are fetched from the database rather than taken from
		// allAvailablePriorities. Only the subscriber's non-deleted types with no locations
		// attached are returned, sorted by displayOrder ascending.
		if ( ticketLocation == null ) {
        	// if the ticket has no location, then we first need to filter based on the subscriber
            EOQualifier noSpecificLocationsQual = ERXQ.and(
            		notDeletedQualifier,
            		ERXQ.equals( "subscriber", subscriber ),
            		MDSDatabaseUtils.emptyRelationshipQualifier( "locations" )
            );				
            filteredPriorityTypes = MDSDatabaseUtils.objectsMatchingQualifier( ec, PriorityType.class, noSpecificLocationsQual, ERXSortOrdering.sortOrderingWithKey( "displayOrder", ERXSortOrdering.CompareAscending ) );
        }
        else {
        	// if the ticket has a location, then we filter from the location
        	filteredPriorityTypes = availablePriorityTypesForLocation( ticketLocation, allAvailablePriorities );
        }
		return filteredPriorityTypes;
    }

	/**
	 * Return all available priorities based on the specified location
	 * 
	 * @param location
	 * @param allAvailablePriorities
	 * @return the available priority types
	 */
	public static NSArray<PriorityType> availablePriorityTypesForLocation ( Location location, NSArray<PriorityType> allAvailablePriorities ) {
		ERXOrQualifier notDeletedQualifier = ERXQ.isNull( "deleted" ).or(
        		ERXQ.equals( "deleted", Integer.valueOf( 0 ) )
        );
		NSArray<PriorityType> filteredPriorityTypes;
		// When the location uses specific types, its own types are returned with deleted ones
		// removed. Otherwise the caller's list is returned as given, and no deleted filter is
		// applied.
		if ( NumberHelper.booleanValue(location.useSpecificPriorityTypes()) ) {
        	// -- We should only show non-deleted types from this location
        	filteredPriorityTypes = ERXQ.filtered( location.priorityTypes(), notDeletedQualifier );
    	} else {
    		// -- We can show any of the given available types
    		filteredPriorityTypes = allAvailablePriorities;
    	}
		return filteredPriorityTypes;
    }

    
    // ** STATIC METHODS **
}
