package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.util.UserAuthenticator;
import com.bravelin.whd.util.UserAuthenticator.AuthenticationException;
import com.bravelin.whd.util.UserAuthenticator.LicenseValidationException;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * The login page and entry point of the web application.
 * <p>
 * While the database is not set up (Application.isDatabaseConnectionValidated), the page shows
 * the database set-up (DBConfigPanel, at dbConfigCurrentStep) instead of the login form.
 * <p>
 * authenticate() checks the login id and password (UserAuthenticator: the user, the password or
 * LDAP, the account), then for techs the licence and its seat rules (an expired trial becomes the
 * free single-user licence, excess named accounts are deactivated, concurrent seats are counted),
 * sets up the session and goes on to the tech interface (Menubar, MobileApp on mobile devices) or
 * the client portal (ClientTools). The login id cookie and the auto-login cookies are set as the
 * preference allows; autoLogin() logs in through those cookies (CookieAuthenticator).
 */
public class Main extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(Main.class);

	// __________________________________________________
	// Login form

	public String loginId;
	public String password;
	private String _md5Password;
	private boolean _ignorePassword = false;

	public DialogMessage dialogMessageObject = new DialogMessage(this);

	// __________________________________________________
	// Database set-up (DBConfigPanel and DBUpdateProgress)

	/** Step of the DBConfigPanel to show; null while the login form is shown. */
	public String dbConfigCurrentStep = null;
	/** Message for the DBConfigPanel (set e.g. by DBUpdateProgress). */
	public String dbConfigMessage;
	/** Set with dbConfigMessage by DBUpdateProgress: whether and how to show it. */
	public Boolean showMessage;
	public Number messageType;
	/** Bound to DBConfigPanel's isValidConnection. */
	public boolean isValidConnection = false;

	private Preference _preference = null;
	private boolean _hasTriedAutoLogin = false;

	public Main(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

	public void setMd5Password(String value) {
		_md5Password = value;
	}

	public String md5Password() {
		return _md5Password;
	}

	/** Lets authenticate() log a user in without a password (a client just created by a direct action). */
	public void setIgnorePassword(boolean value) {
		_ignorePassword = value;
	}

	public boolean ignorePassword() {
		return _ignorePassword;
	}

	public DialogMessage dialogMessageObject() {
		return dialogMessageObject;
	}

	/** Shows a message on the login page (type 1 info, 2 warning, 3 error). */
	public void displayMessage(String message, int type, boolean showButton) {
		dialogMessageObject.displayMessage(message, type, showButton);
	}

	private Session _session() {
		return (Session) session();
	}

	private Application _application() {
		return (Application) application();
	}

	private NSDictionary<String, String> translationDict() {
		return _session().translationDict();
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// A message from the database set-up is shown by the set-up panel while it is shown
		// (its configMessage binding), else on the login page.
		if (!showDBConfigPanel() && Boolean.TRUE.equals(showMessage) && !MDSUtils.isEmptyOrNullString(dbConfigMessage)) {
			dialogMessageObject.displayMessage(dbConfigMessage, messageType == null ? 1 : messageType.intValue(), false);
			showMessage = Boolean.FALSE;
			dbConfigMessage = null;
		}

		// The login id is remembered in a cookie where the preference allows it.
		if (loginId == null && !showDBConfigPanel()) {
			Preference preference = aPreference();
			if (preference != null && preference.allowLoginIdCookieBoolean()) {
				String cookieLoginId = CookieAuthenticator.usernameFromCookie(aContext.request());
				if (!MDSUtils.isEmptyOrNullString(cookieLoginId)) {
					loginId = cookieLoginId;
				}
			}
		}
		super.appendToResponse(aResponse, aContext);
	}


	// __________________________________________________
	// Database set-up

	/** True while the database set-up must be shown instead of the login form. */
	public boolean showDBConfigPanel() {
		return dbConfigCurrentStep != null || !_application().isDatabaseConnectionValidated();
	}

	/**
	 * The step of the set-up panel: the one asked for, else the licence form when the licence
	 * is what failed, else the connection settings.
	 */
	public String dbConfigCurrentStep() {
		if (dbConfigCurrentStep != null) {
			return dbConfigCurrentStep;
		}
		return _application().isLicenseProblem() ? "-1" : _application().isDatabaseOutOfDate() ? "3" : "1";
	}

	public void setDbConfigCurrentStep(String value) {
		dbConfigCurrentStep = value;
	}

	/** Called by the set-up panel once the connection, licence and database are in order. */
	public WOComponent dbConfigSuccess() {
		dbConfigCurrentStep = null;
		Main nextPage = (Main) pageWithName("Main");
		if (!_application().isDatabaseConnectionValidated()) {
			nextPage.dbConfigMessage = dbConfigMessage;
		}
		return nextPage;
	}


	// __________________________________________________
	// Preference of the login page

	/**
	 * The preference of the session, else that of the subscriber named by a direct action or the
	 * login id cookie, else the system-wide one (subscriber 1). Null while there is no database.
	 */
	public Preference aPreference() {
		if (_session().aPreference() != null) {
			return _session().aPreference();
		}
		if (_preference == null && _application().isDatabaseConnectionValidated()) {
			Number subscriberId = _session().subscriberIdFromDirectAction;
			if (subscriberId == null && AppProperties.isHosted()) {
				subscriberId = CookieAuthenticator.subscriberIdFromCookie(context().request());
			}
			if (subscriberId == null) {
				subscriberId = new Integer(1);
			}
			try {
				NSArray preferences = EOUtilities.objectsMatchingKeyAndValue(ec(), "Preference", "subscriberId", subscriberId);
				if (preferences.count() > 0) {
					_preference = (Preference) preferences.objectAtIndex(0);
					// The session's until a log-in sets the user's: the public messages and NewAccount read it there.
					_session().setAPreference(_preference);
				}
			} catch (RuntimeException e) {
				_logger.error("Unable to fetch the preference of subscriber " + subscriberId + ": " + e, e);
			}
		}
		return _preference;
	}

	public EOEditingContext ec() {
		return _session().defaultEditingContext();
	}


	// __________________________________________________
	// Authentication

	/**
	 * Logs the user of loginId and password (or the MD5 password) in. Returns the next page, or
	 * null to stay on this page with an error message.
	 */
	public WOActionResults authenticate() {
		NSDictionary<String, String> translationDict = translationDict();
		if (!_application().isDatabaseConnectionValidated()) {
			dialogMessageObject.displayErrorMessage("The database is not set up or not up to date.");
			return null;
		}
		Preference preference = aPreference();
		String login = (loginId == null) ? null : loginId.trim();
		if (MDSUtils.isEmptyOrNullString(login)) {
			login = null;
		}
		try {
			UserAuthenticator.validateLoginAndPasswordFields(login, _ignorePassword ? "" : password, _md5Password, preference, translationDict);
			if (login == null) {
				throw new AuthenticationException(translationDict.objectForKey(
						(preference != null && preference.loginAttribute() != null && preference.loginAttribute().intValue() == Preference.LOGIN_ATTRIBUTE_USER_NAME)
								? "login.msg.enterUserName" : "login.msg.enterEmail"));
			}
			HelpdeskUser aUser = UserAuthenticator.helpdeskUserForLoginId(ec(), login, preference, translationDict);
			if (!_ignorePassword) {
				UserAuthenticator.validatePassword(ec(), aUser, password, _md5Password, translationDict);
			}
			UserAuthenticator.verifyIsActiveAccount(aUser, translationDict);

			WOComponent nextPage = _logIn(aUser);
			if (nextPage != null) {
				_queueAuthenticationCookies(aUser);
			}
			return nextPage;
		} catch (AuthenticationException e) {
			_logger.info("Log-in refused for '" + login + "': " + e.getMessage());
			dialogMessageObject.displayErrorMessage(e.getMessage());
		} catch (LicenseValidationException e) {
			_logger.warn("Log-in refused for '" + login + "' by the licence: " + e.getMessage());
			dialogMessageObject.displayErrorMessage(e.getMessage());
			dbConfigCurrentStep = e.dbConfigCurrentStep;
		} finally {
			password = null;
		}
		return null;
	}

	/** True when the preference allows auto-login and the browser sent the authentication cookies. */
	public boolean isAutoLoginAvailable() {
		Preference preference = aPreference();
		return !_hasTriedAutoLogin && preference != null && preference.allowAutoLoginBoolean()
				&& !MDSUtils.isEmptyOrNullString(CookieAuthenticator.usernameFromCookie(context().request()));
	}

	/** Logs in the user named by the authentication cookies (where the preference allows it). */
	public WOActionResults autoLogin() {
		_hasTriedAutoLogin = true;
		Preference preference = aPreference();
		if (preference == null || !preference.allowAutoLoginBoolean()) {
			return null;
		}
		try {
			HelpdeskUser aUser = CookieAuthenticator.helpdeskUserForCookiesInRequest(ec(), context().request(), preference, translationDict());
			UserAuthenticator.verifyIsActiveAccount(aUser, translationDict());
			return _logIn(aUser);
		} catch (CookieAuthenticator.AuthenticationCookiesNotFoundException e) {
			return null;
		} catch (AuthenticationException e) {
			_logger.info("Auto-login refused: " + e.getMessage());
			dialogMessageObject.displayErrorMessage(e.getMessage());
		} catch (LicenseValidationException e) {
			dialogMessageObject.displayErrorMessage(e.getMessage());
			dbConfigCurrentStep = e.dbConfigCurrentStep;
		}
		return null;
	}

	private WOComponent _logIn(HelpdeskUser aUser) throws AuthenticationException, LicenseValidationException {
		if (aUser instanceof Tech) {
			return _logInTech((Tech) aUser);
		}
		return _logInClient((Client) aUser);
	}

	/**
	 * Applies the licence to the tech's log-in, sets up the session and returns the tech
	 * interface.
	 */
	private WOComponent _logInTech(Tech tech) throws AuthenticationException, LicenseValidationException {
		Session session = _session();
		NSDictionary<String, String> translationDict = translationDict();
		Preference preference = tech.preference();
		EOEditingContext ec = tech.editingContext();

		WHDLicense lk = _licenseForTechLogIn(preference, translationDict);
		boolean isLimited = lk.isLimited() && preference.demoDaysRemaining() <= 0;
		boolean hostedLicenseAllowed = AppProperties.isHosted() || AppProperties.isHostedStandalone();

		// Seat rules: too many active named accounts are converted or deactivated, concurrent
		// accounts the licence does not allow are deactivated (reported to the admins).
		UserAuthenticator.validateLicense(ec, preference, isLimited, lk.maxNamedTechs(), lk.maxConcurrentTechs(),
				preference.subscriber().id(), translationDict, hostedLicenseAllowed);

		if (new Integer(1).equals(tech.inactive())) {
			throw new AuthenticationException("This account has been inactivated.");
		}
		if (isLimited && tech.hasConcurrentSeat()) {
			NSArray<Tech> concurrentTechs = session.sessionManager().techsWithActiveConcurrentSessions(preference.subscriber());
			int seatsInUse = 0;
			for (int i = 0; i < concurrentTechs.count(); i++) {
				if (!MDSUtils.eoEqualsEo(concurrentTechs.objectAtIndex(i), tech)) {
					seatsInUse++;
				}
			}
			if (seatsInUse >= lk.maxConcurrentTechs()) {
				if (session.activeSessionRecord() != null) {
					session.sessionManager().incrementLoginBlockedCount(session);
				}
				throw new AuthenticationException("All " + lk.maxConcurrentTechs() + " concurrent tech "
						+ (lk.maxConcurrentTechs() == 1 ? "license is" : "licenses are") + " in use. Please try again later.");
			}
		}

		// The current user is set before the preference (the session timeout depends on it).
		session.setCurrentTech(tech);
		session.setAPreference(preference);
		session.setSubscriber(preference.subscriber());
		session.setMaxNamedTechs(lk.maxNamedTechs());
		session.setMaxConcurrentTechs(lk.maxConcurrentTechs());
		session.setLimited(isLimited);
		session.sessionManager().setAsLoggedIn(session);
		_application().setActiveSessionId(session.sessionID());

		if (tech.isAdmin() && new Integer(1).equals(preference.adminHasNeverLoggedIn())) {
			preference.setAdminHasNeverLoggedIn(new Integer(0));
			ec.saveChanges();
		}
		_logger.info("Tech " + tech.displayName() + " logged in.");

		if (session.isEmbeddedMobileApp || MDSUtils.browserInfo(context().request()).isMobileSafari) {
			return pageWithName("MobileApp");
		}
		Menubar menubar = (Menubar) pageWithName("Menubar");
		if (session.viewTicketId != null) {
			menubar.selectedTabIndex = Menubar.TICKETS_INDEX;
			menubar.viewSpecificTicket = true;
		} else if (session.viewFaqId != null) {
			menubar.selectedTabIndex = Menubar.FAQS_INDEX;
		} else {
			menubar.selectedTabIndex = Menubar.HOME_INDEX;
		}
		return menubar;
	}

	/**
	 * The licence for a tech's log-in. A trial whose days are over becomes the free single-user
	 * licence (as the first log-in message announces); any other licence that does not validate
	 * or has expired refuses the log-in and leads to the licence form.
	 */
	private WHDLicense _licenseForTechLogIn(Preference preference, NSDictionary<String, String> translationDict) throws LicenseValidationException {
		WHDLicense lk;
		try {
			lk = WHDLicense.licenseForPreference(preference);
		} catch (Exception e) {
			// UserAuthenticator.validateLicense reports an unreadable licence with its message.
			return _unreadableLicense(preference, translationDict);
		}
		if (lk.isDemo() && !AppProperties.isHosted() && (lk.isExpired() || preference.demoDaysRemaining() <= 0)) {
			_logger.warn("The trial is over; switching to the free single-user license.");
			WHDLicense freeLicense = WHDLicense.freeSingleUserLicense();
			preference.setWhdLicenseKey(freeLicense.key());
			preference.editingContext().saveChanges();
			_session().setDemoOver(true);
			lk = freeLicense;
		}
		if (!lk.isDemo() && lk.isExpired()) {
			String msg = "Your license key has expired. Please contact <a href=\"mailto:billing@vendor.example?subject=Web%20Help%20Desk%20license%20renewal\">billing@vendor.example</a> to renew your license.";
			throw new LicenseValidationException(msg, "-1");
		}
		return lk;
	}

	private WHDLicense _unreadableLicense(Preference preference, NSDictionary<String, String> translationDict) throws LicenseValidationException {
		// validateLicense throws for a licence that cannot be read; the arguments do not matter then.
		UserAuthenticator.validateLicense(ec(), preference, false, 0, 0, preference.subscriberId(), translationDict,
				AppProperties.isHosted() || AppProperties.isHostedStandalone());
		String msg = (String) translationDict.objectForKey("login.msg.problemValidatingLicense");
		throw new LicenseValidationException(MDSUtils.isEmptyOrNullString(msg) ? "The license key could not be validated." : msg, "-1");
	}

	/** Sets up the session for a client and returns the client portal. */
	private WOComponent _logInClient(Client client) throws AuthenticationException {
		Session session = _session();
		Preference preference = client.preference();
		if (preference != null && !new Integer(1).equals(preference.clientLoginEnabled())) {
			throw new AuthenticationException("Client log-in is disabled.");
		}
		session.clientLastActivityAtLogin = client.lastActivity();
		client.setLastActivity(new NSTimestamp());
		client.editingContext().saveChanges();

		session.setCurrentClient(client);
		session.setAPreference(preference);
		if (preference != null) {
			session.setSubscriber(preference.subscriber());
		}
		session.sessionManager().setAsLoggedIn(session);
		_logger.info("Client " + client.displayName() + " logged in.");
		return pageWithName("ClientTools");
	}

	/**
	 * After a log-in through the form: the login id cookie where the preference allows it, and
	 * the authentication cookie where it allows auto-login. They go into this request's response.
	 */
	private void _queueAuthenticationCookies(HelpdeskUser aUser) {
		Preference preference = aUser.subscriber().preference();
		if (preference == null) {
			return;
		}
		WOResponse cookieHolder = new WOResponse();
		if (preference.allowLoginIdCookieBoolean() || preference.allowAutoLoginBoolean()) {
			CookieAuthenticator.setUsernameCookie(cookieHolder, aUser);
		}
		if (preference.allowAutoLoginBoolean()) {
			CookieAuthenticator.setPasswordCookie(cookieHolder, aUser);
		}
		NSArray<WOCookie> cookies = cookieHolder.cookies();
		if (cookies.count() > 0) {
			_application().addCookiesToCurrentResponse(cookies);
		}
	}

	// __________________________________________________
	// Client self-registration

	/** True when the preference lets clients create their own account (always, or for a known e-mail domain). */
	public boolean isSelfEnrollEnabled() {
		Preference preference = aPreference();
		return preference != null && (Preference.SELF_ENROLL_ENABLED.equals(preference.selfEnroll())
				|| Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals(preference.selfEnroll()));
	}

	/** The new-account form (NewAccount) with a new client of the login page's subscriber. */
	public WOComponent newAccount() {
		Subscriber subscriber = aPreference().subscriber();
		NewAccount nextPage = (NewAccount) pageWithName("NewAccount");
		Client client = new Client();
		nextPage.ec().insertObject(client);
		client.setSubscriber(EOUtilities.localInstanceOfObject(nextPage.ec(), subscriber));
		nextPage.aClient = client;
		nextPage.isNew = true;
		return nextPage;
	}

	/** The name of the login attribute (e-mail or user name) for the form's label. */
	public String loginAttributeLabel() {
		Preference preference = aPreference();
		boolean isUserName = preference != null && preference.loginAttribute() != null
				&& preference.loginAttribute().intValue() == Preference.LOGIN_ATTRIBUTE_USER_NAME;
		return translationDict().objectForKey(isUserName ? "lbl.userName" : "lbl.email");
	}
}
