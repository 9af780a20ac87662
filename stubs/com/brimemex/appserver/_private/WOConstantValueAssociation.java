/* Stand-in for WebObjects' WOConstantValueAssociation (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;

/** A binding to a constant value. */
public class WOConstantValueAssociation extends WOAssociation {
	private final Object _value;

	public WOConstantValueAssociation(Object value) {
		_value = value;
	}

	public Object valueInComponent(WOComponent component) {
		return _value;
	}

	public boolean isValueConstant() {
		return true;
	}

	public String toString() {
		return "<WOConstantValueAssociation: value=" + _value + ">";
	}
}
