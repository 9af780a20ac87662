package com.bravelin.whd;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOApplication;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.appserver.ERXApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class AppProperties {

	/**
	 * VERSION and _ve must change together: isVersionValid() compares the MD5 digest of VERSION
	 * with "{MD5}" + _ve, so editing only one makes it return false.
	 */
	private static String VERSION = "10.0.18.3";
        private static String _ve = "Kqrtw3RS1z+/b8MNAiFObQ==";
        /**
         * Milliseconds since the Java epoch, compared directly with Date.getTime() in
         * isClockAfterShipDate() and isDateBeforeShipDate().
         */
        private static long _ms = 1289978006759L;

	//--------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------

	public static final int	DEFAULT_MAX_HOSTED_CLIENTS	= 10000;

	//--------------------------------------------------------------------
	// System Property Types
	//--------------------------------------------------------------------

	public static final String LOG4J_CONFIG_OVERRIDE	= "WHDlog4jConfigOverride";
	public static final String MAX_CLIENTS			= "WHDmax_clients";
	public static final String SMTP_HOST_PROPERTY		= "whd.smtp.host";
	public static final String SMTP_PORT_PROPERTY		= "whd.smtp.port";
	public static final String CONFIG_FILE_PROPERTY		= "WHDconfig";
	public static final String HOSTED_PROPERTY		= "WHDhosted";
	public static final String HOSTED_PASSWORD		= "WHDhostedPassword";
	public static final String HOSTED_STANDALONE		= "WHDhostedStandalone";
	public static final String HOSTED_ALERTS_FEED		= "WHDhostedAlertsFeed";
	public static final String HOSTED_SUBSCRIBER_RANGE	= "WHDhostedSubscriberRange";
	public static final String DEMO_PROPERTY		= "WHDdemo";
	public static final String LIVE_DEMO_PROPERTY		= "WHDliveDemo";
	public static final String SUPPORT_APP_PROPERTY		= "WHDsupport";
	public static final String TEST_MODE_PROPERTY		= "TEST";
	public static final String SQL_DEBUG_PROPERTY		= "WHDsql";
	public static final String USE_TIMEOUT_COUNTERS		= "WHDtimeouts";
	public static final String EMAIL_CHECK_INTERVAL		= "WHDEmailCheckInterval";
	public static final String DAEMON_INTERVAL		= "WHDDaemonInterval";
	/** Defines the interval at which the database cleanup daemon will be run. */
	public static final String CLEANUP_DAEMON_INTERVAL	= "WHDCleanupInterval";
	public static final String MESSAGE_CLOSER_INTERVAL	= "WHDMessageCloserInterval";
	public static final String HOST_NAME_PROPERTY		= "WHDhostName";
	public static final String SECURE_HOST_NAME_PROPERTY	= "WHDsecureHostName";
	public static final String STD_DEPLOY			= "whd.stdDeploy";
	public static final String DB_CONNECTIONS		= "WHDconnections";
	public static final String CONCURRENT_REQUESTS		= "WHDconcurrentRequests";
	public static final String FINGER_PORT			= "WHDFingerPort";
	public static final String IGNORE_CLIENT_PASSWORD	= "WHDIgnoreClientPassword";
	public static final String ASSET_ALERT_CHECK_INTERVAL	= "WHDAssetAlertCheckInterval";
	public static final String ACTIVITY_MONITOR_MAX_INACTIVITY	= "WHDActivityMonitorMaxInactivity";
	public static final String PRIVILEGED_NETWORKS		= "WHDPrivilegedNetworks";
	public static final String URL_PORT			= "WHDPort";
	public static final String URL_SSL_PORT			= "WHDSecurePort";
	public static final String LABELS_FOLDER 		= "WHDLabelsFolder";

	public static final String APN_DEV_MODE			= "WHDApnDevMode";

	public static final String ENABLE_SQL_TOOL		= "WHDEnableSQLTool";

	/**
	 * If this property is set to true, the Help Desk app will run a limited
	 * initial "schema-only" update.
	 */
	public static final String INIT_SCHEMA_ONLY		= "WHDInitSchemaOnly";

	/**
	 * If this property is set to true, the Help Desk will not perform a partial IMAP fetch
	 * to download the remainder of an email message if the server does not support the 'SIZE' 
	 * extension.
	 */
	public static final String DISABLE_IMAP_PARTIAL_FETCH	= "WHDDisableImapPartialFetch";

	/**
	 * Specifies the number of days to use the database copy of a password before
	 * requiring an LDAP password check.
	 */
	public static final String LDAP_PASSWORD_CACHE_DAYS	= "WHDLdapPasswordCacheDays";

	/**
	 * If this property is set, the foreign key constraint check is skipped.
	 */
	public static final String SKIP_FK_CHECK = "WHDSkipForeignKeyCheck";
	
	/**
	 * Disables sending of the client heartbeat.
	 */
	public static final String DISABLE_SESSION_HEARTBEAT = "WHDDisableSessionHeartbeat";

        /**
         * The number of seconds between client heartbeat requests.
         */
        public static final String SECONDS_BETWEEN_HEARTBEAT = "WHDSecondsBetweenHeartbeat";

        /**
         * The maximum number of seconds since the last heartbeat request
         * before displaying a Session Timed Out message.
         */
        public static final String HEARTBEAT_TIMEOUT_SECONDS = "WHDHeartbeatTimeoutSeconds";

        /**
         * The number of heartbeat requests since the last heartbeat
         * before displaying a Session Timed Out message.
         */
        public static final String HEARTBEAT_WARNING_COUNT = "WHDHeartbeatWarningCount";

        /**
         * A safety measure to prevent an infinite number of heartbeat
         * requests; prevents browsers from cycling for eternity.
         */
        public static final String MAX_HEARTBEAT_COUNT = "WHDMaxHeartbeatCount";

	/**
	 * Use cookies to manage web sessions (ERXSession) instead of JSESSIONID
	 */
        public static final String USE_SESSION_COOKIES = "WHDSessionCookies";

        /**
         * See DaemonMode type
         */
	public static final String DAEMON_MODE = "WHDDaemonMode";

	/**
	 * Database update password.
	 */
	public static final String DB_UPDATE_PASSWORD = "WHDDatabaseUpdatePassword";

	/**
	 * Exchange keystore path (if not in the standard helpdesk conf folder)
	 */
	public static final String EXCHANGE_KEYSTORE_PATH			= "WHDExchangeKeystorePath";
	public static final String EXCHANGE_KEYSTORE_FILE_NAME		= "exchange_keystore";

	public static final String UTF_16LE_BOM_CHARSET_NAME		= "MDS-UTF-16LE-BOM";

	public static final String DB_MODEL_NAME					= "dbwhd";

	public static final String RD_APP_NAME						= "WHDReminderDaemon.woa";

	public static final String HELPDESK_APP_NAME				= "Helpdesk.woa";

	/**
	 * Are we using optimistic locking?
	 */
	public static final String FRONTBASE_OPTIMISTIC_LOCKING     = "WHDFrontbaseOptimisticLocking";

	// ---
	// --- Hosted deployment properties ---
	// ---

	public static final String HOSTED_DB_HOST		= "WHDhostedDbHost";
	public static final String HOSTED_DB_NAME		= "WHDhostedDbName";
	public static final String HOSTED_DB_USERNAME		= "WHDhostedDbUserName";
	public static final String HOSTED_DB_PASSWORD		= "WHDhostedDbPassword";

	/**
	 * Used for locating font files, appending onto install dir.
	 * ie: <some-root>/Contents/Resources/fonts/<abc.afm>
	 */
	private static final String FONTS_SUBFOLDER		= "Contents" + File.separator + "Resources" + File.separator + "fonts";

	//--------------------------------------------------------------------
	// Class Variables
	//--------------------------------------------------------------------

	private static Properties	configProps 	= new Properties(System.getProperties());
	/**
	 * Stays false until the properties file has been loaded successfully. Every getProperty() and
	 * setProperty() call retries init() while it is false.
	 */
	private static boolean		initialized 	= false;

	protected static Logger _logger	= LoggerUtils.getLogger(AppProperties.class);

	/**
	 * Returns true if log4j override keys should be used.
	 *
	 * @return
	 */
	public static boolean log4JConfigOverride() {

		String prop = System.getProperty(LOG4J_CONFIG_OVERRIDE);

		// Reads the JVM system property directly, not configProps, so the answer never depends on
		// the properties file. It accepts "true" or "yes" in any case, or exactly "1"; any other
		// value is false.
		return (prop != null && (prop.toLowerCase().equals("true") || prop.toLowerCase().equals("yes") || prop.equals("1")));
	}

	/**
	 * Parses out the subscriber range (start and end id) into integer values, to make the
	 * subscriber range available to the rest of the system.
	 */

        private static Pattern rangeMatcherPattern = Pattern.compile("(\\d+)?(\\.\\.(\\d+)?)?");
        /**
         * -1 means "not parsed yet". initSubscriberRange() sets both fields at once, and parsed
         * values are never negative, so -1 cannot be a real result.
         */
        private static int subscriberStartId = -1;
        private static int subscriberEndId = -1;

        private static void initSubscriberRange() {

		if (!isHosted()) {
			subscriberEndId=1;
			subscriberStartId=1;
		} else {
			// The pattern accepts "x..y", "x", "x..", "..y", ".." and "". A missing start becomes
			// 1 and a missing end becomes 1000000. With the property unset the default "1..1"
			// gives 1..1. Set to "" it gives 1..1000000, and "5" gives 5..1000000.
			String subscriberRange = getProperty(HOSTED_SUBSCRIBER_RANGE,"1..1");

			Matcher m = rangeMatcherPattern.matcher(subscriberRange);

			if (!m.matches()) {
				// Nothing is assigned before this throw, so both fields stay -1. Every later call
				// to subscriberStartId() or subscriberEndId() parses again and throws again.
				throw new RuntimeException("ERROR: Illegal hosted subscriber range: '" + subscriberRange + "' (Syntax: -D" + HOSTED_SUBSCRIBER_RANGE + "=x..y)");
			}

			// Group 1: x, if present

			String startId = m.group(1);

			// Group 2: x..y, if present

			// Group 3: y, if present

			String endId = m.group(3);

			// The pattern admits any run of digits, so a number too large for an int makes
			// parseInt throw NumberFormatException here.
			subscriberStartId = (startId==null)?1:Integer.parseInt(startId);
			subscriberEndId   = (endId==null)?1000000:Integer.parseInt(endId);
		}
	}

	/**
	 * @return The lowest hosted subscriber ID managed by this application instance.
	 */
	public static int subscriberStartId() {
		if (subscriberStartId==-1) {
			initSubscriberRange();
		}
		return subscriberStartId;
	}

	/**
	 * @return The highest hosted subscriber ID managed by this application instance.
	 */
	public static int subscriberEndId() {
		if (subscriberEndId==-1) {
			initSubscriberRange();
		}
		return subscriberEndId;
	}

	/**
	 * @return True if this is the first daemon instance (its subscriber range starts at 1).
	 */
	public static boolean isFirstDaemonInstance() {
		// Non-hosted instances always have a start id of 1, so they always count as the first
		// daemon instance.
		return subscriberStartId()==1;
	}

	public static String dbUpdatePassword() {
		return getProperty(DB_UPDATE_PASSWORD);
	}


	//--------------------------------------------------------------------
	/**
	 * Represents the daemon mode of the application; determines which
	 * daemon (if any) should be started within the current Helpdesk instance
	 */
	//--------------------------------------------------------------------

	public enum DaemonMode { NONE,BACKGROUND,DEDICATED};

	//--------------------------------------------------------------------
	/**
	 * Returns true if a dedicated daemon operation has been specified.
	 *
	 * @return
	 */
	//--------------------------------------------------------------------

	public static boolean isDedicatedDaemon() {
		return (daemonMode()==DaemonMode.DEDICATED);
	}

	//--------------------------------------------------------------------
	/**
	 * Returns true if a daemon operation has been specified.
	 *
	 * @return
	 */
	//--------------------------------------------------------------------

	public static boolean isDaemon() {
		return (daemonMode()!=DaemonMode.NONE);
	}

	//--------------------------------------------------------------------
	/**
	 * Returns the current daemon mode of the application.
         * Tries system properties, and then the initial context.
	 */
	//--------------------------------------------------------------------

	public static DaemonMode daemonMode() {
		
		// Not cached: the property, and the JNDI lookup if needed, are read again on every call to
		// isDaemon() and isDedicatedDaemon().
		String modeStr = getProperty(DAEMON_MODE);

                if (MDSUtils.isEmptyOrNullString(modeStr)) {
                    modeStr = daemonModeFromInitialContext();
                }

		DaemonMode mode;

		// Matching ignores case. A missing, empty or unrecognised value, including one the JNDI
		// fallback could not supply, gives NONE.
		if ("dedicated".equalsIgnoreCase(modeStr)) {
			mode = DaemonMode.DEDICATED;
		} else if ("background".equalsIgnoreCase(modeStr)) {
			mode = DaemonMode.BACKGROUND;
		} else {
			mode = DaemonMode.NONE;
		}

		return mode;
	}

        //--------------------------------------------------------------------
        /**
         * Returns the daemon mode from the initial context.
         */
        //--------------------------------------------------------------------

        private static String daemonModeFromInitialContext() {
		String daemonMode = null;

                try {
                        Context ctx = new InitialContext();
                        // Looks up java:comp/env/WHDDaemonMode. A NamingException is logged at
                        // debug level only and yields null, which daemonMode() maps to NONE.
                        daemonMode = (String) ctx.lookup("java:comp/env/" + DAEMON_MODE);
                } catch (NamingException ex) {
                        _logger.debug(ex, ex);
                }

		return daemonMode;
        }

	//--------------------------------------------------------------------

	public static int ldapPasswordCacheDays() {
		int days = getIntProperty(LDAP_PASSWORD_CACHE_DAYS);
		// getIntProperty() returns -1 when the value is missing or unparseable, and any negative
		// value also falls back to 7 days. 0 is kept as given.
		if (days<0) {
			days = 7;
		}
		return days;
	}

	//--------------------------------------------------------------------
	/**
	 * Returns true if user specified "schema-only" mode during install.
	 *
	 * @return true if user specified "schema-only" mode during install.
	 */
	//--------------------------------------------------------------------

	public static boolean isInitSchemaOnlySelected() {
		return getBooleanProperty(INIT_SCHEMA_ONLY);
	}
	
	public static boolean useSessionCookies() {
            return getBooleanProperty(USE_SESSION_COOKIES, false);
        }

	//--------------------------------------------------------------------
	/**
	 * Sets non-standard system property for "schema-only" mode.
	 *
	 * @param flag        true if user specified "schema-only" mode during install.
	 */
	//--------------------------------------------------------------------

	public static void setIsInitSchemaOnlySelected(boolean flag) {
		// Writes "true" or "false" so that getBooleanProperty() reads the flag back unchanged.
		setProperty(INIT_SCHEMA_ONLY, flag ? "true" : "false");
	}

	/**
	 * Returns true if the SQL tool is enabled.
	 *
	 * @return true if the SQL tool is enabled.
	 */
	public static boolean	isSqlToolEnabled() {

		boolean isEnabled = getBooleanProperty(ENABLE_SQL_TOOL);

		return isEnabled;
	}

	public static int insecurePort() {
		return getIntProperty(URL_PORT);
	}

	public static int securePort() {
		return getIntProperty(URL_SSL_PORT);
	}

	public static boolean isForeignKeyCheckCanceled() {
		return getBooleanProperty(SKIP_FK_CHECK);
	}

	//--------------------------------------------------------------------
	/**
	 * Returns true if the application is running as a servlet.
	 * @return true if the application is running as a servlet.
	 */
	//--------------------------------------------------------------------

	public static boolean isServlet() {
		// Decided only by the suffix of the WOApplication context class name.
		return WOApplication.application().contextClassName().endsWith("ServletContext");
	}

        //--------------------------------------------------------------------
        /**
         * Returns true if the Apple Push Notification system
         * is running in dev mode (adhoc distribution).
         *
         * @return true if using dev mode
         */
        //--------------------------------------------------------------------

        public static boolean isApnDevMode() {
                return getBooleanProperty(APN_DEV_MODE);
        }

	/**
	 * Returns whether this is a standard deployment (the
	 * configuration file is located in the <whd-root>/conf/ folder.
	 *
	 * @return true if this is a standard deployment.
	 */
	//--------------------------------------------------------------------
	public static boolean isStandardDeployment() {
		// Reads configProps directly rather than calling getProperty(). init() reaches here
		// through propertiesFile(), and calling getProperty() would start init() again. Before the
		// file is loaded only system properties are visible here, so whd.stdDeploy must be given
		// as a -D option to change which properties file is chosen.
		String prop = configProps.getProperty(STD_DEPLOY);
		return (prop != null && (prop.toLowerCase().equals("true") || prop.toLowerCase().equals("yes") || prop.equals("1")));
	}

	//--------------------------------------------------------------------
	/**
	 * Returns true if this application is being run on a Windows platform.
	 * @return true if this application is being run on a Windows platform.
	 */
	//--------------------------------------------------------------------

	public static boolean	isWindows() {
		// Compares a lower-cased "os.name" with the prefix "win".
		return System.getProperty("os.name").toLowerCase().startsWith("win");
	}

        //--------------------------------------------------------------------
        /**
         * Returns true if the current application version
         * matches the version code that is included in the
         * build.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static boolean isVersionValid() {
            boolean valid = MD5.encrypt(VERSION).equals("{MD5}" + _ve);

            return valid;
        }

        //--------------------------------------------------------------------
        /**
         * Returns true if the current clock time is
         * after the build's release date.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static boolean isClockAfterShipDate() {
            // Check the current date
            boolean isAfter = new Date().getTime() > _ms;
            return isAfter;
        }

        //--------------------------------------------------------------------
        /**
         * Returns true if the supplied date is
         * before the build's release date.
         *
         * @return
         */
        //--------------------------------------------------------------------

        public static boolean isDateBeforeShipDate(Date date) {
    	    // Check the supplied date
    	    boolean isBefore = date.getTime() < _ms;
    	    return isBefore;
        }

	/**
	 * What Version this is:
	 * 
	 * @return the application version string
	 */
	public static String appVersion() {
		return VERSION;
	}

	/**
	 * Returns true if the application is running in hosted
	 * mode.
	 * 
	 * @return true if hosted.
	 */
	public static boolean	isHosted() {
		
		// Only presence counts: any value, even "false" or "", turns hosted mode on. Compare
		// isHostedStandalone(), which parses the value as a boolean.
		boolean _isHosted = getProperty(HOSTED_PROPERTY)!=null;
		
		return _isHosted;
	}


	/**
	 * Returns true if the application is running in hosted
	 * standalone (application service provider) mode.
	 * 
	 * @return true if hosted standalone.
	 */
	public static boolean	isHostedStandalone() {
		
		// Parsed as a boolean: a present value other than true, yes or 1 gives false.
		boolean _isHostedStandalone = getBooleanProperty(HOSTED_STANDALONE, false);

		return _isHostedStandalone;
	}

        //--------------------------------------------------------------------
        /**
         * Returns the client IPs that have special/administrative
         * access to the application.
         *
         * @return IPs
         */
        //--------------------------------------------------------------------

	public static String privilegedNetworks() {
            String ip = getProperty(PRIVILEGED_NETWORKS);

            // A missing or empty value falls back to the loopback address only.
            if (MDSUtils.isEmptyOrNullString(ip)) {
                ip = "127.0.0.1";
            }

            return ip;
        }

	public static boolean	isValidHosted() {

		String hostedPassword = getProperty( HOSTED_PASSWORD);

		// An unset password is hashed as the empty string, the same as one set to "".
		hostedPassword= (hostedPassword==null)?"":hostedPassword;

		return ("{MD5}Xj9ms4cCQIwd6WZSuslT5w==".equals(MD5.encrypt(hostedPassword)));

    }

	public static String	hostedAlertsFeedUrl() {

		String url = getProperty(HOSTED_ALERTS_FEED);

		// An empty value becomes null, so callers only have to test for null.
		if (MDSUtils.isEmptyOrNullString(url)) {
			url = null;
		}

		return url;
	}

	/**
	 * Returns the hosted host name if one is specified with
	 * WHDhostName. Otherwise, returns the default host name.
	 * 
	 * @return host name.
	 */
	public static String hostedHostName() {
		
		// The literal key here is the same as HOST_NAME_PROPERTY.
		String hostName = getProperty("WHDhostName");
		
		if (MDSUtils.isEmptyOrNullString(hostName)) {
			hostName = "hosted.example";
		}
		
		return hostName;
	}
	
	/**
	 * Returns the hosted host name if one is specified with
	 * WHDsecureHostName. Otherwise, returns the default secure
	 * host name.
	 * 
	 * @return host name.
	 */
	public static String secureHostedHostName() {
		
		String hostName = getProperty(SECURE_HOST_NAME_PROPERTY);
		
		if (MDSUtils.isEmptyOrNullString(hostName)) {
			hostName = "secure.hosted.example";
		}
		
		return hostName;
	}

	/**
	 * Returns true if the application is running as a demo
	 * 
	 * @return true if demo.
	 */
	public static boolean	isDemo() {
		
		String property = getProperty(DEMO_PROPERTY);
		
		// Presence alone enables demo mode, whatever the value.
		boolean _isDemo = property!=null;

		return _isDemo;
	}

	/**
	 * Returns true if the application is running as a live demo
	 * 
	 * @return true if live demo.
	 */
	public static boolean	isLiveDemo() {
		
		// Presence alone enables live demo mode, whatever the value.
		boolean _isDemo = getProperty(LIVE_DEMO_PROPERTY)!=null;

		return _isDemo;
	}

	/**
	 * Returns the maximum number of clients
	 * @return maxClients
	 */
	public static int	maxClients() {
		
		int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;

		String maxClientsStr = getProperty(MAX_CLIENTS);

		if (maxClientsStr!=null) {
			try {
				// Empty or non-numeric text keeps 10000. Negative or zero values are returned as
				// parsed.
				maxClients = Integer.parseInt(maxClientsStr);
			} catch (NumberFormatException e) {
				maxClients = DEFAULT_MAX_HOSTED_CLIENTS;  // Not necessary, but leaving to show intent.
			}
		}

		return maxClients;
	}

	/**
	 * This is a simple flag which lets us know that we've performed any potential data updates
	 * at this application startup.  If this flag is false, data updates are desired but have
	 * not yet been performed.
	 */
	private static boolean _hasPerformedStartupDataUpdate = false;

	public static void setHasPerformedStartupDataUpdate(boolean flag) {
		_hasPerformedStartupDataUpdate = flag;
	}

	public static boolean hasPerformedStartupDataUpdate() {
		return _hasPerformedStartupDataUpdate;
	}

	//--------------------------------------------------------------------
	/**
	 * Returns the value of a property with the given name. If the property
	 * is not found, returns the given default value.
	 * @param property - The property to retrieve
	 * @param defaultValue - Value to return if property isn't found
	 * @return value of the property
	 */
	//--------------------------------------------------------------------
	
	public static String getProperty(String key, String defaultValue) {
		
		// Only a missing key gives defaultValue. A key present with "" returns "".
		String value = getProperty(key);
		
		return (value!=null)?value:defaultValue;
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns the value of a property with the given name, or null if the
	 * property is not found.
	 * @param property - The property to retrieve
	 * @return value of the property
	 */
	//--------------------------------------------------------------------
	
	public static String getProperty(String key) {
		
		// Each lookup tries to load the file until a load succeeds. Until then, only values from
		// the system properties are returned.
		if (!initialized) init();
	
		// configProps was built with the system properties as defaults. A key in the file
		// therefore wins, and a -D value is returned only when the file lacks that key.
		return configProps.getProperty(key);
	}

	//--------------------------------------------------------------------
	/**
	 * Gets an integer property. If property does not exist, or if its
	 * value is not parseable as an integer, returns -1.
	 * @param property - the name of the property
	 * @return int value of the property, or -1 if property not found.
	 */
	//--------------------------------------------------------------------
	
	public static int getIntProperty(String key) {
	
		int value = -1;
	
		String valueStr = getProperty(key);
	
		// Missing, empty or unparseable text all give -1, the same as an explicit -1 in the file.
		if (!MDSUtils.isEmptyOrNullString(valueStr)) {
			try {
				value = Integer.parseInt(valueStr);
			} catch (Exception e) {
				value = -1;
			}
		}
	
		return value;
	}
	
	//--------------------------------------------------------------------
	/**
	 * Gets an integer property. If property does not exist, returns
	 * default.
	 * @param property - the name of the property
	 * @param default value
	 * @return int value of the property, or defaultValue if property not found.
	 */
	//--------------------------------------------------------------------
	
	public static int getIntProperty(String property, int defaultValue) {
	
		int value = getIntProperty(property);
		
		// An explicit -1 in the configuration cannot be told apart from a missing key, so it
		// returns defaultValue. For example, WHDSecondsBetweenHeartbeat=-1 gives 55. Other
		// negative values pass through unchanged.
		return (value==-1)?defaultValue:value;
	}
	
	//--------------------------------------------------------------------
	/**
	 * Gets a boolean property. If the property does not exist, returns false.
	 * @param property - the name of the property
	 * @return value of the property
	 */
	//--------------------------------------------------------------------
	
	public static boolean getBooleanProperty(String property) {
	
		return getBooleanProperty(property,false);
	}
	
	//--------------------------------------------------------------------
	/**
	 * Gets a boolean property. If the property does not exist, returns
	 * the default.
	 * @param property - the name of the property
	 * @return value of the property
	 */
	//--------------------------------------------------------------------
	
	public static boolean getBooleanProperty(String property, boolean defaultValue) {
	
		boolean value = defaultValue;
	
		String prop = getProperty(property);
	
		if (prop != null) {
			// Only "true" or "yes" in any case, or exactly "1", counts as true. Any other present
			// value gives false even when defaultValue is true. For example,
			// WHDconcurrentRequests=on disables concurrent requests.
			value = (prop.toLowerCase().equals("true") || prop.toLowerCase().equals("yes") || prop.equals("1"));
		}
	
		return value;
	}

	public static void setProperty(String key, String value) {

		// Loads the file first, so a later successful init() cannot replace this value with the
		// file's value.
		if (!initialized) init();

		if (key==null || value==null) {
			_logger.error("INTERNAL ERROR: Setting AppProperty with key='" + key + "' value='" + value + "'");
		}

		// A null value is stored as "". Presence-only checks such as isHosted() and isDemo() then
		// treat the key as set.
		if (value==null) {
			_logger.error("                Replacing null property value with empty String (\"\").");
			value = "";
		}

		// Changes configProps only. System.getProperty(), which log4JConfigOverride() and the
		// config-file lookup use, does not see this value.
		configProps.setProperty(key,value);
	}

	//--------------------------------------------------------------------
	// File Management Issues
	//--------------------------------------------------------------------

	/**
	 * Returns the folder which contains root WHD folders (i.e. conf, log, 
	 * WHDReminderDaemon.woa.
	 * 
	 * @return root WHD folder.
	 * @throws IOException if one cannot be found.
	 */
	public static File		whdRootFolder() throws IOException {
		
		if (isStandardDeployment()) {
			return standardDeployentWhdRootFolder();
		} else {
		
			// Unlike the standard layout, this path is not canonicalised, and the root is just the
			// application's direct parent.
			File appPath = new File(WOApplication.application().path());
			File whdRoot = appPath.getParentFile();
	
			return whdRoot;
		}
	}

	//--------------------------------------------------------------------
	/**
	 * Returns the conf folder as File object.
	 * @return conf folder.
	 * @throws IOException if one cannot be found.
	 */
	//--------------------------------------------------------------------
	
	public static File standardDeploymentConfFolder() throws IOException {
		
		File confFolder = new File(standardDeployentWhdRootFolder(),"conf" + File.separator);
		
		return confFolder;
	}

	//--------------------------------------------------------------------
	/**
	 * Returns the root WHD folder if this application is running in a
	 * standard deployment directory structure.
	 * @return The root WHD folder.
	 * @throws IOException if unable to find one.
	 * @throws RuntimeException if attempting to call this method while
	 *    running in a non-standard deployment.
	 */
	//--------------------------------------------------------------------
	
	private static File standardDeployentWhdRootFolder() throws IOException {
		
		// The five-level walk below assumes the standard layout. Any other deployment is refused
		// here instead.
		if (!isStandardDeployment()) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to get whd root folder while launched from non-standard deployment.");
		}
		
		String path = WOApplication.application().path();
		
		File appFile = new File(path);
		// Resolving the canonical path first makes symbolic links and ".." segments count
		// correctly in the parent walk.
		appFile = new File(appFile.getCanonicalPath());
		
		// Climbs five levels from the application. For example, "/r/p1/p2/p3/p4/App.woa" gives
		// "/r". The path needs at least five ancestors, or a getParentFile() call returns null.
		String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
		
		return new File(whdDir);
	}
	
	/**
	 * Gets the special deployment properties file, if it exists
	 * @return
	 */
	
	public static File specialDeploymentPropertiesFile() {

                // Taken from the system property rather than configProps, because this decides
                // which file configProps is loaded from.
                String configFile = System.getProperty(CONFIG_FILE_PROPERTY);

                if (MDSUtils.isEmptyOrNullString(configFile)) {
                    if (ERXApplication.isDevelopmentModeSafe()) {
                        // In development mode this path is relative to the working directory.
                        configFile = ".whd.properties";
                    } else
                        // Properties file sits alongside the WOA
                        configFile = WOApplication.application().path() + ".properties";
                }

            // Outside development mode, "/x/Helpdesk.woa" gives "/x/Helpdesk.woa.properties".
            return new File(configFile);
	}
	
	/**
	 * Returns the conf folder as File object.
	 * @return conf folder.
	 * @throws IOException if one cannot be found.
	 */
	
	public static File whdConfFolder() throws IOException {

		return new File(whdRootFolder(),"conf" + File.separator);
	}

	/**
	 * Returns the log folder as File object.
	 * @return log folder.
	 * @throws IOException if one cannot be found.
	 */
	
	public static File whdLogFolder() throws IOException {

		return new File(whdRootFolder(),"log" + File.separator);
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns the labels folders as File objects.
	 * @return labels folders.
	 * @throws IOException if one cannot be found.
	 */
	//--------------------------------------------------------------------
	
	public static NSArray<File> whdLabelsFolders() throws IOException {
		
		NSMutableArray<File> folders = new NSMutableArray<File>();
		
		URL[] urlsToSearchForLabels = urlsToSearchForLabels();
		
		for (URL url : urlsToSearchForLabels) {
			try {
				folders.add(new File(url.toURI()));
			} catch (URISyntaxException e) {
				throw new IOException("Invalid labels folder URL: " + url);
			}
		}
		
		return folders;
	}
	
	//--------------------------------------------------------------------
	/**
	 * Gets Helpdesk propeties file
	 * @return Properties file object
	 */
	//--------------------------------------------------------------------
	
	public static File propertiesFile() throws IOException {

		File configFile;

		if (isStandardDeployment()) {

			String configFileProp = System.getProperty(CONFIG_FILE_PROPERTY);

			if (!MDSUtils.isEmptyOrNullString(configFileProp)) {
				configFile = new File(configFileProp);
			} else {
				// In the standard layout the file defaults to ".whd.properties" inside the root's
				// conf folder. A WHDconfig system property replaces that path completely.
				configFile = new File(standardDeploymentConfFolder().getCanonicalPath() + File.separator + ".whd.properties");				
			}
		} else {
			configFile = specialDeploymentPropertiesFile();
		}

		return configFile;
	}

	public static String applicationFolder()
	{
	    String applicationFolder = WOApplication.application().path();

	    if (applicationFolder.endsWith(RD_APP_NAME)) {
	      // The path is cut at the first occurrence of the name. For example, "/srv/Helpdesk.woa"
	      // gives "/srv/". A path with a trailing separator after the name is returned unchanged.
	      applicationFolder = applicationFolder.substring(0, applicationFolder.indexOf(RD_APP_NAME));
	    }
	    if (applicationFolder.endsWith(HELPDESK_APP_NAME)) {
	      applicationFolder = applicationFolder.substring(0, applicationFolder
	        .indexOf(HELPDESK_APP_NAME));
	    }

	    return applicationFolder;
	}
	
	/**
	 * Returns the folder containing the fonts file for PDF generation.
	 */

	public static String fontsFolder() {
		
		String folder;
		
		if (ERXApplication.isDevelopmentModeSafe()) {
			_logger.info("Development mode; using Resources/fonts folder for fonts.");
			// Relative to the working directory. Outside development mode the path sits inside the
			// application bundle.
			folder="Resources/fonts";
		} else {
			folder = WOApplication.application().path() + File.separator + AppProperties.FONTS_SUBFOLDER;
		}
		
		return folder;
	}

	//--------------------------------------------------------------------
	// Implementation	
	//--------------------------------------------------------------------
	
	//--------------------------------------------------------------------
	/**
	 * Called internally to read the properties file
	 *
	 */
	//--------------------------------------------------------------------
	
	private static void init() {

		InputStream in = null;

		// propertiesFile() runs before anything is loaded, so its own lookups see only system
		// properties.
		try {
			in = new FileInputStream(propertiesFile());

			configProps.load(in);

			// Set only after load() returns. An IOException leaves the flag false, so the next
			// access tries again.
			initialized = true;

			_logger.info("Using properties file '" + propertiesFile() + "'");

		} catch (IOException e) {
			// Unreadable properties file: stay uninitialized and retry on next access
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	//--------------------------------------------------------------------
	/**
	 * Displays all the system properties
	 *
	 */
	//--------------------------------------------------------------------
	
	public static void  showProps() {
	
		// The enumeration includes the default entries, so every system property is listed too. If
		// the file is not loaded yet, this list comes from the system properties alone, and the
		// getProperty() calls in the loop trigger the load.
		Enumeration<?> propNames = configProps.propertyNames();
	
		// Logged at error level so the listing still appears when lower levels are filtered out.
		_logger.error("Using the following configuration properties:");
	
		while (propNames.hasMoreElements()) {
	
			String  key = (String) propNames.nextElement();
	
			String value = getProperty(key);
			if (key.toLowerCase().indexOf("password") != -1) {
				value = "********";
			}
			_logger.error(key + "=" + value);
	
		}
	
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns true if concurrent requests are allowed (WHDconcurrentRequests=true, the default)
	 * @return true if concurrent requests are allowed, else false.
	 */
	//--------------------------------------------------------------------
	
	public static boolean isConcurrentRequestsAllowed() {
		// Defaults to true only when the key is absent. Any present value other than true, yes or
		// 1 disables concurrent requests.
		return getBooleanProperty(CONCURRENT_REQUESTS,true);
	}
	
	/**
	 * Cached value of the finger port.
	 */
	
	private static Number _fingerPort = null;
	
	//--------------------------------------------------------------------
	/**
	 * Returns the port Help Desk should use for the finger server.
	 * Returns -1 if the finger server is disabled (WHDFingerPort=-1)
	 * @return port to use for finger service
	 */
	//--------------------------------------------------------------------
	
	public static int fingerPort() {
	
		// Cached on the first call: later changes to WHDFingerPort have no effect for the life of
		// the process.
		if (_fingerPort==null) {
	
			// Default to port 79
			int port = 79;
	
			String portStr = getProperty(FINGER_PORT);
	
			if (portStr != null) {
				try {
					// Only -1 has a special meaning. Other values are used without any range
					// check.
					port = Integer.parseInt(portStr);
	
					if (port==-1) {
						_logger.info("-1 specified for finger port. Finger server disabled.");
					} else {
						_logger.info("Using port " + port + " for finger server.");
					}
	
				} catch (NumberFormatException ignored) {
					// Unparseable text leaves the port at 79.
					_logger.error("Invalid finger port specified for " + FINGER_PORT + ". Will attempt to use 79.");
				}
			}
	
			_fingerPort = new Integer(port);
		}
	
		return _fingerPort.intValue();
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns the number of database connections we should allocate.
	 * This value is defined by the WHDconnections property.
	 *
	 * @return connection count, or -1 if number could not be determined
	 * from the configuration.
	 */
	//--------------------------------------------------------------------
	
	public static int dbConnectionCount() {
	
		int count = -1;
	
		String countStr = getProperty(DB_CONNECTIONS);
	
		if (countStr != null) {
			try {
				// The result is not cached, and unparseable text leaves -1, the same as a missing
				// key.
				count = Integer.parseInt(countStr);
			} catch (NumberFormatException e) {
				_logger.error("Could not parse DB connection count from '" + countStr + "': " + e);
			}
		}
	
		return count;
	}
	
	
	//--------------------------------------------------------------------
	/**
	 * Returns true if the application should run in test mode.
	 */
	//--------------------------------------------------------------------
	
	public static boolean isTestMode() {
	   return getBooleanProperty(AppProperties.TEST_MODE_PROPERTY);
	}
	
	//--------------------------------------------------------------------
	/**
	 * Returns true if the application should run in sql debug mode.
	 */
	//--------------------------------------------------------------------
	
	public static boolean isSqlDebugMode() {
	   return getBooleanProperty(AppProperties.SQL_DEBUG_PROPERTY);
	}
	
	//--------------------------------------------------------------------
	/**
	 * @return The path to help messages file
	 */
	//--------------------------------------------------------------------
	
	public static String helpMessagesFilePath() {
	
		// Outside test mode this method always throws.
		if (isTestMode()) {
	
			String helpMessagesFile = WOApplication.application().path();
	
			// Appended to the application path after a separator.
			helpMessagesFile += File.separator + "Resources/labels/" + LocalizationUtils.HELP_MESSAGES_FILE_NAME + ".properties";
	
			_logger.info("Using Help Messages File '" + helpMessagesFile + "'");
	
			return helpMessagesFile;
		}
	
		throw new RuntimeException("Could not find help messages properties file");
	}


	/**
	 * Number of assets that can be robotically checked in as maximum
	 */
	public static final Integer MAX_POSSIBLE_BATCH_SIZE = new Integer(1000);

	/**
	* Demo maximum batch size number.
	*/
	public static final Integer DEMO_MAX_BATCH_SIZE = new Integer(100);

	/**
	 * Hosted maximum batch size number.
	 */
	public static final Integer HOSTED_MAX_BATCH_SIZE = new Integer(250);

	/** Stores the maximum allowable batch size **/
	private static Integer _maxAllowableBatchSize = null;

	//--------------------------------------------------------------------
	/** 
	 * Returns the maximum allowable batch size. This is normally set to MAX_POSSIBLE_BATCH_SIZE. However
	 * when instances are in demo mode the lower DEMO_MAX_BATCH_SIZE is used.
	 * Also, when instances are in hosted mode, a lower limit may be enforced (HOSTED_MAX_BATCH_SIZE).
	 * @return The maximum allowable batch size
	 */
	//--------------------------------------------------------------------
	
	public static Integer maxAllowableBatchSize() {
	
		// Cached on the first call. Demo mode is checked before hosted mode, so an instance that
		// is both gets 100, not 250.
		if (_maxAllowableBatchSize == null) {
	
			if (isDemo()) {
				_maxAllowableBatchSize = DEMO_MAX_BATCH_SIZE;
			} else if (isHosted()) {
				_maxAllowableBatchSize = HOSTED_MAX_BATCH_SIZE;			
			} else {
				_maxAllowableBatchSize = MAX_POSSIBLE_BATCH_SIZE;
			}
		}
	
		return _maxAllowableBatchSize;
	}
	
	
	//--------------------------------------------------------------------
	/**
	 * @return true if the user wants to ignore direct client
	 * session authentication.
	 */
	//--------------------------------------------------------------------
	
	public static boolean ignoreClientPassword() {
		return getBooleanProperty(IGNORE_CLIENT_PASSWORD);
	}

	//--------------------------------------------------------------------
	/**
	 * @return true if FrontBase optimistic locking should be used
	 */
	//--------------------------------------------------------------------
	
	public static boolean frontbaseOptimisticLocking()
	{
	    return getBooleanProperty(FRONTBASE_OPTIMISTIC_LOCKING);
	}

	public static URL[] urlsToSearchForLabels()
	{
	    File labelsDir = null;

	    if (ERXApplication.isDevelopmentModeSafe()) {
	      // Relative to the working directory in development mode.
	      labelsDir = new File("Resources");
	    }
	    else {
            // WHDLabelsFolder is optional. Without it, labels are searched in the application's
            // parent folder.
            String property = 
            	getProperty(LABELS_FOLDER,WOApplication.application().path() + File.separator + ".." + File.separator);
	    	labelsDir = new File(property);
	    }

	    try {
	      labelsDir = new File(labelsDir.getCanonicalPath());
	    }
	    catch (IOException e) {
	      // On failure the path is kept as given and used without canonicalisation.
	      _logger.warn("INTERNAL ERROR: Could not get canonical path from " + labelsDir);
	    }

	    try {
	      URL[] urls;
	      if (isStandardDeployment()) {
	        // In the standard layout the conf folder comes first, followed by the labels folder.
	        urls = new URL[2];
	        urls[0] = standardDeploymentConfFolder().toURI().toURL();
	        urls[1] = labelsDir.toURI().toURL();
	      }
	      else
	        urls = new URL[] { 
	          labelsDir.toURI().toURL() };

	      return urls;
	    }
	    catch (IOException e) {
	      _logger.error(e, e);
	      // A failure to build either URL is rethrown unchecked, so callers need not declare
	      // IOException.
	      throw new RuntimeException("ERROR: Unable to get file URLs for labels folders: " + e, e);
	    }
	  }

	public static File exchangeKeystoreFile() {

		String keystorePathOverride = getProperty(AppProperties.EXCHANGE_KEYSTORE_PATH);

		File keystorePath;

		if (!MDSUtils.isEmptyOrNullString(keystorePathOverride)) {
			// The override names a folder, not a file. For example, WHDExchangeKeystorePath=/keys
			// gives "/keys/exchange_keystore".
			keystorePath = new File(keystorePathOverride);
		} else {

			try {
				keystorePath = AppProperties.whdConfFolder();
			} catch (IOException e) {
				// Rethrown unchecked because this method declares no IOException.
				throw new RuntimeException("Unable to find helpdesk conf folder - cannot retrieve the Exchange keystore file.",e);
			}
		}

		File exchangeKeystoreFile = new File(keystorePath, AppProperties.EXCHANGE_KEYSTORE_FILE_NAME);

		return exchangeKeystoreFile;
	}

       //--------------------------------------------------------------------
        /**
         * Returns true if session heartbeat has been disabled.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static boolean isSessionHeartbeatDisabled() {
            return getBooleanProperty(DISABLE_SESSION_HEARTBEAT, false);
        }

        //--------------------------------------------------------------------
        /**
         * The maximum number of seconds since the last heartbeat request
         * before displaying a Session Timed Out message.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static int heartbeatTimeoutSeconds() {
            return getIntProperty(HEARTBEAT_TIMEOUT_SECONDS, 120);
        }

        //--------------------------------------------------------------------
        /**
         * The number of seconds between client heartbeat requests.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static int secondsBetweenHeartbeat() {
            return getIntProperty(SECONDS_BETWEEN_HEARTBEAT, 55);
        }

        //--------------------------------------------------------------------
        /**
         * The number of heartbeat requests since the last heartbeat
         * before displaying a Session Timed Out message.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static int heartbeatWarningCount() {
            int heartbeatWarningCount = getIntProperty(HEARTBEAT_WARNING_COUNT, 30);

            // The warning count never exceeds maxHeartbeatCount(). For example, with the default
            // 30 and WHDMaxHeartbeatCount=20, this returns 20.
            if (heartbeatWarningCount > maxHeartbeatCount()) {
                heartbeatWarningCount = maxHeartbeatCount();
            }

            return heartbeatWarningCount;
        }

        //--------------------------------------------------------------------
        /**
         * A safety measure to prevent an infinite number of heartbeat
         * requests; prevents browsers from cycling for eternity.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static int maxHeartbeatCount() {
            return getIntProperty(MAX_HEARTBEAT_COUNT, 10000);
        }

        //--------------------------------------------------------------------
        /**
         * Returns true if this WHD instance has been configured
         * as the support application.
         * 
         * @return
         */
        //--------------------------------------------------------------------

        public static boolean isSupportApp() {
            return getBooleanProperty(SUPPORT_APP_PROPERTY, false);
        }

}
