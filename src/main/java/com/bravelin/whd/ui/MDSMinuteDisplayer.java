package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * component used merely to display minutes in a readable form
 * 
 */
public class MDSMinuteDisplayer extends ERXComponent
{
    // binding keys

    protected static final String _MINUTES_KEY = "minutes";

    protected static final String _WORK_CALENDAR_KEY = "workCalendar";

    protected static final String _SHOW_AS_POINTS_KEY = "showAsPoints";

    // static logging setup
    protected static Logger _logger = LoggerUtils
            .getLogger(MDSMinuteDisplayer.class);

    /**
     * Constructor for MDSMinuteDisplayer component.
     * 
     * @param context
     *            Current context
     */
    public MDSMinuteDisplayer(WOContext context)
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

    /**
     * Overridden to clear out the cached binding values before rendering
     * 
     * @param aResponse
     *            Response to be appended to
     * @param aContext
     *            current context
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // The caches are cleared on every render so bindings that changed since the last request
        // are re-read; within one render the first value read is reused.
        _minutes = null;
        _workCalendar = null;

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Passes the request on to the superclass.
     * 
     * @param aRequest
     *            Incoming request
     * @param aContext
     *            current context
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // BINDINGS

    /**
     * minutes to display
     */
    private Number _minutes = null;
    public Number minutes()
    {
        // A null binding value is not cached, so it is looked up again on each call.
        if (_minutes == null)
            _minutes = (Number) valueForBinding(_MINUTES_KEY);
        return _minutes;
    }

    /**
     * the work calendar used in conversion
     */
    private WorkCalendar _workCalendar = null;
    public WorkCalendar workCalendar()
    {
        if (_workCalendar == null)
            _workCalendar = (WorkCalendar) valueForBinding(_WORK_CALENDAR_KEY);
        return _workCalendar;
    }

    public boolean showAsPoints()
    {
        Object value = valueForBinding(_SHOW_AS_POINTS_KEY);
        // Only an Integer equal to 1 counts as true; a Long 1 or a Double 1.0 is a Number but not
        // an Integer, so it yields false. Any other object counts only if it is Boolean TRUE.
        if (value instanceof Number)
            return new Integer(1).equals(value);
        return Boolean.TRUE.equals(value);
    }

    // DYNAMIC PROPERTIES

    public String minutesToPrettyString()
    {
        String str = null;

        Number minutes = minutes();

        // In points mode zero or negative values show nothing, and fractions are truncated: 2.7
        // gives "2 pts".
        if (this.showAsPoints())
        {
            // In minutes mode a non-null value needs the workCalendar binding; without it this
            // call fails.
            if (minutes == null || minutes.intValue() <= 0)
                str = null;
            else
                str = "" + minutes.intValue() + " pts";
        }
        else if (minutes == null)
            str = null;
        else
            str = workCalendar().minutesToPrettyString(minutes.longValue());

        return str;
    }
}
