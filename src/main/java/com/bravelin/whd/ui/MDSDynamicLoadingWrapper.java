package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;

import er.extensions.appserver.ERXWOContext;
import er.extensions.components.ERXComponent;

/**
 * Holds back its wrapped content until a client call runs loadContent, which sets loadComponent to
 * true. functionName gives a per-element JavaScript function name, which is cached until awake
 * clears it at the next request.
 */
public class MDSDynamicLoadingWrapper extends ERXComponent { 

	public MDSDynamicLoadingWrapper(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}	
	
	public void awake() {
		super.awake();
		_functionName = null;
	}
	
	public boolean loadComponent = false;

	private String _functionName;
	
	public String functionName() {
		if (_functionName == null) {
			_functionName = "loadContent" +
				ERXWOContext.safeIdentifierName(context(), false);
		}
		return _functionName;
	}

	public WOActionResults loadContent() {
		loadComponent = true;
		// Returning null leaves the current page in place.
		return null;
	} 

}
