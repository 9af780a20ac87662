/*
 * Reuses the mobile note component unchanged, adding no behavior of its own.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileListNoteComponent extends MobileNoteComponent {
	
	public MobileListNoteComponent(WOContext context) {
        super(context);
    }
	
}
