/*
 * Holds a fixed list of JDBC connection descriptors, one per supported database kind, and tracks
 * one active descriptor chosen by the subprotocol the configuration provider reports. Two static
 * factories build the list in a set order. The private constructor matches the provider's
 * subprotocol against it and hands the match to the provider to initialize. Each nested subclass
 * supplies defaults, a default port and a URL format. The abstract base turns these into
 * connection dictionaries, derives the driver class through the adaptor's plug-in, and tests
 * connectivity by briefly opening a real connection. Edits to the active descriptor reach the
 * provider only through saveChangesToConfigurationProvider.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCPlugIn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Unchecked warnings come from building typed NSArrays out of raw arrays in the two factories.
 */
@SuppressWarnings("unchecked")
public class MDSDatabaseConnectionDescriptors {

    /**
     * Static and shared with every nested descriptor class, which log connection checks and errors
     * through it.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSDatabaseConnectionDescriptors.class);

    private MDSDatabaseConnectionDescriptorConfigurationProvider configurationProvider;
    /**
     * Set once by the constructor and never replaced, so list order stays fixed and index 0 is
     * always the fallback descriptor.
     */
    private NSArray<MDSDatabaseConnectionDescriptor> descriptors = null;
    /**
     * Package-private; it stays null if the constructor's lookup failed before assignment, and
     * activeDescriptor() then retries the lookup.
     */
    MDSDatabaseConnectionDescriptor activeDescriptor = null;

    /**
     * Builds an instance of MDSDatabaseConnectionDescriptors in which
     * Microsoft SQL Server is only offered with the 2005+ descriptor.
     */
    public static MDSDatabaseConnectionDescriptors descriptorsWithLatestMicrosoftDriverOnly(
            MDSDatabaseConnectionDescriptorConfigurationProvider configurationProvider,
            boolean allowEmbeddedDatabase) {
        // FrontBase comes first here, so any unmatched subprotocol falls back to it. This list has
        // no descriptor with subprotocol "microsoft2000", so that value also falls back, while
        // "microsoft" matches the 2005 descriptor, which is shown under the shorter vendor name.
        return new MDSDatabaseConnectionDescriptors(
                configurationProvider,
                new NSArray(
                        new MDSDatabaseConnectionDescriptor[]{
                                new MDSFrontBaseDatabaseConnectionDescriptor(allowEmbeddedDatabase),
                                new MDSMicrosoft2005DatabaseConnectionDescriptor("Microsoft SQL Server"),
                                new MDSMySQLDatabaseConnectionDescriptor(),
                                new MDSOpenBaseDatabaseConnectionDescriptor(),
                                new MDSOracleDatabaseConnectionDescriptor(),
                                new MDSPostgreSQLDatabaseConnectionDescriptor(),
                                new MDSSybaseDatabaseConnectionDescriptor()
                        })
        );
    }

    /**
     * Builds an instance of MDSDatabaseConnectionDescriptors
     * with information for all currently supported RDBMS
     * types.
     *
     * @return MDSDatabaseConnectionDescriptors with information
     */
    public static MDSDatabaseConnectionDescriptors allDescriptors(
            MDSDatabaseConnectionDescriptorConfigurationProvider configurationProvider,
            boolean allowEmbeddedDatabase) {
        // Both SQL Server descriptors are present, "microsoft2000" and "microsoft", and FrontBase
        // is again first. No descriptor here has subprotocol "sybase", so that value falls back to
        // FrontBase.
        return new MDSDatabaseConnectionDescriptors(
                configurationProvider,
                new NSArray(
                        new MDSDatabaseConnectionDescriptor[]{
                                new MDSFrontBaseDatabaseConnectionDescriptor(allowEmbeddedDatabase),
                                new MDSMicrosoftDatabaseConnectionDescriptor(),
                                new MDSMicrosoft2005DatabaseConnectionDescriptor(),
                                new MDSMySQLDatabaseConnectionDescriptor(),
                                new MDSOpenBaseDatabaseConnectionDescriptor(),
                                new MDSOracleDatabaseConnectionDescriptor(),
                                new MDSPostgreSQLDatabaseConnectionDescriptor()
                        })
        );
    }

    private MDSDatabaseConnectionDescriptors(
            MDSDatabaseConnectionDescriptorConfigurationProvider configurationProvider,
            NSArray<MDSDatabaseConnectionDescriptor> descriptors) {
        this.configurationProvider = configurationProvider;
        this.descriptors = descriptors;
        try {
            // The lookup must run after descriptors is assigned, because the fallback reads the
            // list's first element.
            activeDescriptor = descriptorMatchingSubprotocol(this.configurationProvider.getSubprotocol(), descriptors);
            // If initialization throws, activeDescriptor is already set, so activeDescriptor()
            // will not retry and returns the descriptor as matched.
            this.configurationProvider.initializeDescriptor(activeDescriptor);
        } catch (IOException e) {
            // An IOException is logged rather than thrown, so construction still succeeds and the
            // factories never fail for configuration read errors.
            _logger.error(e, e);
        }
    }

    public NSArray<MDSDatabaseConnectionDescriptor> descriptors() {
        return descriptors;
    }

    /**
     * Replaces the active descriptor without passing it through the provider's
     * initializeDescriptor; the caller supplies a ready descriptor.
     */
    public void setActiveDescriptor(MDSDatabaseConnectionDescriptor descriptor) {
        activeDescriptor = descriptor;
    }

    public MDSDatabaseConnectionDescriptor activeDescriptor() {
        // Lazy retry covers the case where the constructor's subprotocol read threw before any
        // descriptor was assigned.
        if (activeDescriptor == null) {
            try {
                activeDescriptor = descriptorMatchingSubprotocol(configurationProvider.getSubprotocol(), descriptors);
                configurationProvider.initializeDescriptor(activeDescriptor);
            } catch (IOException e) {
                _logger.error(e, e);
            }
        }

        return activeDescriptor;
    }

    public void saveChangesToConfigurationProvider() throws IOException {
        // Hands the active descriptor field to the provider as it stands; it reads the field
        // directly, without the lazy lookup in activeDescriptor().
        configurationProvider.saveDescriptorSettings(activeDescriptor);
    }

    /**
     * Returns the first descriptor whose subprotocol equals the given one ignoring case, otherwise
     * the first descriptor in the list; subprotocol must be non-null because equalsIgnoreCase is
     * called on it.
     */
    private MDSDatabaseConnectionDescriptor descriptorMatchingSubprotocol(
            String subprotocol, NSArray<MDSDatabaseConnectionDescriptor> descriptors) {
        MDSDatabaseConnectionDescriptor matchingDescriptor = null;
        for (MDSDatabaseConnectionDescriptor aDescriptor : descriptors) {
            // Case-insensitive, so a configured "frontbase" matches the FrontBase descriptor's
            // "FrontBase", and "MySQL" matches "mysql".
            if (subprotocol.equalsIgnoreCase(aDescriptor.subprotocol)) {
                matchingDescriptor = aDescriptor;
                break;
            }
        }
        if (matchingDescriptor == null) {
            // If an unsupported subprotocol is present, fall back to the first descriptor
            String msg = "ERROR: Unsupported subprotocol '" + subprotocol + "' specified in config file; reverting to default.";
            _logger.error(msg);
            // The fallback logs an error but does not throw; with the factory lists this yields
            // the FrontBase descriptor.
            matchingDescriptor = descriptors.objectAtIndex(0);
        }

        return matchingDescriptor;
    }

    public static abstract class MDSDatabaseConnectionDescriptor implements NSKeyValueCoding.ErrorHandling {

        /**
         * Plug-in class name placed under the "plugin" key; the JDBC adaptor uses it to pick a
         * plug-in and, through that, a default driver.
         */
        public String plugin;
        public String vendor;
        public String subprotocol;
        public String host;
        /**
         * A value of 0 or less means "use defaultPort()", as setPort and validPort both apply.
         */
        public int port;
        public String sid;
        public String dbName;

        public String username;
        /**
         * Holds the encrypted form; read and write it through passwordDES and setPasswordDES to
         * get plain text in and out.
         */
        public String password;
        public abstract int defaultPort();
        public String passwordDES() {
            // Null becomes an empty string before decrypting, so callers always get a non-null
            // string.
            return MDSCryptString.decryptIfEncrypted(password == null ? "" : password);
        }
        public void setPasswordDES(String value) {
            // Stores the encrypted form of the value; passing null stores the encrypted empty
            // string.
            password = MDSCryptString.encryptIfUnencrypted(value == null ? "" : value);
        }

        /**
         * Turns assertConnection's exceptions into a boolean; any Throwable, Errors included, is
         * logged and yields false.
         */
        public boolean isValidDBConnection() {
            boolean isValid = false;
            try {
                assertConnection();
                isValid = true;
            } catch (Throwable t) {
                _logger.error("Exception while asserting connection: " + t, t);
            }

            return isValid;
        }
        public abstract String prototypeEntityName();

        /**
         * Together with requiresPort, requiresSID, requiresDBName and requiresIsEmbedded, these
         * are per-database defaults set by each subclass constructor.
         */
        public boolean isEmbedded;
        public boolean requiresPort;
        public boolean requiresSID;
        protected boolean requiresDBName;
        public boolean requiresIsEmbedded;

        public boolean supportsAndIsEmbedded() {
            // True only when the descriptor allows embedding and embedding is turned on; only
            // FrontBase can set requiresIsEmbedded.
            return requiresIsEmbedded && isEmbedded;
        }

        // Url stuff
        public void setPort(int aPort) {
            // Example: setPort(0) on the MySQL descriptor stores 3306, while on OpenBase, whose
            // default is 0, it stores 0.
            port = (aPort <= 0 ? defaultPort() : aPort);
        }

        public int validPort() {
            // Applies the same rule on read, since port can also be assigned directly or set to 0
            // by unableToSetNullForKey.
            return (port <= 0 ? defaultPort() : port);
        }

        // Descriptors supporting and impacted by custom URL
        public boolean supportsBackup() { return false; }
        /**
         * Only the Oracle descriptor overrides this to true; it is also the only class here that
         * reads isCustomUrl and customUrl.
         */
        public boolean supportsCustomUrl() { return false; }
        public boolean isCustomUrl;
        public String customUrl;

        public boolean requiresDBName() {
            return requiresDBName;
        }

        public String toString() {
            // Logging a descriptor therefore shows its connection URL.
            return url();
        }

        public String url() {
            // Every subclass shown overrides this with its own URL format.
            return "";
        }

        public String databaseDescription() {
            return vendor + " database '" + dbName + "' on host '" + host + "'";
        }

        public NSDictionary<String, Object> connectionDictionary() {
            // Same as passing no defaults: only the four connection keys are present.
            return connectionDictionary(null);
        }

        public NSDictionary<String, Object> connectionDictionary(NSDictionary<String, Object> defaults) {
            NSMutableDictionary<String, Object> connectDict = new NSMutableDictionary<String, Object>();
            if (defaults != null) {
                // Defaults go in first so the four keys set below always override any entries with
                // the same name.
                connectDict.addEntriesFromDictionary(defaults);
            }

            String username = (this.username == null ? "" : this.username);
            // The dictionary carries the decrypted password, not the stored encrypted form.
            String password = passwordDES();
            String url = url();
            String plugin = this.plugin;
            connectDict.setObjectForKey(username, "username");
            connectDict.setObjectForKey(password, "password");
            connectDict.setObjectForKey(url, "URL");
            connectDict.setObjectForKey(plugin, "plugin");

            return connectDict;
        }

        public String driverClassName() {
            // Only URL and plugin are needed for the adaptor to resolve its plug-in; credentials
            // are left out.
            NSMutableDictionary<String, Object> dict = new NSMutableDictionary<String, Object>();
            dict.setObjectForKey(url(), "URL");
            dict.setObjectForKey(plugin, "plugin");

            JDBCAdaptor jdbcAdaptor = new JDBCAdaptor("JDBC");
            jdbcAdaptor.setConnectionDictionary(dict);
            JDBCPlugIn plugIn = jdbcAdaptor.plugIn();

            // Asks the plug-in chosen from the "plugin" entry for its default driver class name.
            return plugIn.defaultDriverName();
        }

        /**
         * These three fields cache the last connection check: when it finished, the dictionary it
         * used, and the exception it ended with, if any.
         */
        private Date _lastAssertConnectionDate = null;
        private RuntimeException _lastAssertConnectionException = null;
        private NSDictionary<String, Object> _lastAssertConnectionDictionary = null;

        public void assertConnection() {
            NSMutableDictionary<String, Object> dict = new NSMutableDictionary<String, Object>();
            // Builds the same four keys as connectionDictionary, so equality against the cached
            // dictionary detects any change to credentials, URL or plug-in.
            dict.setObjectForKey(((username == null) ? "" : username), "username");
            dict.setObjectForKey(passwordDES(), "password");
            dict.setObjectForKey(url(), "URL");
            dict.setObjectForKey(plugin, "plugin");

            _logger.info("Asserting connection with " + url() + "...");

            /*
             * If the connection dictionary has not changed, and the old assert connection happened
             * in less than 5 seconds, we return immediately, unless the exception was not null
             * in which case we throw an exception and return.
             */
            if (_lastAssertConnectionDate != null && dict.equals(_lastAssertConnectionDictionary)) {
                long timeSinceLastAttempt = new Date().getTime() - _lastAssertConnectionDate.getTime();
                if (timeSinceLastAttempt < 5000) {
                    if (_lastAssertConnectionException != null) {
                        // Refresh the cached exception's stack trace before rethrowing it
                        try {
                            // Resets the cached exception's stack trace to this call, so the
                            // rethrow points at the current caller.
                            _lastAssertConnectionException.fillInStackTrace();
                        } catch (Throwable t) {
                            // Do nothing
                        }
                        throw _lastAssertConnectionException;
                    } else {
                        return;
                    }
                }
            }

            // The cache is updated before connecting, so a failure below is compared against these
            // settings on the next call.
            _lastAssertConnectionDictionary = dict.immutableClone();
            _lastAssertConnectionException = null;

            // DriverManager expects credentials under the JDBC property names "user" and
            // "password", not the dictionary's "username".
            final Properties props = new Properties();
            props.put("user", dict.objectForKey("username"));
            props.put("password", dict.objectForKey("password"));

            _logger.info("  url: " + url());
            String dbDriver = (String) dict.objectForKey("driver");
            // If no driver name is in the dictionary, it comes from the plug-in named under
            // "plugin", the same way driverClassName derives it.
            if (dbDriver == null || dbDriver.length() == 0) {
                JDBCAdaptor jdbcAdaptor = new JDBCAdaptor("JDBC");
                jdbcAdaptor.setConnectionDictionary(dict);
                JDBCPlugIn plugIn = jdbcAdaptor.plugIn();
                dbDriver = plugIn.defaultDriverName();
            }

            try {
                // Loading the class lets the driver register itself with DriverManager before
                // getConnection is called.
                Class.forName(dbDriver);
            } catch (final ClassNotFoundException e1) {
                // This failure happens before the cache date is stamped or an exception is
                // recorded.
                throw new RuntimeException(MDSUtils.beautifiedMessageForThrowable(e1), e1);
            }

            try {
                Keyboard.in.pause("About to assert connection dictionary...");

                // Gives the connection attempt 10000 milliseconds; a slower attempt ends as a
                // TimeExpiredException caught below.
                ThreadTimer tt = new ThreadTimer(10000, new ThreadTimer.Timeable() {
                    public void executeUntilTimeout() {
                        Connection connection = null;
                        try {
                            // Opens a real connection only to prove the settings work; it is
                            // closed in the finally block and never returned.
                            connection = DriverManager.getConnection(MDSDatabaseConnectionDescriptor.this.url(), props);
                        } catch (SQLException e2) {
                            // SQLException is checked, so it is wrapped to leave
                            // executeUntilTimeout through the RuntimeException branch below.
                            throw new RuntimeException(MDSUtils.beautifiedMessageForThrowable(e2), e2);
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.close();
                                } catch (Exception ex) {
                                    // A close failure is only logged, so a check whose connection
                                    // opened still counts as a success.
                                    _logger.error("Error while attempting to close database connection: " + ex, ex);
                                }
                            }
                        }
                    }
                });
                tt.execute();
            } catch (ThreadTimer.TimeExpiredException tee) {
                // The timeout is cached like other failures, so repeat checks within 5 seconds
                // fail at once without waiting again.
                RuntimeException timeoutException = new RuntimeException("Timed out while trying to connect to database.");
                _lastAssertConnectionException = timeoutException;
                throw timeoutException;
            } catch (RuntimeException e1) {
                _lastAssertConnectionException = e1;
                throw e1;
            } catch (Throwable t) {
                _logger.error("Error while asserting connection: " + t, t);
                // Checked or other non-runtime throwables are wrapped so the cache and the
                // method's callers only deal with RuntimeException.
                RuntimeException wrappedException = new RuntimeException(t.toString(), t);
                _lastAssertConnectionException = wrappedException;
                throw wrappedException;
            } finally {
                // Stamped on success and on every caught failure, so both outcomes are cached for
                // the 5-second window.
                _lastAssertConnectionDate = new Date();
            }
        }

	    /* Key/value coding enhancements */
        public void unableToSetNullForKey(String key) {
            // Lets key-value coding clear the port with null; 0 then means the default port
            // through validPort.
            if (key.equals("port")) {
                port = 0;
            } else {
                // Any other primitive key refuses null rather than guessing a value.
                throw new IllegalArgumentException(
                        "Unable to assign null to key '" + key + "' " +
                                "in object of class '" + this.getClass().getName() + "'");
            }
        }

	    /* Required method for implementing NSKeyValueCoding.ErrorHandling */

        public Object handleQueryWithUnboundKey(String key) {
            // Any key-value lookup or assignment for a key with no matching field or method ends
            // in this exception.
            throw new RuntimeException("INTERNAL ERROR: method not implemented.");
        }

        public void handleTakeValueForUnboundKey(Object object, String key) {
            throw new RuntimeException("INTERNAL ERROR: method not implemented.");
        }
    }

    public static class MDSOracleDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSOracleDatabaseConnectionDescriptor() {
            // The plug-in class name comes before the descriptor's URL and is what driver lookup
            // relies on.
            plugin = "com.bravelin.util.MDSOraclePlugIn";
            vendor = "Oracle";
            subprotocol = "oracle";
            host = "127.0.0.1";
            port = 1521;
            sid = "ORACLEDB";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            isCustomUrl = false;
            requiresIsEmbedded = false;
            requiresPort = true;
            // Unlike the other descriptors, this one needs a SID and not a database name; the SID
            // goes into the URL's last segment.
            requiresSID = true;
            requiresDBName = false;
        }

        public String prototypeEntityName() {
            return "EOJDBCOraclePrototypes";
        }

        public boolean supportsCustomUrl() {
            return true;
        }

        public int defaultPort() {
            return 1521;
        }

        public String databaseDescription() {
            // With a custom URL, host and SID may not describe the target, so only the vendor and
            // "database" are shown.
            return vendor + (isCustomUrl ? " database" : " SID '" + sid + "' on host '" + host + "'");
        }

        public String customUrl() {
            // An empty or null custom URL falls back to the URL built from the host, port and SID
            // fields.
            return (MDSUtils.isEmptyOrNullString(customUrl) ? _urlFromParameters() : customUrl);
        }

        public void setCustomUrl(String value) {
            customUrl = value;
        }

        private String _urlFromParameters() {
            return "jdbc:oracle:thin:@" + host + ":" + validPort() + ":" + sid;
        }

        public String url() {
            // isCustomUrl chooses the source; customUrl alone has no effect while the flag is
            // false.
            if (isCustomUrl) {
                return customUrl();
            }
            return _urlFromParameters();
        }
    }

    public static class MDSMicrosoftDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSMicrosoftDatabaseConnectionDescriptor() {
            plugin = "com.bravelin.util.MDSMicrosoftPlugIn";
            vendor = "Microsoft SQL Server 2000";
            subprotocol = "microsoft2000";
            host = "127.0.0.1";
            port = 1433;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            requiresIsEmbedded = false;
            requiresPort = true;
            requiresSID = false;
            requiresDBName = true;
        }

        public String prototypeEntityName() {
            return "EOJDBCSQLServer2000Prototypes";
        }

        public int defaultPort() {
            return 1433;
        }

        public String url() {
            return "jdbc:sqlserver://" + host + ":" + validPort() + ";Databasename=" + dbName + ";SelectMethod=direct;logging=true";
        }
    }

    public static class MDSMicrosoft2005DatabaseConnectionDescriptor
            extends
            MDSMicrosoftDatabaseConnectionDescriptor {

        public MDSMicrosoft2005DatabaseConnectionDescriptor() {
            // The no-argument form supplies the vendor name used by allDescriptors; the
            // latest-driver factory passes its own name instead.
            this("Microsoft SQL Server 2005+");
        }

        public MDSMicrosoft2005DatabaseConnectionDescriptor(String vendorName) {
            // The parent constructor runs first and sets host, port, database name, credentials
            // and flags; only the plug-in, vendor and subprotocol are replaced here.
            plugin = "com.bravelin.util.MDSMicrosoft2005PlugIn";
            vendor = vendorName;
            // "microsoft" is the subprotocol a configuration must name to select this descriptor;
            // "microsoft2000" selects the parent class.
            subprotocol = "microsoft";
        }

        public String prototypeEntityName() {
            return "EOJDBCSQLServer2005Prototypes";
        }

        public String url() {
            // Builds the same URL as the parent; the two descriptors differ in plug-in,
            // subprotocol and prototype entity.
            return "jdbc:sqlserver://" + host + ":" + validPort() + ";Databasename=" + dbName + ";SelectMethod=direct;logging=true";
        }
    }

    public static class MDSMySQLDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSMySQLDatabaseConnectionDescriptor() {
            plugin = "com.bravelin.util.MDSMySQLPlugIn";
            vendor = "MySQL";
            subprotocol = "mysql";
            host = "127.0.0.1";
            port = 3306;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            requiresIsEmbedded = false;
            requiresPort = true;
            requiresSID = false;
            requiresDBName = true;
        }

        public String prototypeEntityName() {
            return "EOJDBCMySQLPrototypes";
        }

        public int defaultPort() {
            return 3306;
        }

        public String url() {
            return "jdbc:mysql://" + host + ":" + validPort() + "/" + dbName;
        }
    }

    public static class MDSPostgreSQLDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSPostgreSQLDatabaseConnectionDescriptor() {
            plugin = "com.bravelin.util.MDSPostgreSQLPlugIn";
            vendor = "PostgreSQL";
            subprotocol = "postgresql";
            host = "127.0.0.1";
            port = 5432;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            requiresIsEmbedded = false;
            requiresPort = true;
            requiresSID = false;
            requiresDBName = true;
        }

        public String prototypeEntityName() {
            return "EOJDBCPostgreSQLPrototypes";
        }

        public int defaultPort() {
            return 5432;
        }

        public String url() {
            return "jdbc:postgresql://" + host + ":" + validPort() + "/" + dbName;
        }
    }

    public static class MDSOpenBaseDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSOpenBaseDatabaseConnectionDescriptor() {
            plugin = "com.bravelin.util.MDSOpenBasePlugIn";
            vendor = "OpenBase";
            subprotocol = "openbase";
            host = "127.0.0.1";
            port = 0;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            requiresIsEmbedded = false;
            // The URL carries no port, so port and defaultPort are both 0 and never used.
            requiresPort = false;
            requiresSID = false;
            requiresDBName = true;
        }

        public String prototypeEntityName() {
            return "EOJDBCOpenBasePrototypes";
        }

        public int defaultPort() {
            return 0;
        }

        public String url() {
            return "jdbc:openbase://" + host + "/" + dbName;
        }
    }

    public static class MDSFrontBaseDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSFrontBaseDatabaseConnectionDescriptor(boolean allowEmbedded) {
            plugin = "com.bravelin.util.MDSFrontBasePlugIn";
            vendor = "FrontBase";
            // Mixed case matters only for display; lookup compares subprotocols ignoring case.
            subprotocol = "FrontBase";

            host = "127.0.0.1";
            port = 0;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = allowEmbedded;
            // When embedding is not allowed, requiresIsEmbedded is false, so supportsAndIsEmbedded
            // stays false even if isEmbedded is later set.
            requiresIsEmbedded = allowEmbedded;
            requiresPort = false;
            requiresSID = false;
            requiresDBName = true;
        }

        public String prototypeEntityName() {
            return "EOJDBCFrontBasePrototypes";
        }

        public int defaultPort() {
            return 0;
        }

        public boolean supportsBackup() {
            // Backup is offered only while the descriptor is in embedded mode.
            return isEmbedded;
        }

        public boolean requiresDBName() {
            // Overrides the requiresDBName field: embedded mode needs no database name because the
            // URL uses a fixed port instead.
            return !isEmbedded;
        }

        public String databaseDescription() {
            String str;

            if (isEmbedded) {
                str = vendor + " embedded database";
            } else {
                str = super.databaseDescription();
            }

            return str;
        }

        public String url() {
            return "jdbc:FrontBase://" + host
                    + (isEmbedded ? ":20292" : "/" + dbName) + "/tz=UTC"
                    + (AppProperties.frontbaseOptimisticLocking() ? "/isolation=read_committed/locking=optimistic" : "");
        }
    }

    /**
     * NOTE: This class' prototype entity name is empty,
     * and the driverClassName method is overridden to return
     * a fixed Sybase driver class.
     */
    public static class MDSSybaseDatabaseConnectionDescriptor
            extends
            MDSDatabaseConnectionDescriptor {

        public MDSSybaseDatabaseConnectionDescriptor() {
            // Unlike the other descriptors, the plug-in class here comes from the adaptor
            // library's own package.
            plugin = "com.brimemex.jdbcadaptor.SybasePlugIn";
            vendor = "Sybase";
            subprotocol = "sybase";
            host = "127.0.0.1";
            port = 2638;
            sid = "";
            dbName = "whd";
            username = "whd";
            password = MDSCryptString.encryptIfUnencrypted("whd");
            isEmbedded = false;
            requiresIsEmbedded = false;
            requiresPort = true;
            requiresSID = false;
            requiresDBName = true;
        }

        public String driverClassName() {
            // Returns a fixed class name instead of asking the adaptor's plug-in, as the base
            // class does.
            return "com.sybase.jdbc3.jdbc.SybDriver";
        }

        public String prototypeEntityName() {
            return "";
        }

        public int defaultPort() {
            return 2638;
        }

        public String url() {
            return "jdbc:sybase:Tds:" + host + ":" + validPort() + "/" + dbName;
        }
    }
}
