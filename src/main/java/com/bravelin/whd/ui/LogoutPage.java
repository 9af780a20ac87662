/*
 * Logout page that clears login cookies while it renders and then ends the user's session.
 * appendToResponse clears the login-id cookie unless the preference field allows it, always clears
 * the password cookie, and renders the template. It then clears the application's active session
 * id for Tech users, unlocks the editing context and terminates the session. loginUrlString gives
 * the link back to login.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

/**
 * Logout Page override
 */
public class LogoutPage extends ERXComponent {

  public Preference preference;
  public String appUrl;
  
  public LogoutPage(WOContext aContext) { 
    super(aContext); 
  } 

  public Main returnToLogin() {
    return (Main)pageWithName("Main");
  }
  
  public String loginUrlString() {
    appUrl = ((Session)session()).aPreference().loginUrl();
    // The configured login URL is used only when it is set and forceHttpsNever is false; otherwise
    // a direct action URL is built.
    if ((appUrl != null) && (! ((Session)session()).aPreference().forceHttpsNever())) {
      return appUrl; 
    }
    else {
      NSDictionary queryDict = null; 
      if (AppProperties.isHosted()) {
        // Hosted installs pass the subscriber id under the query key "id".
        queryDict = new NSDictionary(((Session)session()).aPreference().subscriber().id(), "id");
      }
      return MDSUtils.directActionURLForActionNamed("", null, null, "", queryDict);
    }
  }

  /** Logout specific behavior */
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    
    //-- Remove loginId/Username cookies if necessary
    if ((preference == null) || (! preference.allowLoginIdCookieBoolean())) {
      // This also runs when the preference is null.
      CookieAuthenticator.clearLoginIdCookie(aResponse);
      if (AppProperties.isHosted() && (preference != null)) {
        // A hosted install with a preference blanks the username cookie for that subscriber rather
        // than removing it.
        CookieAuthenticator.setUsernameCookie(aResponse, "", preference.subscriberId()); 
      }
    }
  
    //-- Always remove password cookie
    CookieAuthenticator.clearPasswordCookie(aResponse);
    
    //--  Append to response
    super.appendToResponse(aResponse, aContext);
    
    //-- Reset session Id 
    if ((session() != null) && (((Session)session()).currentUser() instanceof Tech)) {
      ((Application)application()).setActiveSessionId(null);
    }
    //-- Then unlock ec & terminate WO Session
    session().defaultEditingContext().unlock();
    // The session ends only after the page has been rendered.
    session().terminate();
  }

} // End of LogoutPage class declaration
