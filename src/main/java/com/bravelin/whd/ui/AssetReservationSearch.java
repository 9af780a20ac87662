/*
 * Lists asset reservations from listDG in a list panel and switches to the reservation detail by
 * hiding the list. It uses its own editing context, created once and kept for the component's
 * life, for fetches and saves. For the row being shown it works out which of that reservation's
 * assets are out on some reservation, caching the result until the row changes or the next render.
 * Check-out goes through AssetReservationHelper and saves only on success, while check-in stamps
 * the current time and saves directly.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

public class AssetReservationSearch extends ListComponent {
	public AssetReservation aReservation;
	public Asset anAsset;
	public AssetAndClient lateAssetAndClient;

	public AssetReservationSearch(WOContext context) {
        super(context);
		listPanel = new ListPanel(
				"AssetReservationSearch", currentTech(), listDG(), (Session) session());
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Dropped before each render so the per-row lists are fetched again.
		_assetsStillCheckedOut = null;
		super.appendToResponse(aResponse, aContext);
	}

	public boolean fetchLimitReached = false;


	private EOEditingContext _ecCache;
	@Override
    public EOEditingContext ec() {
		// Kept in a field, so every request to this component works in the same editing context.
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("AssetReservationEc");
		}
		return _ecCache;
	}

	@Override
    public void setListVisible(boolean listVisible) {
		if (!listVisible) {
			// Hiding the list opens the detail, which is then treated as a first view.
			assetReservationFirstView = true;
		}
		super.setListVisible(listVisible);
	}


    private NSArray<AssetAndClient> _assetsStillCheckedOut;


   /**
    * Returns the assets of the current reservation that are still
    * checked out, each paired with the client of a reservation that
    * has the asset out.
    * @return the asset/client pairs; an empty array if no asset
    * is still checked out.
    */
    public NSArray<AssetAndClient> assetsStillCheckedOut() {
        if (_assetsStillCheckedOut == null) {
            _assetsStillCheckedOut = new NSMutableArray<AssetAndClient>();
            NSArray<Asset> assets = aReservation.assets();
            if (assets != null) {
                for (Asset asset : assets) {
                    // Each asset is bound into the ReservationsWithAssetOut fetch; an asset out on
                    // two reservations adds two pairs, one per client, and an asset out on none
                    // adds nothing.
                    NSDictionary<String, Object> bindings =
                        new NSMutableDictionary<String, Object>(asset, "asset");
                    NSArray<AssetReservation> reservations =
                        MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                            ec(), AssetReservation.class,
                            "ReservationsWithAssetOut", bindings);
                    for (AssetReservation reservation : reservations) {
                        _assetsStillCheckedOut.add(new AssetAndClient(asset, reservation.client()));
                    }
                }
            }
        }
        return _assetsStillCheckedOut;
    }

    /**
     * Returns true if there are assets still checked out or
     * false otherwise.
     */
    public boolean assetsAreStillCheckedOut() {
        return ! MDSUtils.isEmptyOrNullArray(assetsStillCheckedOut());
    }

	/**
	 * Pairs an asset with the client it is checked out to.
	 */
	public static class AssetAndClient {
		public Asset asset;
		public Client client;

		public AssetAndClient(Asset asset, Client client) {
			this.asset = asset;
			this.client = client;
		}
	}


	public NSArray<AssetReservation> assetReservations() {
		// Resetting here starts row shading at the same state each time the list is read.
		rowColorGenerator.reset();
		return listDG().displayedObjects();
	}

	public void setAReservation(AssetReservation reservation) {
		// Clearing the cache whenever the row reservation changes through this setter makes
		// assetsStillCheckedOut() compute the pairs for the new row.
		_assetsStillCheckedOut = null;
		this.aReservation = reservation;
	}

	public WOActionResults newAssetReservation() {
		// Clearing the selection before hiding the list leaves the detail without a selected
		// reservation.
		listDG().setSelectedObject(null);
		setListVisible(false);
		return null;
	}


    public WOActionResults showAssetView() {
        AssetViewPopup nextPage =
            pageWithName(AssetViewPopup.class);
        // The popup gets the reservations now displayed and this component's editing context, so
        // it works on the same objects.
        nextPage.setAssetReservationList(listDG().displayedObjects());
        nextPage.setEc(ec());
        return nextPage;
    }


	public WOActionResults editReservation() {
		listDG().setSelectedObject(aReservation);
		setListVisible(false);
		return null;
	}

	public WOActionResults checkOutReservationAssets() {
		boolean checkoutSuccessful =
			AssetReservationHelper.checkOutReservationAssets(
					aReservation, translationDict(), dialogMessageObject());
		if (checkoutSuccessful) {
			ec().saveChanges();
		}
		return null;
	}


	public WOActionResults checkInReservationAssets() {
		// Stamps the actual return time with the current time and saves at once, without
		// AssetReservationHelper.
		aReservation.setActualInDate(new NSTimestamp());
		ec().saveChanges();
		return null;
	}

	public boolean assetReservationFirstView;
}
