/* Stand-in for WebObjects' WOHTMLBareString (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;

/** Static markup of a template, written as it stands. */
public class WOHTMLBareString extends WOElement {
	private final String _string;

	public WOHTMLBareString(String string) {
		_string = string;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		response.appendContentString(_string);
	}

	public String toString() {
		return "<WOHTMLBareString \"" + (_string.length() > 40 ? _string.substring(0, 40) + "..." : _string) + "\">";
	}
}
