package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.StorableQuery;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * QuerySelectionComponent:  This component is used to select StorableQuerys from a list of StorableQuerys.
 * 
 * <ul>
 * <li>queryDG: A _fully initialized_ display group containing StorableQuerys which will be displayed.
 * <li>selectedQuery: A currently selected StorableQuery
 * <li>id:  Element id the popup uses for fast refreshing.  (DO NOT specify element id directly in HTML)
 * <li>executeQueryAction:  An action which will execute the selected query.  Required.
 * <li>deleteQueryAction:  An action which will delete a query.  Required unless popupOnly is set to be <code>true</code>
 * <li>popupOnly:  Display only the popup with no extra buttons.  Defaults to <code>false</code>.  No deleteQueryAction
 *  		is required if this is <code>true</code>.
 * <li>isMobile: Set this to <code>true</code> if you want to display a mobile-friendly version of this component.
 * </ul>
 * 
 * @binding queryDG
 * @binding selectedQuery
 * @binding isMobile
 * @binding id
 * @binding executeQueryAction
 * @binding deleteQueryAction
 * @binding popupOnly
 * 
 */
public class QuerySelectionComponent extends ERXComponent {

	/**
	 * For logging
	 */
	protected static Logger _logger = LoggerUtils.getLogger(QuerySelectionComponent.class);

	/**
	 * The query for the current row while the list is being rendered.
	 */
	public StorableQuery aQuery;

	// Binding keys

	private static final String _QUERY_DG_KEY = "queryDG";
	private static final String _SELECTED_QUERY_KEY = "selectedQuery";
	private static final String _EXECUTE_QUERY_ACTION_KEY = "executeQueryAction";
	private static final String _DELETE_QUERY_ACTION_KEY = "deleteQueryAction";
	private static final String _IS_MOBILE_KEY = "isMobile";
	private static final String _POPUP_ONLY_KEY = "popupOnly";

	public QuerySelectionComponent(WOContext context) {
		super(context);
	}

	/**
	 * Bindings are pulled on demand and pushed only through setSelectedQuery.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Drops the cached sort so each render reflects the display group's current objects.
		_sortedQueries = null;
		super.appendToResponse(aResponse, aContext);
	}

	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	public WODisplayGroup queryDG() {
		return (WODisplayGroup)valueForBinding(_QUERY_DG_KEY);
	}

	public StorableQuery selectedQuery() {
		return (StorableQuery)valueForBinding(_SELECTED_QUERY_KEY);
	}

	public void setSelectedQuery(StorableQuery newSelectedQuery) {
		setValueForBinding(newSelectedQuery, _SELECTED_QUERY_KEY);
	}
	
	/**
	 * Falls back to a fixed id when none is bound.
	 */
	public String popupId() {
		String id = stringValueForBinding("id");
		if (id == null) id = "QuerySelectionComponentPopup";
		return id;
	}

	private NSMutableArray _sortedQueries = null;
	
	/**
	 * The displayed objects are copied before sorting, so the display group's own order is
	 * untouched. Shared queries come first, because descending on isShared puts true before false.
	 * Ties are ordered by name, ignoring case. The result is cached until the next render.
	 */
	public NSMutableArray sortedQueries() {
		if (_sortedQueries == null) {
			_sortedQueries = queryDG().displayedObjects().mutableClone();
			NSArray sortOrderings = new NSArray(new EOSortOrdering[] {
					new EOSortOrdering("isShared", EOSortOrdering.CompareDescending),
					new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending) });
			EOSortOrdering.sortArrayUsingKeyOrderArray(_sortedQueries, sortOrderings);
		}
		return _sortedQueries;
	}
	
	public boolean isMobile() {
		return booleanValueForBinding(_IS_MOBILE_KEY);
	}
	
	public boolean popupOnly() {
		return booleanValueForBinding(_POPUP_ONLY_KEY);
	}

	public boolean executeQueryActionBound() {
		return hasBinding(_EXECUTE_QUERY_ACTION_KEY);
	}

	public boolean deleteQueryActionBound() {
		return hasBinding(_DELETE_QUERY_ACTION_KEY);
	}
	
	/**
	 * No selection means no delete. Shared queries may be deleted only by an admin tech. Private
	 * ones may always be deleted.
	 */
	public boolean deleteButtonActive() {
		if (selectedQuery() == null) {
			return false;
		}
		if (selectedQuery().isShared()) {
			return ((Session)session()).currentTech().isAdmin();
		} else {
			return true;
		}
	}
		
	/**
	 * Reading an action binding calls the parent's action and returns the page it produces.
	 */
	public WOComponent executeQuery() {
		return (WOComponent)valueForBinding(_EXECUTE_QUERY_ACTION_KEY);
	}

	public WOComponent deleteQuery() {
		return (WOComponent)valueForBinding(_DELETE_QUERY_ACTION_KEY);
	}

}
