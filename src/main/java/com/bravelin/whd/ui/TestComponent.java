/*
 * Bare component with no state or actions beyond passing its context up.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class TestComponent extends ERXComponent
{
  public TestComponent(WOContext context)
  {
    super(context);
  }
}
