/*
 * Specializes the inline custom-fields editor, passing its context to the parent and turning off
 * variable synchronization with bindings.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

public class InlineCustomFieldsDiv extends InlineCustomFieldsEditor
{
  protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsDiv.class);

  private static final String _EC_KEY = "ec";
  private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

  public InlineCustomFieldsDiv(WOContext context)
  {
    super(context);
  }
  
  @Override
  public boolean synchronizesVariablesWithBindings()
  {
    // Returning false is the only behaviour this subclass changes from its parent.
    return false;
  }
}
