/*
 * Subclass of ClientDetailsPopupLink that adds a public enabled field and a class logger,
 * otherwise keeping all of the parent's behavior.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class AssetDetailPopupButton extends ClientDetailsPopupLink {
  public Integer enabled;
  protected static Logger _logger = LoggerUtils.getLogger(AssetDetailPopupButton.class);
  /**
   * Public constructor
   * @param context the context
   */
  public AssetDetailPopupButton(WOContext context) {
    super(context);
  }
}
