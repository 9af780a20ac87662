/*
 * Shows an asset's history entries in a paged list. The asset, cancel action and search flag are
 * read from bindings. On each render, assetHistoryFirstView checks its binding and, when true,
 * loads the asset's history into historyListDG in batches of 25, then writes false back so later
 * renders keep the loaded list and its paging.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;

public class AssetHistoryEntries extends DetailComponent{
  public AssetHistory aAssetHistory;
  public Asset aAsset;
  public WODisplayGroup historyListDG = new WODisplayGroup();
  
  private static final String _ASSET_KEY = "aAsset";
  private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
  private static final String _CANCEL_ACTION_KEY = "cancelAction";
  private static final String _ASSET_HISTORY_FIRST_VIEW_KEY = "assetHistoryFirstView";
  
  public AssetHistoryEntries(WOContext context) {
    super(context);
    // The list panel wraps historyListDG, which stays empty until assetHistoryFirstView fills it.
    listPanel = new ListPanel("AssetHistoryEntries",currentTech(),historyListDG,(Session)session());  
  }
  
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Called for its side effect, so the list is loaded before the parent renders it.
    assetHistoryFirstView();
    super.appendToResponse(aResponse,aContext);
  }
  
  private Boolean _assetHistoryFirstView;
  
  public Boolean assetHistoryFirstView() {
    // The binding must yield a non-null Boolean, since the value is unboxed in the test below.
    _assetHistoryFirstView = (Boolean)valueForBinding(_ASSET_HISTORY_FIRST_VIEW_KEY);
    
    // on first view, load the asset's history entries into the list
    if (_assetHistoryFirstView) {
      historyListDG.setObjectArray(aAsset().historyEntries());
      historyListDG.setNumberOfObjectsPerBatch(25);
      setValueForBinding(Boolean.FALSE,_ASSET_HISTORY_FIRST_VIEW_KEY);
    }
  
    return _assetHistoryFirstView;
  }
  
  public Asset aAsset() { 
    return (Asset)valueForBinding(_ASSET_KEY);
  }
  
  @Override
  public String cancelAction() {
    return (String)valueForBinding(_CANCEL_ACTION_KEY);
  }
  
  public Boolean searchResultsHandledExternally() {
    return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
  } 
}
