/*
 * Backs the global options page that edits the session's Preference. It supplies popup choices for
 * charsets, maximum popup items and password reset modes, and saveChanges writes the edited
 * preference through the shared editing context. Demo installations that are not live demos get an
 * error and their edits are reverted. The remaining methods decide which SSL and port fields
 * appear, from the deployment type and the preference's useHttps setting.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class GlobalOptions extends DetailComponent {
  public GlobalOptions(WOContext aContext) {
    super(aContext);
  }

  public NSArray charsets = MDSUtils.availableCharsets();
  public String aCharset;
  public boolean roomOptionsVisible;

  public NSArray maxPopupItemsLabels = new NSArray(new String[] { "25", String.valueOf(35),
      "50", "75", "100", "150", "No limit" });
  /**
   * Paired with the labels by position, so "No limit" maps to 1000; both lists must keep the same
   * length and order.
   */
  public NSArray maxPopupItemsValues = new NSArray(new Integer[] { new Integer(25),
      new Integer(35), new Integer(50), new Integer(75), new Integer(100),
      new Integer(150), new Integer(1000) });

  public NSArray passwordAttributeLabels = null;
  /**
   * Aligned by position with the labels built in appendToResponse: Random, E-Mail, User Name.
   */
  public NSArray passwordAttributeValues = new NSArray(new Integer[] {
    Preference.PASSWORD_RESET_RANDOM,
    Preference.PASSWORD_RESET_EMAIL,
    Preference.PASSWORD_RESET_USERNAME });

  // OVERRIDES
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The labels are rebuilt before every render.
    passwordAttributeLabels = new NSArray(new String[] { 
        "Random",
        "E-Mail",
        "User Name" });
    super.appendToResponse(aResponse, aContext);
  }
  // ACTION METHODS
  public WOComponent saveChanges() {
    WOComponent nextPage = null;

    if (AppProperties.isDemo() && !AppProperties.isLiveDemo()) {
      dialogMessageObject().displayErrorMessage("Global Options cannot be changed for the demo.");
      ec().revert();
    } else {
      try {
        aPreference().setSavedLoginUrl(null);
        aPreference().setHostAddress(aPreference().hostAddress());
        MDSDatabaseUtils.saveChangesToDatabase(ec());
        dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
      } catch (Exception ex) {
        // On failure the error is shown and logged, and the unsaved edits stay in the editing
        // context rather than being reverted.
        dialogMessageObject().displayErrorMessage("Problem saving the preference: " + ex);
        _logger.error(ex, ex);
        return null;
      }
    }
    return nextPage;
  }

  public String urlForLoggerLevelPopup() {
    Logger rootLogger = Logger.getRootLogger();
    NSMutableDictionary queryData = new NSMutableDictionary();
    // The root logger object itself goes into the query dictionary handed to the LoggerActions
    // direct action URL.
    queryData.setObjectForKey(rootLogger, "rootLogger");
    return context().directActionURLForActionNamed("LoggerActions/changeLoggerLevel", queryData);
  }

  public boolean showSslPrefs() {
    boolean allow = true;
    if (AppProperties.isStandardDeployment()) {
      // In a standard deployment SSL options show only when a secure port is configured, -1
      // meaning none; other deployments always show them.
      allow = AppProperties.securePort() != -1;
    }
    return allow;
  }
  
  /**
   * Bindings are not pushed or pulled automatically, so values come from the component's own
   * accessors.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  public boolean showInsecurePortPref() {
    // Login-only HTTPS appears in both tests, so that mode shows the insecure and the secure port
    // fields together.
    return Preference.FORCE_HTTPS_NEVER.equals(aPreference().useHttps()) || Preference.FORCE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference().useHttps());
  }
  
  public boolean showSecurePortPref() {
    return Preference.FORCE_HTTPS_ALWAYS.equals(aPreference().useHttps()) || Preference.FORCE_HTTPS_FOR_LOGIN_ONLY.equals(aPreference().useHttps());
  }
  public boolean defaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(boolean newDefaultAction) {
    defaultAction = newDefaultAction;
    // Whatever value arrives, the stored flag ends up false.
    if (defaultAction) {
        defaultAction = false;
    }
  }
  
  public String urlForHostedLogin() {
    return aPreference().loginUrl();
  }
  
  public WOComponent updateDisplay() {
    return null;
  }
}
