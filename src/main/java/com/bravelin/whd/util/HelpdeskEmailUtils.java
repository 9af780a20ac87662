package com.bravelin.whd.util;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Stateless helpers over untyped NSArrays. Each returns a new array and treats a null input as
 * empty.
 */
public class HelpdeskEmailUtils
{
	//==========================================================================================
	// METHODS / PUBLIC / STATIC
	//==========================================================================================
	/*	Returns all of the techs in techArray who want plain text email. */
	public static NSArray plainTextTechs(NSArray techArray)
	{
		NSMutableArray techsWantingPlainText = new NSMutableArray();

		if ( techArray != null )
		{
			Enumeration techsEnum = techArray.objectEnumerator();
			while ( techsEnum.hasMoreElements() )
			{
				// Every element must be a Tech, or the cast throws ClassCastException.
				Tech aTech = (Tech) techsEnum.nextElement();
				if ( aTech.useHTMLEmailBoolean() == false )
					techsWantingPlainText.addObject(aTech);
			} // end while techsEnum has more techs
		} // end if techArray != null
		
		return techsWantingPlainText;
	} // end plainTextTechs(NSArray techArray)

	/* Returns all of the techs in techArray who want HTML-formatted email. */
	public static NSArray htmlTechs(NSArray techArray)
	{
		NSMutableArray techsWantingHTML = new NSMutableArray();
		
		if ( techArray != null )
		{
			Enumeration techs = techArray.objectEnumerator();
			while ( techs.hasMoreElements() )
			{
				Tech aTech = (Tech) techs.nextElement();
				if ( aTech.useHTMLEmailBoolean() == true )
					techsWantingHTML.addObject(aTech);
			} // end while techsEnum has more techs
		} // end if techArray != null
		
		return techsWantingHTML;
	} // end htmlTechs(NSArray techArray)
	
	/* Returns an array of InternetAddresses for the helpdeskUsers in helpdeskUsers. */
	public static NSArray internetAddressesForHelpdeskUsers(NSArray helpdeskUsers)
	throws UnsupportedEncodingException
	{
		// One entry per user in input order, holding whatever internetAddress() returns for that
		// user.
		NSMutableArray internetAddresses = new NSMutableArray();
		
		if ( helpdeskUsers != null )
		{
			Enumeration users = helpdeskUsers.objectEnumerator();
			while ( users.hasMoreElements() )
			{
				HelpdeskUser aUser = (HelpdeskUser) users.nextElement();
				internetAddresses.addObject(aUser.internetAddress());
			} // end while helpdeskUsers has objects
		} // end if helpdeskUsers != null
		
		return internetAddresses;
	} // end internetAddressesForHelpdeskUsers(NSArray helpdeskUsers)
	
} // end class HelpdeskEmailUtils
