/*
 * Builds the address text for a map link from a bound client or a bound location, and decides
 * whether the map button is shown. Bindings are read on demand through private accessors. A bound
 * client takes precedence over a bound location when building the link.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class GoogleMapLink extends ERXComponent {
  // LOGGING
  protected static Logger        _logger = LoggerUtils.getLogger(GoogleMapLink.class);
  
  private static String _LOCATION = "location";
  private static String _CLIENT = "client";
  
  public GoogleMapLink(WOContext aContext) {
    super(aContext);
  }
  
  /**
   * Returning false means values are pulled with valueForBinding on each call rather than being
   * copied into fields.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  private Location location() {
    return (Location)valueForBinding(_LOCATION);
  }

  private Client client() {
    return (Client)valueForBinding(_CLIENT);
  }
  
  private String googleMapLinkForLocation()
  {
    // Joins the non-null address, city, state, postal code and country with ",+" after
    // URL-encoding each one, then always appends the encoded location name in parentheses.
    String link = "";
    
    if (location().address() != null) {
      link += MDSUtils.urlEncode(location().address());
    }
    if (location().city() != null) {
      link += ",+" + MDSUtils.urlEncode(location().city());
    }
    if (location().state() != null) {
      link += ",+" + MDSUtils.urlEncode(location().state());
    }
    if (location().postalCode() != null) {
      link += ",+" + MDSUtils.urlEncode(location().postalCode());
    }
    if (location().country() != null) {
      link += ",+" + MDSUtils.urlEncode(location().country());
    }
    link += ",+(" + MDSUtils.urlEncode(location().locationName()) + ")";
    
    return link;
  }
  
  private String googleMapLinkForClient()
  {
    // Uses the same format as the location link, but only spaces become "+" and nothing is
    // encoded. For example, address "1 Main St", city "Oslo" and names A and B give
    // "1+Main+St,+Oslo,+(A+B)".
    String link = "";
    
    if (client().address() != null) {
      link += client().address().replace(' ', '+');
    }
    if (client().city() != null) {
      link += ",+" + client().city().replace(' ', '+');
    }
    if (client().state() != null) {
      link += ",+" + client().state().replace(' ', '+');
    }
    if (client().zip() != null) {
      link += ",+" + client().zip().replace(' ', '+');
    }
    link += ",+(" + client().firstName() + "+" + client().lastName() + ")";
    
    return link;
  }

  public String googleMapLink() {
    if (client() != null) {
      return googleMapLinkForClient();
    } else {
      return googleMapLinkForLocation();
    }
  }

  public boolean buttonVisible() {
    if (location() == null && client() == null) {
      return false;
    } else if (client() != null && client().showMapButton()) {
      return true;
    } else if (location() != null && location().showMapButton()) {
      return true;
    } else {
      return false;
    }
  }
}
