/*
 * Renders a reservation list supplied through the reservationList binding and flags reservations
 * with assets outside the signed-in client's admin contact locations. It also deletes a
 * reservation through AssetReservationHelper.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class MyReservations extends ListComponent {
	private static final String RESERVATION_LIST = "reservationList";
	public AssetReservation aReservation;
	public Client currentClient;
	public Asset anAsset;
	private NSArray<AssetReservation> _reservationList;

	public MyReservations(WOContext context) {
		super(context);
		// The session client is brought into this component's editing context, the same one the
		// reservations are handled in.
		currentClient = MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentClient());
	}
	
	public void appendToResponse(WOResponse response, WOContext context) {
		// Clearing the cache before each render makes reservationList read the binding again once
		// per response.
		_reservationList = null;
		super.appendToResponse(response, context);
	}
	
	/**
	 * Returning false means bindings are pulled on demand, as reservationList does.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public NSArray<AssetReservation> reservationList() {
		if(_reservationList == null) {
			_reservationList = (NSArray<AssetReservation>)valueObjectForBinding(RESERVATION_LIST);
		}
		return _reservationList;
	}

	/**
	 * True when the client has no admin contact locations, or when any asset in aReservation has
	 * no location or one outside that list. Example: admin locations A and B with assets at A and
	 * C give true. Assets at A and B give false, as does a reservation with no assets while the
	 * list is non-empty.
	 */
	public boolean aSelectedAssetIsNotInAdminLocation() {
		boolean selectedAssetNotInAdminLocation;
		NSArray<Location> adminContactLocations = currentClient.adminContactLocations();
		if(!MDSUtils.isEmptyOrNullArray(adminContactLocations)) {
			selectedAssetNotInAdminLocation = false; // we'll check to see if there's one in there
			for(Asset asset : aReservation.assets()) {
				Location assetLocation = asset.location();
				if(assetLocation == null || !MDSUtils.eoArrayContainsEo(adminContactLocations, assetLocation)) {
					selectedAssetNotInAdminLocation = true;
					break;
				}
			}
		} else {
			selectedAssetNotInAdminLocation = true;
		}
		return selectedAssetNotInAdminLocation;
	}
	
	public WOActionResults deleteReservation() {
		AssetReservationHelper.deleteReservation(aReservation, ec(), dialogMessageObject(), translationDict());
		return null;
	}
}
