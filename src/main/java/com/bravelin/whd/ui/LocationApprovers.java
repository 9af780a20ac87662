package com.bravelin.whd.ui;

import com.bravelin.whd.LocationApproverTypeLocation;
import com.brimemex.appserver.WOContext;

/**
 * LocationApprovers is the WebObjects component class for managing Location Approvers.<br>
 * <br>
 *
 *
 */
public class LocationApprovers extends AllLocations {
 
  /**
   * Public so the component template can bind it; this class never sets it.
   */
  public LocationApproverTypeLocation aLocationApproverTypeLocation;
  
  public LocationApprovers(WOContext context) { super(context); }
}
