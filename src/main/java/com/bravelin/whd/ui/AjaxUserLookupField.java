/*
 * Renders a lookup field that matches typed text against techs and clients and offers each match
 * by email address. The typed text flows through the value binding into _fieldValue, which
 * matchingUsers reads, so fieldValue() or setFieldValue() must run before it in a request. Techs
 * are filtered in memory from the session's list, while clients come from ClientLookupUtils using
 * the session's subscriber and current user, and only users with a non-empty email are sought.
 * Cached binding values are cleared at the start of each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ClientLookupUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXQ;

import java.util.regex.Pattern;

public class AjaxUserLookupField extends ERXComponent {

	private static final String _EC_KEY = "ec";
	private static final String _VALUE_KEY = "value";
	private static final String _REQUIRED_PERMISSION_KEY = "requiredPermissionForClientAdmins";
	private static final String _EXCLUDE_TECHS_KEY = "excludeTechs";

	public AjaxUserLookupField(WOContext context) {
		super(context);
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		// Clearing these before rendering makes ec(), requiredPermissionForClientAdmins() and
		// excludeTechs() read their bindings again once per response instead of keeping values
		// from an earlier one.
		_ecCache = null;
		_requiredPermissionForClientAdmins = null;
		_excludeTechs = null;
		super.appendToResponse(response, context);
	}
	
	//---------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	private EOEditingContext _ecCache = null;
	private String _fieldValue;
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * A reference to the local editing context of the page containing this component.
	 * Binding is required.
	 */
	public EOEditingContext ec() {
		if ( _ecCache == null ) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
		}
		return _ecCache;
	}
	
	//---------------------------------------------------------------------------------------------
	public String fieldValue() {
		// Stores the binding's value as well as returning it, because matchingUsers() searches on
		// the stored _fieldValue rather than reading the binding itself.
		_fieldValue = valueBindingToString();
		return _fieldValue;
	}
	
	//---------------------------------------------------------------------------------------------
	private String valueBindingToString() {
		return (String) valueForBinding(_VALUE_KEY);
	}
	
	//---------------------------------------------------------------------------------------------
	public void setFieldValue(String value) {
		_fieldValue = value;
		// Pushes the text to the parent as well, so the bound value and the stored search text
		// stay the same.
		setValueForBinding(value, _VALUE_KEY);
	}
	
	private String _requiredPermissionForClientAdmins = null;
	//---------------------------------------------------------------------------------------------
	/**
	 * The permission a client admin needs for clients to be returned by the lookup.
	 */
	//---------------------------------------------------------------------------------------------
	public String requiredPermissionForClientAdmins() {
		// A null binding value is not cached, so it is looked up again on each call.
		if ( _requiredPermissionForClientAdmins == null ) {
			_requiredPermissionForClientAdmins = stringValueForBinding(_REQUIRED_PERMISSION_KEY); 
		}
		return _requiredPermissionForClientAdmins;
	}

	private Boolean _excludeTechs;
	//---------------------------------------------------------------------------------------------
	/**
	 * Searches should not return techs at all.
	 */
	//---------------------------------------------------------------------------------------------
	public boolean excludeTechs() {
		if ( _excludeTechs == null ) {
			_excludeTechs = (Boolean) valueForBinding(_EXCLUDE_TECHS_KEY); 
			// An unbound or null excludeTechs counts as false, so techs are searched by default.
			if ( _excludeTechs == null ) {
				_excludeTechs = Boolean.valueOf(false); 
			}
		}
		return _excludeTechs;
	}

	/**
	 * Matches text made only of semicolons, commas and whitespace, such as "; "; such text is
	 * treated like an empty field and yields no matches.
	 */
	private static final Pattern SKIP_PATTERN = Pattern.compile("^[;,\\s]+$");
	//---------------------------------------------------------------------------------------------
	public NSArray<HelpdeskUser> matchingUsers() {
		NSArray<HelpdeskUser> matchingUsers = new NSMutableArray<HelpdeskUser>();
		// Techs are added before clients, so they come first in the list; with no usable text an
		// empty array is returned, never null.
		if ( !MDSUtils.isEmptyOrNullString(_fieldValue) && !SKIP_PATTERN.matcher(_fieldValue).matches() ) {
			if ( !excludeTechs() ) {
				NSArray<Tech> matchingTechs = techsForSearchValue(_fieldValue);
				matchingUsers.addAll(matchingTechs);
			}
			NSArray<Client> matchingClients = clientsForSearchValue(_fieldValue);
			matchingUsers.addAll(matchingClients);
		}
		return matchingUsers;
	}

	//---------------------------------------------------------------------------------------------
	private NSArray<Client> clientsForSearchValue(String searchValue) {
		// The typed text fills all three search values of the criteria, and the extra qualifier
		// asks for clients whose email is neither null nor empty, which displayString() and
		// selectionString() depend on.
		ClientLookupUtils.ClientSearchCriteria criteria = new ClientLookupUtils.ClientSearchCriteria(
			((Session)session()).subscriber(), 
			searchValue,
			searchValue,
			searchValue,
			true, // Should compare using 'like'
			true, // Compare using any for non-nil params
			ERXQ.isNotNull("email").and(ERXQ.notEquals("email", ""))
		);
		NSArray<Client> matchingClients = ClientLookupUtils.lookupClients(
			ec(), 
			((Session)session()).currentUser(), 
			criteria, 
			requiredPermissionForClientAdmins(),
			25
		);
		return matchingClients;
	}

	//---------------------------------------------------------------------------------------------
	//TODO: get techs for subscriber
	private NSArray<Tech> techsForSearchValue(String value) {
		// Asterisks turn the like match into a contains match: typing "smi" gives "*smi*", which
		// matches an email, last name or first name containing smi in any case.
		String searchValue = "*" + value + "*";
		EOQualifier techQualifier = ERXQ.and(
			ERXQ.isNotNull("email").and(ERXQ.notEquals("email", "")),
			ERXQ.or(
				ERXQ.likeInsensitive("email", searchValue),
				ERXQ.likeInsensitive("lastName", searchValue),
				ERXQ.likeInsensitive("firstName", searchValue)
			)
		);
		// The session's tech list is filtered in memory with the qualifier, so no fetch is made.
		NSArray<Tech> techArray = ((Session)session()).techArray();
		return ERXQ.filtered(techArray, techQualifier);
	}

	//---------------------------------------------------------------------------------------------
	public Integer maxlength() {
		return (Integer) valueForBinding("maxlength");
	}

	/**
	 * Current user being rendered; displayString() and selectionString() read it and must not see
	 * null.
	 */
	public HelpdeskUser aUser;
	
	//---------------------------------------------------------------------------------------------
	public String displayString() {
		String email = aUser.email();
		if ( email != null ) {
			String emailAndName = formatEmailWithName(email, aUser);
			// Users that are not clients are wrapped in <b> tags; clients are shown plain.
			return aUser.isClientUser() ? emailAndName : ("<b>" + emailAndName + "</b>");
		}
		// A user without an email cannot be offered or selected, so it is treated as an internal
		// error rather than shown.
		throw new RuntimeException("Internal Error: no email found for user '" + aUser.displayName() + "'");
	}

	//---------------------------------------------------------------------------------------------
	public String selectionString() {
		String email = aUser.email();
		if ( email != null ) {
			// The trailing "; " separates this address from the next one selected in the same
			// field.
			return aUser.email() + "; ";
		}
		throw new RuntimeException("Internal Error: no email found for user '" + aUser.displayName() + "'");
	}

	/**
	 * Returns a String with the given email address, followed in parentheses by the user's
	 * display name and, for clients, the name of their <code>Location</code>.
	 * 
	 * Semicolons, commas, and parentheses are intentionally stripped out of the description
	 * to prevent malformations in the input string that this is typically displayed in.
	 */
	//---------------------------------------------------------------------------------------------
	private String formatEmailWithName(String email, HelpdeskUser user) {
		String description = user.displayName();
		if ( user.isClientUser() ) {
			Location location = ((Client) user).location();
			if ( location != null ) {
				description += " - " + location.locationName(); 
			}
		}
		// For example "Lee, Ann - Main (2)" becomes "Lee Ann - Main 2", and the result is the
		// email followed by " (Lee Ann - Main 2)".
		String safeDescription = description.replaceAll("[;,\\(\\)]", "");
		return email + " (" + safeDescription + ")";
	}

}
