package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSBlowfishCrypter;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HostedAccountInitializer;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;

import er.extensions.appserver.ERXDirectAction;
import er.extensions.appserver.ERXResponse;
import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

/** Direct actions for creating, updating and looking up hosted accounts.
 * They are available only on a hosted instance.
 *
 * <p>
 * The request content is an encrypted, Base64-encoded property list, decoded using
 * {@link com.bravelin.util.MDSBlowfishCrypter#decryptBase64(String)}.
 */

public class HostedAccount
	extends ERXDirectAction
{
    /** The global (static) logger for this class. */

	private static Logger _logger = LoggerUtils.getLogger( HostedAccount.class );

	// parameter name for customer ID
	
	public static final String CUSTOMER_ID_KEY = "customerId";
	/**
	 * Keys in the decrypted property list. CUSTOMER_ID_KEY is also used as the Subscriber
	 * attribute name in qualifiers.
	 */
	public static final String LICENSE_KEY_KEY = "licenseKey";
	public static final String CUSTOMER_FIRST_NAME_KEY = "firstName";
	public static final String CUSTOMER_LAST_NAME_KEY = "lastName";
	public static final String CUSTOMER_EMAIL_KEY = "email";

	/** Designated initializer for this Direct Action class. */

	public HostedAccount ( WORequest request )
	{
		super( request );
	}

	//////////////////////////////	DIRECT ACTIONS		//////////////////////////////

	/** Returns an access URL for a newly created account. */

	public WOActionResults createAction () {
		ERXResponse response = new ERXResponse();
		
		// setHeader takes the value first and the header name second.
		response.setHeader( "text/plain", "content-type" );

		// Every action here answers 403 unless the instance is hosted or hosted standalone.
		if ( !AppProperties.isHosted() && !AppProperties.isHostedStandalone() ) {
			response.setStatus( 403 );      // 403 = "The server understood the request, but is refusing to fulfill it"
			response.setContent( "The 'create account' action works only with a hosted instance." );
			return response;
		}

		try {
			// Only AccountCreationException becomes a 500 here. A body or customer ID that cannot
			// be parsed throws before the wrapping try in loginUrlForNewAccount.
			String loginUrl = loginUrlForNewAccount();
			response.setStatus( 200 );
			response.setContent( loginUrl );
			return response;
		}
		catch ( HostedAccountInitializer.AccountCreationException e )
		{
			response.setStatus( 500 );      // 500 = internal server error
			response.setContent( e.getMessage() );
			return response;
		}
	}

	public WOActionResults updateAction () {
		ERXResponse response = new ERXResponse();

		response.setHeader( "text/plain", "content-type" );

		if ( !AppProperties.isHosted() && !AppProperties.isHostedStandalone() ) {
			response.setStatus( 403 );      // 403 = "The server understood the request, but is refusing to fulfill it"
			response.setContent( "The 'account update' action works only with a hosted instance." );
			return response;
		}

		try {
			// Any exception, including zero or several matching subscribers, becomes a 500 whose
			// body is the exception message.
			String loginUrl = updateAccount();
			response.setStatus( 200 );
			response.setContent( loginUrl );
			return response;
		}
		catch ( Exception e )
		{
			response.setStatus( 500 );      // 500 = internal server error
			response.setContent( e.getMessage() );
			return response;
		}
	}

	/** Returns the login URL for the account whose customer ID is in the request parameters. */

	public WOActionResults loginUrlAction () {
		ERXResponse response = new ERXResponse();

		response.setHeader( "text/plain", "content-type" );

		if ( !AppProperties.isHosted() && !AppProperties.isHostedStandalone() ) {
			response.setStatus( 403 );      // 403 = "The server understood the request, but is refusing to fulfill it"
			response.setContent( "The 'loginUrl' action works only with a hosted instance." );
			return response;
		}

		// The customer ID must be an integer string; new Integer throws NumberFormatException
		// otherwise, and it is not caught here.
		NSDictionary<String, String> paramsDict = requestParams();

		String customerIdStr = (String)paramsDict.objectForKey( CUSTOMER_ID_KEY );

		Number customerId = new Integer( customerIdStr );

		EOQualifier qualifier = ERXQ.equals( CUSTOMER_ID_KEY, customerId );
		// The session's default editing context is locked only for the fetch. The finally block
		// also unlocks it on the early error return.
		EOEditingContext ec = session().defaultEditingContext();
		
		ec.lock();
		NSArray<Subscriber> existingSubscribers;
		try {
			existingSubscribers = MDSDatabaseUtils.objectsMatchingQualifier( ec, Subscriber.class, qualifier );
		}
		catch ( Exception e ) {
			response.setStatus( 500 );
			response.setContent( "Error while attempting to find login URL for customer ID " + customerId + ": " + e.getMessage() );
			return response;
		} finally {
			ec.unlock();
		}

		// Exactly one subscriber is expected per customer ID: none answers 204 and more than one
		// answers 500.
		if ( existingSubscribers.count() == 0 )
		{
			response.setStatus( 204 );      // 204 - success, but no value in response body
			_logger.error( "ERROR: No subscriber found for customer ID " + customerId + ". Cannot retrieve login URL." );
		}
		else if ( existingSubscribers.count() > 1 )
		{
			response.setStatus( 500 );
			response.setContent( "ERROR: Found more than one subscriber matching customer ID " + customerId + ". Correct login URL cannot be determined." );
		}
		else
		{
			Subscriber subscriber = (Subscriber)existingSubscribers.objectAtIndex( 0 );

			Preference preference = subscriber.preference();

			// A subscriber without a preference is logged with a stack trace and answered with 204
			// and no content.
			if ( preference == null ) {
				_logger.error( "No Preference object exists for subscriber " + subscriber.id(), new Exception( "STACK TRACE" ) );
				response.setStatus( 204 );      // 204 - success, but no value in response body
			}
			else {
				String loginUrl = preference.savedLoginUrl();
				response.setStatus( 200 );
				response.setContent( loginUrl );
			}
		}

		return response;
	}


	//////////////////////////////	REQUEST PARAMS			//////////////////////////////

	/** Returns the parameter dictionary.
	The request content is Base64-decoded and decrypted, and the result is parsed as a property list.
	 */

	private NSDictionary<String, String> requestParams () {
		// The body must be Base64 of encrypted text whose plaintext is a property list dictionary
		// with string values.
		String encryptedParams = request().contentString();

	 	MDSBlowfishCrypter cryptor = new MDSBlowfishCrypter();

	 	String params = cryptor.decryptBase64( encryptedParams );

	 	// The cast requires the parsed property list to be a dictionary.
	 	NSDictionary<String, String> paramsDict = (NSDictionary)NSPropertyListSerialization.propertyListFromString( params );

		return paramsDict;
	}

	//////////////////////////////	ACCOUNT CREATION		//////////////////////////////

	/** Creates a new account from the request parameters and returns an access URL. */

	private String loginUrlForNewAccount ()
		throws HostedAccountInitializer.AccountCreationException
	{
		NSDictionary<String, String> params = requestParams();

		Number customerId = new Integer( (String)params.objectForKey( CUSTOMER_ID_KEY ) );
		String licenseKey = (String)params.objectForKey( LICENSE_KEY_KEY );
		String firstName = (String)params.objectForKey( CUSTOMER_FIRST_NAME_KEY );
		String lastName = (String)params.objectForKey( CUSTOMER_LAST_NAME_KEY );
		String email = (String)params.objectForKey( CUSTOMER_EMAIL_KEY );
		
		HostedAccountInitializer initializer = new HostedAccountInitializer();

		try {
			String loginUrl = initializer.configureHostingAccount( customerId, licenseKey, firstName, lastName, email );
			return loginUrl;
		}
		catch ( Exception e ) {
			_logger.error( "Error creating new hosted account", e );
			// Wraps any failure so that createAction answers 500 with its message.
			throw new HostedAccountInitializer.AccountCreationException( e.getMessage(), e );
		}
	}

	private String updateAccount () {
		NSDictionary<String, String> params = requestParams();

		Number customerId = new Integer( (String)params.objectForKey( CUSTOMER_ID_KEY ) );

		// A separate editing context, so saveChanges commits only the license key change made
		// here.
		EOEditingContext ec = MDSEditingContext.newEditingContext( "accountUpdateEc" );

		ec.lock();
		try
		{
			EOQualifier qualifier = ERXQ.equals( CUSTOMER_ID_KEY, customerId );
			NSArray<Subscriber> existingSubscribers = MDSDatabaseUtils.objectsMatchingQualifier( ec, Subscriber.class, qualifier );

			if ( existingSubscribers.count() == 0 )
			{
				throw new RuntimeException( "ERROR: No subscriber found for customer ID " + customerId + ". Cannot update account." );
			}
			else if ( existingSubscribers.count() > 1 )
			{
				throw new RuntimeException( "ERROR: Found more than one subscriber matching customer ID " + customerId + ". Cannot update account." );
			}
			else
			{
				Subscriber subscriber = (Subscriber)existingSubscribers.objectAtIndex( 0 );

				String licenseKey = (String)params.objectForKey( LICENSE_KEY_KEY );

				Preference pref = subscriber.preference();

				pref.setWhdLicenseKey( licenseKey );

				ec.saveChanges();

				// The saved login URL is read after the save and returned as the response body.
				return pref.savedLoginUrl();
			}
		}
		finally {
			ec.unlock();
		}
	}

}
