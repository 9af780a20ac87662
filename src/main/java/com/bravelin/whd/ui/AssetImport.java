/*
 * Component for importing assets that holds one AssetImporter, created on the first render from
 * the session's preference and current tech and reused on later renders.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.AssetImporter;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class AssetImport extends DetailComponent {
  /**
   * Null until the first appendToResponse; declared as HelpDeskImporter, though an AssetImporter
   * is stored.
   */
  public HelpDeskImporter helpDeskImporter = null;
  public AssetImport(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // create the importer lazily with the current preference and tech
    if (helpDeskImporter == null)
      helpDeskImporter = new AssetImporter(((Session)session()).aPreference(),((Session)session()).currentTech());
    super.appendToResponse(aResponse,aContext);
  }
  
}
