/*
 * Component with no state of its own; it hands the request context to ERXComponent and opts out of
 * binding synchronization.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class TicketCustomFields extends ERXComponent
{
  public TicketCustomFields(WOContext context)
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
