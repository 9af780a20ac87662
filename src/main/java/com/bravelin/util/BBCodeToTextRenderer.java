/*
 * Subclasses BBCodeRenderer, overriding two hooks: it names bb_config_text.xml as its config file
 * and returns false from isSafeTagCheckingRequired.
 */
package com.bravelin.util;

import org.apache.log4j.Logger;

public class BBCodeToTextRenderer extends BBCodeRenderer {
	@SuppressWarnings("unused")
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeToTextRenderer.class);

	public BBCodeToTextRenderer() throws Exception {
		super();
	}

	@Override
	protected String configFilename() {
		return "bb_config_text.xml";
	}
	
	@Override
	protected boolean isSafeTagCheckingRequired() {
		return false;
	}
}
