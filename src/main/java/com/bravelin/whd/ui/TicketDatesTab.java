/*
 * Stateless component extending WOComponent directly; the constructor forwards the request
 * context, and binding synchronization is switched off.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class TicketDatesTab extends WOComponent
{
  public TicketDatesTab(WOContext context)
  {
    super(context);
  }

  // Bindings are not synchronized automatically
  @Override
  public boolean synchronizesVariablesWithBindings()
  {
    return false;
  }
}
