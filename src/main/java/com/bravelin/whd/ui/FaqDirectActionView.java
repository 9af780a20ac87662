package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * A top-level page component used when generating the pages used for
 * exporting FAQ information.
 */
public class FaqDirectActionView extends ERXComponent {

  protected static Logger _logger = LoggerUtils.getLogger(FaqDirectActionView.class);
  private Preference _preference;

  /**
   * Public constructor
   * @param aContext the context
   */
  public FaqDirectActionView(WOContext aContext) {
    super(aContext);
  }

  /**
   * Initializes this component with the appropriate <code>Preference</code> information and
   * dependent state variables.
   *
   * @param preference the preference
   */
  public void init(Preference preference) {
    // Sets the session's subscriber and preference from the given preference, so that components
    // rendered in this page can read them from the session. This must be called before the page
    // renders.
    _preference = preference;
    ((Session) session()).setSubscriber(_preference.subscriber());
    ((Session) session()).setAPreference(_preference);
  }

  /**
   * Instance should NOT synchronize it's variables with the parent.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  /**
   * Before rendering this component, ensures that appropriate bindings and
   * other required objects have been initialized. CAlls super.appendToResponse
   * to display.
   *
   * @param aResponse the response for this component
   * @param aContext the context for this response
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Rendering without init would leave the session's subscriber and preference unset, so the
    // page fails here instead.
    if (_preference == null) {
      throw new IllegalStateException(
          "INTERNAL ERROR: Attempt to generate FaqDirectActionView component without initializing it first.");
    }
    super.appendToResponse(aResponse, aContext);
  }

  /**
   * Takes values from the incoming request.
   *
   * @param aRequest the request from which to take values
   * @param aContext the context in which take values
   */
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  /**
   * Gets the preference instance associated with this page.
   *
   * @return -
   */
  public Preference preference() {
    return _preference;
  }
}
