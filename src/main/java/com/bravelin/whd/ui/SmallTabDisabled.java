/*
 * Holds a label and two end flags for a disabled small tab, all left public and also given setters
 * so bindings can set each field.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class  SmallTabDisabled extends ERXComponent {

	/**
	 * Both end flags stay false unless a binding sets them.
	 */
	public boolean isLeftEnd;
	public boolean isRightEnd;
	public String displayText;
	
	public SmallTabDisabled(WOContext context) {
    	super(context);
	}
	
	public void setDisplayText(String newDisplayText) {this.displayText = newDisplayText;}
	
	public void setIsLeftEnd(boolean newIsLeftEnd) {this.isLeftEnd = newIsLeftEnd;}
	
	public void setIsRightEnd(boolean newIsRightEnd) {this.isRightEnd = newIsRightEnd;}

}
