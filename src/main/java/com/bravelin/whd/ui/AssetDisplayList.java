package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**<br/>
 * <p>Component to provide Java code for the Assets component.<br/>
 * Controls the List mode within the set of Assets components.</p>
 */
public class AssetDisplayList extends ListComponent {

	/** protected static Logger */
	protected static Logger _logger = LoggerUtils.getLogger(AssetDisplayList.class);

    public Asset aAsset;	

	// Binding Keys
	private static final String _PARENT_ASSET_CONTAINER_KEY = "parentAssetContainer";
	private static final String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";
	private static final String _ASSET_SEARCH_ROW_COLOR_GENERATOR_KEY = "assetSearchRowColorGenerator";
	private static final String _FORCE_ASSETS_TO_BE_RESERVABLE_KEY = "forceAssetsToBeReservable";

	/** public constructor */
    public AssetDisplayList(WOContext context) { super(context); }

	/** Private instance variables */
    private ListPanel _listPanel = null;

    /**
     * Returns the ListPanel for the AssetDisplayList component.
     * Creates listPanel if it does not exist.
     * @return listPanel A ListPanel for the AssetDisplayList component.
     */
    public ListPanel listPanel() {
		if (_listPanel == null) {
			// Built once, using the listDG present at the first call.
			_listPanel = new ListPanel("AssetDisplayList", currentTech, listDG(), (Session) session());
		}
		return _listPanel;
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

	/** Overridden Methods */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Runs before rendering, so removals are reflected in this response.
		checkForAssetListRefresh();

    // Turn shading off and pass to super
		rowColorGenerator.setStartRowShaded(false);
		super.appendToResponse(aResponse, aContext);
    }    

    /**
     * Passes the request values on to the superclass.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
    }

    // The list is never shown directly by this component
    @Override
    public boolean listVisible() { return false; }

    // Return the parent AssetContainer from the binding
    public com.bravelin.whd.AssetContainer parentAssetContainer() { return (com.bravelin.whd.AssetContainer) valueForBinding(_PARENT_ASSET_CONTAINER_KEY); }

    // Return whether assets are forced to be reservable
    public boolean forceAssetsToBeReservable() { 
        return booleanValueForBinding(_FORCE_ASSETS_TO_BE_RESERVABLE_KEY);
   }
    
    
	// method to force refresh of listDG from binding
    public void checkForAssetListRefresh() {
		// Any value other than an explicit FALSE triggers a reload, including an unbound or null
		// one. The flag is then set to FALSE, so the reload happens once. A parentAssetContainer
		// binding is required.
		if (! Boolean.FALSE.equals((Boolean) valueForBinding(_REFRESH_ASSETS_KEY))){
			listDG.setObjectArray(this.parentAssetContainer().assets());
			setValueForBinding(Boolean.FALSE, _REFRESH_ASSETS_KEY);
		}
    }
    
    /**
     * Setting the refresh binding to TRUE makes the next render reload listDG from the parent.
     */
    public WOComponent removeAsset(){
		// Remove from the parent's assets relationship
		parentAssetContainer().removeObjectFromBothSidesOfRelationshipWithKey(aAsset, "assets");
		
		// Need to set the RefreshAssetsList binding to cause an list refresh
		setValueForBinding(Boolean.TRUE, _REFRESH_ASSETS_KEY);
		
		// Refresh the parent's row color
		try {
			((AssetPart) parent()).resetRowColor();
		}
		catch(ClassCastException ex){
			// Ignore
		}
		
		return null;
    }
}
