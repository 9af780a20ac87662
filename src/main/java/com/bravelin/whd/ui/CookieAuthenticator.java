/*
 * Stores a helpdesk user's identity in two long-lived cookies and rebuilds the user from them on
 * later requests. The username cookie holds "subscriberId|loginId". The auth cookie holds either
 * the user's hashed stored password or, for LDAP clients, an MD5 hash of the login id joined with
 * SCRAMBLER. The setters write both values, helpdeskUserForCookiesInRequest reads them back, looks
 * the user up through UserAuthenticator and checks the auth value against the same derivation, and
 * the clear methods expire each cookie.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.UserAuthenticator;
import com.bravelin.whd.util.UserAuthenticator.AuthenticationException;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WOMessage;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CookieAuthenticator {

	protected static Logger _logger = LoggerUtils.getLogger(CookieAuthenticator.class);

	/**
	 * Appended to the login id before hashing for LDAP clients, so changing it makes every LDAP
	 * auth cookie already issued fail validation.
	 */
	private static final String SCRAMBLER = "SCRAMBLER_PLACEHOLDER";

	private static final String USERNAME_KEY = "whd_username";
	private static final String PASSWORD_KEY = "whd_auth";

	/**
	 * Returns the second "|"-separated token of the username cookie, or "" when the cookie is
	 * missing, empty or has fewer than two tokens. StringTokenizer skips empty tokens, so a cookie
	 * written with a null subscriber id, "|jsmith", yields only one token and this returns "".
	 */
	public static String usernameFromCookie(WORequest aRequest) {

		String usernameStr = "";

		String usernameCookie = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(aRequest, USERNAME_KEY);
		if (MDSUtils.isEmptyOrNullString(usernameCookie) == false) {

			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			try {
				tokenizer.nextToken();
				usernameStr = tokenizer.nextToken();
			} catch (NoSuchElementException e) {
			}

		}

		return usernameStr;

	}

	/**
	 * Returns the first token as an Integer, e.g. 42 for "42|jsmith", or null when it is absent or
	 * not numeric. A missing cookie leaves subscriberIdStr null, and new Integer(null) throws
	 * NumberFormatException, so that case also lands in the catch.
	 */
	public static Integer subscriberIdFromCookie(WORequest aRequest) {

		String subscriberIdStr = null;

		String usernameCookie = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(aRequest, USERNAME_KEY);
		if (MDSUtils.isEmptyOrNullString(usernameCookie) == false) {

			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			try {
				subscriberIdStr = tokenizer.nextToken();
			} catch (NoSuchElementException e) {
			}

		}

		Integer subscriberId = null;
		try {
			subscriberId = new Integer(subscriberIdStr);
		} catch (NumberFormatException e) {
			subscriberId = null;
		}

		return subscriberId;

	}

	/**
	 * Thrown only when either cookie is absent, so callers can tell a visitor without cookies
	 * apart from a malformed or rejected cookie, which raises the plain AuthenticationException.
	 */
	public static class AuthenticationCookiesNotFoundException extends AuthenticationException {

		public AuthenticationCookiesNotFoundException() {
		}

		public AuthenticationCookiesNotFoundException(String msg) {
			super(msg);
		}

	}

	/**
	 * Both cookies must be present, and the username cookie must hold two tokens with a numeric
	 * first one; each failure throws before any lookup. The parsed subscriber id serves only as
	 * this format check, and the lookup uses the login id alone.
	 */
	public static HelpdeskUser helpdeskUserForCookiesInRequest(EOEditingContext ec, WORequest aRequest, Preference aPreference, NSDictionary translationDict) throws AuthenticationException {

		HelpdeskUser aUser = null;

		String usernameCookie = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(aRequest, USERNAME_KEY);
		String passwordCookie = MDSUtils.cookieValueInRequestForKeyWithoutLoggingErrors(aRequest, PASSWORD_KEY);

		String subscriberIdStr = null;
		String usernameStr = null;

		if ((usernameCookie != null) && (passwordCookie != null)) {

			StringTokenizer tokenizer = new StringTokenizer(usernameCookie, "|");
			try {
				subscriberIdStr = tokenizer.nextToken();
				usernameStr = tokenizer.nextToken();
			} catch (NoSuchElementException e) {
				throw new AuthenticationException("Invalid cookie format: " + usernameCookie);
			}

			Number subscriberId = null;
			try {
				subscriberId = new Integer(subscriberIdStr);
			} catch (NumberFormatException e) {
				throw new AuthenticationException("Invalid subscriberId '" + subscriberIdStr + "' in cookie: " + usernameCookie);
			}

			// An auth cookie that is present but empty is rejected here rather than compared.
			if (MDSUtils.isEmptyOrNullString(usernameStr) == false && MDSUtils.isEmptyOrNullString(passwordCookie) == false) {
				
				aUser = _helpdeskUserForUsernameAndAuth(ec, usernameStr, passwordCookie, aPreference, translationDict);
				
			} else {
				throw new AuthenticationException("Invalid authentication cookies.");
			}

		} else {
			throw new AuthenticationCookiesNotFoundException("Authentication cookies not found.");
		}

		return aUser;

	}

	/**
	 * Looks the user up by login id, then accepts the auth value only if it equals what
	 * setPasswordCookie would write for that user. For non-LDAP users it may rehash and save the
	 * stored password, which commits all pending changes in ec.
	 */
	private static HelpdeskUser _helpdeskUserForUsernameAndAuth(EOEditingContext ec, String usernameStr, String auth, Preference aPreference, NSDictionary translationDict) throws AuthenticationException {
	
		HelpdeskUser aUser = null;

		try {
			aUser = UserAuthenticator.helpdeskUserForLoginId(ec, usernameStr, aPreference, translationDict);
		} catch (AuthenticationException e) {
			throw new AuthenticationException("Could not find user '" + usernameStr + "' specified by cookie.");
		}
		
		if( aUser.isLdapClient() ) {
			
			// For LDAP clients the stored password is not consulted; the cookie must equal MD5 of
			// the login id plus SCRAMBLER.
			if( auth.equals( _encryptedScrambledLoginId(usernameStr) ) ) {
				// cookie is valid
			}
			else {
				throw new AuthenticationException("Could not validate authenticity of cookie for user '" + usernameStr + ".'");				
			}
			
		} 
		else {

			if (aUser.password() != null) {

				// store the password hashed unless it already has the hashed form
				if (aUser.password().length() != 29 || (aUser.password().length() == 29 && aUser.password().equalsIgnoreCase(aUser.email())) ) {
					// A stored value whose length is not 29, or is 29 but equals the email
					// ignoring case, is replaced by its MD5 form and saved at once, so the next
					// request skips this branch.
					aUser.setPassword(MD5.encrypt(aUser.password()));
					ec.saveChanges();
				}

			}

			// A null stored password never equals the non-empty cookie value, so such users are
			// rejected.
			if (auth.equals(aUser.password()) == false) {
				throw new AuthenticationException("Could not validate authenticity of cookie for user '" + usernameStr + ".'");
			}
			
		}

		return aUser;
		
	}
	
	private static String _encryptedScrambledLoginId (String loginId) {
		return MD5.encrypt(loginId+SCRAMBLER);
	}

	/**
	 * Two years from now in the default time zone, used by both authentication cookies.
	 */
	private static NSTimestamp _cookieExpDate() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.YEAR, 2);
		return new NSTimestamp(cal.getTime());
	}

	public static void setUsernameCookie(WOMessage aMessage, String loginId, Number subscriberId) {

		if (aMessage == null) {
			_logger.error("Null WOMessage passed to CookieAuthenticator");
			return;
		}

		_logger.debug("Setting username cookie with login '" + loginId + "' and subscriber id " + subscriberId + "...");
		// A null subscriber id gives "|loginId", which the readers above treat as having no second
		// token.
		WOCookie usernameCookie = new WOCookie(USERNAME_KEY, (subscriberId == null ? "" : subscriberId.toString()) + "|" + loginId, "/", null, _cookieExpDate(), false);
		aMessage.addCookie(usernameCookie);

	}

	public static void setUsernameCookie(WOMessage aMessage, HelpdeskUser aUser) {

		if (aUser == null) {
			_logger.error("Null user passed to CookieAuthenticator");
			return;
		}

		setUsernameCookie(aMessage, aUser.loginId(), aUser.subscriberId() );

	}

	public static void setPasswordCookie(WOMessage aMessage, HelpdeskUser aUser) {

		if (aMessage == null) {
			_logger.error("Null WOMessage passed to CookieAuthenticator");
			return;
		}

		// Derives the value that _helpdeskUserForUsernameAndAuth checks, using the same
		// length-and-email test to decide whether to hash. Here the hash only goes into the cookie
		// and is not saved to the user.
		String authValue = aUser.password();
		
		if (aUser.isLdapClient() ) {
			authValue = _encryptedScrambledLoginId(aUser.loginId());
		}
		else if ( authValue != null ) {

			if( authValue.length() != 29 || (authValue.length() == 29 && authValue.equalsIgnoreCase(aUser.email())) ) {
				authValue = MD5.encrypt(authValue);
			}

		}
		
		WOCookie passwordCookie = new WOCookie(PASSWORD_KEY, authValue, "/", null, _cookieExpDate(), false);
		aMessage.addCookie(passwordCookie);

	}

	/**
	 * Sets both cookies that helpdeskUserForCookiesInRequest requires.
	 */
	public static void setAuthenticationCookies(WOMessage aMessage, HelpdeskUser aUser) {
		setUsernameCookie(aMessage, aUser);
		setPasswordCookie(aMessage, aUser);
	}

	public static void clearLoginIdCookie(WOMessage aMessage) {

		_logger.debug("Clearing loginId cookie...");

		if (aMessage == null) {
			_logger.error("Null WOMessage passed to CookieAuthenticator.clearAuthenticationCookies()");
			return;
		}

		// An empty value and an expiry at the epoch make the client drop the cookie; the path
		// matches the "/" used when setting it.
		WOCookie usernameCookie = new WOCookie(USERNAME_KEY, "", "/", null, 0, false);
		usernameCookie.setExpires( new NSTimestamp(0L) );
		
		aMessage.addCookie(usernameCookie);

	}

	public static void clearPasswordCookie(WOMessage aMessage) {

		_logger.debug("Clearing password cookie...");

		if (aMessage == null) {
			_logger.error("Null WOMessage passed to CookieAuthenticator.clearAuthenticationCookies()");
			return;
		}

		// Same expiry approach as clearLoginIdCookie, applied to the auth cookie.
		WOCookie passwordCookie = new WOCookie(PASSWORD_KEY, "", "/", null, 0, false);
		passwordCookie.setExpires( new NSTimestamp(0L) );
		
		aMessage.addCookie(passwordCookie);

	}

}
