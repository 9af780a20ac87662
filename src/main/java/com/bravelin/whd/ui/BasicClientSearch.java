package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Basic client search; the search parameters are reset when <code>clearFields</code> is set.
 */ 
public class BasicClientSearch extends ClientSearch {
	//~ Static/Instance variables ..............................................

	public Boolean clearFields;
	
	//~ Constructor ...........................................................
	
	public BasicClientSearch(WOContext aContext) {
		super(aContext);
		// The result list is shown from construction on, before any search runs.
		setListVisible(true);
	}

	//~ Methods ...............................................................
    
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext){
		// clearFields is one-shot: it resets the search once and is cleared, so later renders keep
		// the user's parameters.
		if(Boolean.TRUE.equals(clearFields)){
			super.resetSearchParameters();
			clearFields = Boolean.FALSE;
		}
		super.appendToResponse(aResponse, aContext);
	}

}
