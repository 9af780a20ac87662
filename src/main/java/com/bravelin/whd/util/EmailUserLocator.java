package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Finds the HelpdeskUser for an e-mail address by searching the "Tech" entity and then the
 * "Client" entity. Where both hold a match, the Tech is the one returned.
 */
public class EmailUserLocator
{
	protected static Logger _logger = LoggerUtils.getLogger(EmailUserLocator.class);
	
	// Values for the "accountType" parameter for helpdeskUserForEmail().
	public static final int TECHS_AND_CLIENTS = 0;
	public static final int TECHS_ONLY        = 1;
	public static final int CLIENTS_ONLY      = 2;
	
	// Returns the Helpdesk user object corresponding to the passed e-mail address. The e-mail address
	// is matched only loosely - Techs are searched first, then Clients. If more than one user matches
	// an e-mail address without a domain, the user whose e-mail address (primary or secondary) has a
	// username portion equal to the passed e-mail address is returned.
	//   Pass in the PURE e-mail address.
	// If the e-mail address is not found, null is returned. 
	public static HelpdeskUser helpdeskUserForEmailLooseMatch(EOEditingContext ec, String email, Preference aPreference)
	{
		// Check all Techs for the desired e-mail address...
		HelpdeskUser aUser = null;
		try
		{
			// Any failure other than the ambiguity exception is logged and treated as "not found",
			// so Clients are still searched. newUserVals is always null on this path.
			aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech", 2, email, aPreference, null, true);
		}
		catch(UserAuthenticator.MoreThanOneUserForEmailWithNoDomainException e)
		{
			// When several Techs match an address with no domain, the one whose primary or
			// secondary username equals the passed value wins. If none does, aUser stays null and
			// the Client search runs.
			aUser = _userMatchingEmailWithNoDomain(e.usersFound, email);
		}
		catch(Exception e2)
		{
			_logger.error("Exception while attempting to locate user with email: " + email, e2);
		}
		
		// Check Clients if necessary...
		if (aUser == null)	// not found?
		{
			try
			{
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Client", 2, email, aPreference, null, true);
			}
			catch(UserAuthenticator.MoreThanOneUserForEmailWithNoDomainException e)
			{
				aUser = _userMatchingEmailWithNoDomain(e.usersFound, email);
			}
			catch(Exception e2)
			{
				_logger.error("Exception while attempting to locate user with email: " + email, e2);
			}
		}
		
		return aUser;
	}
	
	// Returns the Helpdesk user object corresponding to the passed e-mail address.
	//   Pass in the PURE e-mail address.
	// If the e-mail address is not found, null is returned. The "accountType" parameter can be
	// TECHS_AND_CLIENTS, TECHS_ONLY, or CLIENTS_ONLY.
	public static HelpdeskUser helpdeskUserForEmail(EOEditingContext ec,
	                                                String email,
	                                                Preference dbPreference,
	                                                NSDictionary newUserVals,
	                                                boolean allowLooseMatch)
	throws UserAuthenticator.AuthenticationException
	{
		return helpdeskUserForEmail(ec, TECHS_AND_CLIENTS, email, dbPreference, newUserVals, allowLooseMatch);
	}
	
	/**
	 * First tries an exact match. If that finds no one, or finds several users for an address with
	 * no domain, it falls back to users with the same username part whose domains are accepted by
	 * the Preference. Returns null when neither finds a user.
	 */
	public static HelpdeskUser helpdeskUserForEmail(EOEditingContext ec,
	                                                int accountType,
	                                                String email,
	                                                Preference dbPreference,
	                                                NSDictionary newUserVals,
	                                                boolean allowLooseMatch)
	throws UserAuthenticator.AuthenticationException
	{
		HelpdeskUser aUser = null;
		
		// Search for an exact match for the passed email.
		try
		{
			// Search for Helpdesk user with given email...
			// First for Techs...
			switch(accountType)
			{
			case TECHS_AND_CLIENTS:
				// The loose path calls helpdeskUserForEmailLooseMatch(), which does not receive
				// newUserVals.
				if (allowLooseMatch)
					aUser = helpdeskUserForEmailLooseMatch(ec, email, dbPreference);
				else
				{
					aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech",   2, email, dbPreference, newUserVals, allowLooseMatch);
					if (aUser == null)	// not found?
						aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Client", 2, email, dbPreference, newUserVals, allowLooseMatch);
				}
				break;
			case TECHS_ONLY:
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech",   2, email, dbPreference, newUserVals, allowLooseMatch);
				break;
			case CLIENTS_ONLY:
				aUser = UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Client", 2, email, dbPreference, newUserVals, allowLooseMatch);
				break;
			default:
				// This is thrown inside the try but is not the caught type, so it reaches the
				// caller.
				throw new RuntimeException("INTERNAL ERROR: Unrecognized account type: " + accountType);
			}
		}
		catch(UserAuthenticator.MoreThanOneUserForEmailWithNoDomainException e)
		{
			// Found two matching Helpdesk users, with no domain. This is an error!
			// See UserAuthenticator.MoreThanOneUserForEmailWithNoDomainException for
			// more info...
			_logger.debug("EmailUserLocator.helpdeskUserForEmail(): " +
			              "Caught exception while attempting to locate user with email: " + email, e);
		}
		
		// After the ambiguity exception aUser is still null, so the domain-based search below
		// runs.
		if (aUser != null)	// If exact match found, use it and finish.
		{
			_logger.debug("Found exact match for email '" + email + "'. User: " + aUser.fullName());
		}
		else	// User not found. Check for matching on accepted domains...
		{
			_logger.debug("User with email '" + email + "' could not be found. Searching for user matching accepted domains...");
			
			// Get the username portion of the passed e-mail address...
			String username = EmailDomainFilter.usernameFromEmailAddress(email);
			
			_logger.debug("Searching for all users with '" + username + "' for username portion of e-mail...");
			
			// Search for all users who have the same USERNAME as the passed e-mail address...
			NSArray usersMatchingUsername =
				_helpdeskUsersWithEmailMatchingUsername(ec, accountType, username, dbPreference, newUserVals);
			
			// usersMatchingUsername is never null; the helper always returns a new array.
			_logger.debug("Found " + usersMatchingUsername.count() + " matches.");
			
			// Get the list of accepted domains from the Preference object...
			NSArray acceptedDomains = EmailDomainFilter.acceptedDomainsForPreference(dbPreference);
			
			_logger.debug("Accepted domains: " + acceptedDomains);
			
			// Only allow those accepted domains which match the passed-in email address...
			// In other words, if the accepted domains are: "one.example,campus.example,other.example"
			// and the passed-in email address is "pat@campus.example", the "acceptedDomains" array will contain
			// only "campus.example".
			acceptedDomains = EmailDomainFilter.acceptedDomainsValidForEmail(acceptedDomains, email);
			
			_logger.debug("Accepted domains valid for email \"" + email + "\": " + acceptedDomains);
			
			// Try to locate best match, based on accepted domains...
			if (acceptedDomains.count() > 0)
			{
				// FILTER usersMatchingUsername SO THAT ONLY USERS HAVING A DOMAIN THAT IS CONTAINED IN
				// acceptedDomains ARE INCLUDED IN THE RESULTS...
				// In other words, if "pat" is passed as the username and the accepted domains are:
				//  test.example,company.example
				// then only the test.example and company.example user(s) are included in the array.
				NSArray filteredUsers =
					_helpdeskUsersFilteredByAcceptedDomains(usersMatchingUsername, acceptedDomains);
				
				_logger.debug("Users filtered by accepted domains: " + filteredUsers.count());
				
				// If no accepted domain fits the e-mail, aUser stays null. The username matches
				// alone never produce a result.
				if (filteredUsers.count() == 0)	// No filtered users?
					aUser = null;
				else if (filteredUsers.count() == 1)	// Exactly one filtered user?
					aUser = (HelpdeskUser)filteredUsers.objectAtIndex(0);	// Return it.
				else	// More than 1 filtered user? (Typically, this should not occur!)
				{
					// Find the filtered user that has the most accepted domain parts common with
					// the search email.
					aUser = _helpdeskUserMostCloselyMatchingSearchEmail(filteredUsers, email);
				}
			}
			
			if (aUser == null)
			{
				_logger.debug("No match found for email '" + email + "'.");
			}
			else
			{
				_logger.debug("Closest match: " + aUser.fullName() +
				              " <" + aUser.email() + ">, <" + aUser.secondaryEmail() + ">");
			}
		}
		
		return aUser;
	}
	
	// Search the passed array of HelpdeskUsers for one that has an email address (whether
	// primary or secondary) WITHOUT A DOMAIN whose value matches emailWithNoDomain. If
	// such a match is found, the HelpdeskUser with that match is returned. Otherwise, null
	// is returned. For example, if "pat" is passed for "emailWithNoDomain", and a
	// HelpdeskUser has a primary e-mail address of "pat@campus.example", that HelpdeskUser is
	// returned. Likewise, if a HelpdeskUser has a primary e-mail address of "pat2@campus.example"
	// but has a secondary email address of "pat@campus.example", that HelpdeskUser is returned.
	private static HelpdeskUser _userMatchingEmailWithNoDomain(NSArray users, String emailWithNoDomain)
	{
		if (!MDSUtils.isEmptyOrNullArray(users))
		{
			Enumeration userEnum = users.objectEnumerator();
			while(userEnum.hasMoreElements())
			{
				HelpdeskUser aUser = (HelpdeskUser)userEnum.nextElement();
				
				// Check primary e-mail address...
				String email = aUser.email();
				// indexOfAmp > 0 means a primary address with no '@', or one starting with '@', is
				// never matched. Comparison is case-insensitive, and the first matching user in
				// array order is returned.
				int indexOfAmp = email.indexOf('@');
				if (indexOfAmp > 0)
				{
					email = email.substring(0, indexOfAmp);	// get userame before address
					if (emailWithNoDomain.equalsIgnoreCase(email))
						return aUser;	// found a match!
				}
				
				// Check each secondary e-mail address...
				NSArray secondaryEmails = MDSUtils.parseEmailAddressesFromDelimitedString(aUser.secondaryEmail());
				for(int i=0; i < secondaryEmails.count(); ++i)
				{
					String secondaryEmail = (String)secondaryEmails.objectAtIndex(i);
					indexOfAmp = secondaryEmail.indexOf('@');
					// Here an address starting with '@' gives an empty username, which matches
					// only an empty emailWithNoDomain.
					if (indexOfAmp >= 0)
					{
						secondaryEmail = secondaryEmail.substring(0, indexOfAmp);	// get username before address
						if (emailWithNoDomain.equalsIgnoreCase(secondaryEmail))
							return aUser;	// found a match!
					}
				}
			}
		}
		
		return null;	// No match found.
	}
	
	// Returns a NSArray containing only the HelpdeskUsers contained in 'helpdeskUsers' that have
	// email addresses that match the domains passed in 'acceptedDomains'. For example, if
	// 'acceptedDomains' is "@test.example,@company.example", then only HelpdeskUsers with e-mail
	// addresses like "pat@company.example" or "lee@test.example" will be included in the array.
	private static NSArray _helpdeskUsersFilteredByAcceptedDomains(NSArray helpdeskUsers, NSArray acceptedDomains)
	{
		NSMutableArray filteredUsers = new NSMutableArray();
		
		Enumeration objEnum = helpdeskUsers.objectEnumerator();
		while(objEnum.hasMoreElements())
		{
			HelpdeskUser aUser = (HelpdeskUser)objEnum.nextElement();
			if (_helpdeskUserMatchesAcceptedDomains(aUser, acceptedDomains))
			{
				filteredUsers.addObject(aUser);
				_logger.debug("Filter accepts user " + aUser.fullName() +
				              " <" + aUser.email() + ">, <" + aUser.secondaryEmail() + ">");
			}
		}
		
		return filteredUsers;
	}
	
	/**
	 * True if the primary address, or any one of the secondary addresses, passes
	 * EmailDomainFilter.emailMatchesAcceptedDomains().
	 */
	private static boolean _helpdeskUserMatchesAcceptedDomains(HelpdeskUser aHelpdeskUser, NSArray acceptedDomains)
	{
		boolean primaryMailMatches = EmailDomainFilter.emailMatchesAcceptedDomains(aHelpdeskUser.email(), acceptedDomains);
		boolean secondaryMailMatches = false;
		
		// If matches primary mail address, we're done.
		// Otherwise, check secondary mail addresses...
		if (!primaryMailMatches && !MDSUtils.isEmptyOrNullString(aHelpdeskUser.secondaryEmail()))
		{
			NSArray secondaryMails = MDSUtils.parseValuesFromDelimitedString(aHelpdeskUser.secondaryEmail(), null);
			for(int i=0; !secondaryMailMatches && (i < secondaryMails.count()); ++i)	// stop as soon as a match is found
			{
				_logger.debug(" EmailUserLocator._helpdeskUserMatchesAcceptedDomains(): " +
				              "checking secondary mail address " + secondaryMails.objectAtIndex(i) +
				              " against accepted domains " + acceptedDomains);
				
				secondaryMailMatches =
					EmailDomainFilter.emailMatchesAcceptedDomains((String)secondaryMails.objectAtIndex(i),
					                                              acceptedDomains);
			}
		}
		
		return (primaryMailMatches || secondaryMailMatches);
	}
	
	// Return the HelpdeskUser from 'helpdeskUsers' which most closely matches 'searchEmail'.
	// The algorithm used:
	// (1) For each Helpdesk User in the passed-in array, count the number of divisions shared
	//       between the user's e-mail address and the passed-in search email.
	// (2) Find the Helpdesk User whose mail domain has the most domain parts (divisions) shared with the
	//      search email.
	// (3) Return that user.
	private static HelpdeskUser _helpdeskUserMostCloselyMatchingSearchEmail(NSArray helpdeskUsers, String searchEmail)
	{
		// Ties keep the earlier user, because only a strictly higher count replaces it. Users with
		// zero matching parts are never chosen, so the result can be null even when the input is
		// not empty. For example, with counts 2, 3 and 3, the first user with 3 wins.
		Enumeration objEnum = helpdeskUsers.objectEnumerator();
		HelpdeskUser closestUserSoFar = null;
		int mostMatchingPartsSoFar = 0;
		while(objEnum.hasMoreElements())
		{
			HelpdeskUser aUser = (HelpdeskUser)objEnum.nextElement();
			
			int primaryMatchingParts =
				EmailDomainFilter.countOfDomainPartsMatchingSearchEmail(aUser.email(), searchEmail);
			
			int secondaryMatchParts = 0;
			if (!MDSUtils.isEmptyOrNullString(aUser.secondaryEmail()))
			{
				NSArray secondaryMails =
					MDSUtils.parseValuesFromDelimitedString(aUser.secondaryEmail(), null);
				
				for(int i=0; i < secondaryMails.count(); ++i)	// check each secondary mail address...
				{
					int matchCount =
						EmailDomainFilter.countOfDomainPartsMatchingSearchEmail((String)secondaryMails.objectAtIndex(i),
						                                                        searchEmail);
					
					if (matchCount > secondaryMatchParts)
						secondaryMatchParts = matchCount;
				}
			}
			
			// A user's score is the best of the primary address and all secondary addresses.
			int matchingParts = Math.max(primaryMatchingParts, secondaryMatchParts);
			
			_logger.debug("Matching parts for '" + aUser.fullName() + " <" + aUser.email() + ">, <" + aUser.secondaryEmail() + "> = " + matchingParts);
			
			if (matchingParts > mostMatchingPartsSoFar)
			{
				_logger.debug("  Most matched so far!");
				
				closestUserSoFar     = aUser;
				mostMatchingPartsSoFar = matchingParts;
			}
		}
		
		return closestUserSoFar;
	}
	
	// The 'username' parameter should be the front-part of an e-mail address (as computed by EmailDomainFilter.usernameFromEmailAddress).
	// Any Helpdesk users having the same 'username' will be returned. Pass "pat" to find all Helpdesk users with "pat@..."
	// as an e-mail address.
	// If a Preference object is passed, only Helpdesk users that belong to its subscriber ID are considered.
	// If the Preference object is null, ALL Helpdesk users are considered.
	// 'accountType' should be TECHS_ONLY, CLIENTS_ONLY, or TECHS_AND_CLIENTS.
	private static NSArray _helpdeskUsersWithEmailMatchingUsername(EOEditingContext ec,
	                                                               int accountType,
	                                                               String username,
	                                                               Preference aPreference,
	                                                               NSDictionary newUserVals)
	{
		NSMutableArray andQuals = new NSMutableArray();
		
		// A null deleted flag counts as not deleted.
		andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("deleted = 0 or deleted = nil", null));
		
		// With no Preference, users of every subscriber are considered.
		if (aPreference != null)	// Just to make sure!
			andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("subscriberId = " + aPreference.subscriber().id(), null));
		
		// The secondary pattern has a leading "*" because secondaryEmail holds a delimited list,
		// and the matching address may not come first in it. Both patterns can catch longer
		// usernames, such as "abc-pat@", which the loop below removes.
		andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(email caseInsensitiveLike %@) or (secondaryEmail caseInsensitiveLike %@)",
		                                                            new NSArray(new Object[] { username + "@*", "*" + username + "@*" })));
		
		EOQualifier qual = new EOAndQualifier(andQuals);
		
		NSMutableArray users = new NSMutableArray();
		
		// Find all Techs that match the given qualifier...
		if (accountType == TECHS_ONLY || accountType == TECHS_AND_CLIENTS)
		{
			EOFetchSpecification fetchSpec = new EOFetchSpecification("Tech", qual, null);
			users.addObjectsFromArray(ec.objectsWithFetchSpecification(fetchSpec));
		}
		
		// Find all Clients that match the given qualifier...
		if (accountType == CLIENTS_ONLY || accountType == TECHS_AND_CLIENTS)
		{
			EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", qual, null);
			users.addObjectsFromArray(ec.objectsWithFetchSpecification(fetchSpec));
		}
		
		// The SQL command evaluated by the above fetch specs will match each username like "pat@*"
		// or "*pat@*", so some of the Helpdesk users we have might not actually _start_ with
		// "pat@aaa.bbb.ccc". For example, "abc-pat@company.example" might be in the array. So, narrow
		// the list down to users whose username portion of their e-mail is _exactly_ match 'username'.
		NSMutableArray filteredUsers = new NSMutableArray();
		Enumeration objEnum = users.objectEnumerator();
		while(objEnum.hasMoreElements())
		{
			// A user is kept if the primary address or any secondary address has exactly this
			// username, ignoring case.
			boolean matches = false;
			HelpdeskUser user = (HelpdeskUser)objEnum.nextElement();
			
			// Check primary e-mail address...
			matches = _emailMatchesUsername(user.email(), username);
			
			// Check each secondary e-mail address...
			if (!matches && !MDSUtils.isEmptyOrNullString(user.secondaryEmail()))
			{
				NSArray secondaryMails =
					MDSUtils.parseValuesFromDelimitedString(user.secondaryEmail(), null);
				
				Enumeration mailEnum = secondaryMails.objectEnumerator();
				while(mailEnum.hasMoreElements())
				{
					String email = (String)mailEnum.nextElement();
					
					if (_emailMatchesUsername(email, username))
					{
						matches = true;
						break;
					}
				}
			}
			
			if (matches)	// If e-mail matched, add Helpdesk user to filtered array.
				filteredUsers.addObject(user);
		}
		
		return filteredUsers;
	}
	
	// Returns TRUE if 'email' matches 'username'. For example: "pat@company.example" matches
	// "pat", but "ppat@company.example" does not match "pat".
	// This function is case-insensitive.
	private static boolean _emailMatchesUsername(String email, String username)
	{
		return username.equalsIgnoreCase(MDSUtils.emailUserName(email));
	}
}
