/* Stand-in for WebObjects' WOPasswordField (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSDictionary;

/** A password input. */
public class WOPasswordField extends WOTextField {
	public WOPasswordField(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	protected String type() {
		return "password";
	}
}
