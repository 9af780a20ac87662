package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Finds a client by e-mail within a preference's subscriber, or creates and saves one when the
 * e-mail domain is accepted.
 */
public class ClientLocator
{
	protected static Logger _logger = LoggerUtils.getLogger( ClientLocator.class );


	/*
	 * Public classes
	 */
	public static class ClientLocatorException extends Exception
	{
		public ClientLocatorException( String msg ) { super( msg ); }
	}

	/**
	 * Values for a new client. The fields are public, and _createClientFromInitValues changes the
	 * first and last name in place when the last name is missing.
	 */
	public static class InitValues
	{
		public String firstName;
		public String lastName;
		public String email;
		public String userName;
		public String password;
		public String location;
		public String department;
		public String phone;
		public String phone2;

		/**
		 * Department, phone and phone2 stay null here, and the user name defaults to the e-mail
		 * address.
		 */
		public InitValues( String email, String fullName )
		{
			MDSUtils.NameParser np = new MDSUtils.NameParser( fullName );

			// Populate only first name, last name, & email from a whole name.
			this.firstName = np.firstName();
			this.lastName = np.lastName();
			this.email = email;
			this.userName = email;
			this.password = null;
			this.location = null;
		}

		public InitValues( String firstName, String lastName, String email, String userName, String password,
		                   String location, String department, String phone, String phone2 )
		{
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.userName = userName;
			this.password = password;
			this.location = location;
			this.department = department;
			this.phone = phone;
			this.phone2 = phone2;
		}

		/**
		 * Location and department are not checked, so values holding only those still count as
		 * anonymous.
		 */
		public boolean isAnonymous()
		{
			// If all values are empty or null, this is anonymous. (If at least one value is set, anonymous mode
			// is off.)
			boolean isEmpty = MDSUtils.isEmptyOrNullString( firstName ) &&
			                  MDSUtils.isEmptyOrNullString( lastName ) &&
			                  MDSUtils.isEmptyOrNullString( email ) &&
			                  MDSUtils.isEmptyOrNullString( userName ) &&
			                  MDSUtils.isEmptyOrNullString( password ) &&
			                  MDSUtils.isEmptyOrNullString( phone ) &&
			                  MDSUtils.isEmptyOrNullString( phone2 );

			return isEmpty;
		}
	}


	/*
	 * Private methods
	 */
	private static Client _createClientFromInitValues(EOEditingContext ec, InitValues initValues, Preference aPreference ) throws ClientLocatorException
	{
		// -- do we have enough info to create the client?
		if ( MDSUtils.isEmptyOrNullString( initValues.email ) )
			throw new ClientLocatorException( "Insufficient information to create client account. (an e-mail address is required.)" );

		// Require a last name, but if none is provided, set it to '[unknown]' (and a missing first name to the e-mail address).
		if ( MDSUtils.isEmptyOrNullString( initValues.lastName ) )
		{
			// The defaults are written back into initValues, so the caller sees the changed first
			// and last name afterwards.
			_logger.warn( "No last name given for e-mail address " + initValues.email + ". Setting to '[unknown]'." );
			if ( MDSUtils.isEmptyOrNullString( initValues.firstName ) )
				initValues.firstName = initValues.email;
			initValues.lastName = "[unknown]";
		}

		// -- create record
		Client aClient		= new Client();

		aClient.setSubscriber( aPreference.subscriber() );
		aClient.setSubscriberId( aPreference.subscriber().id() );
		aClient.setEmail( MDSDatabaseUtils.stringCutToModelWidth( aClient, "email", initValues.email ) );

		// user name & password
		if ( ! MDSUtils.isEmptyOrNullString( initValues.userName ) )
			aClient.setUserName( initValues.userName );
		else
			aClient.setUserName( initValues.email );  // default user name: email address.

		// Only null triggers a generated password. An empty string is stored as given.
		if ( initValues.password != null )
			aClient.setPassword( initValues.password );
		else
		{
			// This runs after subscriber, e-mail and user name are set, so those values are
			// already on aClient when it is passed to the generator.
			aClient.setPassword( HelpdeskPasswordGenerator.passwordForUserAndPreference( aClient, aPreference ) );
		}

		// New clients start unlocked and not deleted. Lookups treat a deleted value of null or 0
		// as active.
		aClient.setLocked( new Integer( 0 ) );
		aClient.setDeleted( new Integer( 0 ) );

		aClient.setFirstName( MDSDatabaseUtils.stringCutToModelWidth( "Client", "firstName", initValues.firstName ) );
		aClient.setLastName( MDSDatabaseUtils.stringCutToModelWidth( "Client", "lastName", initValues.lastName ) );
		aClient.setPhone( MDSDatabaseUtils.stringCutToModelWidth( "Client", "phone", initValues.phone ) );
		aClient.setPhone2( MDSDatabaseUtils.stringCutToModelWidth( "Client", "phone2", initValues.phone2 ) );

		// Without a location name, derive the location from the e-mail address.
		// Otherwise look for an existing location matching the name, or create one.
		if ( MDSUtils.isEmptyOrNullString( initValues.location ) )
			aClient.setLocation( EmailDomainFilter.locationForEmailAddress( ec, initValues.email, aPreference ) );
		else
		{
			aClient.setLocation( LocationLocator.locateOrCreateLocationWithName( ec, initValues.location, aPreference.subscriber() ) );
		}

		// Department.
		if ( ! MDSUtils.isEmptyOrNullString( initValues.department ) )
		{
			aClient.setDepartment( DepartmentLocator.locateOrCreateDepartmentWithName( ec, initValues.department, aPreference.subscriber() ) );
		}

		// Assign client to location's company.
		if ( aClient.location() != null && aClient.location().company() != null )
			aClient.setCompany( aClient.location().company() );

		return aClient;
	}


	/*
	 * Public methods
	 */

	public static Client locateOrCreateClientWithEmail( EOEditingContext ec, Preference aPreference, InitValues initValues, boolean fromDaemon ) throws ClientLocatorException
	{
		// An empty e-mail throws here, before creation is tried. A null result leads to creation.
		Client aClient = locateClientWithEmail( ec, aPreference, initValues.email );
		if ( aClient == null )
			aClient = createClientFromInitValues( ec, aPreference, initValues, fromDaemon );

		return aClient;
	}

	public static Client locateClientWithEmail( EOEditingContext ec, Preference aPreference, String email ) throws ClientLocatorException
	{
		Client aClient = null;
		if ( MDSUtils.isEmptyOrNullString( email ) )
			throw new ClientLocatorException( "E-mail address must be specified in order to locate the client account." );

		// Crop to column length so that the value matches what can be stored in the database.
		email = MDSUtils.cropStringToLength( email, 255 );

		try
		{
			aClient = (Client) EmailUserLocator.helpdeskUserForEmail( ec, 2, email, aPreference,
			                                                          LocalizationUtils.defaultTranslationDictionary(), false );
		}
		catch ( UserAuthenticator.AuthenticationException e )
		{
			// Only the message is kept. The original exception and its stack trace are not
			// chained.
			throw new ClientLocatorException( e.getMessage() );
		}

		return aClient;
	}

	/**
	 * This does not look for an existing client with the same e-mail. Call locateClientWithEmail
	 * first, as locateOrCreateClientWithEmail does, to avoid a second account.
	 */
	public static Client createClientFromInitValues( EOEditingContext ec, Preference aPreference, InitValues initValues, boolean fromDaemon ) throws ClientLocatorException
	{
		if ( MDSUtils.isEmptyOrNullString( initValues.email ) )
			throw new ClientLocatorException( "E-mail address must be specified in order to locate the client account." );

		// Require that the e-mail address domain be recognized as a domain that can initialize clients.
		if ( ! EmailDomainFilter.isRecognizedDomain( initValues.email, aPreference, fromDaemon ) )
		{
			String msg = "No account exists for e-mail \"" + initValues.email + "\"";
			// The sentence about the unrecognized domain is added only under the
			// accept-if-location-match setting.
			if ( Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals( aPreference.rejectUnknownMail() ) )
			{
				msg += ", and the account could not be created because the domain is unrecognized";
			}
			msg += ".";

			throw new ClientLocatorException( msg );
		}

		// Otherwise create the client record.
		Client aClient = _createClientFromInitValues( ec, initValues, aPreference );

		// Prepare the authorization key if necessary.
		if ( NumberHelper.booleanValue( aPreference.requireEmailAuthentication() ) )
		{
			// The key is generated before insert and save, so it is stored in the same save as the
			// client.
			aClient.generateAndSetAuthKey();
		}

		// Save changes to database.
		ec.insertObject( aClient );
		// Saving comes before the welcome e-mail, so mail is only attempted for a stored client.
		// If the save throws, no mail is sent.
		ec.saveChanges();

		/*
			Send new client email message. Sending the e-mail should not be allowed to prevent client account
			creation, so failures are only logged.
		 */
		try
		{
			EmailMessages.sendNewClientMessageIfEnabled( aPreference, aClient, aClient.translationDictionaryFromLastLogin() );
		}
		catch( Exception ex )
		{
			_logger.error( "Could not send new account email message to " + aClient.email(), ex );
		}

		return aClient;
	}

}
