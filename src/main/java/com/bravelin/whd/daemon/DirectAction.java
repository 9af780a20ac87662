/*
 * Direct action handler whose default action answers requests that name no action with the
 * DaemonMain page.
 */
package com.bravelin.whd.daemon;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

public class DirectAction extends WODirectAction {

  public DirectAction(WORequest aRequest) {
      super(aRequest);
  }
  
    public WOActionResults defaultAction() {
      return pageWithName("DaemonMain");
  }
}
