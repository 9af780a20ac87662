/*
 * Extends AssetAlertTechMessageHTML unchanged; its WOContext passes up through both parent
 * constructors.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;

public class AssetAlertTechMessagePlainHTML extends AssetAlertTechMessageHTML {

    public AssetAlertTechMessagePlainHTML(WOContext context) {
        super(context);
    }
}
