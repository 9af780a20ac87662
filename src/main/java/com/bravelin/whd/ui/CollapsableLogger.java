/*
 * Shows one logger in a panel that can be expanded or collapsed, with controls to change and save
 * its level. Bindings are not synced automatically, so the logger is read from its binding at the
 * start of each request phase before any action uses it. Level choices come from the paired name
 * and value arrays.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Priority;

/**
 * Collapsible display of a DisplayableLogger with controls
 * to change its level
 */
public class CollapsableLogger extends ERXComponent  {

  public DisplayableLogger displayableLogger;
    
  /**
   * Names pair with values by index; "Off" maps to Integer.MAX_VALUE, which is above every log4j
   * priority, so nothing is logged.
   */
  public NSArray logLevelNames = new NSArray(new String[] { "Off","Fatal", "Error", "Warn",  "Info", "Debug" } );
  public NSArray logLevelValues = new NSArray(new Integer[] {new Integer(Integer.MAX_VALUE), new Integer(Priority.FATAL_INT),  new Integer(Priority.ERROR_INT),   new Integer(Priority.WARN_INT),    new Integer(Priority.INFO_INT),    new Integer(Priority.DEBUG_INT) });

  public CollapsableLogger(WOContext context) {
    super(context);
  }

  /**
   * Returning false stops automatic binding sync, which is why the phase methods below read the
   * binding by hand.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Read in every phase, so in a repetition each row's actions work on its own logger.
    displayableLogger = (DisplayableLogger)valueForBinding("displayableLogger");
    super.appendToResponse(aResponse, aContext);
  }

  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    displayableLogger = (DisplayableLogger)valueForBinding("displayableLogger");
    super.takeValuesFromRequest(aRequest, aContext);
  }

  public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
    displayableLogger = (DisplayableLogger)valueForBinding("displayableLogger");
    return super.invokeAction(aRequest, aContext);
  }

  public void setLevel(Integer newLevel) {
    showMessage = true;
    EOEditingContext ec = session().defaultEditingContext();
    displayableLogger.setLevel(ec, newLevel);
    // This saves the whole session default editing context, so any other pending edits in the
    // session are committed too.
    ec.saveChanges();
  }

  public Integer level() {
    return displayableLogger.level();
  }

  public boolean showMessage;

  /**
   * Flips the expanded flag; returning null redisplays the same page.
   */
  public WOComponent setIsExpanded() {
    if (displayableLogger.isExpanded) {
      displayableLogger.isExpanded = false;
    } else {
      displayableLogger.isExpanded = true;
    }
    return null;
  }

  public String loggerLevelName(){
    return displayableLogger.loggerLevelName();
  }
  
  /**
   * Gives a one-based index: a missing binding gives 1, and a binding of 4 gives 5.
   */
  public Integer currentLevel() {
    Integer bindingLevel = (Integer)valueForBinding("currentLevel");
    if (bindingLevel == null) {
      bindingLevel = new Integer(0);
    }
    
    return new Integer(bindingLevel.intValue() + 1);
  }

}
