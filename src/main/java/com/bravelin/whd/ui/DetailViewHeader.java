/*
 * Renders the header bar of a detail view and turns its back, previous, next and edit-mode clicks
 * into actions on the parent component. Since variables are not synchronized with bindings, every
 * state is read on demand with hasBinding/valueForBinding. Each navigation method runs the parent
 * action whose name is held in the matching binding, and returns null when that binding is absent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DetailViewHeader extends MDSDynamicBindingsComponent {
	protected static Logger _logger =
		LoggerUtils.getLogger(DetailViewHeader.class);
	public static final String _CANCEL_ACTION_KEY = "cancelAction";
	public static final String _PREV_ACTION_KEY = "previousAction";
	public static final String _NEXT_ACTION_KEY = "nextAction";
	public static final String _EDIT_MODE_KEY = "editMode";
	public static final String _SEARCH_RESULTS_HANDLED_EXTERNALLY =
		"searchResultsHandledExternally";

	public DetailViewHeader(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	/**
	 * The back arrow needs a cancel action and is hidden when searchResultsHandledExternally is
	 * bound to TRUE; a null or FALSE value keeps it visible.
	 */
	public boolean backArrowVisible() {
		boolean visible = false;
		if (hasBinding(_CANCEL_ACTION_KEY)) {
			if (!Boolean.TRUE.equals(
					valueForBinding(_SEARCH_RESULTS_HANDLED_EXTERNALLY)))
				visible = true;
		}
		return visible;
	}

	/**
	 * The presence of previousAction alone enables both arrows; nextAction is not checked here.
	 */
	public boolean arrowsEnabled() {
		return hasBinding(_PREV_ACTION_KEY);
	}

	public WOComponent toggleMode() {
		_logger.debug("DetailViewHeader.toggleMode()");
		// Nothing happens unless the parent's editMode binding can be written; when it can, the
		// bound value is read and its negation is written back.
		if (canSetValueForBinding(_EDIT_MODE_KEY)) {
			Boolean value = (Boolean) valueForBinding(_EDIT_MODE_KEY);
			_logger.debug(
					"DetailViewHeader.toggleMode(): setting editMode to "
							+ !value.booleanValue()
							+ "...");
			setValueForBinding(new Boolean(!value.booleanValue()), _EDIT_MODE_KEY);
		}

		return null;
	}

	public WOComponent backAction() {
		WOComponent nextPage = null;
		if (hasBinding(_CANCEL_ACTION_KEY)) {
			nextPage =
				(WOComponent) performParentAction((String) valueForBinding(_CANCEL_ACTION_KEY));
		}
		return nextPage;
	}

	public WOComponent parentPrevious() {
		WOComponent nextPage = null;
		if (hasBinding(_PREV_ACTION_KEY)) {
			nextPage =
				(WOComponent) performParentAction((String) valueForBinding(_PREV_ACTION_KEY));
		}
		return nextPage;
	}

	public WOComponent parentNext() {
		WOComponent nextPage = null;
		if (hasBinding(_NEXT_ACTION_KEY)) {
			nextPage =
				(WOComponent) performParentAction((String) valueForBinding(_NEXT_ACTION_KEY));
		}
		return nextPage;
	}
}
