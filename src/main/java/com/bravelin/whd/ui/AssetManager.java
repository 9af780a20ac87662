/*
 * Builds the tab labels for the asset management screen from the current tech's permission flags
 * and decides whether to show a tab bar or single panels. tabs() rebuilds its list on every call,
 * so each index and visibility method reads the tech's current flags. When there is at most one
 * tab, the show methods each check one flag directly instead.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

public class AssetManager extends ERXComponent {

    public AssetManager(WOContext context) { super(context); }

    public Tech currentTech = ((Session)session()).currentTech();
    public NSDictionary<String, String> translationDict = ((Session)session()).translationDict();

    public boolean synchronizesVariablesWithBindings() { return false; }

	private final String _searchAssetsLbl = translationDict.objectForKey("lbl.searchAssets");
	private final String _purchaseOrdersLbl = translationDict.objectForKey("lbl.purchaseOrders");
	private final String _assetReservationsLbl = translationDict.objectForKey("lbl.assetReservations");
	public int selectedTabIndex;
 	public String selectedTabName;
    
  private NSMutableArray<String> _tabs;

  @SuppressWarnings("unchecked")
public NSArray<String> tabs() {
		_tabs = new NSMutableArray();
		// The asset view flag gates both the search tab and the reservations tab.
		boolean viewAssets = new Integer(1).equals(currentTech.assetView());
		if (viewAssets) _tabs.addObject(_searchAssetsLbl);
		if (new Integer(1).equals(currentTech.poEdit())) _tabs.addObject(_purchaseOrdersLbl);
		if (viewAssets && new Integer(1).equals(currentTech.manageAssetReservations())) _tabs.addObject(_assetReservationsLbl);
	    return _tabs;
	}

	/**
	 * Zero or one tab means no tab bar; the show methods then decide what appears.
	 */
	public boolean showTabs() {return tabs().count() > 1;}
	
	public boolean showAssets() {return ! showTabs()
		&& new Integer(1).equals(currentTech.assetView());}
	
	public boolean showPOs() {return ! showTabs()
		&& new Integer(1).equals(currentTech.poEdit());}
	
	public boolean showAssetReservations() {return ! showTabs()
	&& new Integer(1).equals(currentTech.manageAssetReservations());}


	// Return the tab locations expected, 1-based
	public int searchAssetsIndex() {  
        // indexOf gives -1 for an absent label, so this returns 0; when the search tab is first it
        // returns 1.
        int searchAssetsIndex = tabs().indexOf(_searchAssetsLbl);
		return searchAssetsIndex + 1;}
    
	public int poTabIndex() {  
        int poIndex = tabs().indexOf(_purchaseOrdersLbl);
		return poIndex + 1;}

	public int assetReservationsTabIndex() {  
	    int reservationIndex = tabs().indexOf(_assetReservationsLbl);
		return reservationIndex + 1;}

}
