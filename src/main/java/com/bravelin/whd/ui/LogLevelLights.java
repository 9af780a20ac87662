/*
 * Renders an image that shows a log4j logger's effective level. appendToResponse pulls the logger
 * from the 'logger' binding before each render. src() maps that logger's effective level to a
 * two-digit icon number under a fixed image path.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSNumberFormatter;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogLevelLights extends ERXComponent
{
  protected static Logger _logger = com.bravelin.util.LoggerUtils.getLogger(LogLevelLights.class);
  
  public LogLevelLights(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
   return false;
  }

  private Logger _aLogger;
  /**
   * PUBLIC inherited
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Binding sync is off, so the logger is read by hand here on each render. src() depends on
    // this field being set first.
    _aLogger = (Logger)valueForBinding("logger");
    super.appendToResponse(aResponse, aContext);
  }



  public static final String LEVEL_ICON_CONTEXT = "/helpdesk/levels/";

  /**
   * PUBLIC generated from "src" binding
   */
  public String src() {
    Level loggerLevel = _aLogger.getEffectiveLevel();
    int iconLevel;

    // Tests run from most to least severe and the first match wins. WARN passes the WARN test and
    // gives 3, while TRACE and ALL fall through to 0, the same icon as OFF.
    if (loggerLevel.isGreaterOrEqual(Level.OFF)) {
      iconLevel = 0;
    } else if (loggerLevel.isGreaterOrEqual(Level.FATAL)) {
      iconLevel = 5;
    } else if (loggerLevel.isGreaterOrEqual(Level.ERROR)) {
      iconLevel = 4;
    } else if (loggerLevel.isGreaterOrEqual(Level.WARN)) {
      iconLevel = 3;
    } else if (loggerLevel.isGreaterOrEqual(Level.INFO)) {
      iconLevel = 2;
    } else if (loggerLevel.isGreaterOrEqual(Level.DEBUG)) {
      iconLevel = 1;
    } else {
      iconLevel = 0;
    }

    // The "00" pattern pads to two digits, so level 3 gives "/helpdesk/levels/level03.gif".
    return LEVEL_ICON_CONTEXT + "level" + (new NSNumberFormatter("00")).format(new Integer(iconLevel)) + ".gif";
  }
}
