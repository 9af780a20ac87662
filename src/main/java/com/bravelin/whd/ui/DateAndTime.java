/*
 * Edits the date and time preferences. It loads every DateFormat record for selection and offers
 * the month counts 1 to 12. saveChanges first normalizes the default business zone's start and end
 * times, then saves the editing context. On success it stores the preference on the session; the
 * outcome is reported through the dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;

public class DateAndTime extends LoginPref
{
	// ========================================
	// Variables
	// ========================================
	public NSArray dateFormatList;
	
	/**
	 * Twelve fixed choices, from 1 to 12, for a number of months.
	 */
	public NSArray numberOfMonthsArray = new NSArray( 
		new Object[]
	{ 
		new Integer(1), new Integer(2), new Integer(3),
		new Integer(4), new Integer(5), new Integer(6),
		new Integer(7), new Integer(8), new Integer(9),
		new Integer(10), new Integer(11), new Integer(12)
	} );

	public Integer aNumberOfMonths;
	
//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public DateAndTime(WOContext context)
	{
		super(context);
		// Fetched once per component instance, from the session's default editing context rather
		// than through ec().
		dateFormatList = EOUtilities.objectsForEntityNamed(((Session)session()).defaultEditingContext(), "DateFormat");
	}


//----------------------------------------------------------
	// Action methods
//----------------------------------------------------------
	public WOComponent saveChanges()
	{
		try
		{
			// make sure the end time is after the start time
			
			Number bizStartTime = aPreference().defaultBusinessZone().bizStartTime();
			Number bizEndTime =  aPreference().defaultBusinessZone().bizEndTime();

			// Times are in minutes from midnight, since a full day ends at 24*60. Example: a start
			// of 1020 and an end of 480 are swapped, giving 480 to 1020.
			if ( bizStartTime.intValue() > bizEndTime.intValue() )
			{
				Number temp = bizEndTime;
				
				aPreference().defaultBusinessZone().setBizEndTime(bizStartTime);
				aPreference().defaultBusinessZone().setBizStartTime(temp);
			}
			
			// if start and end are identical, assume user means a 24-hour business day
			
			else if ( bizStartTime.intValue() == bizEndTime.intValue() )
			{
				// Example: a start and end both of 540 become 0 and 1440.
				aPreference().defaultBusinessZone().setBizStartTime(new Integer(0));     // from midnight...
				aPreference().defaultBusinessZone().setBizEndTime(new Integer(24*60));   // to midnight
			}
			
			// Saving happens after normalization, so the stored start is never later than the
			// stored end.
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			// On failure the method returns before the session's preference is replaced, so the
			// session only gets the preference after a successful save.
			_logger.error("ERROR while saving preferences: " + ex, ex);
			dialogMessageObject().displayErrorMessage("There was a problem saving the preferences: "+ex);
			return null;
		}
		
		((Session)session()).setAPreference(aPreference());
		dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
		return null;
	}

//----------------------------------------------------------
} // End of class DateAndTime
