/* Stand-in for WebObjects' WOKeyValueConditional (com.brimemex.woextensions), written for this project from its callers. */
package com.brimemex.woextensions;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSKeyValueCodingAdditions;

/** Shows its content when the parent's value at the key path "key" equals "value" (negate turns it round). */
public class WOKeyValueConditional extends WOComponent {
	private static WOElement _defaultTemplate;

	public WOKeyValueConditional(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public boolean isStateless() {
		return true;
	}

	public boolean condition() {
		Object key = valueForBinding("key");
		Object expected = valueForBinding("value");
		Object actual = key == null || parent() == null ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(parent(), key.toString());
		boolean equal = actual == null ? expected == null : (actual.equals(expected) || (expected != null && actual.toString().equals(expected.toString())));
		Object negate = valueForBinding("negate");
		boolean n = negate instanceof Boolean ? ((Boolean) negate).booleanValue() : negate != null && "true".equalsIgnoreCase(negate.toString());
		return n ? !equal : equal;
	}

	public WOElement template() {
		WOElement t = super.template();
		if (t != null)
			return t;
		synchronized (WOKeyValueConditional.class) {
			if (_defaultTemplate == null)
				_defaultTemplate = templateWithHTMLString("<webobject name=\"C\"><webobject name=\"Content\"></webobject></webobject>",
						"C: WOConditional { condition = condition; }\nContent: WOComponentContent {}\n", null);
			return _defaultTemplate;
		}
	}
}
