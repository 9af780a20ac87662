package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Component used for selecting a quantity of minutes between 0 and 24 hours
 * (1440 minutes), by default in increments of 5 minutes.
 * 
 */
public class MDSMinutesSelection extends ERXComponent
{
    // static logging setup
    protected static Logger _logger = LoggerUtils
            .getLogger(MDSMinutesSelection.class);

    /**
     * The default range is a whole day, so it allows 1440 minutes, which is 24 hours.
     */
    private static final int DEFAULT_WORK_START_MINUTE = 0;
    private static final int DEFAULT_WORK_END_MINUTE = 1440;

    // default increment of five minutes
    private static final int DEFAULT_MINUTE_INCREMENT = 5;

    // iterators
    public Number aHour;
    public Number aMinute;
    /**
     * This is filled from the "minutes" binding before both request handling and rendering, so
     * hourSelection() and minuteSelection() can assume it is non-null.
     */
    private Number _minutes = null;

    /**
     * Constructor for MDSMinutesSelection component.
     * 
     * @param context
     *            Current context
     */
    public MDSMinutesSelection(WOContext context)
    {
        super(context);
    }

    /**
     * This component reads its bindings explicitly through valueForBinding()
     * instead of having them synchronized automatically.
     * 
     * @return false whether or not this component synchronizes values to its
     *         parent component
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    // BINDINGS

    /**
     * the minute increment that the selection will be in; defaults to 5
     * 
     * @return the minute increment that the selection of minutes
     */
    private Number _minuteIncrement = null;
    /**
     * The increment is cached until the next takeValuesFromRequest, which clears it.
     */
    public Number minuteIncrement()
    {
        if (_minuteIncrement == null)
        {
            Number minuteIncrement = (Number) valueForBinding("minuteIncrement");
            if (minuteIncrement == null)
                minuteIncrement = new Integer(DEFAULT_MINUTE_INCREMENT);
            _minuteIncrement = minuteIncrement;
        }
        return _minuteIncrement;
    }

    // logic to determine the size of useable work day:

    // calculate the minute increments in the work day
    private Number _minutesInWorkDay = null;
    private Number minutesInWorkDay()
    {
        if (_minutesInWorkDay == null)
        {
            Number workStartMinute = (Number) valueForBinding("workStartMinute");
            if (workStartMinute == null)
                workStartMinute = new Integer(DEFAULT_WORK_START_MINUTE);

            Number workEndMinute = (Number) valueForBinding("workEndMinute");
            // An end minute of 0 is treated like an unset one, so the range runs to the end of the
            // day.
            if (workEndMinute == null
                    || new Integer(0).equals(workEndMinute))
                workEndMinute = new Integer(DEFAULT_WORK_END_MINUTE);

            // if work end minute happens to be less than work start minute,
            // switch them
            if (workEndMinute.intValue() < workStartMinute.intValue())
            {
                Number temp = workEndMinute;
                workEndMinute = workStartMinute;
                workStartMinute = temp;
            }

            // assemble final results
            _minutesInWorkDay = new Integer(workEndMinute.intValue()
                    - workStartMinute.intValue());
        }
        return _minutesInWorkDay;
    }

    private NSArray _hoursArray = null;
    public NSArray hoursArray()
    {
        if (_hoursArray == null)
        {
            // Division in double keeps a partial hour: 540 minutes is 9.0 hours, giving hours 0 to
            // 8, while 100 minutes is about 1.67 hours, giving 0 and 1.
            double numHours = (double) minutesInWorkDay().intValue()
                    / (double) 60;
            NSMutableArray hoursArray = new NSMutableArray();
            for (int i = 0; i < numHours; i++)
                hoursArray.addObject(new Integer(i));
            _hoursArray = hoursArray;
        }
        return _hoursArray;
    }
    public Number hourSelection()
    {
        // Integer division truncates toward zero: 135 gives 2, and -90 gives -1.
        return new Integer(_minutes.intValue() / 60);
    }
    private Number _hourSelection = null;
    public void setHourSelection(Number value)
    {
        _hourSelection = value;
    }

    private NSArray _minutesArray = null;
    public NSArray minutesArray()
    {
        if (_minutesArray == null)
        {
            NSMutableArray minutesArray = new NSMutableArray();
            // The increment must be positive, or the loop never ends. An increment of 5 gives 0 to
            // 55, twelve entries; 7 gives 0 to 56.
            for (int i = 0; i < 60; i += minuteIncrement().intValue())
                minutesArray.addObject(new Integer(i));
            _minutesArray = minutesArray;
        }
        return _minutesArray;
    }
    public Number minuteSelection()
    {
        // The remainder keeps the sign of the total: 135 gives 15, and -90 gives -30.
        return new Integer(_minutes.intValue() - (hourSelection().intValue()
                * 60));
    }

    private Number _minuteSelection = null;

    public String displayDivClass()
    {
        return negativeMinutes() ? "redText" : "blackText";
    }

    public void setMinuteSelection(Number value)
    {
        _minuteSelection = value;
    }
    public void setPoints(Number value)
    {
        _minutes = value;
    }
    public Number points()
    {
        return _minutes == null ? new Integer(0) : _minutes;
    }

    /**
     * whether or not the minutes are being entered/retrieved as points
     * (rather than in hours and minutes).
     * 
     * @return whether or not the minutes are being entered/retrieved as points
     */
    public boolean enterAsPoints()
    {
        Object value = valueForBinding("enterAsPoints");
        if (value instanceof Number)
            return new Integer(1).equals(value);
        return Boolean.TRUE.equals(value);
    }

    /**
     * method that updates "minutes" according to "enterAsPoints"
     */
    private void updateBindings()
    {
        // Hour or minute values the form did not post fall back to the ones derived from the
        // current minutes, so a partial post keeps the other part. For example, hour 2 and minute
        // 15 write back 135.
        int minutes;
        if (this.enterAsPoints())
            minutes = points().intValue();
        else
        {
            if (_hourSelection == null)
                _hourSelection = hourSelection();
            if (_minuteSelection == null)
                _minuteSelection = minuteSelection();

            minutes = _hourSelection.intValue() * 60
                    + _minuteSelection.intValue();
        }

        this.setValueForBinding(new Integer(minutes), "minutes");
    }

    public boolean negativeMinutes()
    {
        if (_minutes == null)
            return false;
        else
            return (_minutes.intValue() < 0);

    }

    /**
     * Overridden to clear out selections from takeValuesFromRequest() and
     * update property bindings
     * 
     * @param aRequest
     *            request being posted to this component
     * @param aContext
     *            context for request being posted to this component
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // The binding is read before super so the form's setters apply on top of the current
        // value. The caches are cleared so increments and work-day bounds are re-read for this
        // request.
        _minutes = (Number) valueForBinding("minutes");

        if (_minutes == null)
            _minutes = new Integer(0);

        _minutesInWorkDay = null;
        _hoursArray = null;
        _minutesArray = null;
        _minuteIncrement = null;
        _hourSelection = null;
        _minuteSelection = null;
        super.takeValuesFromRequest(aRequest, aContext);

        // This runs after super so it combines the values the setters just received.
        updateBindings();
    }

    /**
     * Overridden to read the 'minutes' binding (defaulting to 0) before
     * rendering
     * 
     * @param aResponse
     *            Response which should be appended to
     * @param aContext
     *            Context for the desired session.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // first, check the 'minutes' binding that we're expecting to operate
        // with.
        Object minutesObj = valueForBinding("minutes");
        // A non-Number value is only logged here; the cast on the next read then throws
        // ClassCastException.
        if (!(minutesObj instanceof Number) && minutesObj != null)
            _logger.info("MDSMinutesSelection.appendToResponse(): minutes is of class '"
                    + minutesObj.getClass().getName() + "' (expected Number)");

        _minutes = (Number) valueForBinding("minutes");
        if (_minutes == null)
        {
            _logger.warn("MDSMinutesSelection.appendToResponse(): null value received for 'minutes' binding; using 0.");
            _minutes = new Integer(0);
        }
        super.appendToResponse(aResponse, aContext);
    }

    public String displayString()
    {
        // Absolute values are shown because the sign is carried by displayDivClass's red text. For
        // example, -135 shows "2 hrs 15 mins", 61 shows "1 hr 1 min" and 0 shows "0 mins".
        if (Math.abs(hourSelection().intValue()) > 0)
            return Math.abs(hourSelection().intValue()) + " hr"
                    + ((Math.abs(hourSelection().intValue()) != 1) ? "s" : "")
                    + " " + Math.abs(minuteSelection().intValue()) + " min"
                    + ((Math.abs(minuteSelection().intValue()) != 1) ? "s" : "");
        else
            return Math.abs(minuteSelection().intValue()) + " min"
                    + (Math.abs(minuteSelection().intValue()) != 1 ? "s" : "");
    }
}
