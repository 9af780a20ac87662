/*
 * Presents a list of problem types taken from the parent's bindings, which are read on demand
 * rather than synchronized automatically. The selected problem type is fetched once and cached
 * until the next render, when appendToResponse clears it. When hideProblemType is bound, entries
 * that are its descendants are removed from a copy of the list before display.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

public class ProblemTypeSelectorSingleString extends ERXComponent {

    public ProblemType aProblemType;
    public NSMutableArray problemTypes = new NSMutableArray();

    public ProblemTypeSelectorSingleString(WOContext context) {
        super(context);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache first makes each render re-read the selectedProblemType binding
        // instead of reusing a value from an earlier request.
        _selectedProblemType = null;
        super.appendToResponse(aResponse, aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public NSArray problemTypes() {
        return (NSArray)valueForBinding("problemTypes");
    }

    public String style() {
        return (String)valueForBinding("style");
    }

    public boolean leafChildrenOnly() {
        // An unbound or null leafChildrenOnly binding makes the unboxing throw
        // NullPointerException.
        return ((Boolean)valueForBinding("leafChildrenOnly")).booleanValue();
    }

    public ProblemType hideProblemType() {
        return (ProblemType)valueForBinding("hideProblemType");
    }

    ProblemType _selectedProblemType = null;
    public ProblemType selectedProblemType() {
        if (_selectedProblemType == null) {
            _selectedProblemType = (ProblemType)valueForBinding("selectedProblemType");
        }
        return _selectedProblemType;
    }

    public NSArray allProblemTypesArray() {
        if (hideProblemType() != null) {
            // The clone is edited while the original is enumerated, so removals never disturb the
            // iteration.
            NSMutableArray mutableClone = problemTypes().mutableClone();
            Enumeration objEnum = problemTypes().objectEnumerator();
            while (objEnum.hasMoreElements()) {
                ProblemType pt = (ProblemType)objEnum.nextElement();
                if (hideProblemType() != null && pt.isDescendantOf(hideProblemType())) {
                    mutableClone.removeObject(pt);
                }
            }
            return mutableClone;
        }
        return problemTypes();
    }

}
