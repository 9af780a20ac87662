/*
 * Pages through a display group taken from a binding, reporting the shown range and overall total
 * and moving between batches on user actions. The group, a translation dictionary and the object
 * total are cached in private fields, and appendToResponse clears them before each render so every
 * response rereads the bindings and recounts.
 */
package com.bravelin.widgets;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

public class DGBrowser extends WOComponent {
    private static String DisplayGroupKey = "aDisplayGroup";
    public int batchStartNumber;
    public int batchEndNumber;
    public int total = -1;
    public NSDictionary translationDict;

    public DGBrowser(WOContext context) {
        super(context);
    }

    /**
     * Returning false means bindings are not pushed into or pulled from the fields automatically;
     * values are fetched on demand through valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_displayGroup = null;
    	_total = -1;
    	_translationDict = null;
    	super.appendToResponse(aResponse, aContext);
    }
    
    // Batch info methods
    
    private int _total = -1;
    private WODisplayGroup _displayGroup;
    private NSDictionary _translationDict;
    
    /**
     * Counts objects over all batches and caches the result until the next render. With batching
     * off, the displayed objects are the whole set. Otherwise it visits every batch: 24 objects at
     * 10 per batch sums 10+10+4 over batches 1 to 3, then it restores the batch being viewed.
     */
    public int total() {
        if (_total == -1) {
            WODisplayGroup displayGroup = _displayGroup();
            if (displayGroup.numberOfObjectsPerBatch() == 0)
                _total = displayGroup.displayedObjects().count();
            else {
                int savedBatchIndex = displayGroup.currentBatchIndex();
                int total = 0;
                // Batch indexes are 1-based
                for (int i=1; i<=displayGroup.batchCount(); i++) {
                    displayGroup.setCurrentBatchIndex(i);
                    total += displayGroup.displayedObjects().count();
                }
                displayGroup.setCurrentBatchIndex(savedBatchIndex);
                _total = total;
            }
        }
        return _total;
    }
    
    public int batchStartNumber() {
        // Clamped to the total so the shown range never starts past the last object.
        return Math.min(total(),_displayGroup().indexOfFirstDisplayedObject());
    }
    
    public int batchEndNumber() {
        return Math.min(total(),_displayGroup().indexOfLastDisplayedObject());
    }
    
    public WOComponent showFirst() {
        _displayGroup().setCurrentBatchIndex(1);
        return null;
    }
    
    public WOComponent showPrevious() {
        _displayGroup().displayPreviousBatch();
        return null;
    }

    public WOComponent showNext() {
        _displayGroup().displayNextBatch();
        return null;
    }
    
    public WOComponent showLast() {
        _displayGroup().setCurrentBatchIndex(_displayGroup().batchCount());
        return null;
    }

    /**
     * Falls back to a new empty group when the binding is absent, so callers never get null.
     */
    private WODisplayGroup _displayGroup() {
        if (_displayGroup == null)
            _displayGroup = (WODisplayGroup)valueForBinding(DisplayGroupKey);
        if (_displayGroup == null)
            _displayGroup = new WODisplayGroup();
        return _displayGroup;
    }
    
    public NSDictionary translationDict() {
        if (_translationDict == null)
            _translationDict = (NSDictionary)valueForBinding("translationDict");
        return _translationDict;
    }

    public boolean isMultipleBatches() {
        // True only when batching is on and the total exceeds one batch; with 10 per batch and 10
        // objects it gives false.
        return _displayGroup().numberOfObjectsPerBatch() > 0 && total() > _displayGroup().numberOfObjectsPerBatch();
    }
    
    public boolean isOneItem() {
        return total() == 1;
    }
}
