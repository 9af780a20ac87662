/*
 * Contract for help desk importers: an importer, its template filename, and cache clearing.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.Importer;

public interface HelpDeskImporter {
	
	public Importer importer();
	public String templateFilename();
	public void clearCaches();

}
