package com.bravelin.whd;

import com.brimemex.appserver.WOComponent;

/**
 * Supplies the login page message and the page returned once a user has authenticated.
 */
public interface AuthenticationCallbackProvider {

	/**
	 * Returns an instance of a page to display to the authenticated user.
	 */
	public WOComponent pageForAuthenticatedUser(HelpdeskUser aUser);

	/**
	 * Returns a message to display on the login page.
	 */
	public String loginMessage();
	
}
// END public interface AuthenticationCallbackProvider
