/* Stand-in for WebObjects' WOGenericElement (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** Any tag without content or closing tag (elementName, other bindings as attributes). */
public class WOGenericElement extends WOGenericContainer {
	public WOGenericElement(String name, NSDictionary associations, WOElement template) {
		super(name, associations, null);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		if (!_omits(context))
			_appendOpenTagToResponse(response, context);
	}
}
