/* Stand-in for WebObjects' WOActionURL (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** Writes the URL of a link (same bindings as WOHyperlink) without a tag. */
public class WOActionURL extends WOHyperlink {
	public WOActionURL(String name, NSDictionary associations, WOElement template) {
		super(null, name, associations, template);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		String url = _urlInContext(context);
		if (url != null)
			response.appendContentString(url);
	}
}
