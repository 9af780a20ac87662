/*
 * Hyperlink element that extends WOHyperlink without changing its behavior: construction and
 * action handling both pass straight to the superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver._private.WOHyperlink;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class TestHyperlink extends WOHyperlink
{

    private Logger _logger = LoggerUtils.getLogger(TestHyperlink.class);

    public TestHyperlink(String s, NSDictionary dictionary, WOElement element)
    {
        super(s, dictionary, element);
    }

    /**
     * Delegates unchanged, so the result is whatever WOHyperlink's own action handling returns,
     * including null.
     */
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext)
    {
        return super.invokeAction(aRequest, aContext);
    }

}
