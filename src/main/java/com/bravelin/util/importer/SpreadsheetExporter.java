package com.bravelin.util.importer;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

/**
 * This interface should be implemented by components that wish to support
 * exporting content to a spreadsheet.
 *
 */
public interface SpreadsheetExporter {

	/**
	 * Returns a new WOActionResults instance containing the requested
	 * export data.
	 *
	 * @param		objectsToExport			An NSArray of EOEnterpriseObjects to be
	 *										exported.
	 * @param		ctxt					The WOContext to be associated with the
	 *										WOActionResults instance returned by this method.
	 * @param		filename			The filename to associate with the exported data.
	 *
	 * @throws		ExporterException	if any problem occurs while exporting objects
	 *
	 * @return		A WOActionResults instance containing the requested export data.
	 */
	public WOActionResults performExport(NSArray objectsToExport, WOContext ctxt, String filename) throws ExporterException;
}
