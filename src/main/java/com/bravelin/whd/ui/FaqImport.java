package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.FaqImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Provides an interface for importing FAQs from an external source
 * into the appropriate database table for this WHD installation.
 */
public class FaqImport extends DetailComponent {

  /**
   * <code>HelpDeskImporter</code> instance used to process the input data
   * and import it into the data base.
   */
  public HelpDeskImporter helpDeskImporter = null;

  /**
   * Public constuctor
   * @param aContext the context
   */
  public FaqImport(WOContext aContext) {
    super(aContext);
  }

  /**
   * Instance should NOT synchronize it's variables with the parent.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  /**
   * Before rendering this component, ensures that appropriate bindings and
   * other required objects have been initialized. CAlls super.appendToResponse
   * to display.
   *
   * @param aResponse the response for this component
   * @param aContext the context for this response
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // The importer is created on the first render from the session's preference and tech. It is
    // then kept for later requests to this page instance.
    if (helpDeskImporter == null) {
      helpDeskImporter = new FaqImporter(((Session) session()).aPreference(), 
              ((Session) session()).currentTech());
    }
    super.appendToResponse(aResponse, aContext);
  }
}
