package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/*	Represents a set of WHD users, which can be of the Tech or Client type.
*	If an editing context is provided, added Techs and Clients are copied into that
*	context, allowing you to fetch them in your own context down the road.
*/
public class HelpdeskEmailRecipients
{
	// --------------------------------------------
	// STATIC / CONSTANT
	// --------------------------------------------
	protected static Logger _logger = LoggerUtils.getLogger(HelpdeskEmailRecipients.class);
	
	/**
	 * Format filters for _techs(techType, listType): every tech, only techs with
	 * useHTMLEmailBoolean true, or only those with it false.
	 */
	public static final int ALL = 0;
	public static final int HTML_ONLY = 1;
	public static final int PLAIN_TEXT_ONLY = 2;
	
	/**
	 * List kinds for _techs: the Tech objects, each tech's internetAddress, or every address from
	 * smsInternetAddresses.
	 */
	public static final int TECH_OBJECT = 0;
	public static final int TECH_ADDRESS = 1;
	public static final int TECH_SMS_ADDRESS = 2;
	
	/**
	 * One shared instance with no editing context, passed where a descriptor needs a recipient set
	 * that holds nobody.
	 */
	public static final HelpdeskEmailRecipients EMPTY_RECIPIENTS = new HelpdeskEmailRecipients();

	// --------------------------------------------
	// PROPERTIES
	// --------------------------------------------
	private NSMutableArray<Tech> _techs = new NSMutableArray();
	/**
	 * Techs win over clients: addTech evicts clients with the tech's email, and addClient refuses
	 * a client whose email or secondaryEmail equals a tech's email.
	 */
	private NSMutableArray<Client> _clients = new NSMutableArray();
	private NSMutableArray<InternetAddress> _unrecognizedAddresses = new NSMutableArray();
	/**
	 * Passed to EmailUtils.internetAddressesForClientList in clientAddresses(); null until
	 * setClientSecondaryAddr is called.
	 */
	private String _clientSecondaryAddr = null;
	/**
	 * When non-null, each added Tech and Client is first replaced by its local instance in this
	 * context, so containsObject compares objects from one context.
	 */
	private EOEditingContext _ec = null;
	
	// --------------------------------------------
	// PUBLIC
	// --------------------------------------------
	// Constructors
	public HelpdeskEmailRecipients(EOEditingContext anEC)
	{
		_ec = anEC;
	}
	
	public HelpdeskEmailRecipients()
	{
	}
	
	/* Constructs a new HelpdeskEmailRecipients object with all addresses from
	*	helpdeskUsers and addressesStr, sorted among techs, clients, and unrecognized.
	*/
	public HelpdeskEmailRecipients(EOEditingContext anEC,
			Preference aPreference,
			String addressesStr,
			NSArray<? extends HelpdeskUser> helpdeskUsers)
	{
		_ec = anEC;
		// A null helpdeskUsers adds nothing; only the parsed addresses are then used.
		addRecipients(helpdeskUsers);
		addRecipients(_ec, aPreference, addressesStr);
	}
	
	// Properties.
	public String clientSecondaryAddr()
	{
		return _clientSecondaryAddr;
	}
	
	public void setClientSecondaryAddr(String value)
	{
		_clientSecondaryAddr = value;
	}
	
	// Setting recipients.
	/*	Takes an array of HelpdeskUser objects and sorts it among techs and clients.
	 */
	public void addRecipients(NSArray helpdeskUsers)
	{
		_sortUsersAmongTechsAndClients(helpdeskUsers);
	}
	
	/*	Takes a comma-, space-, or comma-space-delineated string of email addresses
	*	and sorts them among this object's techs, clients, and unrecognizedAddresses.
	* @param addressesStr A delineated string of email addresses.
	*/
	public void addRecipients(EOEditingContext anEC,
			Preference aPreference,
			String addressesStr)
	{
		// A null or empty string adds nothing. An address that matches no user and fails to parse
		// throws RuntimeException, and the addresses handled before it stay added.
		if ( !MDSUtils.isEmptyOrNullString(addressesStr) )
		{
			// Turn all addresses into a string array, then pass said array to our
			// _sortEmailAddressesAmongTechsClientsAndUnrecognized method,
			// which takes care of creating the InternetAddress objects and sorting
			// them among the techs, clients, and unrecognized.
			NSArray<String> unsortedAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(addressesStr);
			
			_sortEmailAddressesAmongTechsClientsAndUnrecognized(anEC, aPreference, unsortedAddresses);
		}
	}

	public void addTech(Tech aTech)
	{
		if ( _ec != null )
		{
			// If the object is in another context, make a copy.
			aTech = MDSUtils.localInstanceOfObject(_ec, aTech);
		}
		
		// Make sure the tech isn't present, then add it to the instance array.
		if ( !_techs.containsObject(aTech) )
		{
			_techs.addObject(aTech);
			// Evicts clients whose primary or any secondary address equals the tech's email, so
			// one address never yields both a tech and a client.
			removeUsersWithAddressFromClients(aTech.email());
		}
	}

	public void addTechs(NSArray<Tech> techs)
	{
		for (int i = 0; i < techs.count(); i++)
		{
			addTech(techs.objectAtIndex(i));
		}
	}

	public void addClient(Client aClient)
	{
		if ( _ec != null )
		{
			// If the object is in another context, make a copy.
			aClient = MDSUtils.localInstanceOfObject(_ec, aClient);
		}
		
		// Check for DUPLICATES. If the client is already present, or the client's address
		// already exists as a tech's address, do NOT add the client.
		if ( !_clients.containsObject(aClient)
				&& userWithAddressFromTechArray(aClient.email()) == null
				&& userWithAddressFromTechArray(aClient.secondaryEmail()) == null )
		{
			_clients.addObject(aClient);
		} // end if techs don't have email
	}

	public void addClients(NSArray<Client> clients)
	{
		for (int i = 0; i < clients.count(); i++)
		{
			addClient(clients.objectAtIndex(i));
		}
	}
	
	/* Adds an arbitrary (potentially unparsable) InternetAddress as an "unrecognized" address. */
	public void addUnrecognizedAddress(InternetAddress anAddressToAdd)
	{
		// Checking to make sure it's not a duplicate.
		if (!_unrecognizedAddresses.containsObject(anAddressToAdd))
			_unrecognizedAddresses.addObject(anAddressToAdd);
	}
	
	/**
	 * Removes from both lists because the parameter may be either kind; unrecognized addresses are
	 * untouched and null is ignored.
	 */
	public void removeUser(HelpdeskUser user)
	{
		if ( user != null )
		{
			_techs.removeObject(user);
			_clients.removeObject(user);
		}
	}

	/**
	 * Replaces the lists instead of emptying them, so arrays already returned by clients() or
	 * unrecognizedAddresses() keep their old contents; the editing context and client secondary
	 * address are kept.
	 */
	public void clearAllRecipients()
	{
		_techs = new NSMutableArray();
		_clients = new NSMutableArray();
		_unrecognizedAddresses = new NSMutableArray();
	}
	
// ----------------------------------------------------
// Filtering.
// ----------------------------------------------------
	/** Removes all matching addresses from the techs, clients, and unrecognized arrays. */
	public void removeUsersWithAddresses(NSArray<InternetAddress> internetAddresses)
	{
		// Tech and client matching ignores case, and clients also match on secondary emails;
		// unrecognized entries match by InternetAddress.equals.
		Enumeration<InternetAddress> addressEnum = internetAddresses.objectEnumerator();
		while ( addressEnum.hasMoreElements() )
		{
			InternetAddress address = addressEnum.nextElement();
			
			// Remove the user from the clients array
			removeUsersWithAddressFromClients(address.getAddress());
			
			// Remove the user from the tech array
			HelpdeskUser user = userWithAddressFromTechArray(address.getAddress());
			// Only the first tech with that email is removed for each address.
			if ( user != null )
				_techs.removeObject(user);
			
			// Remove the user from unrecognized array
			_unrecognizedAddresses.removeObject(address);
		}
	}

	
// ----------------------------------------------------
// RECIPIENT UTILITIES
// ----------------------------------------------------
	public void removeUsersWithAddressFromClients(String address)
	{
		// A null or empty address removes nothing. HelpdeskUserUtils.userHasEmail also matches a
		// client whose secondary emails include the address.
		if ( !MDSUtils.isEmptyOrNullString(address) )
		{
			// Remove Techs Addresses from Clients.
			Enumeration<Client> userEnum = _clients.objectEnumerator();
			while( userEnum.hasMoreElements() )
			{
				Client client = userEnum.nextElement();
				if ( HelpdeskUserUtils.userHasEmail(client, address) )
					_clients.removeObject(client);
			} // end while all recipients
		} // end if tech has email
	}

	/*	Checks _techs for a tech with an email matching the provided address. */
	public HelpdeskUser userWithAddressFromTechArray(String address)
	{
		// Returns the first tech, in insertion order, whose primary email equals address ignoring
		// case. Tech secondary emails are not checked. A null or empty address gives null.
		if ( !MDSUtils.isEmptyOrNullString(address) )
		{
			Enumeration<Tech> userEnum = _techs.objectEnumerator();
			while( userEnum.hasMoreElements() )
			{
				Tech tech = userEnum.nextElement();
				if ( tech != null )
				{
					if ( address.equalsIgnoreCase(tech.email()) )
					{
						return tech;
					}
				}
			} // end while all recipients
		} // end if address is not empty
		
		return null;
	}

// ----------------------------------------------------
// PRIVATE
// ----------------------------------------------------
	/*	Iterates through an array of helpdeskUsers, and (a) adds Techs,
	 *	or (b) adds Clients.
	 *
	 *	@param	helpdeskUsers An NSArray of Users, which can be a mixed array of Techs and Clients.
	 */
	private void _sortUsersAmongTechsAndClients(NSArray helpdeskUsers)
	{
		// Null check.
		if (helpdeskUsers != null)
		{
			Enumeration objEnum = helpdeskUsers.objectEnumerator();
			HelpdeskUser aUser = null;

			while (objEnum.hasMoreElements())
			{
				Object object = objEnum.nextElement();
				// An element that is neither Tech nor Client, null included, is logged and dropped
				// instead of thrown.
				if ( object instanceof Tech )
					addTech((Tech) object);
				else if ( object instanceof Client )
					addClient((Client) object);
				else
		            _logger.error("HelpdeskEmailRecipients._sortUsersAmongTechsAndClients(): helpdeskUsers array " +
		            		"includes object of unrecognized type " + ( object == null ? "null" : object.getClass().getName() ) );	
			} //end while all objects
		} // end if helpdeskUsers != null
	}

	/*	Iterates through an array of email addresses as strings, and sorts those
	 *	among techs, clients, or unrecognized.
	 *	@param	unsortedAddresses An NSArray containing only email addresses as strings.
	 */
	private void _sortEmailAddressesAmongTechsClientsAndUnrecognized(EOEditingContext anEC,
			Preference aPreference,
			NSArray unsortedAddresses)
	{
		if ( unsortedAddresses != null && unsortedAddresses.count() != 0 )
		{
			Enumeration addrEnum = unsortedAddresses.objectEnumerator();
			while ( addrEnum.hasMoreElements() )
			{
				// Only the first 50 characters go to the user lookup. The full string is used for
				// the unrecognized InternetAddress.
				String anAddress = (String) addrEnum.nextElement();

				// See if it's a tech or client.
				HelpdeskUser aUser = EmailUserLocator.helpdeskUserForEmailLooseMatch(
						anEC, MDSUtils.cropStringToLength(anAddress, 50),
						aPreference);
				
				// Any found user that is not a Tech is cast to Client.
				if ( aUser == null )
				{
					// Creates a standard email address without a "name" or "personal" in front of it.
					try
					{
						addUnrecognizedAddress(new InternetAddress(anAddress));
					}
					catch(AddressException e)
					{
						_logger.error("Could not create InternetAddress for " + anAddress);
						// One unparsable address aborts the whole call, and addresses processed
						// before it stay added.
						throw new RuntimeException("'" + anAddress + "' is an invalid address.", e);
					}
				} // end if addr not recognized
				else if ( aUser instanceof Tech )
					addTech((Tech) aUser);
				else
					addClient((Client) aUser);
			} // end while email addresses
		}
	}

	/**
	 * Builds a new array from _techs in insertion order on each call; an unknown techType adds
	 * nothing. Example: tech A (HTML) and tech B (plain) with HTML_ONLY and TECH_ADDRESS give
	 * [A.internetAddress()].
	 */
	private NSMutableArray _techs(int techType, int listType)
	{
		NSMutableArray techsFilteredByType = new NSMutableArray();
		
		Enumeration<Tech> techEnum = _techs.objectEnumerator();
		while ( techEnum.hasMoreElements() )
		{
			Tech aTech = techEnum.nextElement();
			switch ( techType )
			{
				case ALL:
					_addTechToArrayGivenType(aTech, techsFilteredByType, listType);
					break;

				case HTML_ONLY:
					if ( aTech.useHTMLEmailBoolean() )
						_addTechToArrayGivenType(aTech, techsFilteredByType, listType);
					break;

				case PLAIN_TEXT_ONLY:
					if ( !aTech.useHTMLEmailBoolean() )
						_addTechToArrayGivenType(aTech, techsFilteredByType, listType);
					break;

				default:
					// Nothing, for now.
					break;
			} // end switch techType
		} // end while has more objects in techEnum
		
		return techsFilteredByType;
	} // end _techs(int techType, int listType)

	/** Adds the tech itself, its address, or its SMS addresses to array, depending on listType. */
	private static void _addTechToArrayGivenType(Tech aTech, NSMutableArray array,
			int listType)
	{
		switch (listType)
		{
			case TECH_OBJECT:
				array.addObject(aTech);
				break;
				
			case TECH_ADDRESS:
				array.addObject(aTech.internetAddress());
				break;
				
			case TECH_SMS_ADDRESS:
				// Adds every SMS address, so a tech with none contributes nothing and a tech with
				// two contributes two.
				array.addObjectsFromArray(aTech.smsInternetAddresses());
				break;
				
			default:
				// Nothing.
		}
	}

// ----------------------------------------------------
// Retrieving recipients.
// ----------------------------------------------------
	
// Techs
	public NSArray<Tech> techs()
	{
		return _techs(ALL, TECH_OBJECT);
	}

	public NSArray techAddresses()
	{
		return _techs(ALL, TECH_ADDRESS);
	}
	
	public NSMutableArray htmlTechs()
	{
		return _techs(HTML_ONLY, TECH_OBJECT);
	}
	
	public NSArray<InternetAddress> htmlTechAddresses()
	{
		return _techs(HTML_ONLY, TECH_ADDRESS);
	}
	
	public NSMutableArray plainTextTechs()
	{
		return _techs(PLAIN_TEXT_ONLY, TECH_OBJECT);
	}
	
	public NSArray<InternetAddress> plainTextTechAddresses()
	{
		return _techs(PLAIN_TEXT_ONLY, TECH_ADDRESS);
	}
	
	public NSArray<InternetAddress> techSmsAddresses()
	{
		return _techs(ALL, TECH_SMS_ADDRESS);
	}
	
// Clients
	public NSArray<Client> clients()
	{
		// Returns the live internal array, not a copy.
		return _clients;
	}

	public NSArray<InternetAddress> clientAddresses()
	{
		return EmailUtils.internetAddressesForClientList(_clients, _clientSecondaryAddr);
	}

// Other specified addresses
	public NSArray<InternetAddress> unrecognizedAddresses()
	{
		return _unrecognizedAddresses;
	}
	
	public NSMutableArray<InternetAddress> allAddresses()
	{
		// The order is tech addresses, then client addresses, then unrecognized, with no duplicate
		// removal across groups. mutableClone gives a new array that callers may change.
		NSMutableArray<InternetAddress> allAddresses = techAddresses().mutableClone();
		
		allAddresses.addObjectsFromArray(clientAddresses());
		allAddresses.addObjectsFromArray(unrecognizedAddresses());
		
		return allAddresses;
	} // end allAddresses()
	
// Other
	@Override
	public String toString()
	{
		// Lists addresses only, through allAddresses, not the user objects.
		return allAddresses().toString();
	}
	
	
} // end class HelpdeskEmailRecipients
