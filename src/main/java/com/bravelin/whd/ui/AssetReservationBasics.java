/*
 * Shows and edits the basic fields of one asset reservation passed in through bindings, inside an
 * editing context nested under the caller's. Bindings are read by hand and cached in fields that
 * appendToResponse clears before each render, so each render sees current binding values.
 * reservation() brings the bound reservation into ec() and copies its four dates across. The
 * add-client, check-out and check-in actions work on that local instance, and saving writes ec()
 * before handing control to the parent's saveAction binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class AssetReservationBasics extends DetailComponent {

    /**
     * Binding names the parent page uses to pass the reservation, flags and actions to this
     * component.
     */
    private static final String _RESERVATION_KEY = "assetReservation";
    private static final String _IS_CLIENT_INTERFACE_KEY = "isClientInterface";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _CANCEL_ACTION_KEY = "cancelAction";
    private static final String _SAVE_ACTION = "saveAction";
    private static final String _HIDE_CLIENT_SELECTOR_KEY = "hideClientSelector";

    /**
     * Local instance of the bound reservation in ec(); null until reservation() runs in the
     * current render.
     */
    public AssetReservation _reservation;
    /**
     * Boolean wrappers rather than primitives, so null can mean the binding has not been read yet
     * this render.
     */
    private Boolean _isClientInterface;
    private Boolean _editMode;
    private Boolean _hideClientSelector;
    public Client selectedClient;

    public AssetReservationBasics(WOContext context) {
        super(context);
    }

    @Override
    public boolean synchronizesVariablesWithBindings() {
        // False means no binding is pushed into fields automatically; every accessor pulls its own
        // value with valueForBinding.
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cached binding values are cleared before each render so the next render rereads them.
        // _editMode is cleared as well, so a change of the editMode binding is seen on the next
        // render.
        _reservation = null;
        _isClientInterface = null;
        _editMode = null;
        _hideClientSelector = null;
        super.appendToResponse(aResponse, aContext);
    }

    public AssetReservation reservation() {
        if(_reservation == null) {
            AssetReservation reservation = (AssetReservation) valueForBinding(
                    _RESERVATION_KEY);
            // The reservation binding must hold a reservation, since its dates are read right
            // after the local instance is made.
            _reservation = MDSUtils.localInstanceOfObject(
                    ec(), reservation);
            // Copy the dates from the bound reservation into the local instance.
            _reservation.setScheduledOutDate(reservation.scheduledOutDate());
            _reservation.setScheduledInDate(reservation.scheduledInDate());
            _reservation.setActualOutDate(reservation.actualOutDate());
            _reservation.setActualInDate(reservation.actualInDate());
        }
        return _reservation;
    }

    public Boolean isClientInterface() {
        if (_isClientInterface == null) {
            // An unbound flag reads as false.
            _isClientInterface = booleanValueForBinding(_IS_CLIENT_INTERFACE_KEY, false);
        }
        return _isClientInterface;
    }

    @Override
    public boolean editMode() {
        if (_editMode == null) {
            _editMode = booleanValueForBinding(_EDIT_MODE_KEY, false);
        }
        return _editMode;
    }

    public Boolean hideClientSelector() {
        if (_hideClientSelector == null) {
            _hideClientSelector = booleanValueForBinding(_HIDE_CLIENT_SELECTOR_KEY, false);
        }
        return _hideClientSelector;
    }


    @Override
    protected boolean usingNestedEditingContext() {
        return true;
    }

    //whether the window size should be small
    public boolean useSmallWindow() {
        // Small unless editing with the client selector shown: editMode true and
        // hideClientSelector false gives false, and every other pair gives true.
        return !(editMode() && !hideClientSelector());
    }

    public WOActionResults addClient() {
        AssetReservationHelper.addClient(reservation(), selectedClient);
        return null;
    }

    public WOActionResults checkOutReservationAssets() {
        boolean checkoutSuccessful =
                AssetReservationHelper.checkOutReservationAssets(
                reservation(), translationDict(), dialogMessageObject());
        // The helper reports whether the check-out went through; ec() is saved only then, so a
        // refused check-out leaves nothing written.
        if (checkoutSuccessful) {
            ec().saveChanges();
        }
        return null;
    }

    public WOActionResults checkInReservationAssets() {
        boolean checkinSuccessful =
                AssetReservationHelper.checkInReservationAssets(reservation());
        if (checkinSuccessful) {
            ec().saveChanges();
        }
        return null;
    }

    @Override
    public WOComponent cancel() {
        // With no cancelAction binding, null keeps the current page.
        if (hasBinding(_CANCEL_ACTION_KEY)){
            return (WOComponent)valueForBinding(_CANCEL_ACTION_KEY);
        } else {
            return null;
        }
	}

    public WOComponent saveChanges() {
        // usingNestedEditingContext() is true here, so ec() is always saved first; saveAction is
        // then evaluated for its effect on the parent and its result dropped.
        if (usingNestedEditingContext()) {
            this.ec().saveChanges();
        }
        if(hasBinding(_SAVE_ACTION)) {
            valueForBinding(_SAVE_ACTION);
        }
        return null;
    }
}
