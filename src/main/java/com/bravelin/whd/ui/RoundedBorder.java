/*
 * Component that returns false from synchronizesVariablesWithBindings and adds no other behavior
 * of its own.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class RoundedBorder extends ERXComponent
{
	public RoundedBorder(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}

}
