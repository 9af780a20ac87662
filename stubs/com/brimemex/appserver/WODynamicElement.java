/* Stand-in for WebObjects' WODynamicElement (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.foundation.NSDictionary;

/** An element made from a template declaration: its type name, its bindings and its content. */
public class WODynamicElement extends WOElement {
	public WODynamicElement(String name, NSDictionary associations, WOElement template) {
	}

	protected WODynamicElement() {
	}
}
