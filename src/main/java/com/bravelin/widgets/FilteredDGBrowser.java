/*
 * Subclasses DGBrowser without adding behavior, only forwarding the WOContext to its constructor.
 */
package com.bravelin.widgets;

import com.brimemex.appserver.WOContext;

/**
 * Subclass of DGBrowser.
 */

public class FilteredDGBrowser extends DGBrowser {
	
	public FilteredDGBrowser(WOContext context) {
		super(context);
	}
	
}
