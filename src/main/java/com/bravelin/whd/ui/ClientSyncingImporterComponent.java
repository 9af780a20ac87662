package com.bravelin.whd.ui;

import com.bravelin.whd.importer.ClientSyncingHelpDeskImporter;
import com.brimemex.appserver.WOContext;

/**
 * ClientSyncingImporterComponent
 */
public class ClientSyncingImporterComponent extends ImporterComponent {

	/**
	 * Constructs a ClientSyncingImporterComponent
	 * 
	 * @param aContext The context
	 */
	public ClientSyncingImporterComponent(WOContext aContext) {
		super(aContext);
	}
	
	/**
	 * Convenient downcasting accessor
	 * 
	 * @return The importer cast as a ClientSyncingHelpDeskImporter
	 */
	public ClientSyncingHelpDeskImporter clientSyncingImporter() {
		// A helpDeskImporter binding of another importer type fails the cast with
		// ClassCastException, while null is returned as null.
		return (ClientSyncingHelpDeskImporter) valueForBinding("helpDeskImporter");
	}

}
