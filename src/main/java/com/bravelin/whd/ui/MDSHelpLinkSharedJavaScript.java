/*
 * Reports whether the shared help-link script import should be rendered: it is shown only while
 * the response written so far does not yet contain the marker string held in
 * sharedJavaScriptHasBeenWrittenFlag.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class MDSHelpLinkSharedJavaScript extends ERXComponent
{
    public String sharedJavaScriptHasBeenWrittenFlag = "__MDSHelpLinks_sharedJavaScript__";

    public MDSHelpLinkSharedJavaScript(WOContext context)
    {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }

    public boolean showJavaScriptImport()
    {
        return context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1;
    }

}
