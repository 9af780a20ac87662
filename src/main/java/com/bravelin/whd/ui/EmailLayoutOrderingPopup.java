package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

/**
 * Popup for e-mail message part ordering in EmailPref. The values and labels
 * bindings determine the displayed list, see methods below.
 */
public class EmailLayoutOrderingPopup extends ERXComponent {
    /**
     * @param context WOContext
     */
    public EmailLayoutOrderingPopup(WOContext context) {
        super(context);
    }

    // Bindings are read and written explicitly.
    public boolean synchronizesVariablesWithBindings() {
        // Selection changes go straight to the parent through setValueForBinding, not through
        // synced instance variables.
        return false;
    }
    
    /**
     * @return NSArray of values; when the selection is 0 (hidden), one extra
     *         position is offered before the last entry.
     */
    public NSArray<Integer> values() {
        NSArray<Integer> values = (NSArray) valueForBinding("values");        
        // With selection 0 (hidden), values [1,2,3,0] become [1,2,3,4,0]: max+1 goes in before the
        // last entry. The values binding must not be empty.
        if((new Integer(0)).equals(selection())) {
            NSMutableArray<Integer> newValues = values.mutableClone();
            Number max = (Number) newValues.valueForKey("@max.intValue");
            newValues.insertObjectAtIndex(
                    new Integer(max.intValue() + 1), newValues.count() - 1
            );
            values = newValues;
        }
        return values;
    }

    /**
     * @return Object current selection
     */
    public Object selection() {
        return valueForBinding("selection");
    }

    /**
     * Sets this objects selection
     * 
     * @param value Object
     */
    public void setSelection(Object value) {
        setValueForBinding(value, "selection");
    }
    
    /**
     * @return NSArray of labels for display in list.
     */
    public NSArray<String> labels() {
        NSArray<String> labels = (NSArray) valueForBinding("labels");        
        // The labels get the same insertion at the same index, so they stay parallel to values().
        // For [1,2,3,0], label "4" goes in before the last label.
        if((new Integer(0)).equals(selection())) {
            NSMutableArray<String> newLabels = labels.mutableClone();
            NSArray<Integer> values = (NSArray) valueForBinding("values");        
            NSMutableArray<Integer> newValues = values.mutableClone();
            Number max = (Number) newValues.valueForKey("@max.intValue");
            Integer newValue = new Integer(max.intValue() + 1);
            int newIdx = newValues.count() - 1;
            newValues.insertObjectAtIndex(newValue, newIdx);
            newLabels.insertObjectAtIndex(newValue.toString(), newIdx);
            labels = newLabels;
        }
        return labels;
    }
    
}
