/*
 * Callback taking import context, enterprise object and column; it may throw ImporterException.
 */
package com.bravelin.util.importer;

import com.brimemex.eocontrol.EOEnterpriseObject;

public interface ImporterColumnPostProcessor {
	public void postProcess(ImporterContext ctx, EOEnterpriseObject anObject,
			ImporterColumn col) throws ImporterException;
}
