/*
 * Shows a popup list of asset reservations that its parent passes in. The editing context and the
 * reservation list are both set from outside. listLabel builds a short label for the reservation
 * currently held in aReservation.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AssetReservation;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.commons.lang.StringUtils;

public class AssetViewPopup extends ListComponent {

    public AssetViewPopup(WOContext context) {
        super(context);
    }

    /**
     * Starts as true. The setter ignores its argument, so the value changes only through direct
     * assignment.
     */
    public boolean refreshAssignedAssetsList = true;

    private EOEditingContext _ecCache = null;
    @Override
    public EOEditingContext ec() {
        // No context is created here: this returns null until setEc has been called.
        return _ecCache;
    }

    @Override
    public void setEc(EOEditingContext ec) {
        _ecCache = ec;
    }

    // AssetReservation objects shown in the list
    private NSArray<AssetReservation> _assetReservationList;

    public NSArray<AssetReservation> assetReservationList() {
        return _assetReservationList;
    }

    public AssetReservation aReservation;

    public void setAssetReservationList(NSArray<AssetReservation> assetReservationList) {
        _assetReservationList = assetReservationList;
    }

    // The value is intentionally ignored.
    public void setRefreshAssignedAssetsList(boolean bool) {
        ;
    }

    public String listLabel() {
        // Needs aReservation and its client to be non-null.
        String label = aReservation.reservationNumber()+" - "+aReservation.client().displayName();
        // Cuts the label to at most 20 characters. For example, "10234 - North Office Team" (25
        // characters) becomes "10234 - North Off...".
        label = StringUtils.abbreviate(label,  20);
        return label;
    }
}
