/*
 * Component that holds one Condition in a public field for its template; it adds no logic.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Condition;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class NotUpdatedCondition extends ERXComponent {
	public Condition condition;
    public NotUpdatedCondition(WOContext context) {
        super(context);
    }
}
