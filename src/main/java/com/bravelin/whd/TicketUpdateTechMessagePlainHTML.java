/*
 * HTML tech update with usePlainHtml returning true, so the superclass takes its plain-HTML path.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class TicketUpdateTechMessagePlainHTML extends TicketUpdateTechMessageHTML {

  public TicketUpdateTechMessagePlainHTML(WOContext context) {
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
