/*
 * Renders a problem type hierarchy: each render reads the problemType binding and caches its
 * depth, and a column span for the current aProblemType is that depth minus its own.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class ProblemTypeHierarchyDisplay extends ERXComponent {

	/**
	 * Variables
	 */
	public ProblemType problemType;
	public ProblemType aProblemType;
	public final String HTML_DOT = "&#8226;";

	/**
	 * Constructor
	 */
	public ProblemTypeHierarchyDisplay(WOContext context) {
		super(context);
	}

	/**
	 * SynchronizeVariables
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		problemType = (ProblemType)valueForBinding("problemType");
		// Resets the cache so a changed binding's depth is recomputed; -1 means not yet computed.
		_problemTypeDepth = -1;
		super.appendToResponse(aResponse, aContext);
	}
	
	private int _problemTypeDepth = -1;
	public int problemTypeDepth() {
		if (_problemTypeDepth == -1) {
			// A null problemType counts as depth 0.
			_problemTypeDepth = (problemType == null) ? 0 : problemType.depth();
		}
		return _problemTypeDepth;
	}
	
	public int problemTypeNameColumnSpan() {
		int aProblemTypeDepth = (aProblemType == null) ? 0 : aProblemType.depth();
		// Example: bound depth 3 and aProblemType depth 1 gives span 2; a null aProblemType counts
		// as depth 0.
		return problemTypeDepth() - aProblemTypeDepth;
	}
    
}
