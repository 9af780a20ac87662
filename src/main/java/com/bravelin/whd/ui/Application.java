package com.bravelin.whd.ui;

import com.bravelin.util.BBCodeFOFormatter;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.bravelin.whd.Session;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.daemon.DaemonMonitor;
import com.bravelin.whd.daemon.DaemonScheduler;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.MDSRequest;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * The help desk web application. Its requests are parsed by MDSRequest and its sessions are
 * com.bravelin.whd.Session. Until the configured database is reachable, up to date and holds a
 * usable licence (isDatabaseConnectionValidated), the login page shows the database set-up
 * instead. In the daemon modes that AppProperties.daemonMode() names (background, dedicated) it
 * also runs the background daemons through DaemonScheduler; in every mode it checks that some
 * daemon is active (DaemonMonitor's activity check, an admin message when none is).
 */
public class Application extends MDSApplication {
	private static Logger _logger = LoggerUtils.getLogger(Application.class);

	private static boolean _sqlDebug = false;

	/** True once the database connection, its version and the licence have passed validation. */
	private boolean _isDatabaseConnectionValidated = false;

	/** True when the last validation failed on the licence rather than on the database. */
	private boolean _isLicenseProblem = false;
	private boolean _isDatabaseOutOfDate = false;

	private boolean _hasStartedDaemons = false;

	/** Session ID of the tech session that logged in last (null after that tech logs out). */
	private String _activeSessionId = null;

	/**
	 * Cookies to add to the response of the request being handled on this thread (set by the
	 * login page, which decides on them before the response exists).
	 */
	private static final ThreadLocal<NSMutableArray<WOCookie>> _pendingCookies = new ThreadLocal<NSMutableArray<WOCookie>>();

	public static void main(String argv[]) {
		MDSApplication.main(argv, Application.class);
	}

	public Application() {
		super();
		_logger = rootLogger();
		_logger.info("Welcome to " + name() + " " + AppProperties.appVersion() + "!");

		LocalizationUtils.defaultTranslationDictionary();
		if (AppProperties.isTestMode()) { _logger.warn("RUNNING IN TEST MODE!"); }
		if (isDemoMode()) { _logger.info("Running as a demo."); }
		setSqlDebug(AppProperties.isSqlDebugMode());

		_loadPlugins();

		_logger.info("Using PDF fonts folder " + AppProperties.fontsFolder() + "...");
		FOComponent.initializeFop(AppProperties.fontsFolder());

		// Validated now, so the daemons can start with the application; a database that is not
		// set up yet is validated again by the login page once the set-up is done.
		isDatabaseConnectionValidated();
	}

	/**
	 * An error shows the error page (ErrorPage), whose Continue returns to the tech interface, the
	 * client portal or the log-in page; when that page cannot be drawn, the plain one.
	 */
	public WOResponse handleException(Exception exception, WOContext context) {
		try {
			ErrorPage errorPage = (ErrorPage) pageWithName("ErrorPage", context);
			errorPage.errorMessage = String.valueOf(exception);
			errorPage.showBugReportStatus = false;
			_logger.error("Error while handling a request: " + exception, exception);
			return errorPage.generateResponse();
		} catch (RuntimeException e) {
			return super.handleException(exception, context);
		}
	}

	/** The session class of the web application. */
	public Class _sessionClass() {
		return HelpdeskSession.class;
	}

	/** Requests are MDSRequests, which parse their form values themselves. */
	public WORequest createRequest(String method, String url, String httpVersion, NSDictionary headers, NSData content, NSDictionary userInfo) {
		return new MDSRequest(method, url, httpVersion, headers, content, userInfo);
	}

	public WOResponse dispatchRequest(WORequest aRequest) {
		LoggerUtils.initNdcIfNecessary();
		// Tags every log line written while handling this request with the application number and
		// session id.
		NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
		_pendingCookies.remove();
		try {
			WOResponse aResponse = super.dispatchRequest(aRequest);
			NSMutableArray<WOCookie> cookies = _pendingCookies.get();
			if (cookies != null && aResponse != null) {
				for (int i = 0; i < cookies.count(); i++) {
					aResponse.addCookie(cookies.objectAtIndex(i));
				}
			}
			return aResponse;
		} finally {
			_pendingCookies.remove();
			NDC.pop();
		}
	}

	/** Queues cookies for the response to the request handled on the current thread. */
	public void addCookiesToCurrentResponse(NSArray<WOCookie> cookies) {
		NSMutableArray<WOCookie> pending = _pendingCookies.get();
		if (pending == null) {
			pending = new NSMutableArray<WOCookie>();
			_pendingCookies.set(pending);
		}
		pending.addObjectsFromArray(cookies);
	}

	private void _loadPlugins() {
		try {
			// -DWHDReportPlugInDir and -DWHDDiscoveryPlugInDir override the folders next to the
			// application path.
			ReportRegistry.getDefaultInstance().loadPlugins(new File(System.getProperty("WHDReportPlugInDir", WOApplication.application().path() + "/../ReportPlugIns")));
		}
		catch (Exception e) { _logger.error("ERROR while attempting to load plugins: " + e, e); }
		try {
			DiscoveryRegistry.getDefaultInstance().loadPlugins(new File(System.getProperty("WHDDiscoveryPlugInDir", WOApplication.application().path() + "/../DiscoveryPlugIns")));
		}
		catch (Exception e) { _logger.error("ERROR while attempting to load plugins: " + e, e); }
	}


	// __________________________________________________
	// Database and licence

	/**
	 * True when the configured database can be connected to, holds the data of this version of
	 * the application, and holds a licence that validates, has not expired (an expired trial is
	 * let through: the log-in turns it into the free licence), and suits this kind of
	 * installation. Once true it stays true; until then every call checks again. The first
	 * success runs the start-up data update, loads the stored logger levels and, in a daemon
	 * mode, starts the daemons.
	 */
	public synchronized boolean isDatabaseConnectionValidated() {
		if (_isDatabaseConnectionValidated) {
			return true;
		}
		_isLicenseProblem = false;
		_isDatabaseOutOfDate = false;
		try {
			MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
			if (!descriptor.isValidDBConnection()) {
				_logger.warn("No valid database connection for " + descriptor.databaseDescription() + " (" + descriptor.url() + ").");
				return false;
			}
			HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
			if (!DatabaseInfo.dbIsUpToDate()) {
				_isDatabaseOutOfDate = true;
				_logger.warn("The database is not up to date with version " + AppProperties.appVersion() + ".");
				return false;
			}
			if (!_isLicenseUsable()) {
				_isLicenseProblem = true;
				return false;
			}
		} catch (RuntimeException e) {
			_logger.error("Unable to validate the database connection: " + e, e);
			return false;
		}

		_isDatabaseConnectionValidated = true;
		_logger.info("Database connection validated.");
		_didValidateDatabaseConnection();
		return true;
	}

	/** True when the last validation found the database not up to date (the set-up shows the update step). */
	public boolean isDatabaseOutOfDate() {
		return _isDatabaseOutOfDate;
	}

	/** True when the last validation failed because of the licence (the set-up shows the licence form). */
	public boolean isLicenseProblem() {
		return _isLicenseProblem;
	}

	private boolean _isLicenseUsable() {
		WHDLicense lk;
		try {
			lk = DatabaseInfo.licenseKeyObject(null);
		} catch (Exception e) {
			_logger.error("Invalid license: " + e);
			return false;
		}
		if (lk == null) {
			_logger.error("No license found.");
			return false;
		}
		if (!lk.isDemo() && lk.isExpired()) {
			_logger.error("The license has expired.");
			return false;
		}
		if (!AppProperties.isHosted() && !AppProperties.isHostedStandalone() && lk.isHosted()) {
			_logger.error("The license is a hosted-account support key; it cannot be used as a license.");
			return false;
		}
		return true;
	}

	private void _didValidateDatabaseConnection() {
		try {
			new HelpDeskDataUpdater().updateAtEachStartup();
		} catch (RuntimeException e) {
			_logger.error("Error during the start-up data update: " + e, e);
		}
		try {
			LoggerUtils.loadStoredLoggerConfiguration(EOObjectStoreCoordinator.defaultCoordinator());
		} catch (RuntimeException e) {
			_logger.error("Unable to load the stored logger levels: " + e, e);
		}
		startDaemonsIfNecessary();
		DaemonMonitor.monitor().startActivityCheckPulse();
	}

	/**
	 * Starts the background daemons once, when AppProperties names a daemon mode (background or
	 * dedicated) for this instance.
	 */
	public synchronized void startDaemonsIfNecessary() {
		if (_hasStartedDaemons || !AppProperties.isDaemon()) {
			return;
		}
		_hasStartedDaemons = true;
		_logger.info("Daemon mode " + AppProperties.daemonMode() + ": starting the daemons...");
		DaemonScheduler.scheduler().startTimers();
	}


	// __________________________________________________
	// Modes

	/** True for the online demo (the WHDdemo setting). */
	public boolean isDemoMode() {
		return AppProperties.isDemo();
	}

	public boolean isHosted() { return AppProperties.isHosted(); }
	public boolean isTestMode() { return AppProperties.isTestMode(); }

	public static boolean sqlDebug() {
		return _sqlDebug;
	}

	public void setSqlDebug(boolean debug) {
		_sqlDebug = debug;
		if (debug) {
			NSLog.allowDebugLoggingForGroups(229378L);
		}
		else {
			NSLog.refuseDebugLoggingForGroups(32768L);
			NSLog.refuseDebugLoggingForGroups(131072L);
			NSLog.refuseDebugLoggingForGroups(65536L);
		}
	}

	public String activeSessionId() {
		return _activeSessionId;
	}

	public void setActiveSessionId(String sessionId) {
		_activeSessionId = sessionId;
	}


	// __________________________________________________
	// Formatters (asked for by key, e.g. valueForKey("bbCodeFormatter"))

	private MDSHtmlFormatter _mdsHtmlFormatter = null;
	public MDSHtmlFormatter htmlFormatter() {
		if (_mdsHtmlFormatter == null)
			_mdsHtmlFormatter = new MDSHtmlFormatter();
		return _mdsHtmlFormatter;
	}

	private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;
	public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
		if (_mdsWhitespaceOnlyHtmlFormatter == null)
			_mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
		return _mdsWhitespaceOnlyHtmlFormatter;
	}

	private MDSUpperCaseFormatter _mdsUpperCaseFormatter = null;
	public MDSUpperCaseFormatter mdsUpperCaseFormatter() {
		if (_mdsUpperCaseFormatter == null)
			_mdsUpperCaseFormatter = new MDSUpperCaseFormatter();
		return _mdsUpperCaseFormatter;
	}

	private BBCodeTextFormatter _bbCodeTextFormatter = null;
	public BBCodeTextFormatter bbCodeTextFormatter() {
		if (_bbCodeTextFormatter == null)
			_bbCodeTextFormatter = new BBCodeTextFormatter();
		return _bbCodeTextFormatter;
	}

	private BBCodeFOFormatter _bbCodeFOFormatter = null;
	public BBCodeFOFormatter bbCodeFOFormatter() {
		if (_bbCodeFOFormatter == null)
			_bbCodeFOFormatter = new BBCodeFOFormatter();
		return _bbCodeFOFormatter;
	}

	private BBCodeFormatter _bbCodeFormatter = null;
	public BBCodeFormatter bbCodeFormatter() {
		if (_bbCodeFormatter == null)
			_bbCodeFormatter = new BBCodeFormatter(false);
		return _bbCodeFormatter;
	}
}
