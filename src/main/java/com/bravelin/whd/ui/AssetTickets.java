/*
 * Lists the tickets of the asset bound to aAsset in a display group, ten per batch. Before each
 * render, the assetTicketsFirstView binding is checked; when it is true, the list is reloaded from
 * the asset and the binding is set back to false, so later renders keep the current batch and
 * selection. Picking a ticket selects it, puts the display group in the session and runs the
 * parent action named by the showTicket binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;

/**
 * @binding aAsset the asset whose tickets are listed
 * @binding assetTicketsFirstView when true, the ticket list is reloaded from the asset
 * @binding showTicket action to perform when a ticket is selected
 */
public class AssetTickets extends DetailComponent {
    //~ Constructors

    public AssetTickets(WOContext aContext) {
        super(aContext);
        // Field initializers have already run at this point, so the listDG handed to the panel is
        // the same display group that is later filled and batched.
        listPanel = new ListPanel("AssetTickets", currentTech, listDG, (Session)session());
    }

    private static final String _ASSET_KEY = "aAsset";
    private static final String _ASSET_TICKET_FIRST_VIEW_KEY = "assetTicketsFirstView";
    private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _SHOW_TICKET_KEY = "showTicket";
    private Boolean _assetTicketsFirstView;
    public JobTicket aJobTicket;
    public WODisplayGroup listDG = new WODisplayGroup();

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Called here for its side effect of reloading the list before anything is rendered.
		assetTicketsFirstView();
        super.appendToResponse(aResponse, aContext);
    }

    public boolean synchronizesVariablesWithBindings(){
        // With automatic synchronization off, every binding is read through valueForBinding when
        // it is needed and written back only by setValueForBinding.
        return false;
    }

    public Asset aAsset(){
        return (Asset)valueForBinding(_ASSET_KEY);
    }

    public Boolean assetTicketsFirstView(){
        _assetTicketsFirstView = (Boolean)valueForBinding(_ASSET_TICKET_FIRST_VIEW_KEY);
        if(_assetTicketsFirstView){
            listDG.setObjectArray(aAsset().tickets());
            listDG.setNumberOfObjectsPerBatch(10);
            // Clearing the flag keeps the next render from reloading the list and losing the batch
            // and selection.
            setValueForBinding(Boolean.FALSE, _ASSET_TICKET_FIRST_VIEW_KEY);
        }
        return _assetTicketsFirstView;
    }

    public Boolean searchResultsHandledExternally(){
        return (Boolean)valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
    }

    @Override
    public String cancelAction(){
        return (String)valueForBinding(_CANCEL_ACTION_KEY);
    }

    public String showTicket(){
        return (String)valueForBinding(_SHOW_TICKET_KEY);
    }

    public WOComponent editTicket() {
        listDG.setSelectedObject(aJobTicket);
        ((Session)session()).setListDG(listDG);
        performParentAction(showTicket());
        // Returning null keeps the current page; any page change comes from the parent action.
        return null;
    }
}
