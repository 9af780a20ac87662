/*
 * Asset list for a client ticket that keeps its own row color generator and resets it to start
 * shaded both in the constructor and before each render, so every rendered list begins with a
 * shaded row.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class ClientTicketAssets extends AssetDisplayList {
  
  public ClientTicketAssets(WOContext context) {
    super(context);
    localRowColorGenerator.setStartRowShaded( true );
  }

  public RowColorGenerator localRowColorGenerator = new RowColorGenerator();

  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
    localRowColorGenerator.setStartRowShaded( true );
    super.appendToResponse( aResponse, aContext );
  }

}
