package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;

/**
 * Shows the assets assigned to a client.
 */
public class ClientAssets extends DetailComponent
{

	/** Convenience instance variable pointing to the current Asset. */
	public Asset aAsset;

	/** Display group for listPanel. */
	public WODisplayGroup listDG = new WODisplayGroup();

	/**
	 * Public constructor.
	 * 
	 * @param context the context
	 */
	public ClientAssets(final WOContext context)
	{
		super(context);
		// currentTech comes from the superclass and must already be set when super(context)
		// returns.
		listPanel = new ListPanel("ClientAssets", currentTech, listDG, (Session) session());
	}

	/**
	 * Overrides WOComponent's appendToResponse() by loading the client's assets on the first view.
	 * 
	 * @param response WOResponse to generate its content
	 * @param context WOContext context
	 */
	@Override
	public void appendToResponse(final WOResponse response, final WOContext context)
	{
		// Must run before super so that listDG holds the client's assets before anything is
		// rendered.
		assetsFirstView();
		super.appendToResponse(response, context);
	}

	/**
	 * Bindings are read and written explicitly by this component rather than synchronized automatically.
	 * 
	 * @return false.
	 */
	public boolean synchronizesVariablesWithBindings()
	{
		// Bindings are only read and written through valueForBinding and setValueForBinding, so
		// the parent's values are fetched fresh on every access.
		return false;
	}

	/** Static value for the client binding. */
	private static final String _CLIENT_KEY = "aClient";

	/**
	 * Getter for the client.
	 * 
	 * @return instance of the client
	 */
	public Client aClient()
	{
		return (Client) valueForBinding(_CLIENT_KEY);
	}

	/** Static value for the assets first view binding. All boolean flag variables in WebObjects must be retrieved from binding as objects. */
	private static final String _ASSETS_FIRST_VIEW_KEY = "assetsFirstView";

	/** Cache ivar for the assets first view value. */
	private Boolean _assetsFirstView;

	/**
	 * Getter for the assets first view binding. All boolean flag variables in WebObjects must be retrieved from binding as objects.
	 * 
	 * @return absolute value of the "assetsFirstView" binding
	 */
	public Boolean assetsFirstView()
	{
		_assetsFirstView = (Boolean) valueForBinding(_ASSETS_FIRST_VIEW_KEY);

		// If first view is true, set the listDG to assets and reset binding to false for further reloads, sorts, and searches.
		if(Boolean.TRUE.equals(_assetsFirstView))
		{
			// aClient must be bound whenever assetsFirstView is true.
			listDG.setObjectArray(aClient().assignedAssets());
			listDG.setNumberOfObjectsPerBatch(10);
			// Writing false back to the parent means later renders keep the user's sorting and
			// batching instead of reloading the list.
			setValueForBinding(Boolean.FALSE, _ASSETS_FIRST_VIEW_KEY);
		}

		return _assetsFirstView;
	}

	/**
	 * Show asset detail component when the asset is clicked on the search results.
	 * 
	 * @return null
	 */
	public WOComponent editAsset()
	{
		// The selection and display group are placed in the session before the parent action runs,
		// so that they are already set when the asset view is shown.
		listDG.setSelectedObject(aAsset);
		
		((Session)session()).setListDG(listDG);
		
		// Show the asset detail view.
		performParentAction(showAsset());

		return null;
	}

	/** Static value for the showAsset binding. */
	private static final String _SHOW_ASSET_KEY = "showAsset";

	/**
	 * Returns the name of the parent action that shows an asset.
	 * 
	 * @return the value of the "showAsset" binding
	 */
	public String showAsset()
	{
		return (String) valueForBinding(_SHOW_ASSET_KEY);
	}

	/** Static value for the searchResultsHandledExternally binding. All boolean flag variables in WebObjects must be retrieved from binding as objects. */
	private static final String _SEARCH_RESULTS_EXTERNAL_KEY = "searchResultsHandledExternally";

	/**
	 * Getter for the searchResultsHandledExternally binding. All boolean flag variables in WebObjects must be retrieved from binding as
	 * objects.
	 * 
	 * @return absolute value of the "searchResultsHandledExternally" binding
	 */
	public Boolean searchResultsHandledExternally()
	{
		return (Boolean) valueForBinding(_SEARCH_RESULTS_EXTERNAL_KEY);
	}
}
