package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/** Session that applies the preference charset to requests and responses,
	and tracks whether a restored page was reached by backtracking.
 */

public class HelpdeskSession
	extends Session
{

	/**
	 * The logger is obtained for Session.class, so its output is filed under that class name.
	 */
	private Logger _logger = LoggerUtils.getLogger( Session.class );

	//////////////////////////////	TAKE VALUES FROM REQUEST	//////////////////////////////

	/** Overridden to set the default request encoding.
	If the user preferences defines a non-null charset, then no
	form-specific encoding will be detected and the default form
	value encoding will be set to the preference charset for this Session. <br>
	If the charset is null, then form-specific encoding will be detected.
	*/

	@Override
	public void takeValuesFromRequest ( WORequest aRequest, WOContext aContext )
	{
		// With no preference or no charset, the encoding is detected per form; otherwise detection
		// is off and the preference charset is used. Both are set before super, which reads the
		// form values.
		if ( aPreference() == null || aPreference.charset() == null )
			aRequest.setFormValueEncodingDetectionEnabled( true );
		else
		{
			aRequest.setFormValueEncodingDetectionEnabled( false );
			aRequest.setDefaultFormValueEncoding( aPreference.charset() );
		}

		super.takeValuesFromRequest( aRequest, aContext );
	}


	//////////////////////////////	APPEND TO RESPONSE			//////////////////////////////

	/** Overridden to set the charset on the WOResponse.
	 */
	@Override
	public void appendToResponse ( WOResponse aResponse, WOContext aContext )
	{
		// Set before super appends any content. With no preference charset, the response keeps its
		// default encoding.
		if ( aPreference() != null && aPreference.charset() != null )
			aResponse.setContentEncoding( aPreference.charset() );

		super.appendToResponse( aResponse, aContext );
	}

	@Override
	public WOActionResults invokeAction ( WORequest aRequest, WOContext aContext ) 
	{
		return super.invokeAction( aRequest, aContext );
	}

	/** Restores the page for the given context ID.
	A context ID above the highest seen so far marks a fresh page;
	any other ID marks a backtracked page and restores its list visibility.
	*/

	@Override
	public WOComponent restorePageForContextID (  String idStr  )
	{
		_logger.debug( "Session.restorePageForContextID( " + idStr + " )..." );

		// _highestContextIdSoFar starts at -1, so the first ID of 0 or more counts as fresh. After
		// IDs 3, 4 and 5, restoring 4 counts as backtracked. An unparsable ID parses to -1, which
		// is never above the highest, so it always counts as backtracked.
		if ( _intForString( idStr ) > _highestContextIdSoFar )
			{
				_highestContextIdSoFar = _intForString( idStr );
				_isBacktracked = false;
			}
		else
		{
			// An ID with no stored value gives false, so the list is hidden.
			_isListVisible = isListVisibleForContextId( idStr );
			_isBacktracked = true;
		}

		_logger.debug( "  isBacktracked = " + _isBacktracked + " (highestSoFar = " + _highestContextIdSoFar + ", contextId = " + idStr + ")" );

		return super.restorePageForContextID( idStr );
	}

	/** Always returns null, so no context ID is matched. */

	public String _contextIDMatchingIDs ( WOContext context )
	{
		return null;
	}

	/**
	 * Highest numeric context ID restored so far; -1 until the first one.
	 */
	private int _highestContextIdSoFar = -1;
	private boolean _isBacktracked = false;

	/** Parses the string as an int, returning -1 if it is not a number. */

	private int _intForString ( String str )
	{
		// Integer.parseInt also throws NumberFormatException for null, so null yields -1 and is
		// logged.
		int id = -1;

		try {
			id = Integer.parseInt( str );
		}
		catch ( NumberFormatException e ) { _logger.error( e, e ); }

		return id;
	}

	@Override
	public boolean isBacktrackedPage()
	{
		return _isBacktracked;
	}

	/**
	 * True until a backtracked page is restored.
	 */
	private boolean _isListVisible = true;
	@Override
	public boolean isListVisible()
	{
		return _isListVisible;
	}

	private NSMutableDictionary _listVisibleDict = new NSMutableDictionary();

	public boolean isListVisibleForContextId ( String contextId )
	{
		boolean isVisible = false;

		Boolean visibleBoolean = (Boolean)_listVisibleDict.objectForKey( contextId );
		// A missing entry and a stored false both give false.
		if ( visibleBoolean != null && visibleBoolean.booleanValue() == true )
			isVisible = true;

		return isVisible;
	}

	/** Sets the boolean isListVisible visible value for the specified context ID. */

	@Override
	public void setIsListVisibleForContextId ( boolean isVisible, String contextId )
	{
		_listVisibleDict.setObjectForKey( new Boolean( isVisible ), contextId );
	}

}
