/* Stand-in for WebObjects' WONoContentElement (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;

/** The result of an action that has nothing to show: an empty 204 response. */
public class WONoContentElement extends WOElement implements WOActionResults {
	public WOResponse generateResponse() {
		WOResponse response = new WOResponse();
		response.setStatus(204);
		return response;
	}
}
