/*
 * Sets up log4j for the application, and does nothing to levels or appenders when AppProperties
 * reports a user-supplied log4j configuration. initLoggers runs at startup: it registers the named
 * loggers, clears their levels so they inherit INFO from the root, and installs one local
 * appender. loadStoredLoggerConfiguration then applies per-logger levels from LoggerSetting rows
 * and, if the Preference row enables it, adds socket appenders for remote servers. Both paths end
 * in resetAppenders, which first removes every root appender. Other code gets package-scoped
 * loggers through getLogger, and initNdcIfNecessary tags each thread's log lines with host and
 * application.
 */
package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.LoggerSetting;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.OptionHandler;

public class LoggerUtils {

  protected static Logger _logger;

  static {
    // Runs once, when the class loads, so messages logged before initLoggers still reach the
    // console; resetAppenders later removes this appender along with every other root appender.
    if (!AppProperties.log4JConfigOverride()) {
      ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p [%d{yyyy-MM-dd HH:mm:ss}]<%t> %m %n"));
      appender.setName("Initial Appender");
      appender.activateOptions();
      Logger.getRootLogger().addAppender(appender);
    }
    _logger = Logger.getLogger(LoggerUtils.class);
  }
  
  /**
   * Port used for a remote appender whose address has no port, or a port that does not parse as an
   * integer.
   */
  private static final int DEFAULT_PORT = 4445;
  
  /**
   * The default logger level.
   */
  public static final Level DEFAULT_LOGGER_LEVEL = Level.ERROR;
  
  public static final String WHD_ROOT_LOGGER = "whd";
  
  // Helpdesk logger constants
  public static final String HELPDESK_APP = "whd.helpdesk";
  public static final String HELPDESK_BRAVELIN_PKG = "whd.helpdesk.com.bravelin";
  public static final String HELPDESK_WHD_PKG = "whd.helpdesk.com.bravelin.whd";
  public static final String HELPDESK_WHD_IMPORTER_PKG = "whd.helpdesk.com.bravelin.whd.importer";
  public static final String HELPDESK_WHD_UI_PKG = "whd.helpdesk.com.bravelin.whd.ui";
  public static final String HELPDESK_WHD_UTIL_PKG = "whd.helpdesk.com.bravelin.whd.util";
  public static final String HELPDESK_UTIL_PKG = "whd.helpdesk.com.bravelin.util";
  public static final String HELPDESK_WIDGETS_PKG = "whd.helpdesk.com.bravelin.widgets";
  public static final String HELPDESK_UTIL_IMPORTER_PKG = "whd.helpdesk.com.bravelin.util.importer";
  public static final String HELPDESK_LICENSE_PKG = "whd.helpdesk.com.bravelin.util.license";
  public static final String EXCHANGE_CONNECTOR_PKG = "whd.jec.utils";
  
  // Daemon logger constants
  public static final String DAEMON_APP = "whd.daemon";
  public static final String DAEMON_DAEMONS = "whd.daemon.daemons";
  public static final String DAEMON_DAEMONS_ALERT = "whd.daemon.daemons.alert";
  public static final String DAEMON_DAEMONS_BACKUP = "whd.daemon.daemons.backup";
  public static final String DAEMON_DAEMONS_CLEANUP = "whd.daemon.daemons.cleanup";
  public static final String DAEMON_DAEMONS_EMAILTICKET = "whd.daemon.daemons.emailticket";
  public static final String DAEMON_DAEMONS_LDAPSYNC = "whd.daemon.daemons.ldapsync";
  public static final String DAEMON_DAEMONS_TASK = "whd.daemon.daemons.task";
  public static final String DAEMON_DAEMONS_CLIENTREMINDER = "whd.daemon.daemons.clientreminder";
  public static final String DAEMON_DAEMONS_TICKETCLOSER = "whd.daemon.daemons.ticketcloser";
  public static final String DAEMON_DAEMONS_MESSAGECLOSER = "whd.daemon.daemons.messagecloser";
  public static final String DAEMON_DAEMONS_SUPPORT_EXP = "whd.daemon.daemons.supportexpiration";
  public static final String DAEMON_DAEMONS_SERVICE_EXP = "whd.daemon.daemons.serviceexpiration";
  public static final String DAEMON_DAEMONS_ASSETALERT = "whd.daemon.daemons.assetalert";
  public static final String DAEMON_DAEMONS_REPORTSCHEDULE = "whd.daemon.daemons.reportschedule";
  public static final String DAEMON_DAEMONS_APN_DAEMON = "whd.daemon.daemons.apn";
  public static final String DAEMON_DAEMONS_ASSETDISCOVERY = "whd.daemon.daemons.assetdiscovery";
  public static final String DAEMON_DAEMONS_APPROVAL = "whd.daemon.daemons.approval";
  public static final String DAEMON_DAEMONS_SURVEY = "whd.daemon.daemons.survey";
  public static final String DAEMON_DAEMONS_INVENTORY = "whd.daemon.daemons.inventory";
  public static final String DAEMON_DAEMONS_ASSET_RESERVATION = "whd.daemon.daemons.assetReservation";

  
  public static final String DAEMON_HELPDESK_BRAVELIN_PKG = "whd.daemon.com.bravelin";
  public static final String DAEMON_HELPDESK_WHD_PKG = "whd.daemon.com.bravelin.whd";
  public static final String DAEMON_HELPDESK_WHD_DAEMON_PKG = "whd.daemon.com.bravelin.whd.daemon";
  public static final String DAEMON_HELPDESK_WHD_UI_PKG = "whd.daemon.com.bravelin.whd.ui";
  public static final String DAEMON_HELPDESK_WHD_UTIL_PKG = "whd.daemon.com.bravelin.whd.util";
  public static final String DAEMON_HELPDESK_UTIL_PKG = "whd.daemon.com.bravelin.util";
  public static final String DAEMON_HELPDESK_LICENSE_PKG = "whd.daemon.com.bravelin.util.license";
  public static final String DAEMON_HELPDESK_WIDGETS_PKG = "whd.daemon.widgets";
  public static final String DAEMON_EXCHANGE_CONNECTOR_PKG = "whd.daemon.jec.utils";
  
  public static final String MAX_LOG_FILE_SIZE_BEFORE_BACKUP = "15MB";
  public static final int NUMBER_OF_BACKUP_FILES_TO_SAVE = 5;
  
  /**
   * Set only at the end of loadStoredLoggerConfiguration, including when a log4j override skips
   * the appender reset there.
   */
  private static boolean loggersSuccessfullyInitialized = false;
  
  /** Set on first use: HostAddressFinder itself gets its logger from this class. */
  private static String _host = null;
  
  /**
   * Named in the er.extensions.erxloggerclass system property when log4j is overridden; its one
   * method only prints a line and leaves log4j alone.
   */
  public static class DummyLogger {
    public synchronized static void configureLoggingWithSystemProperties() {
      System.out.println("DummyLogger loaded.");
    }
  }
  
  /**
   * Climbs five directory levels above the canonical application path and returns <that
   * dir>/log/<logName>.log. For /w/x/y/z/q/r the four getParentFile calls reach /w/x and getParent
   * gives /w, so the result is /w/log/<logName>.log. A path with fewer than five ancestors makes a
   * getParentFile call return null and throws NullPointerException.
   */
  public static String logFilenameForApplication(WOApplication application) throws IOException {
    String path = application.path();
    File appFile = new File(path); 
    // Canonicalising first resolves symbolic links and relative parts, so the parent walk follows
    // real directories.
    appFile = new File(appFile.getCanonicalPath());
    String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
    
    return whdDir + File.separator + "log" + File.separator + LoggerInfo.logName() + ".log";
  }
  
  public static boolean isLoggerConfigurationLoadedFromDatabase() {
    return loggersSuccessfullyInitialized;
  }
  
  /**
   * With an override only the system property is set and log4j is untouched; otherwise the named
   * loggers are registered before their levels are cleared, so they too end up inheriting INFO
   * from the root.
   */
  public static void initLoggers() {
    
    // If user provides custom log4j config override, only install the dummy logger
    if (AppProperties.log4JConfigOverride()) {
      System.setProperty("er.extensions.erxloggerclass","com.bravelin.util.LoggerUtils$DummyLogger");
      return;
    }
    
    System.out.println("Initializing loggers . . .");
    createLoggerRepository();
    
    // Fetched again after the repository is set up so _logger refers to the logger in the current
    // repository.
    _logger = Logger.getLogger(LoggerUtils.class);
    
    _clearLoggerLevels();
    Logger.getRootLogger().setLevel(Level.INFO);
    
    // Null means no remote hosts, so only the local appender is installed.
    resetAppenders(null);

  }
  
  /**
   * Returns null when no remote servers were processed (override on, or remote logging off), an
   * empty string when every remote server was handled without a host error, and otherwise one line
   * per failed host. Levels are reset before the stored ones are applied, so a logger whose
   * LoggerSetting row was deleted goes back to inheriting.
   */
  public static String loadStoredLoggerConfiguration(EOObjectStoreCoordinator osc) {
    NSArray remoteAppenderHosts = null;
    String errorMessage = null;
    
    _logger.info("Setting default levels for each of the loggers . . .");
    
    // only reset level if log4j was not provided by user
    if (!AppProperties.log4JConfigOverride()) {
      _clearLoggerLevels();
      Logger.getRootLogger().setLevel(Level.INFO);
    }
    
    EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "LoggerEc");
    // The editing context stays locked only for the fetches; the unlock in finally runs even if a
    // fetch throws, and appender changes happen after it.
    ec.lock();
    try {
      // Sets the log level for specifically configured loggers
      NSArray loggerSettings = EOUtilities.objectsForEntityNamed(ec, "LoggerSetting");
      Enumeration settingEnum = loggerSettings.objectEnumerator();
      
      while (settingEnum.hasMoreElements()) {
        LoggerSetting aSetting = (LoggerSetting)settingEnum.nextElement();
        // Each row's name creates the logger if it does not exist yet, so a setting can target a
        // logger nobody has asked for.
        Logger.getLogger(aSetting.name()).setLevel(aSetting.levelObject());
      }
      
      // Only the Preference with subscriberId 1 is read; remote loggers are used only when its
      // flag equals the Integer 1.
      Preference aPreference = (Preference)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Preference", "Preference", new NSDictionary(new Integer(1), "subscriberId"));
      
      if (new Integer(1).equals(aPreference.useRemoteLoggers())) {
        remoteAppenderHosts = MDSUtils.parseValuesFromDelimitedString(aPreference.remoteLoggerServers(), null);
      }
    }
    finally {
      ec.unlock();
    }
    
    // Only add socket appenders if user didn't override log4j configuration
    if (!AppProperties.log4JConfigOverride()) {
      errorMessage = resetAppenders(remoteAppenderHosts);
    }
    
    loggersSuccessfullyInitialized = true;
    
    return errorMessage;
  }
  
  /**
   * NDC is per thread, so each thread pushes its own context once; depth 0 means nothing has been
   * pushed yet. The host string is computed once and then shared by every thread.
   */
  public static void initNdcIfNecessary() {
    if (NDC.getDepth() < 1) {
      if (_host == null) _host = HostAddressFinder.hostName()+"/"+HostAddressFinder.hostAddress();
      NDC.push(_host);
      // A stand-alone program (FingerServer.main) runs without an application.
      if (WOApplication.application() != null)
        NDC.push(WOApplication.application().name() + " " + AppProperties.appVersion());
    }
  }
  
  public static Logger getLogger(Class aClass) {
  	// Loggers returned here sit under the application's name, so levels stored for names of that
  	// form apply to them.
  	return Logger.getLogger(appAndPackageName(aClass));
  }
  
  public static String appAndPackageName(Class aClass) {
  		// For a class in com.bravelin.whd and an appName() of "X", this gives
  		// "X.com.bravelin.whd".
  		return LoggerInfo.appName()+'.'+aClass.getPackage().getName();
  }
  
	/**
	 * Orders loggers alphabetically by name with String.compareTo, and throws ComparisonException
	 * if either object is not a Logger.
	 */
	public static class LoggerComparator extends NSComparator {
	  public int compare(Object object1, Object object2) throws NSComparator.ComparisonException {
		  if (!(object1 instanceof Logger && object2 instanceof Logger)) {
		    throw new NSComparator.ComparisonException("Attempt to compare non-Logger objects");
		  }

	    String loggerName1 = ((Logger)object1).getName();
	    String loggerName2 = ((Logger)object2).getName();

	    return loggerName1.compareTo(loggerName2);
		}
	}
  
	public static boolean daemonLoggersAccessible() {
		return true;
	}

	public static boolean helpdeskLoggersAccessible() {
		return true;
	}
	
  /**
   * Exactly one local appender is created: a detailed console layout with caller class, method and
   * line in test mode, a rolling log file for a standard deployment, otherwise a console layout
   * prefixed with the application name. Any exception, such as an unwritable log file, is only
   * printed to stderr, and the root is then left without the new appender.
   */
  private static void _addLocalAppenders() {
    Appender appender = null;
    try {
      if (AppProperties.isTestMode()) {
          PatternLayout layout = new PatternLayout("%-5p [%d{HH:mm:ss}]<%t> %C.%M():%L  %m %n");
          appender = new ConsoleAppender(layout);
        }
        else if (AppProperties.getBooleanProperty("whd.stdDeploy")) {
          PatternLayout layout = new PatternLayout("%-5p [%d{yyyy-MM-dd HH:mm:ss}]<%t> %m %n");
          appender = new RollingFileAppender(layout, logFilenameForApplication(WOApplication.application()));
          ((RollingFileAppender)appender).setMaxFileSize(MAX_LOG_FILE_SIZE_BEFORE_BACKUP);
          ((RollingFileAppender)appender).setMaxBackupIndex(NUMBER_OF_BACKUP_FILES_TO_SAVE);
        }
        else {
          PatternLayout layout = new PatternLayout("<"+LoggerInfo.appName()+"> %-5p [%d{yyyy-MM-dd HH:mm:ss}]<%t> %m %n");
          appender = new ConsoleAppender(layout);
        }
      
      Logger.getRootLogger().addAppender(appender);
      // activateOptions applies the settings made above; it is called only after the appender is
      // already attached to the root.
      if (appender instanceof OptionHandler) {
        ((OptionHandler)appender).activateOptions();
      }
    }
    catch (Exception e) {
      System.err.println("ERROR: Unable to connect to log file: " + e);
    }
  }
  
  /**
   * Every root appender is removed first, so calling this again replaces the current set instead
   * of adding duplicates; local output is set up before any remote one.
   */
  private static String resetAppenders(NSArray remoteAppenderHosts) {
    String errorMessage = null;
    Logger.getRootLogger().removeAllAppenders();
    _addLocalAppenders();
    if (remoteAppenderHosts != null) {
      errorMessage = _addRemoteAppenderHosts(remoteAppenderHosts);
    }
    
    return errorMessage;
  }
  
  private static void _clearLoggerLevels() {
    Enumeration loggerEnum = LogManager.getLoggerRepository().getCurrentLoggers();
    while (loggerEnum.hasMoreElements()) {
      Logger aLogger = (Logger)loggerEnum.nextElement();
      
      // A null level makes the logger inherit its level from the nearest ancestor that has one,
      // ending at the root.
      aLogger.setLevel(null);
    }
    
  }
  
  /**
   * Returns the text before the first colon: "srv:4560" gives "srv". When there is no token at
   * all, such as for an empty string, the whole input is returned unchanged.
   */
  private static String _getHostFromServerAddress(String serverAddress) {
    String host = "";
    StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
    try {
      host = tokenizer.nextToken();
    }
    catch (NoSuchElementException nsee) {
      host = serverAddress;
    }
    
    return host;
  }
  
  /**
   * Parses the text after the first colon: "srv:4560" gives 4560, while "srv" (no second token) or
   * "srv:abc" (NumberFormatException) both give DEFAULT_PORT. Anything after a second colon is
   * ignored.
   */
  private static int _getPortFromServerAddress(String serverAddress) {
    StringTokenizer tokenizer = new StringTokenizer(serverAddress, ":");
    int port = 0;
    try {
      tokenizer.nextToken();
      port = Integer.parseInt(tokenizer.nextToken());
    }
    catch (Exception e) {
      port = DEFAULT_PORT;
    }
    
    return port;
  }
  
  /**
   * Each address is resolved first; a host that cannot be resolved adds a line to the returned
   * text and is skipped. Timeouts and other failures while creating the socket appender are only
   * logged and do not appear in the returned text.
   */
  private static String _addRemoteAppenderHosts(NSArray servers) {
    String errorMessages = "";
    Enumeration serversEnum = servers.objectEnumerator();
    
    while (serversEnum.hasMoreElements()) {
      String serverAddress = (String)serversEnum.nextElement();
      
      final String aHost = _getHostFromServerAddress(serverAddress);
      final int aPort = _getPortFromServerAddress(serverAddress);
      boolean validHost = false;
      InetAddress anInetAddress = null;
      
      try {
        anInetAddress = InetAddress.getByName(aHost);
        validHost = true;
      }
      catch (UnknownHostException uhe) {
        _logger.warn("Unknown Host: " + aHost);
    		errorMessages += "Unknown Host: " + aHost + '\n';

        ///CLOVER:OFF
        continue;
        ///CLOVER:ON
      }
      catch (Exception e) {
        _logger.warn("Encountered a problem while trying to connect to host: " + aHost, e);
      	errorMessages += "Encountered a problem while trying to connect to host: " + aHost + '\n';

      	///CLOVER:OFF
        continue;
        ///CLOVER:ON
      }
      
      if (validHost) {
        _logger.info("Adding server: " + aHost + ':' + aPort + " to the list of remote appenders . . .");
        final InetAddress _anInetAddress = anInetAddress;
        final int _aPort = aPort;
        
        try {
          // Creating and attaching the SocketAppender runs under ThreadTimer with a limit of
          // 10000, so an unreachable server ends in TimeExpiredException and is logged instead of
          // holding up startup.
          new ThreadTimer(10000,
            new ThreadTimer.Timeable() {
                public void executeUntilTimeout() {
                  SocketAppender appender = new SocketAppender(_anInetAddress, _aPort);
                  // Location info makes the caller's class, method and line travel with each event
                  // sent to the remote server.
                  appender.setLocationInfo(true);
                  Logger.getRootLogger().addAppender(appender);
                }
            }).execute();
        }
        catch (ThreadTimer.TimeExpiredException tee) {
          _logger.warn("Timed out while trying to add socket appender for "+aHost +":"+aPort+".");
        }
        catch (Throwable t) {
          _logger.warn("Encountered error while attempting to add socket appender for "+aHost +":"+aPort+": "+MDSUtils.beautifiedMessageForThrowable(t));
        }
      }
      
      // This listing sits inside the loop, so with debug on the root's socket appenders are
      // printed again after each server.
      if (_logger.isDebugEnabled()) {
        _logger.debug("Root appenders:");
        Enumeration objEnum = Logger.getRootLogger().getAllAppenders();
        while (objEnum.hasMoreElements()) {
          Object anAppender = objEnum.nextElement();
          // Only socket appenders have a remote host to report
          if (anAppender instanceof SocketAppender) {
            _logger.debug("\t"+((SocketAppender)anAppender).getRemoteHost());
          }
        }
      }
    }
    
    return errorMessages;
  }
  
  
  /**
   * getLogger creates each listed logger in the repository, so it is reported by getCurrentLoggers
   * and shown by showLoggerLevels before any code has used it. Additivity on "whd" keeps its
   * events flowing up to the root's appenders.
   */
  private static void createLoggerRepository() {
    _logger.info("Creating logger repository . . .");
    
    Logger.getLogger(WHD_ROOT_LOGGER).setAdditivity(true);
    if (helpdeskLoggersAccessible()) {
      Logger.getLogger(HELPDESK_APP);
      Logger.getLogger(HELPDESK_LICENSE_PKG);
      Logger.getLogger(HELPDESK_WHD_PKG);
      Logger.getLogger(HELPDESK_UTIL_PKG);
      Logger.getLogger(HELPDESK_UTIL_IMPORTER_PKG);
      Logger.getLogger(HELPDESK_WHD_IMPORTER_PKG);
      Logger.getLogger(HELPDESK_WHD_UI_PKG);
      Logger.getLogger(HELPDESK_WHD_UTIL_PKG);
      Logger.getLogger(HELPDESK_WIDGETS_PKG);
    }

    if (daemonLoggersAccessible()) {
      Logger.getLogger(DAEMON_APP);
      Logger.getLogger(DAEMON_DAEMONS);
      Logger.getLogger(DAEMON_DAEMONS_ALERT);
      Logger.getLogger(DAEMON_DAEMONS_BACKUP);
      Logger.getLogger(DAEMON_DAEMONS_CLEANUP);
      Logger.getLogger(DAEMON_DAEMONS_EMAILTICKET);
      Logger.getLogger(DAEMON_DAEMONS_LDAPSYNC);
      Logger.getLogger(DAEMON_DAEMONS_TASK);
      Logger.getLogger(DAEMON_DAEMONS_TICKETCLOSER);
      Logger.getLogger(DAEMON_DAEMONS_MESSAGECLOSER);
      Logger.getLogger(DAEMON_DAEMONS_SUPPORT_EXP);
      Logger.getLogger(DAEMON_DAEMONS_SERVICE_EXP);
      Logger.getLogger(DAEMON_DAEMONS_CLIENTREMINDER);
      Logger.getLogger(DAEMON_DAEMONS_ASSETALERT);
      Logger.getLogger(DAEMON_DAEMONS_REPORTSCHEDULE);
      Logger.getLogger(DAEMON_DAEMONS_ASSETDISCOVERY);
      Logger.getLogger(DAEMON_DAEMONS_APPROVAL);
      Logger.getLogger(DAEMON_DAEMONS_APN_DAEMON);
      Logger.getLogger(DAEMON_HELPDESK_BRAVELIN_PKG);
      Logger.getLogger(DAEMON_HELPDESK_WHD_PKG);
      Logger.getLogger(DAEMON_HELPDESK_WHD_UI_PKG);
      Logger.getLogger(DAEMON_HELPDESK_WHD_UTIL_PKG);
      Logger.getLogger(DAEMON_HELPDESK_UTIL_PKG);
      Logger.getLogger(DAEMON_HELPDESK_LICENSE_PKG);
      Logger.getLogger(DAEMON_HELPDESK_WIDGETS_PKG);
    }
  }
  
  /**
   * Prints each logger's name, level (null when inherited) and additivity, then the name and class
   * of each appender attached directly to it. The root is added at the end if the enumeration did
   * not include it, so its appenders are always listed.
   */
  public static void showLoggerLevels(PrintStream ps) {
    NSMutableArray<Logger> loggers = new NSMutableArray<Logger>();
    Enumeration loggerEnum = LogManager.getCurrentLoggers();
    while (loggerEnum.hasMoreElements()) {
      Logger aLogger = (Logger)loggerEnum.nextElement();
      loggers.addObject(aLogger);
    }
    if (!loggers.containsObject(Logger.getRootLogger())) {
      loggers.addObject(Logger.getRootLogger());
    }
    
    for(Logger aLogger : loggers) {
      ps.println(aLogger.getName() + " = " + aLogger.getLevel() + " (additive = " + aLogger.getAdditivity() + ")");
      Enumeration appenderEnum = aLogger.getAllAppenders();
      while (appenderEnum.hasMoreElements()) {
        Appender anAppender = (Appender)appenderEnum.nextElement();
        ps.println("  Appender: " + anAppender.getName() + " (" + anAppender.getClass().getName() + ") ");
      }
    }
  }
}
