/*
 * Edits a time period as an amount plus a unit, reading either a single timePeriod binding or
 * separate amount and unit bindings and writing back through whichever of them is used.
 * appendToResponse first drops the cached binding values, then derives selectedAmount,
 * selectedUnit and enabled from the current period for the page to display. On the next request,
 * in edit mode, takeValuesFromRequest builds an MDSTimePeriod from those form-filled fields and
 * pushes it back to the parent. With the amount popup, a requested amount is rounded up to the
 * nearest entry of a fixed list. The enabled flag is set false when there is no period, so a bulk
 * action can leave the value unset.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class
MDSTimePeriodSelection extends ERXComponent {

    private static Logger _logger = LoggerUtils.getLogger(MDSTimePeriodSelection.class);
    /**
     * When the timePeriod binding exists it takes precedence; the amount and unit bindings are
     * read and written only when it is absent.
     */
    private static final String _TIME_PERIOD_KEY = "timePeriod";
    private static final String _AMOUNT_KEY = "amount";
    private static final String _UNIT_KEY = "unit";

    private static final String _USE_BUSINESS_TIME_KEY = "useBusinessTime";
    private static final String _USE_AMOUNT_POPUP_KEY = "useAmountPopup";
    private static final String _HIDE_MINS_AND_HOURS_KEY = "hideMinutesAndHours";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _IS_FOR_BULK_ACTION_KEY = "isForBulkAction";

    public
    MDSTimePeriodSelection (WOContext context) {
        super(context);
    }
    
    /**
     * Returning false means bindings are never copied automatically, so every value moves through
     * explicit valueForBinding and setValueForBinding calls.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void
    takeValuesFromRequest (WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        if (this.editMode()) {
            MDSTimePeriod timePeriod;
            // In a bulk action with the selector disabled, null is pushed back instead of a
            // period, leaving the target value unset.
            if (this.isForBulkAction() && this.selectorDisabled()) {
                timePeriod = null;
            } else {
                // selectedAmount and selectedUnit were filled from the form by the superclass call
                // above, so the new period reflects the user's choice.
                timePeriod = new MDSTimePeriod((Integer)this.selectedAmount(), (Integer)this.selectedUnit);
            }
            _logger.debug("MDSTimePeriodSelection.takeValuesFromRequest(): timePeriod = "
                + timePeriod);
            if (this.hasBinding(_TIME_PERIOD_KEY)) {
                this.setValueForBinding(timePeriod, _TIME_PERIOD_KEY);
            } else {
                if (this.isForBulkAction() && this.selectorDisabled()) {
                    this.setValueForBinding(null, _AMOUNT_KEY);
                    this.setValueForBinding(null, _UNIT_KEY);
                } else {
                    this.setValueForBinding(timePeriod.amount(), _AMOUNT_KEY);
                    this.setValueForBinding(timePeriod.unit(), _UNIT_KEY);
                }
            }
        }
    }


    @Override
    public void
    appendToResponse (WOResponse aResponse, WOContext aContext)  {
        // Clear memoized bindings so they will reevaluate in case they've changed
        _timePeriod = null;
        _useAmountPopup = null;
        _useBusinessTime = null;
        _hideMinsAndHours = null;
        _editMode = null;
        _isForBulkAction = null;
        // This can be null only when isForBulkAction is true and the timePeriod binding yields
        // null; every other path ends with a period.
        MDSTimePeriod timePeriod = this.timePeriod();

        _logger.debug("MDStimePeriodSelection.appendToResponse(): timePeriod = " + timePeriod);

        // When MDSTimePeriod is null, that implies that this popup is used for doing a bulk action,
        // and no value has been selected yet.  Also, when MDSTimePeriod is null, the selection list
        // must be disabled.
        if (timePeriod == null) {
            this.setSelectedAmount(null);
            // With no period the selector is disabled and shows a blank amount with the default
            // unit.
            this.enabled = false;
            this.selectedUnit = MDSTimePeriod.defaultUnit();
        } else {
            // enabled is never reset here, so outside bulk actions it keeps its current value,
            // null at first, which selectorDisabled treats as enabled.
            if (isForBulkAction()) {
                this.enabled = true;
            }
            if (this.useAmountPopup()) {
                // Calculate the amount that should be selected in the amount list
            this.setSelectedAmount(this._closestSelectableAmountFromTimePeriod(timePeriod));
            } else {
                // Free-entry mode shows the stored amount unchanged, and leaves the field blank
                // for a NEVER period.
                this.setSelectedAmount(this.timePeriod().isNever() ? null : this.timePeriod().amount());
            }
            this.selectedUnit = timePeriod.unit();
        }

        super.appendToResponse(aResponse, aContext);
    }

    private MDSTimePeriod _timePeriod;
    public MDSTimePeriod
    timePeriod () {
        if (_timePeriod == null) {
            if (this.hasBinding(_TIME_PERIOD_KEY)) {
                _timePeriod = (MDSTimePeriod)valueForBinding(_TIME_PERIOD_KEY);
            } else {
                Integer amount = (Integer)this.valueForBinding(_AMOUNT_KEY);
                Integer unit = (Integer)this.valueForBinding(_UNIT_KEY);
                // Built even when both bindings are null, so this path always produces a period.
                _timePeriod = new MDSTimePeriod(amount, unit);
            }
            // Provide a suitable default unless used for a bulk action
            if ((_timePeriod == null) && (!this.isForBulkAction())) {
                // Outside bulk actions a missing period defaults to NEVER in hours.
                _timePeriod = new MDSTimePeriod(MDSTimePeriod.NEVER, MDSTimePeriod.HOURS);
            }
        }
        return _timePeriod;
    }

    private Boolean _useAmountPopup;
    public boolean
    useAmountPopup () {
        // Unset flags fall back to these defaults: amount popup on, business time on, minutes and
        // hours shown, edit mode on, bulk action off.
        if (_useAmountPopup == null) {
            _useAmountPopup = (Boolean)valueForBinding(_USE_AMOUNT_POPUP_KEY);
            if (_useAmountPopup == null) _useAmountPopup = Boolean.TRUE;
        }

        return _useAmountPopup.booleanValue();
    }

    private Boolean _isForBulkAction;
	public boolean
    isForBulkAction () {
        if (_isForBulkAction == null) {
            _isForBulkAction = (Boolean)valueForBinding(_IS_FOR_BULK_ACTION_KEY);

            if (_isForBulkAction == null) {
                _isForBulkAction = Boolean.FALSE;
            }
        }

        return _isForBulkAction.booleanValue();
    }
	
	private Boolean _useBusinessTime;
    public boolean
    useBusinessTime () {
        if (_useBusinessTime == null) {
            _useBusinessTime = (Boolean)valueForBinding(_USE_BUSINESS_TIME_KEY);
            if (_useBusinessTime == null) _useBusinessTime = Boolean.TRUE;
        }

        return _useBusinessTime.booleanValue();
    }

    private Boolean _hideMinsAndHours;
    public boolean
    hideMinsAndHours () {
        if (_hideMinsAndHours == null) {
            _hideMinsAndHours = (Boolean)valueForBinding(_HIDE_MINS_AND_HOURS_KEY);
            if (_hideMinsAndHours == null) _hideMinsAndHours = Boolean.FALSE;
        }

        return _hideMinsAndHours.booleanValue();
    }

    private Boolean _editMode;
    public boolean
    editMode () {
        if (_editMode == null) {
            _editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
            if (_editMode == null) _editMode = Boolean.TRUE;
        }

        return _editMode.booleanValue();
    }

    public NSArray
    timeUnitLabels () {
        // Labels are index-aligned with timeUnitValues. Hiding minutes and hours removes the first
        // two entries from a copy, so the shared lists stay whole; for example only Day(s) through
        // Year(s) remain, paired with DAYS through YEARS.
        NSMutableArray labels = this.useBusinessTime() ? _businessTimeUnitLabels : _timeUnitLabels;
        if (this.hideMinsAndHours()) {
            labels = labels.mutableClone();
            labels.removeObjectAtIndex(0);
            labels.removeObjectAtIndex(0);
        }
        return labels;
    }

    private NSMutableArray _timeUnitLabels = new NSMutableArray(new String[]{"Min(s)", "Hr(s)", "Day(s)", "Week(s)", "Month(s)", "Year(s)"});
	private NSMutableArray _businessTimeUnitLabels = new NSMutableArray(new String[]{"Business Min(s)", "Business Hr(s)", "Business Day(s)", "Week(s)", "Month(s)", "Year(s)"});

    public NSMutableArray
    timeUnitValues () {
        // Without hiding, the instance list itself is returned, so callers must not change it.
        NSMutableArray values = _timeUnitValues;
        if (this.hideMinsAndHours()) {
            values = values.mutableClone();
            values.removeObjectAtIndex(0);
            values.removeObjectAtIndex(0);
        }
        return values;
    }
    private NSMutableArray _timeUnitValues =
        new NSMutableArray (new Number[] {
            MDSTimePeriod.MINUTES,
            MDSTimePeriod.HOURS,
            MDSTimePeriod.DAYS,
            MDSTimePeriod.WEEKS,
            MDSTimePeriod.MONTHS,
            MDSTimePeriod.YEARS
        });

    /**
     * Choices offered by the amount popup. Above 20 they are spaced out, so a requested amount
     * such as 22 is shown as 25.
     */
    public NSArray timeNumberArray = new NSArray(new Integer[] {
        new Integer(0),
        new Integer(1),
        new Integer(2),
        new Integer(3),
        new Integer(4),
        new Integer(5),
        new Integer(6),
        new Integer(7),
        new Integer(8),
        new Integer(9),
        new Integer(10),
        new Integer(11),
        new Integer(12),
        new Integer(13),
        new Integer(14),
        new Integer(15),
        new Integer(16),
        new Integer(17),
        new Integer(18),
        new Integer(19),
        new Integer(20),
        new Integer(25),
        new Integer(30),
        new Integer(35),
        new Integer(40),
        new Integer(45),
        new Integer(50),
        new Integer(60),
        new Integer(70),
        new Integer(80),
        new Integer(90),
        new Integer(100)
    });
    public Object anAmount;
    /**
     * Filled from the unit popup during the request; it is cast to Integer when the new period is
     * built.
     */
    public Number selectedUnit;

    // This is a nullable Boolean and should only be false when the time period is used
    // in a bulk action
    public Boolean enabled = null;

    public void
    setEnabled (Boolean value) {
        this.enabled = value;
    }

    private Number _selectedAmount;
    public Number
    selectedAmount () {
        return _selectedAmount;
    }

    public void
    setSelectedAmount (Object amount) {
        // Accepts whatever the form or code supplies. Empty or unparsable strings become null, and
        // any type other than Number or String throws.
        if (amount == null) {
            _selectedAmount = null;
        } else if (amount instanceof Number) {
            _selectedAmount = (Number) amount;
        } else if (amount instanceof String) {
            if (MDSUtils.isEmptyOrNullString((String)amount)) {
                _selectedAmount = null;
            } else {
                try {
                    // Parsed as a float and truncated, so "7.9" becomes 7.
                    int intAmount = (int)Float.parseFloat((String)amount);
                    _selectedAmount = new Integer(intAmount);
                } catch (NumberFormatException e) {
                    _selectedAmount = null;
                }
            }
        } else {
            throw new RuntimeException("Invalid object type for argument to 'setSelectedAmount().'");
        }
    }

    public boolean
    selectorDisabled () {
        // Only an explicit FALSE disables; null counts as enabled.
        return Boolean.FALSE.equals(this.enabled);
    }

    private Number
    _closestSelectableAmountFromTimePeriod (MDSTimePeriod timePeriod) {
        // Calculate the selected amount
        Number selectedAmount = timePeriod.amount();    // Requested amount
        // A missing amount is treated as NEVER and returned as such.
        if (selectedAmount == null) selectedAmount = MDSTimePeriod.NEVER;

    // If *not* NEVER, find closest bucket for selection
    if (!MDSTimePeriod.NEVER.equals(selectedAmount)) {
        // Starts at 0 and ends holding the last entry seen, so an amount past the top of the list
        // falls back to it: 150 gives 100.
        Number nextAmount = new Integer(0);
        // Find the closest item in timeNumberArray that is >= selectedAmount (i.e., find closest upper bound on popup menu)
        Number leastAmount = null;
        Enumeration numbers = this.timeNumberArray.objectEnumerator();
        while (numbers.hasMoreElements()) {
            nextAmount = (Integer)numbers.nextElement();
            // The first entry at or above the request wins because the list is ascending: 22 gives
            // 25, and 20 gives 20.
            if (selectedAmount.intValue() <= nextAmount.intValue()) {
                leastAmount = nextAmount; // Closest upper bound found
                break;
            }
        }
        // If we got all the way to the end, take the largest element
        if (leastAmount == null) leastAmount = nextAmount;
        selectedAmount = leastAmount;
    }
    return selectedAmount;
    }

}
