/* Stand-in for WebObjects' WOHiddenField (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSDictionary;

/** A hidden input. */
public class WOHiddenField extends WOTextField {
	public WOHiddenField(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	protected String type() {
		return "hidden";
	}
}
