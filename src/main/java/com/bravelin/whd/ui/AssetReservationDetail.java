/*
 * Drives the detail panel for one asset reservation. The reservation is taken from the selected
 * object of detailItemDG or, when nothing is selected, created on the spot with a generated
 * number, creation date, subscriber and creator, then appended to the display group and selected.
 * The cached reservation and number generator are dropped each render, so every render reads the
 * selection afresh. A firstView binding shared with the parent marks a newly shown panel: the
 * first render copies it into assetSearchFirstView and clears it, and moving to the next or
 * previous item sets it again. Edits go through AssetReservationHelper, and cancel removes a
 * reservation that is still new.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.AssetReservationNumberGenerator;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestamp;

public class AssetReservationDetail extends DetailComponent {

    public Client selectedClient;

    public static final String DATE_SELECTED_CALLBACK_FUNCTION_NAME =
        "dateSelectedCallback";
	private static final String _FIRST_VIEW_KEY = "firstView";
    /**
     * Set to true on the first render of a newly shown panel.
     */
    public boolean assetSearchFirstView;

    public Asset assetToAssign;

    private AssetReservationNumberGenerator
        _assetReservationNumberGenerator;

    /**
     * Set to true on every render and after an asset is assigned.
     */
    public boolean refreshAssignedAssetList;

    private AssetReservation _reservation;

    public AssetReservationDetail(WOContext context) {
        super(context);
    }


    //reset reservation object between requests so it is loaded again and AR basic can read updated values
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _reservation = null;
        _assetReservationNumberGenerator = null;
        refreshAssignedAssetList = true;
        if (firstView()) {
            assetSearchFirstView = true;
            // Writing false back to the binding means later renders of the same panel no longer
            // count as first views.
            setFirstView(false);
        }
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	// Make the message from calling addDialogMessage available for access
	// by code in the same request/response loop.
	@Override
    public void setDialogMessageObject(DialogMessage dialogMessage) {
		_dialogMessageObjectCache = dialogMessage;
	}

    /**
     * Whether this is the first view of the current show detail panel.
     * @return the first view of the current show detail panel.
     */
    public boolean firstView() {
        // Anything other than Boolean.FALSE counts as a first view, so an unset binding whose
        // value is null yields true.
        boolean firstView = !Boolean.FALSE.equals(valueForBinding(
                _FIRST_VIEW_KEY));
        return firstView;
    }

    public void setFirstView(boolean firstView) {
        setValueForBinding(new Boolean(firstView), _FIRST_VIEW_KEY);
    }

    public AssetReservationNumberGenerator assetReservationNumberGenerator() {
        if (_assetReservationNumberGenerator == null) {
            // Built from ec() and the subscriber's preference, and rebuilt on the first call after
            // each render's reset.
            _assetReservationNumberGenerator = new AssetReservationNumberGenerator(
                    ec(), subscriber().preference());
        }
        return _assetReservationNumberGenerator;
    }

    public AssetReservation reservation() {
        if (_reservation == null) {
            // Each render re-reads the selection, so the reservation shown is whatever
            // detailItemDG has selected; only a null selection creates a new one.
            _reservation = (AssetReservation)
                detailItemDG().selectedObject();
            if (_reservation == null) {
                _reservation = new AssetReservation();

                // The isNew flag is what cancel() checks to drop a reservation that was never
                // saved.
                _reservation.setIsNew(true);

                // Insert the reservation into the editing context before
                // setting its relationships.
                ec().insertObject(_reservation);
                String nextAvailableId = assetReservationNumberGenerator().nextAvailableId();
                _reservation.setReservationNumber(nextAvailableId);
                _reservation.setCreationDate(new NSTimestamp());
                // Subscriber and creator are made local to ec() so the relationships join objects
                // in the same editing context.
                _reservation.setSubscriber(MDSUtils.localInstanceOfObject(ec(), subscriber()));
                _reservation.setCreator(MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentUser()));

                // Add the new reservation to the display group and select it.
                detailItemDG().insertObjectAtIndex(_reservation,
                        detailItemDG().displayedObjects().count());
                // The insert above uses the displayed count as its index, so with three shown the
                // reservation goes in at index 3, the end; selecting it lets the lookup above find
                // it again after the per-render reset instead of creating another.
                detailItemDG().setSelectedObject(_reservation);
            }
        }
        return _reservation;
    }

    @Override
    public WOComponent nextItem() {
        // Marks the panel for the next item as a first view before moving.
        setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
        return super.nextItem();
    }

    @Override
    public WOComponent previousItem() {
        setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
        return super.previousItem();
    }

    public WOActionResults addClient() {
        AssetReservationHelper.addClient(reservation(), selectedClient);
        return null;
    }

    public WOActionResults checkOutReservationAssets() {
		AssetReservationHelper.checkOutReservationAssets(
                reservation(), translationDict(), dialogMessageObject());
        return null;
    }

    public WOActionResults checkInReservationAssets() {
		AssetReservationHelper.checkInReservationAssets(reservation());
        return null;
    }

	public WOComponent delete() {
        // Only a deletion the helper reports as done removes the selection from the display group
        // and closes the panel through cancel().
        boolean wasDeleted = AssetReservationHelper.deleteReservation(
                reservation(), ec(), dialogMessageObject(),
                translationDict());
        if (wasDeleted) {
			detailItemDG().deleteSelection();
            cancel();
		}
        return null;
	}

    public WOComponent saveChanges() {
        AssetReservationHelper.validateAndSaveReservation(
                reservation(), ec(), dialogMessageObject(),
                translationDict(), assetReservationNumberGenerator());
        return null;
    }

    // Delete reservation if it is new before creation.
    @Override
    public WOComponent cancel() {
        if (reservation().isNew()) {
            detailItemDG().deleteSelection();
        }
        return super.cancel();
    }


    public WOComponent removeCurrentSelection() {
    	//delete the selection
    	detailItemDG().deleteSelection();
    	//cancel to remove the detail component
    	cancel();
    	return null;
    }

    public WOActionResults assignAsset() {
        // Assigning an asset already on the reservation does nothing; otherwise its local instance
        // in ec() is added to both sides of the assets relationship.
        if (!MDSUtils.eoArrayContainsEo(reservation().assets(),
                assetToAssign)) {
            _logger.debug("Assigning asset "
            + (assetToAssign == null ? null : assetToAssign.assetNumber())
            + " to Asset Reservation");
            reservation().addObjectToBothSidesOfRelationshipWithKey(
                    MDSUtils.localInstanceOfObject(ec(), assetToAssign), "assets");
            refreshAssignedAssetList = true;
        }
        return null;
    }
}
