/*
 * Renders a logo area from a Preference read through the "preference" binding, giving the template
 * the preference's custom logo image and a login URL. When no preference is bound, the image is
 * null and the URL is built by MDSUtils as a direct action with an empty name and no query.
 * Bindings are pulled on demand, and the cached preference is dropped at the start of each render
 * so every render pass reads the binding again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * <b>Logo Page</b>
 */
public class LogoPage extends ERXComponent {
  //------------------------------------------------------------------------------------------
  //  Class Attributes
  //------------------------------------------------------------------------------------------
  protected static Logger _logger = LoggerUtils.getLogger(LogoPage.class); 
  
  //-- Constants
  private static final String _PREFERENCE_KEY = "preference"; 
  private static final String _LOGOUT_ACTION_KEY = "logoutAction"; 
  private static final String _SHOW_LOGOUT_BUTTON = "showLogoutButton"; 
  
  //-- Instances properties   
  private Preference _preference; 
  
  //------------------------------------------------------------------------------------------
  //  Constructor(s)
  //------------------------------------------------------------------------------------------
  public LogoPage(WOContext aContext) {
    super(aContext);
  }

  //------------------------------------------------------------------------------------------
  //  Public Methods, Actions, etc...
  //------------------------------------------------------------------------------------------
  @Override
  public boolean synchronizesVariablesWithBindings() {
    // Returning false turns off automatic pushing and pulling of bindings, so every bound value is
    // read explicitly through accessors such as preference().
    return false;
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The cache is reset before super renders the template, so the template's calls to
    // preference() fetch this render's binding rather than a value left from an earlier request on
    // the same instance.
    _preference = null;
    super.appendToResponse(aResponse, aContext);
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  public Preference preference() {
    if (_preference == null) {
      // Only a non-null result is cached, so when nothing is bound the binding is read again on
      // every call.
      _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
    }
    return _preference; 
  }

  public boolean showLogoutButton() {
    // Defaults to false when the binding is absent.
    return booleanValueForBinding(_SHOW_LOGOUT_BUTTON, false); 
  }

  public NSData imageData() {
    NSData data = null;
    if (preference() != null) {
      // Stays null without a preference; the customLogoImage value is passed through unchanged.
      data = preference().customLogoImage();
    }
    return data;
  }

  public String loginUrlString() {
    String url = ""; 
    if (preference() != null) {
      url = preference().appUrl();
    }
    else {
      // Fallback URL: empty action name, no query dictionary.
      url = MDSUtils.directActionURLForActionNamed("", null, null, "", null);  
    }
    return url;  
  }
  

 
} // End of LogoPage class declaration
