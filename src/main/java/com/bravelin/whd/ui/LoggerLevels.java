/*
 * Lets an operator view and change log4j logger levels, grouped into a daemon tree and a help desk
 * application tree. The constructor builds each tree of DisplayableLogger nodes only when
 * LoggerUtils reports that group accessible, and every node receives the same change flag. Each
 * render first makes sure the logger configuration stored in the database has been loaded, then
 * clears the flag and the cached editing context, preference and dialog message so they are read
 * again from the bindings. Saving commits the editing context, reloads the stored configuration
 * and reports the outcome through the dialog message.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LoggerLevels extends ERXComponent
{
    /**
     * Obtained through LoggerUtils; this component's own debug and error messages are written
     * here.
     */
    protected static Logger _logger = com.bravelin.util.LoggerUtils.getLogger(LoggerLevels.class);

    public LoggerLevels(WOContext context) {
        super(context);
        // NDC.inherit installs the given stack as the current thread's diagnostic context, so this
        // sets the thread's stack to a copy of its own contents.
        NDC.inherit(NDC.cloneStack());
        // Each node takes a display name, the log4j logger it controls, the shared change flag and
        // an array of child nodes, or null for a leaf. The flag field is already set here because
        // field initializers run before the constructor body, whatever their position in the
        // class. When the daemon group is not accessible, displayableDaemonLogger stays null and
        // the page must cope with that.
        if (daemonLoggersAccessible()) {
            displayableDaemonLogger = new DisplayableLogger(
                    "Web Help Desk Daemon Services",
                    Logger.getLogger("whd.daemon"),
                    loggerSettingHasChangedFlag,
                    new NSArray(new DisplayableLogger[] {
                        new DisplayableLogger(
                            "All Daemons",
                            Logger.getLogger("whd.daemon.daemons"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger(
                                    "Alert Daemon",
                                    Logger.getLogger("whd.daemon.daemons.alert"),
                                    loggerSettingHasChangedFlag,
                                    null),
                                new DisplayableLogger(
                                    "Apple Push Notifications Daemon",
                                    Logger.getLogger("whd.daemon.daemons.apn"),
                                    loggerSettingHasChangedFlag, null),
                                new DisplayableLogger(
                                    "Asset Discovery Daemon",
                                    Logger.getLogger("whd.daemon.daemons.assetdiscovery"),
                                    loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Backup Daemon", Logger.getLogger("whd.daemon.daemons.backup"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Cleanup Daemon", Logger.getLogger("whd.daemon.daemons.cleanup"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Client Reminder Daemon", Logger.getLogger("whd.daemon.daemons.clientreminder"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Email Ticket Daemon", Logger.getLogger("whd.daemon.daemons.emailticket"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("LDAP Sync Daemon", Logger.getLogger("whd.daemon.daemons.ldapsync"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Report Schedule Daemon", Logger.getLogger("whd.daemon.daemons.reportschedule"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Support Expiration Daemon", Logger.getLogger("whd.daemon.daemons.supportexpiration"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Service Block Expiration Daemon", Logger.getLogger("whd.daemon.daemons.serviceexpiration"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Task Daemon", Logger.getLogger("whd.daemon.daemons.task"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Ticket Approval Daemon", Logger.getLogger("whd.daemon.daemons.approval"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Ticket Closer Daemon", Logger.getLogger("whd.daemon.daemons.ticketcloser"), loggerSettingHasChangedFlag, null),
                            })),
                        new DisplayableLogger(
                                "Web Help Desk Packages",
                                Logger.getLogger("whd.daemon.com.bravelin"),
                                loggerSettingHasChangedFlag,
                                new NSArray(new DisplayableLogger[] {
                                    new DisplayableLogger(
                                        "Web Help Desk (com.bravelin.whd)",
                                        Logger.getLogger("whd.daemon.com.bravelin.whd"),
                                        loggerSettingHasChangedFlag,
                                        new NSArray(new DisplayableLogger[] {
                                            new DisplayableLogger("Web Help Desk Daemon (com.bravelin.whd.daemon)", Logger.getLogger("whd.daemon.com.bravelin.whd.daemon"), loggerSettingHasChangedFlag, null),
                                            new DisplayableLogger("Web Help Desk User Interface (com.bravelin.whd.ui)", Logger.getLogger("whd.daemon.com.bravelin.whd.ui"), loggerSettingHasChangedFlag, null),
                                            new DisplayableLogger("Web Help Desk Utilities (com.bravelin.whd.util)", Logger.getLogger("whd.daemon.com.bravelin.whd.util"), loggerSettingHasChangedFlag, null),
                                        })),
                                new DisplayableLogger(
                                        "BraveLin Utilities (com.bravelin.util)",
                                        Logger.getLogger("whd.daemon.com.bravelin.util"),
                                        loggerSettingHasChangedFlag,
                                        new NSArray(new DisplayableLogger[] {
                                            new DisplayableLogger("BraveLin Licenses (com.bravelin.util.license)", Logger.getLogger("whd.daemon.com.bravelin.util.license"), loggerSettingHasChangedFlag, null),
                                        })),
                                new DisplayableLogger("BraveLin Widgets (com.bravelin.widgets)", Logger.getLogger("whd.daemon.com.bravelin.widgets"), loggerSettingHasChangedFlag, null),
                            })),
                        new DisplayableLogger(
                                "Exchange Connector (jec.utils)",
                                Logger.getLogger("jec.utils"),
                                loggerSettingHasChangedFlag,
                                new NSArray(new DisplayableLogger[] {
                                    new DisplayableLogger("App Logger (jec.utils.AppLogger)", Logger.getLogger("jec.utils.AppLogger"), loggerSettingHasChangedFlag, null),
                                    new DisplayableLogger(
                                            "Http Client (httpclient)",
                                            Logger.getLogger("httpclient"),
                                            loggerSettingHasChangedFlag,
                                            new NSArray(new DisplayableLogger[] {
                                                new DisplayableLogger("Http Client Wire (httpclient.wire)", Logger.getLogger("httpclient.wire"), loggerSettingHasChangedFlag, null),
                                            } )),
                                }))
                    }));
        }
        // Mirrors the daemon tree under the whd.helpdesk prefix. The jec.utils and httpclient
        // nodes use the same logger names as in the daemon tree, and log4j returns one Logger per
        // name, so both trees control the very same loggers for those entries.
        if (helpdeskLoggersAccessible()) {
            displayableHelpdeskLogger = new DisplayableLogger(
                    "Web Help Desk Application",
                    Logger.getLogger("whd.helpdesk"),
                    loggerSettingHasChangedFlag,
                    new NSArray(new DisplayableLogger[] {
                        new DisplayableLogger(
                            "Web Help Desk Packages (com.bravelin.whd)",
                            Logger.getLogger("whd.helpdesk.com.bravelin.whd"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger("Web Help Desk Importers (com.bravelin.whd.importer)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.importer"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Web Help Desk User Interface (com.bravelin.whd.ui)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.ui"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("Web Help Desk Utilities (com.bravelin.whd.util)", Logger.getLogger("whd.helpdesk.com.bravelin.whd.util"), loggerSettingHasChangedFlag, null),
                            })),
                        new DisplayableLogger(
                            "BraveLin Utilities (com.bravelin.util)",
                            Logger.getLogger("whd.helpdesk.com.bravelin.util"),
                            loggerSettingHasChangedFlag,
                            new NSArray(new DisplayableLogger[] {
                                new DisplayableLogger("BraveLin Importer Utilities (com.bravelin.util.importer)", Logger.getLogger("whd.helpdesk.com.bravelin.util.importer"), loggerSettingHasChangedFlag, null),
                                new DisplayableLogger("BraveLin Licenses (com.bravelin.util.license)", Logger.getLogger("whd.helpdesk.com.bravelin.util.license"), loggerSettingHasChangedFlag, null),
                            })),
                        new DisplayableLogger("BraveLin Widgets (com.bravelin.widgets)", Logger.getLogger("whd.helpdesk.com.bravelin.widgets"), loggerSettingHasChangedFlag, null),
                        new DisplayableLogger(
                                "Exchange Connector (jec.utils)",
                                Logger.getLogger("jec.utils"),
                                loggerSettingHasChangedFlag,
                                new NSArray(new DisplayableLogger[] {
                                    new DisplayableLogger("App Logger (jec.utils.AppLogger)", Logger.getLogger("jec.utils.AppLogger"), loggerSettingHasChangedFlag, null),
                                    new DisplayableLogger(
                                            "Http Client (httpclient)",
                                            Logger.getLogger("httpclient"),
                                            loggerSettingHasChangedFlag,
                                            new NSArray(new DisplayableLogger[] {
                                                new DisplayableLogger("Http Client Wire (httpclient.wire)", Logger.getLogger("httpclient.wire"), loggerSettingHasChangedFlag, null),
                                            } )),
                                }))
                    }));
        }
    }

    /**
     * Returning false turns off automatic pushing and pulling of bindings, so bound values are
     * read only where ec(), aPreference() and dialogMessage() call valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    public static class NoUserFoundException extends Exception {}

    public static class MoreThanOneUserFoundException extends Exception {}

    public DisplayableLogger displayableDaemonLogger;
    public DisplayableLogger displayableHelpdeskLogger;
    /**
     * Current item for loggerLevelName(); it must hold a non-null logger before that method runs.
     */
    public Logger aLogger;
    public Logger selectedLogger;
    protected Integer selectedLevel;


    /**
     * One Flag object handed to every node built in the constructor, so all nodes hold the same
     * object; appendToResponse sets it back to false before each render.
     */
    private DisplayableLogger.Flag loggerSettingHasChangedFlag = new DisplayableLogger.Flag(false);

    private static final String _EC_KEY = "ec";

    private EOEditingContext _ecCache = null;
    /**
     * Uses the editing context bound as ec and falls back to the session's default one when that
     * binding is absent; the result stays cached until appendToResponse clears it.
     */
    public EOEditingContext ec () {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("LoggerLevels: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    private Preference _aPreference;
    /**
     * Reads the aPreference binding; since only a null cache triggers the lookup, an unbound
     * preference is looked up again on every call and null is returned each time.
     */
    public Preference aPreference () {
        if (_aPreference == null) {
            _aPreference = (Preference)valueForBinding("aPreference");
        }
        return _aPreference;
    }




    /**
     * The dialog message object displayer. If a DialogMessage object was not bound to
     * the component all messages will be rendered at bindind  of the message box.
     */
    private DialogMessage _dialogMessage;
    /**
     * Prefers a bound DialogMessage; otherwise a new one tied to this component is created, and it
     * lives until the next appendToResponse clears it.
     */
    public DialogMessage dialogMessage () {
        if (_dialogMessage == null) {
            _dialogMessage = (DialogMessage)valueForBinding("dialogMessage");
            if (_dialogMessage == null) {
                _dialogMessage = new DialogMessage(this);
            }
        }
        return _dialogMessage;
    }




    /**
     * The stored logger configuration is loaded only while LoggerUtils reports it not yet loaded,
     * through the object store coordinator behind ec(). This runs before the caches are cleared,
     * so it may use the editing context cached during the previous request.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (!LoggerUtils.isLoggerConfigurationLoadedFromDatabase()) {
            LoggerUtils.loadStoredLoggerConfiguration((EOObjectStoreCoordinator)ec().rootObjectStore());
        }
        
        // Clearing the flag and the cached values before rendering means the template works with
        // fresh binding values and an unset flag for this response.
        loggerSettingHasChangedFlag.flag = false;
        _dialogMessage = null;
        _aPreference = null;
        _ecCache = null;
        super.appendToResponse(aResponse, aContext);
    }


    private NSArray _loggers;
    /**
     * Gathers every logger currently known to log4j's repository and sorts them with
     * LoggerUtils.LoggerComparator. The sorted array is cached for the component's lifetime, so
     * loggers created later are not listed; if sorting throws, the error is logged, the cache
     * stays null and the next call tries again.
     */
    public NSArray loggers () {
        if (_loggers == null) {
            NSMutableArray loggers = new NSMutableArray();
            for (Enumeration e = LogManager.getLoggerRepository().getCurrentLoggers(); e.hasMoreElements(); ) {
                loggers.addObject(e.nextElement());
            }
            try {
                _loggers = loggers.sortedArrayUsingComparator(new LoggerUtils.LoggerComparator());
            } catch (NSComparator.ComparisonException e) {
                _logger.error("INTERNAL ERROR: Exception while retreiving list of log4j loggers: ", e);
            }
        }
        return _loggers;
    }


    public String loggerLevelName() {
        // The effective level is the logger's own level or, if unset, the nearest ancestor's; for
        // example whd.daemon.daemons.alert with no level of its own shows the level set on
        // whd.daemon.daemons or a logger above it.
        return aLogger.getEffectiveLevel().toString();
    }


    /**
     * Both checks delegate to LoggerUtils and are also used by the constructor to decide which
     * trees to build.
     */
    public boolean daemonLoggersAccessible() {
        return LoggerUtils.daemonLoggersAccessible();
    }
    public boolean helpdeskLoggersAccessible() {
        return LoggerUtils.helpdeskLoggersAccessible();
    }


    /**
     * Commits pending changes in ec() first, so the reload that follows reads the saved
     * configuration from the database. Returning null keeps the current page for the response.
     */
    public WOComponent saveServerPrefs () {
        ec().saveChanges();
        // The reload returns a string of error messages; null or empty counts as success and shows
        // the info message, anything else is passed on as an error.
        String errorMessages = LoggerUtils.loadStoredLoggerConfiguration((EOObjectStoreCoordinator)ec().rootObjectStore());
        if (MDSUtils.isEmptyOrNullString(errorMessages)) {
            // display success message
            dialogMessage().displayInfoMessage("Remote server list updated successfully.");
        } else {
            // deliver the messages to the dialog system to be displayed
            dialogMessage().displayErrorMessage(errorMessages);
        }
        
        return null;
    }
}
