/*
 * Reuses LogoutPage unchanged; the constructor only forwards the context.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class MobileLogoutPage extends LogoutPage {

    public MobileLogoutPage(WOContext context) {
        super(context);
    }
}
