/*
 * A page component that shows the seven weekdays as selectable entries backed by one integer
 * bitfield binding, with bit 0 for Sunday through bit 6 for Saturday. Each render clears the
 * cached values, so daysOfWeekBitfield rereads the binding (null becomes 0) and daysOfWeek
 * rebuilds DayOfWeek entries from it. On submit, after the superclass writes request values into
 * those entries, their flags are folded back into a bitfield and pushed to the binding. viewMode
 * returns the negation of the editMode binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class WeekSchedule extends ERXComponent {
    //
    // Loggers
    //
    private Logger _logger = LoggerUtils.getLogger(WeekSchedule.class);

    /**
     * Bits 1 through 5 are Monday to Friday, giving 62, while bits 0 and 6 are Sunday and
     * Saturday, giving 65.
     */
    public static final int WEEK_DAYS = (1<<1) | (1<<2) | (1<<3) | (1<<4) | (1<<5);
    public static final int WEEK_ENDS = (1<<0) | (1<<6);

    public static final String _DAYS_OF_WEEK_BITFIELD_KEY = "daysOfWeekBitfield";
    public static final String _EDIT_MODE_KEY = "editMode";
    
    //
    // Constructors
    //
    public WeekSchedule(WOContext context) { 
        super(context);
        _lastContext = context;
    }

    //
    // Methods
    //
    public boolean synchronizesVariablesWithBindings() { return false; }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        // Runs after the superclass call so the submitted selections are already stored in the
        // cached DayOfWeek entries before they are folded into the bitfield.
        this._setComponentBindingsFromLocalBindings();
        _didAppendToResponse = false;
    }

    @Override 
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _logger.debug("In WeekSchedule.appendToResponse()...");
        // Clearing the three caches makes this render read the current binding values instead of
        // values left from an earlier cycle.
        _editMode = null;
        _daysOfWeekBitfield = null;
        _daysOfWeek = null;
        super.appendToResponse(aResponse, aContext);
        _didAppendToResponse = true;
        _lastContext = aContext;
    }

    //
    // Inner Classes
    //
    public class DayOfWeek {
        public String name;
        public boolean isSelected;
        public DayOfWeek(String name, boolean isSelected) {
            this.name = name;
            this.isSelected = isSelected;
        }
    }

    //
    // Attributes
    //
    private boolean _didAppendToResponse = false;
    private WOContext _lastContext;
    public DayOfWeek aDayOfWeek;
    public boolean viewMode;

    private NSArray _daysOfWeek;
    public NSArray daysOfWeek() {
        if (_daysOfWeek == null) {
            // For example, a bitfield of 65 marks only Su and Sa as selected.
            int daysBitfield = daysOfWeekBitfield().intValue();
            _daysOfWeek = new NSArray(new DayOfWeek[] {
                    new DayOfWeek("Su", (daysBitfield & (1<<0)) != 0),
                    new DayOfWeek("M", (daysBitfield & (1<<1)) != 0),
                    new DayOfWeek("Tu", (daysBitfield & (1<<2)) != 0),
                    new DayOfWeek("W", (daysBitfield & (1<<3)) != 0),
                    new DayOfWeek("Th", (daysBitfield & (1<<4)) != 0),
                    new DayOfWeek("F", (daysBitfield & (1<<5)) != 0),
                    new DayOfWeek("Sa", (daysBitfield & (1<<6)) != 0) });
        }
        return _daysOfWeek;
    }

    private Number _daysOfWeekBitfield;
    public Number daysOfWeekBitfield() {
        if (_daysOfWeekBitfield == null) {
            _daysOfWeekBitfield = (Number)valueForBinding(_DAYS_OF_WEEK_BITFIELD_KEY);
            if (_daysOfWeekBitfield == null) {
                // A null binding value is treated as no days selected.
                _daysOfWeekBitfield = Integer.valueOf(0);
            }
        }
        return _daysOfWeekBitfield;
    }

    private void _setComponentBindingsFromLocalBindings() {
        int daysBitfield = 0;
        for (int i=0; i<daysOfWeek().count(); i++) {
            DayOfWeek day = (DayOfWeek)daysOfWeek().objectAtIndex(i);
            if (day.isSelected) {
                // The list is in Sunday-to-Saturday order, so index i is also the bit position; M
                // and W selected gives 2 | 8 = 10.
                daysBitfield |= (1<<i);
            }
        }
        this.setValueForBinding(Integer.valueOf(daysBitfield), _DAYS_OF_WEEK_BITFIELD_KEY);
        
    }

    /**
     * Cached until the next appendToResponse clears it.
     */
    Boolean _editMode = null;    
    public boolean viewMode() {
        if (_editMode == null) {
            _editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
        }
        if (_editMode) {
            return false;
        }
        return true;
    }
}
