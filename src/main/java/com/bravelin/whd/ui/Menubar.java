/*
 * Drives the top menu bar. Tab visibility comes from subscriber Preference flags and per-tech
 * permission values, each compared with Integer 1. Menubar also builds a heartbeat direct-action
 * URL for the active session and caches it. It handles the menu actions: switching between the
 * Lite and Pro trial, opening My Account, logging out, and running test-mode daemon tasks. Browser
 * info and the heartbeat URL are computed on first use and kept for the life of the component
 * instance. hiddenTabs joins the visibility checks into the string the button panel reads.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.daemon.DaemonScheduler;
import com.bravelin.whd.daemon.DaemonTask;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.ajax.AjaxUtils;

public class Menubar extends DetailComponent
{
    public boolean locationsSelected;
    public WOComponent nextPage;
    public String divType;
    public MDSUtils.BrowserInfo browserInfo;
    public boolean viewSpecificTicket = false;
    public DaemonTask daemonTask;

    /**
     * Comparisons call equals on this constant rather than on the stored flag, so a null
     * permission or preference value gives false instead of throwing.
     */
    private static Integer _ONE = new Integer(1);
    private WOComponent preferencesPage = pageWithName("Preferences");
    /**
     * Filled lazily by sessionHeartbeatUrl and never cleared, so a component instance keeps the
     * URL of the session record it first saw.
     */
    private String _sessionHeartbeatUrl;

    /**
     * Tab indexes start at 1; hiddenTabs depends on Assets, Parts and Reports being 5, 6 and 9.
     */
    public static final int         HOME_INDEX = 1;
    public static final int      TICKETS_INDEX = 2;
    public static final int        TECHS_INDEX = 3;
    public static final int      CLIENTS_INDEX = 4;
    public static final int       ASSETS_INDEX = 5;
    public static final int        PARTS_INDEX = 6;
    public static final int    LOCATIONS_INDEX = 7;
    public static final int         FAQS_INDEX = 8;
    public static final int      REPORTS_INDEX = 9;
    public static final int  PREFERENCES_INDEX = 10;

    public Menubar(WOContext context)
    {
        super(context);
    }

    /*----------------------------------------------------------------------------
     |  appendToResponse
     ---------------------------------------------------------------------------*/
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Browser detection runs only on the first render of this instance; later requests reuse
        // the stored result.
        if (browserInfo == null) {
            browserInfo = MDSUtils.browserInfo(aContext.request());
        }
        
        super.appendToResponse(aResponse, aContext);
        
        // Might get reset if we're just doing component actions
        viewSpecificTicket = false;

        // Added on every render so the script reference is always in the page head.
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "Ajax", "prototype.js");
    }

    /*----------------------------------------------------------------------------
     |  millisecondsBetweenHeartbeat
     ---------------------------------------------------------------------------*/
    private int millisecondsBetweenHeartbeat()
    {
        // For example, 30 seconds between heartbeats gives 30000 milliseconds.
        int value = (AppProperties.secondsBetweenHeartbeat() * 1000);
        return value;
    }

    /*----------------------------------------------------------------------------
     |  synchronizesVariablesWithBindings - false
     ---------------------------------------------------------------------------*/
    public boolean synchronizesVariablesWithBindings()
    {
        // With false, the framework does not copy binding values into or out of this component's
        // fields automatically.
        return false;
    }

    /*----------------------------------------------------------------------------
     |  reportsTabVisible
     ---------------------------------------------------------------------------*/
    public boolean reportsTabVisible()
    {
        // Admins always see Reports; anyone else needs reportView equal to 1.
        return (currentTech.isAdmin() || new Integer(1).equals(currentTech().reportView()));
    }

    /*----------------------------------------------------------------------------
     |  assetsVisible
     ---------------------------------------------------------------------------*/
    public boolean assetsVisible()
    {
        // Both the subscriber-wide useAssets preference and a tech permission must be 1. For
        // example, useAssets 1, assetView 0 and poEdit 1 still shows Assets.
        return ((_ONE.equals(aPreference().useAssets())) && (_ONE.equals(currentTech.assetView()) || _ONE.equals(currentTech.poEdit())));
    }

    /*----------------------------------------------------------------------------
     |  partsVisible
     ---------------------------------------------------------------------------*/
    public boolean partsVisible()
    {
        // Parts needs billing enabled for the subscriber and partEdit equal to 1 for the tech.
        return ((_ONE.equals(aPreference().billingEnabled())) && _ONE.equals(currentTech.partEdit()));
    }

    /*----------------------------------------------------------------------------
     |  hiddenTabs - the button panel's disabledTabs, parallel to its disabledTabIndexes
     |  "5;6;9" (Assets, Parts, Reports): "true" for a section the tech may not see
     ---------------------------------------------------------------------------*/
    public String hiddenTabs()
    {
        // Negated booleans concatenate as "true" or "false". Assets visible, Parts hidden and
        // Reports visible gives "false;true;false".
        return !assetsVisible() + ";" + !partsVisible() + ";" + !reportsTabVisible();
    }

    /*----------------------------------------------------------------------------
     |  calendarsVisible
     ---------------------------------------------------------------------------*/
    public boolean calendarsVisible()
    {
        // Calendars show when either the scheduled or the due calendar preference is 1.
        return (_ONE.equals(aPreference().showScheduledTicketsCalendar()) || _ONE.equals(aPreference().showDueTicketsCalendar()));
    }

    /*----------------------------------------------------------------------------
     |  sessionHeartbeatUrl
     ---------------------------------------------------------------------------*/
    public String sessionHeartbeatUrl()
    {
        if (_sessionHeartbeatUrl == null) {
            // The active session record's primary key goes into the URL as the sessionId parameter
            // of the processHeartbeat action. Protocol, host/port and app URL come from the
            // preference.
            String activeSessionId = ((Session)session()).activeSessionRecord().primaryKey();
            NSDictionary bindings = new NSDictionary(activeSessionId, "sessionId");
            _sessionHeartbeatUrl = MDSUtils.directActionURLForActionNamed(aPreference().httpProtocolStringForNonLoginPage(),
                    aPreference().hostAddressAndPortForLinks(), aPreference().appUrl(), "processHeartbeat", bindings);
        }
        return _sessionHeartbeatUrl;
    }

    /*--------------------------------------------------------------------------------------
     |  switchToLite
     -------------------------------------------------------------------------------------*/
    public WOComponent switchToLite()
    {
        Preference aPreference = ((Session)session()).aPreference();
        // The choice is committed at once through the Preference's own editing context, not ec();
        // returning null redisplays the current page.
        aPreference.setIsLiteTrialSelectedBoolean(true);
        aPreference.editingContext().saveChanges();
        return null;
    }

    /*--------------------------------------------------------------------------------------
     |  switchToPro
     -------------------------------------------------------------------------------------*/
    public WOComponent switchToPro()
    {
        Preference aPreference = ((Session)session()).aPreference();
        // Same as switchToLite with the flag cleared, committed immediately through the
        // Preference's editing context.
        aPreference.setIsLiteTrialSelectedBoolean(false);
        aPreference.editingContext().saveChanges();
        return null;
    }

    public WOComponent goMyAccount() {
    	// Unsaved edits in this page's editing context are discarded before switching to the Home
    	// tab with My Account selected.
    	ec().revert();
    	selectedTabName = "Home";
    	((Session)session()).isMyAccountSelected = true;
    	return null;
    }
    /*--------------------------------------------------------------------------------------
     |  logout
     -------------------------------------------------------------------------------------*/
    public WOComponent logout()
    {
        LogoutPage nextPage = (LogoutPage)pageWithName("LogoutPage");
        // The logout page is handed the session's Preference directly before it is returned as the
        // next page.
        nextPage.preference = ((Session)session()).aPreference();
        return nextPage;
    }

    /*--------------------------------------------------------------------------------------
     |  testMode
     -------------------------------------------------------------------------------------*/
    public boolean testMode()
    {
        return AppProperties.isTestMode();
    }

    /*--------------------------------------------------------------------------------------
     |  sqlDebugMode
     -------------------------------------------------------------------------------------*/
    public boolean sqlDebugMode()
    {
        Application application = (Application)WOApplication.application();
        return Application.sqlDebug();
    }

    public NSArray<DaemonTask> daemonTasks() {
        // The task list comes from the shared scheduler's test-mode tasks.
        return DaemonScheduler.scheduler().testModeDaemonTasks();
    }

    /*--------------------------------------------------------------------------------------
     |  runDaemonTask
     -------------------------------------------------------------------------------------*/
    public WOComponent runDaemonTask()
    {
        // Runs whichever task the daemonTask field holds when the action fires; run is called
        // directly, so the response is built only after it returns.
        daemonTask.run();
        return null;
    }

}
