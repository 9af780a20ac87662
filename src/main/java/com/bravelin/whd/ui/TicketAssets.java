/*
 * Shows the assets attached to the job ticket bound in by the parent and lets the user detach one.
 * Removal sets a refresh binding to true, and the next appendToResponse reloads listDG from the
 * ticket's assets and sets the binding back to false.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class TicketAssets extends ListComponent {
    protected static Logger _logger = LoggerUtils.getLogger(TicketAssets.class);
  
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";
    private static final String _ASSET_SEARCH_ROW_COLOR_GENERATOR_KEY = "assetSearchRowColorGenerator";
    
    public TicketAssets(WOContext aContext) {
        super(aContext);
    }

  	public Asset aAsset;
  	
		private ListPanel _listPanel = null;

  	/**
  	 * The panel is built once per component instance, from currentTech and listDG as they stand at
  	 * the first call.
  	 */
  	public ListPanel listPanel() {
  	  if (_listPanel == null)
  	    _listPanel = new ListPanel("TicketAssets", currentTech, listDG(), (Session) session());
  	  return _listPanel;
  	}
    
    /**
     * Bindings are read and written explicitly through valueForBinding and setValueForBinding
     * instead of being synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
      return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      checkForAssetListRefresh();
      
      // reset the row shading
      rowColorGenerator.setStartRowShaded(false);
      
      super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    public boolean listVisible() {
      return false;
    }
    
    public JobTicket aJobTicket() {
      return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
    }
    
    public void checkForAssetListRefresh() {
      // A null binding also triggers the reload, so the first render fills the list; only an
      // explicit FALSE skips it.
      if (!Boolean.FALSE.equals((Boolean) valueForBinding(_REFRESH_ASSETS_KEY))) {
        listDG.setObjectArray(aJobTicket().assets());
        setValueForBinding(Boolean.FALSE, _REFRESH_ASSETS_KEY);
      }
    }

    public WOComponent removeAsset() {
      // aAsset is the asset on the row whose remove action fired.
      aJobTicket().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "assets");
      
      setValueForBinding(Boolean.TRUE, _REFRESH_ASSETS_KEY);
        
      // The row color is reset only when the parent is an AssetPart; any other parent is left
      // unchanged.
      try {
        ((AssetPart) parent()).resetRowColor();
      } catch (ClassCastException e) {
        // ignore
      }
      
      // Returning null keeps the user on the current page.
      return null;
    }
}
