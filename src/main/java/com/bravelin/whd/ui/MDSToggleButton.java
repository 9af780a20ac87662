/*
 * A two-button toggle that forwards each click to a parent action named by a binding and then
 * flips which side shows as selected. The selection lives in a local flag that starts on the left.
 * When the parent binds leftToggleSelected, the bound value replaces the flag on every read, so a
 * flip only lasts until the next read.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MDSToggleButton extends WOComponent
{

    public MDSToggleButton(WOContext context)
    {
        super(context);
    }

    /**
     * Returning false stops the automatic push and pull of bindings, so the component reads each
     * binding itself through valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    private boolean _leftToggleSelected = true;

    private static final String _LEFT_TOGGLE_ACTION             = "leftToggleAction";
    private static final String _LEFT_TOGGLE_SELECTED           = "leftToggleSelected";
    private static final String _RIGHT_TOGGLE_ACTION            = "rightToggleAction";

    /*----------------------------------------------------------------------------
     |  leftToggleAction
     ---------------------------------------------------------------------------*/
    public WOComponent leftToggleAction()
    {
        // The parent action runs before the flip, so it sees the selection as it was when the
        // button was clicked.
        performParentAction((String)valueForBinding(_LEFT_TOGGLE_ACTION));
        toggleButtonSelection();
        return null;
    }

    /*----------------------------------------------------------------------------
     |  rightToggleAction
     ---------------------------------------------------------------------------*/
    public WOComponent rightToggleAction()
    {
        performParentAction((String)valueForBinding(_RIGHT_TOGGLE_ACTION));
        toggleButtonSelection();
        return null;
    }

    /*----------------------------------------------------------------------------
     |  leftToggleSelected
     ---------------------------------------------------------------------------*/
    public boolean leftToggleSelected()
    {
        if (hasBinding(_LEFT_TOGGLE_SELECTED)) {
            Boolean value = (Boolean)valueForBinding(_LEFT_TOGGLE_SELECTED);
            _leftToggleSelected = (value == null ? Boolean.FALSE : value);
        }
        return _leftToggleSelected;
    }

    /*----------------------------------------------------------------------------
     |  toggleButtonSelection
     ---------------------------------------------------------------------------*/
    public void toggleButtonSelection()
    {
        _leftToggleSelected = !_leftToggleSelected;
    }

}
