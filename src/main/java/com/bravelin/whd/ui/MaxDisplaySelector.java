package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Maximum display chooser helper component.
 */
public class MaxDisplaySelector extends ERXComponent {
    
    /**
	   Default constructor.
	   @param context
 	*/
	public MaxDisplaySelector(WOContext context) {
	    super(context);
	}


	/* ===========================================================================================
		Page Scope Methods
	=========================================================================================== */
    
	protected static Logger _logger = LoggerUtils.getLogger(MaxDisplaySelector.class);

	public boolean synchronizesVariablesWithBindings() { return false; }


	// Bindings
	private static final String _MAX_BATCH_SIZE = "maxBatchSize";
	private static final String _SELECTION = "selection";
    
	/* ===========================================================================================
        Override Methods
    =========================================================================================== */
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Force list to regenerate
        _maxDisplayList = null;
        // With the cache cleared above, this render rebuilds the list once from the current
        // maxBatchSize binding and cap.
        super.appendToResponse(aResponse, aContext);
    }
    
    
    
    /* ===========================================================================================
        Public Methods
    =========================================================================================== */
    
    /**
     * @return    The "selection" binding, or the maximum allowable batch size if unbound.
     */
    public Number selection() {
        Number selection = (Number)valueForBinding(_SELECTION); 
        // An unbound selection falls back to the app-wide cap, so it is never null unless that
        // property is.
        return (selection == null) ? AppProperties.maxAllowableBatchSize() : selection;
    }
    
    /**
     * Updates "selection" binding.
     * 
     * @param value
     */
    public void setSelection(Number value) {
        setValueForBinding(value, _SELECTION);
    }


    // State
    private NSArray _maxDisplayListValues = new NSArray(new Integer[] {
            new Integer(10),
            new Integer(25),
            new Integer(50),
            new Integer(100),
            new Integer(250),
            new Integer(500),
            new Integer(1000)
        });
    /**
     * Filled lazily by maxDisplayList(). Null means rebuild on next access.
     */
    private NSMutableArray _maxDisplayList = null;
    
    /**
     * Returns a list of values allowable for setting the maximum rows to display. If there's a
     * <code>maxBatchSize</code> parameter set in the tag the list of selectable values is limited to that parameter,
     * otherwise the application-wide <code>MaxAllowableBatchSize</code> property is used to determine the maximum
     * selectable value.
     * 
     * @return    List of selectable max batch sizes.
     */
    public NSArray maxDisplayList() {
        if (_maxDisplayList == null) {
            _maxDisplayList = new NSMutableArray();

            // Casts to Integer, so a binding of another Number type throws ClassCastException.
            Integer maxBatchSize = (Integer)valueForBinding(_MAX_BATCH_SIZE);
            Integer maxAllowableBatchSize = AppProperties.maxAllowableBatchSize();
            // An unbound or too-large limit is clamped to the app-wide cap. With a binding of 5000
            // and a cap of 500, the list is 10 through 500.
            if ((maxBatchSize == null) || (maxBatchSize.intValue() > maxAllowableBatchSize.intValue())) {
                maxBatchSize = maxAllowableBatchSize;
            }
            for( int i = 0; i < _maxDisplayListValues.count(); i++) {
                Integer aValue = (Integer)_maxDisplayListValues.objectAtIndex(i);
                // The values are ascending, so the first one above the limit ends the loop. A
                // limit of 60 gives 10, 25, 50. A limit below 10 gives an empty list.
                if (aValue.compareTo(maxBatchSize) > 0) {
                    break;
                }
                else {
                    _maxDisplayList.addObject(aValue);
                }
            }
        }
        return _maxDisplayList;
    }
}
