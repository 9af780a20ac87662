/* Stand-in for WebObjects' WOResetButton (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSDictionary;

/** A reset button. */
public class WOResetButton extends WOInput {
	public WOResetButton(String name, NSDictionary associations, WOElement template) {
		super("input", associations, template);
		_associations.removeObjectForKey("type");
	}

	protected String type() {
		return "reset";
	}
}
