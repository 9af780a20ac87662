package com.bravelin.whd.ui;

import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.TicketImporter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class TicketImport extends DetailComponent implements ResettableComponent {
	
	public boolean showMessage;
	
	// Instance variables
	public HelpDeskImporter helpDeskImporter = null;
	
	public TicketImport(WOContext context) {
		super(context);
	}
	
	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public WOComponent resetComponent() {
		// Just delegate to the first view method
		this.onFirstView();
		return null;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Check if we are on first view and handle that
		if (Boolean.TRUE.equals(valueForBinding("isFirstView"))) {
			// The flag is cleared before the reset, so the reset happens once per first view. The
			// isFirstView binding must be settable.
			setValueForBinding(Boolean.FALSE, "isFirstView");
			this.onFirstView();
		}
		
		// Now, see if we are currently the resettable component and inform container
		if (this.hasBinding("currentResettableComponent")) {
			// Hands this instance to the container, which can then call resetComponent().
			this.setValueForBinding(this, "currentResettableComponent");
		}
		
		// Created lazily after a first view or reset has dropped it. Each new importer takes the
		// session's current preference and tech.
		if (this.helpDeskImporter == null) {
			this.helpDeskImporter = new TicketImporter(((Session)this.session()).aPreference(),
					((Session)this.session()).currentTech());
		}

		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * Only drops the importer. The next render builds a new one.
	 */
	public void onFirstView() {
		// Just reset and restart over
		this.helpDeskImporter = null;
	}

}
