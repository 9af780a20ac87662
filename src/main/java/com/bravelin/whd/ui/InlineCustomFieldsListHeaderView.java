package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/*
 * Custom Fields table header cells.
 */
public class InlineCustomFieldsListHeaderView extends AbstractCustomFieldHeaderListComponent {
/**
 * Add logging support.
 */
protected static Logger _logger = LoggerUtils.getLogger(InlineCustomFieldsListHeaderView.class);








// Binding keys
private static final String _LIST_PANEL_KEY = "listPanel";






/**
 * Public constructor.
 * @param context the context (required parameter)
 */
public InlineCustomFieldsListHeaderView(WOContext context) {
    super(context);
}

/**
 * Clears per-request variables.
 * @param  aResponse a response element
 * @param  aContext  a context element
 */
@Override
public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Cleared before rendering so the list panel is read again from the binding on each render.
    _listPanel = null;

    // Must invoke super method last.
    super.appendToResponse(aResponse, aContext);
}

/**
 * Takes all values and form values from incoming request and synchronize with component.
 * @param aRequest an incoming request
 * @param aContext a context
 */
@Override
public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

    // Must invoke super method last.
    super.takeValuesFromRequest(aRequest, aContext);
}

/*
 * Accessors
 */
private ListPanel _listPanel;
/**
 * Gets reference to list panel object used by this view.
 * @return <code>ListPanel</code>
 */
public ListPanel listPanel() {
    if (_listPanel == null) {
        // An unbound or null binding is not cached, so it is read again on each call and null is
        // returned.
        _listPanel = (ListPanel) valueForBinding(_LIST_PANEL_KEY);
    }
    return _listPanel;
}

}
