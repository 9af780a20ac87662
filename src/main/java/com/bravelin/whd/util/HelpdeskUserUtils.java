/*
 * Answers case-insensitive questions about whether a helpdesk user owns an email address, and
 * fetches a user's locale. userHasEmail checks the primary address first and falls back to
 * userHasSecondaryEmail. That method splits the secondary email field into separate values,
 * lowercases each one, and looks for the lowercased address among them.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class HelpdeskUserUtils
{
	//==========================================================================================
	// CONSTANTS
	//==========================================================================================
	private static Logger _logger = LoggerUtils.getLogger(HelpdeskUserUtils.class);

	
	//==========================================================================================
	// METHODS / PUBLIC / STATIC
	//==========================================================================================
	public static boolean userHasEmail(HelpdeskUser user, String email)
	{
		boolean hasEmail = false;

		// A null user or a null address answers false rather than throwing.
		if ((user != null) &&
			(email != null))
		{
			if (email.equalsIgnoreCase(user.email()))
				hasEmail = true;
			else if (userHasSecondaryEmail(user, email))
				hasEmail = true;
		}
		
		return hasEmail;
	}


	public static boolean userHasSecondaryEmail(HelpdeskUser user, String email)
	{
		boolean hasEmail = false;

		// An empty secondary field stops here, so nothing is parsed and the answer is false.
		if ((user  != null) &&
			(email != null) &&
			(!MDSUtils.isEmptyOrNullString(user.secondaryEmail())))
		{
			NSArray secondaryEmails = MDSUtils.parseValuesFromDelimitedString(
					user.secondaryEmail(), null);
			// Lowercasing both sides makes secondary matches case-insensitive, like the
			// equalsIgnoreCase check on the primary address.
			NSArray lowerCaseSecondaryEmails = (NSArray)secondaryEmails.valueForKey(
					"toLowerCase");
			if (lowerCaseSecondaryEmails.containsObject(email.toLowerCase()))
				hasEmail = true;
		}
		
		return hasEmail;
	}
	
	/**
	 * Gets a user's preferred locale.
	 * 
	 * @param helpdeskUser (as HelpdeskUser)
	 * 
	 * @return ULocale
	 */
	public static ULocale localeForUser(HelpdeskUser helpdeskUser)
	{
		// A null user gives a null locale instead of an exception.
		ULocale userLocale = (helpdeskUser == null)? null : helpdeskUser.locale();
		
		return userLocale;
	}
	
} // end class HelpdeskUserUtils
