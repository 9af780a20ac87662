package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Component consisting of buttons for inserting different types of BBCode into a BBCodeEditor.
 */ 

public class BBCodeEditorButtons extends WOComponent {
	//~ Constructor ...........................................................
	public BBCodeEditorButtons(WOContext aContext) {
		super(aContext);
	}

	//~ Methods ...............................................................
	public boolean synchronizesVariablesWithBindings(){
		// Bindings are not synchronized with fields automatically. That is all this class adds to
		// WOComponent.
		return false;
	}
}
