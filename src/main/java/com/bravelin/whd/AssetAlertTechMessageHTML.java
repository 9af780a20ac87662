/*
 * Adds no behavior; only forwards the WOContext to AssetAlertTechMessage's constructor.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class AssetAlertTechMessageHTML extends AssetAlertTechMessage {

    public AssetAlertTechMessageHTML(WOContext context) {
        super(context);
    }
}
