/* Stand-in for WebObjects' WOBrowser (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSDictionary;

/** A list box: like WOPopUpButton, with selections (an array) when multiple is true. */
public class WOBrowser extends WOPopUpButton {
	private final WOAssociation _multiple;

	public WOBrowser(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_multiple = (WOAssociation) _associations.removeObjectForKey("multiple");
	}

	protected boolean _isMultiple(WOContext context) {
		return _multiple == null || _multiple.booleanValueInComponent(context.component());
	}
}
