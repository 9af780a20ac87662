/*
 * Same HTML client update, but usePlainHtml returns true so the superclass takes its plain-HTML
 * path.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class TicketUpdateClientMessagePlainHTML extends TicketUpdateClientMessageHTML {

  public TicketUpdateClientMessagePlainHTML(WOContext context) {
    super(context);
  }

  /* (non-Javadoc)
   * @see com.bravelin.whd.TicketUpdateClientMessage#usePlainHtml()
   */
  @Override
  protected boolean usePlainHtml() {
    return true;
  }

}
