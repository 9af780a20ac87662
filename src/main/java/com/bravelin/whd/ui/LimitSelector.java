package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * A selector for choosing a limit.
 * <p>&nbsp;
 * Instantiate LimitSelector in your page by copying the following into your WOD and
 * making the necessary substitutions.
 * <p>&nbsp;
 * <blockquote>
 * <pre>
 * LimitSelector0: LimitSelector {
 *   limitSelection = limitSelection;
 * }
 * </pre>
 * </blockquote>
 *
 */
public class LimitSelector extends ERXComponent {

	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(LimitSelector.class);

	private static final String _LIMIT_SELECTION_KEY = "limitSelection";	// bound to client variable of this name

  public LimitSelector(WOContext context) {
    super(context);
  }

  /**
   * With synchronization off, the binding is read and written only through limitSelection() and
   * setLimitSelection().
   */
  @Override
  public boolean synchronizesVariablesWithBindings() { return false; }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// The cache is cleared on each render so the binding is read again.
		_limitSelection = null;
    super.appendToResponse(aResponse, aContext);
  }

  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }

  private Integer _limitSelection = null;

  /**
   * Returns the bound limit selection, defaulting to no limit (Integer.MAX_VALUE).
   * @return the current limit selection; never null.
   */
  public Integer limitSelection() {
    if(_limitSelection == null) {
			_limitSelection = (Integer)valueForBinding(_LIMIT_SELECTION_KEY);
			// A null binding means no limit. Integer.MAX_VALUE stands for that, and limitStr shows
			// it as "No Limit".
			if(_limitSelection == null) _limitSelection = new Integer(Integer.MAX_VALUE);
		}
		return _limitSelection;
	}

  /**
   * Sets the limit selection and pushes it to the binding.
   * @param newLimitSelection
   */
  public void setLimitSelection(Integer newLimitSelection) {
    _limitSelection = newLimitSelection;
    // Pushed to the binding right away because bindings are not synchronized automatically.
    setValueForBinding(_limitSelection, _LIMIT_SELECTION_KEY);
  }

  /**
   * This list must match _limitListLabels in order and length, 13 entries each. The first entry,
   * MAX_VALUE, pairs with "No Limit".
   */
  private static final NSArray _limitList = new NSArray(new Integer[] {
    new Integer(Integer.MAX_VALUE), new Integer(1),
    new Integer(2), new Integer(3),
    new Integer(4), new Integer(5),
    new Integer(6), new Integer(7),
    new Integer(8), new Integer(9),
    new Integer(10), new Integer(15),
    new Integer(20)
  });
  private static final String _NO_LIMIT = "No Limit";

  public NSArray limitList() {
    return _limitList;
  }

  private static final NSArray _limitListLabels = new NSArray(new String[] {
      _NO_LIMIT, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20"
  });

  public NSArray limitListLabels() {
    return _limitListLabels;
  }

  public String limitStr() {
    Integer limit = limitSelection();
    // Example: a limit of 15 gives "15". MAX_VALUE gives "No Limit".
    return (limit.intValue()==Integer.MAX_VALUE ? _NO_LIMIT : limit.toString());
  }
}
