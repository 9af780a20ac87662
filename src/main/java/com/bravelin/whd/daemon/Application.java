/*
 * Starts and configures the daemon process: the constructor reads properties, sets SQL debug
 * logging, loads report and discovery plugins and sets up PDF fonts, then schedules the background
 * daemons on java.util.Timer threads. Most daemons share one timer thread, where a combined task
 * runs up to nine of them in turn each interval. The email daemon and the activity monitor each
 * get their own timer. interval() derives the shared period from hosting mode and a system
 * property, with a minimum. Request dispatch tags log output with the request's application number
 * and session, and the formatter getters build each formatter on first use and then reuse it.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.BBCodeFOFormatter;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUpperCaseFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSNotification;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation._NSUtilities;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Daemon application that schedules the background daemons at startup. Most daemons share one
 * object store coordinator, whose lock lets at most one of them work at a time.
 */
public class Application extends MDSApplication {
    /**
     * Static so that the static helpers can log. The constructor replaces it with the root logger,
     * so later log calls from static methods also go through the root logger.
     */
    private static Logger _logger = LoggerUtils.getLogger(Application.class);

    /**
     * Lower bound that interval() enforces, so a tiny or negative -DWHDDaemonInterval still yields
     * at least one minute.
     */
    public static int MIN_DAEMON_INTERVAL = 60; // in seconds
    public static int DEFAULT_DAEMON_INTERVAL = 300; // in seconds, i.e. 300 = five minutes
    public static int DEFAULT_HOSTED_DAEMON_INTERVAL = 600; // in seconds
    
    boolean hasLoadedLdap = false;
    public boolean isHosted;

    /**
     * Set only by main(), before the application is built, and passed to ActivityMonitor. If the
     * application starts another way, it stays false.
     */
    private static boolean _isRunningInMonitor = false;
    private static boolean _sqlDebug = false;

    public static void main(String argv[]) {
        _isRunningInMonitor = true;
        MDSApplication.main(argv, Application.class);
    }

    protected Class _sessionClass() { return Session.class; }
    
    /**
     * Pushes "<application number> (<session id>)" onto log4j's nested diagnostic context so every
     * log line written while handling the request carries it. It is popped once the response is
     * built, so the context does not build up on the worker thread.
     */
    public WOResponse dispatchRequest(WORequest aRequest) {
        LoggerUtils.initNdcIfNecessary();
        NDC.push(aRequest.applicationNumber() + " (" + aRequest.sessionID() + ")");
        WOResponse aResponse = super.dispatchRequest(aRequest);
        NDC.pop();
        return aResponse;
    }
    
    
    public WOComponent pageWithName(String pageName, WOContext context) {
        // A null page name falls back to the daemon's main page, so a request without a page still
        // gets a component.
        if(pageName == null) { pageName = "com.bravelin.whd.daemon.DaemonMain"; }
        return super.pageWithName(pageName, context);
    }

    public Application() {
        _logger = rootLogger();
        _logger.info("Welcome to " + name() + "!");

        Class mainClass = _NSUtilities.classWithName("Main");
        _logger.error("mainClass is of type " + mainClass.getName());
        
        LocalizationUtils.defaultTranslationDictionary();
        if(AppProperties.isTestMode()) { _logger.warn("RUNNING IN TEST MODE!"); }

        setSqlDebug(AppProperties.isSqlDebugMode());

        isHosted = AppProperties.getBooleanProperty("WHDhosted");
        if(isHosted) { _logger.info("Running hosted application"); }

        // interval() is read here only for the log message. startTimers() reads it again when
        // scheduling.
        _logger.info("Daemons will fire every " + interval() + " seconds. (Set using -D" + "WHDDaemonInterval" + "=<seconds>)");

        // Plugins and PDF fonts are set up before startTimers(), which runs last, so configuration
        // is finished before any timer is created.
        _loadPlugins();


        _logger.info("Using PDF fonts folder " + AppProperties.fontsFolder() + "...");
        FOComponent.initializeFop(AppProperties.fontsFolder());
        
        startTimers();
    }


    /**
     * Stores the flag and switches NSLog debug output for fixed logging-group masks. Turning it on
     * allows one combined mask, and turning it off refuses three masks one at a time.
     */
    public void setSqlDebug(boolean debug) {
        _sqlDebug = debug;

        if(debug) {
            NSLog.allowDebugLoggingForGroups(229378L);
        }
        else {
            NSLog.refuseDebugLoggingForGroups(32768L);
            NSLog.refuseDebugLoggingForGroups(131072L);
            NSLog.refuseDebugLoggingForGroups(65536L);
        }
    }


    private void _loadPlugins() {
        try {
            // -DWHDReportPlugInDir and -DWHDDiscoveryPlugInDir override the folders next to the
            // application path. Each folder has its own try, so a report plugin failure does not
            // skip discovery plugins. The error is only logged and startup goes on.
            ReportRegistry.getDefaultInstance().loadPlugins(new File(System.getProperty("WHDReportPlugInDir", WOApplication.application().path() + "/../ReportPlugIns")));
        }
        catch(Exception e) { _logger.error("ERROR while attempting to load plugins: " + e, e); }
        try {
            DiscoveryRegistry.getDefaultInstance().loadPlugins(new File(System.getProperty("WHDDiscoveryPlugInDir", WOApplication.application().path() + "/../DiscoveryPlugIns")));
        }
        catch(Exception e) { _logger.error("ERROR while attempting to load plugins: " + e, e); }
    }
    

    /**
     * Prints a marker line and the current stack trace to the standard streams. It changes no
     * logging configuration itself.
     */
    public void erxLogConfigurationDidChange(NSNotification notification) {
        System.out.println("erxLogConfigurationDidChange");
        new Exception("STACK TRACE").printStackTrace();
    }

    
    public void applicationDidFinishLaunching(NSNotification notification) {
        _logger.info("Application.applicationDidFinishLaunching()...");
    }
    

    public static void listPackages() {
        _logger.info(packagesListString());
        
    }


    /**
     * Builds one numbered line per package the JVM knows at call time, for example "1: java.lang:
     * Java Runtime Environment(...)". Manifest fields that are absent appear as "null" through
     * string concatenation.
     */
    public static String packagesListString() {
        Package allPackages[] = Package.getPackages();
        String msg = "Loaded Packages: \n";
        for(int i = 0; i < allPackages.length; i++) {
            msg += (i+1) + ": " + allPackages[i].getName() + ": " + 
            allPackages[i].getImplementationTitle() +  "(" +
            allPackages[i].getImplementationVendor() +  ")" + ", version: " +
            allPackages[i].getImplementationVersion() +  " [" +
            "spec: " + allPackages[i].getSpecificationTitle() +  ": " +
            allPackages[i].getSpecificationVendor() +  " " +
            allPackages[i].getSpecificationVersion() + "]" +
            "\n";
        }
        return msg;
    }


    public void startTimers() {
        
        boolean testing = false;

        // Daemon timer threads do not keep the JVM alive. A java.util.Timer runs all its tasks on
        // one thread, so a slow task on this timer delays every other task scheduled on it.
        Timer timer = new Timer(true);
        
        final WHDEmailTicketDaemon emailDaemon = new WHDEmailTicketDaemon();
        Timer emailTimer = new Timer(true);
        // First run after 30 seconds, then every WHDEmailTicketDaemon.interval() seconds, on its
        // own thread so email polling is not held up by the shared timer.
        emailTimer.schedule(emailDaemon, 30*1000, (WHDEmailTicketDaemon.interval() * 1000));
        
        final ActivityMonitor activityMonitor = new ActivityMonitor(_isRunningInMonitor);
        Timer activityTimer = new Timer(true);
        // The activity monitor uses the email daemon's interval, not its own.
        activityTimer.schedule(activityMonitor, 30*1000, (WHDEmailTicketDaemon.interval() * 1000));        

        // The finger server is started only when not hosted and a finger port is configured (-1
        // means none). It receives both daemons created above.
        if(!AppProperties.isHosted() && AppProperties.fingerPort() != -1) {
            new FingerServer(emailDaemon, activityMonitor);
        }

        final TaskDaemon taskDaemon = new TaskDaemon();
        final WHDLdapSyncDaemon ldapDaemon = new WHDLdapSyncDaemon();
        final AlertDaemon alertDaemon = new AlertDaemon();
        final BackupDaemon backupDaemon = new BackupDaemon();
        final TicketCloserDaemon ticketCloserDaemon = new TicketCloserDaemon();
        final ClientReminderDaemon clientReminderDaemon = new ClientReminderDaemon();
        final ServiceExpirationDaemon serviceExpirationDaemon = new ServiceExpirationDaemon();
        final ReportScheduleDaemon reportScheduleDaemon = new ReportScheduleDaemon();
        final AssetDiscoveryDaemon assetDiscoveryDaemon = new AssetDiscoveryDaemon();
        
        
        // With the default 300-second interval, the combined task first fires at 150000 ms and
        // then every 300000 ms. When hosted, the default is 600, so the first run is at 300000 ms.
        // The daemons inside run one after another, so each one starts only after the previous one
        // returns.
        _logger.info("Setting timer interval to " + interval() + " seconds...");

        // first run after half an interval, then once every interval
        timer.schedule(new TimerTask() {
            public void run() {
                // Timer threads do not go through dispatchRequest, so the diagnostic context is
                // initialized here.
                LoggerUtils.initNdcIfNecessary();
                taskDaemon.run();
                ldapDaemon.run();
                alertDaemon.run();
                backupDaemon.run();
                ticketCloserDaemon.run();
                clientReminderDaemon.run();
                serviceExpirationDaemon.run();
                reportScheduleDaemon.run();
                if(!AppProperties.isHosted()) { assetDiscoveryDaemon.run(); } // not run when hosted
                // Asks the JVM to collect first, so the memory line logged next reflects memory
                // still in use after the cycle rather than uncollected garbage.
                System.gc();
                _logger.info(memFreeString());
            }
        }, (interval() * 1000 / 2), (interval() * 1000));

        final WHDCleanupDaemon cleanupDaemon = new WHDCleanupDaemon();
        // Each separately scheduled daemon waits one full interval of its own before its first
        // run, unlike the combined task, which starts at half the shared interval.
        timer.schedule(cleanupDaemon, WHDCleanupDaemon.interval() * 1000, WHDCleanupDaemon.interval() * 1000);

        final MessageCloserDaemon messageCloserDaemon = new MessageCloserDaemon();
        timer.schedule(messageCloserDaemon, MessageCloserDaemon.interval() * 1000, MessageCloserDaemon.interval() * 1000);

        final SupportExpirationDaemon supportExpDaemon = new SupportExpirationDaemon();
        timer.schedule(supportExpDaemon, SupportExpirationDaemon.interval() * 1000, SupportExpirationDaemon.interval() * 1000);

        final AssetAlertDaemon assetAlertDaemon = new AssetAlertDaemon();
        timer.schedule(assetAlertDaemon, AssetAlertDaemon.interval() * 1000, AssetAlertDaemon.interval() * 1000);

        final ApprovalReminderDaemon approvalReminderDaemon = new ApprovalReminderDaemon();
        timer.schedule(approvalReminderDaemon, ApprovalReminderDaemon.interval() * 1000, ApprovalReminderDaemon.interval() * 1000);

        final SurveyReminderDaemon surveyReminderDaemon = new SurveyReminderDaemon();
        timer.schedule(surveyReminderDaemon, SurveyReminderDaemon.interval() * 1000, SurveyReminderDaemon.interval() * 1000);

        final InventoryDaemon inventoryDaemon = new InventoryDaemon();
        timer.schedule(inventoryDaemon, InventoryDaemon.interval() * 1000, InventoryDaemon.interval() * 1000);

        final FeedDaemon feedDaemon = new FeedDaemon();
        timer.schedule(feedDaemon, FeedDaemon.interval() * 1000, FeedDaemon.interval() * 1000);
        
    }

    /**
     * Starts from 600 when hosted or 300 otherwise, then lets WHDDaemonInterval override it. For
     * example "30" becomes 60 after the minimum check, and "900" is kept. A value that is not an
     * integer makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public static int interval() { 
        int interval = AppProperties.isHosted() ? DEFAULT_HOSTED_DAEMON_INTERVAL : DEFAULT_DAEMON_INTERVAL;

        String intervalStr = AppProperties.getProperty("WHDDaemonInterval");
        if(intervalStr != null) {
            interval = Integer.parseInt(intervalStr);
        }
        
        if(interval < MIN_DAEMON_INTERVAL) {
            interval = MIN_DAEMON_INTERVAL;
        }
        
        return interval; 
    }
    
    public static String memFreeString() {
        NSNumberFormatter formatter = new NSNumberFormatter("#,##0.00000");
        
        final Runtime rt = Runtime.getRuntime();
        // Divides by 1,000,000, so the figures are decimal megabytes, not 1,048,576-byte units.
        float freeMem = rt.freeMemory() / 1000000F;
        float totalMem = rt.totalMemory() / 1000000F;
        float usedMem = totalMem - freeMem;
        String usedMemStr = formatter.stringForObjectValue(new Float(usedMem));
        String totalMemStr = formatter.stringForObjectValue(new Float(totalMem));
        // The percentage is truncated, not rounded. For example, 150,000,000 bytes used of
        // 200,000,000 total gives "150.00000 MB used, 200.00000MB total (75%)".
        String percentUsedStr = String.valueOf((int)((usedMem / totalMem) * 100));

        return "\t" + usedMemStr + "\tMB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
    }
    

    public boolean isHosted() { return isHosted; }
    public boolean isTestMode() { return AppProperties.isTestMode(); }

    
    public final int DEFAULT_MAX_HOSTED_CLIENTS = 10000;
    /**
     * Returns 10000 unless WHDmax_clients parses as an integer. An unparsable value falls back to
     * 10000 instead of failing, while zero or negative numbers are returned as given.
     */
    public int maxClients() {
        int maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
        String maxClientsStr = AppProperties.getProperty("WHDmax_clients");
        if(maxClientsStr != null) {
            try {
                maxClients = Integer.parseInt(maxClientsStr);
            }
            catch(NumberFormatException e) {
                maxClients = DEFAULT_MAX_HOSTED_CLIENTS;
            }
        }

        return maxClients;
    }


    private MDSHtmlFormatter _mdsHtmlFormatter = null;
    /**
     * Built on the first call and cached in the field, so later calls return the same instance.
     * The other formatter getters below follow the same pattern.
     */
    public MDSHtmlFormatter htmlFormatter() {
        if(_mdsHtmlFormatter == null)
            _mdsHtmlFormatter = new MDSHtmlFormatter();
        return _mdsHtmlFormatter;
    }


    private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;
    public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
        if(_mdsWhitespaceOnlyHtmlFormatter == null)
            _mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
        return _mdsWhitespaceOnlyHtmlFormatter;
    }


    private MDSUpperCaseFormatter _mdsUpperCaseFormatter = null;
    public MDSUpperCaseFormatter mdsUpperCaseFormatter() {
        if(_mdsUpperCaseFormatter == null)
            _mdsUpperCaseFormatter = new MDSUpperCaseFormatter();
        return _mdsUpperCaseFormatter;
    }


    private BBCodeTextFormatter _bbCodeTextFormatter = null;
    public BBCodeTextFormatter bbCodeTextFormatter() {
        if(_bbCodeTextFormatter == null) {
            _bbCodeTextFormatter = new BBCodeTextFormatter();
        }
        return _bbCodeTextFormatter;
    }
    

    private BBCodeFOFormatter _bbCodeFOFormatter = null;
    public BBCodeFOFormatter bbCodeFOFormatter() {
        if(_bbCodeFOFormatter == null) {
            _bbCodeFOFormatter = new BBCodeFOFormatter();
        }
        return _bbCodeFOFormatter;
    }
    

    private BBCodeFormatter _bbCodeFormatter = null;
    public BBCodeFormatter bbCodeFormatter() {
        if(_bbCodeFormatter == null) {
            // Built with the constructor argument false, unlike the other formatters, which are
            // built with no arguments.
            _bbCodeFormatter = new BBCodeFormatter(false);
        }
        return _bbCodeFormatter;
    }
}
