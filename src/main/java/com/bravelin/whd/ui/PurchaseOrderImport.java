/*
 * Renders a page component that, on its first render, builds a purchase-order importer from the
 * session's preference and current tech, then renders normally.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.bravelin.whd.importer.POImporter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class PurchaseOrderImport extends DetailComponent {
	public HelpDeskImporter helpDeskImporter = null;

	public PurchaseOrderImport(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The importer is created only while the field is null, so later renders reuse it; it is
		// built before the super call renders the page.
		if (helpDeskImporter == null) {
			helpDeskImporter = new POImporter(((Session)session()).aPreference(),
					((Session)session()).currentTech());
		}

		super.appendToResponse(aResponse, aContext);
	}
}
