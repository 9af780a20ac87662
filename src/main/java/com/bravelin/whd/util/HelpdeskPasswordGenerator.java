package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEnterpriseObject;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class HelpdeskPasswordGenerator
{
	protected static Logger _logger = LoggerUtils.getLogger(HelpdeskPasswordGenerator.class);

	//==========================================================================================
	// METHODS / PUBLIC / STATIC
	//==========================================================================================

	public static String passwordForUserAndPreference(EOEnterpriseObject user,
			Preference preference)
	{
		String password = null;
		
		// Determine what we'll use as the password. It could be random.
		Integer passwordAttribute = (Integer)preference.passwordResetAttribute();
		// A missing setting means a random password.
		if (passwordAttribute == null)
			passwordAttribute = Preference.PASSWORD_RESET_RANDOM;
		// The custom-field branch below casts to Client, so a Tech is switched to random first.
		if (user instanceof Tech &&
			passwordAttribute.equals(Preference.PASSWORD_RESET_CUSTOM_FIELD))
			passwordAttribute = Preference.PASSWORD_RESET_RANDOM;
			
		// Get the appropriate password.
		if ( passwordAttribute.equals(Preference.PASSWORD_RESET_USERNAME) )
		{
			password = (String) user.valueForKey("userName");
		}
		else if ( passwordAttribute.equals(Preference.PASSWORD_RESET_EMAIL) )
		{
			password = (String) user.valueForKey("email");
		}
		else if ( passwordAttribute.equals(Preference.PASSWORD_RESET_CUSTOM_FIELD) )
		{
			Client client = (Client) user;
			password = (String) client.customFieldHandler().valueForCustomField(
					preference.passwordResetCustomFieldDef().displayOrder().intValue());
		}
		
		// A null or empty chosen value, such as a blank username, email or custom field, falls
		// back to a random password.
		if (MDSUtils.isEmptyOrNullString(password))
			password = HelpdeskPasswordGenerator.randomPassword();
		return password;
	} // end passwordForUserAndPreference(EOEnterpriseObject user, Preference preference)

	/*	Returns a random string of 7 lowercase letters and digits.
	 */
	public static String randomPassword()
	{
		// Each of the 7 characters comes from 36 symbols, so there are 36^7 = 78,364,164,096
		// possible passwords.
		int numChars = 7;
		byte passwordVals[] = new byte[numChars];
		Random rnd = new SecureRandom();
		for(int i=0; i<numChars; i++)
		{
			// Values 0-25 become letters a-z, values 26-35 become digits 0-9
			int randVal = rnd.nextInt(36);
			if (randVal < 26)
			{
				// 97 is 'a' and 48 is '0' in ASCII, so 3 maps to 'd' and 29 maps to '3'.
				randVal = 97 + randVal;
			}
			else
			{
				randVal = 48 + (randVal - 26);
			} // end if ...else char is number
			
			passwordVals[i] = (byte)randVal;
		} // end for each password char
		
		// Create an ascii string.
		String password = null;
		try
		{
			// Every byte is within ASCII, and every JVM must support US-ASCII, so the catch is not
			// expected to run.
			password = new String(passwordVals, "US-ASCII");
		}
		catch(Exception e)
		{
			_logger.error("ERROR: " + e);
		}
		
		return password;
	} // end randomPassword()

} // end HelpdeskPasswordGenerator
