/*
 * Keeps the column sort state for one list panel and applies it to a display group. The state
 * lives in currentTech's sortPrefsDict under panelName: a "currentSortKeys" array of up to three
 * keys, most recent first, and a "sortKeys" dictionary mapping each key to an ascending Boolean.
 * selectColumn and selectColumnNoToggle update that state, rebuild the display group's sort
 * orderings from it and then call saveAction. saveAction saves the panel's own editing context,
 * into which currentTech was brought by the constructor. SortableColumn objects are created on
 * demand and cached per key.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOSession;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ListPanel {

	public WODisplayGroup listDG;
	public String panelName;
	public Tech currentTech;
	/**
	 * Cache of SortableColumn by sort key, filled only by sortableColumnForColumnNamed.
	 */
	public NSMutableDictionary sortableColumns;
	public WOSession session;

	/**
	 * While true, saveAction saves only the panel's own editing context and does not walk its
	 * parent object stores.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	protected static Logger _logger;

	// ********************************************************************
	// Static Initializer
	// ********************************************************************
	static
	{
		_logger = LoggerUtils.getLogger(SortingColumnHeader.class);
	}
	// ********************************************************************
	// Constructor(s)
	// ********************************************************************
	public ListPanel(String aPanelName, Tech aTech, WODisplayGroup aDisplayGroup, WOSession aSession) {
		panelName = aPanelName;
		session = aSession;
		listDG = aDisplayGroup;
		sortableColumns = new NSMutableDictionary();
		// The Tech is brought into the panel's editing context so that changes to its sort
		// preferences are saved by saveAction through that same context.
		currentTech = EOUtilities.localInstanceOfObject(ec(), aTech );
	}
	
	private EOEditingContext _ecCache = null;
	/**
	 * Created lazily on first use, so every call on one panel shares a single editing context.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("ListPanelEc");
		}
		return _ecCache;
	}

	public WOComponent saveAction() {
		String msg = "";
		try {
			EOEditingContext ec;
			EOObjectStore parentObjectStore;

			ec = ec();
			ec.saveChanges();
			if(! _SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				ec = ec();
				while ((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		}
		catch (Exception e) {
			// On any save failure the message is logged and the context is reverted, which
			// discards all of its unsaved changes, not just the failed ones.
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SortingColumnHeader: " + msg, e);

			try {
				ec().revert();
			}
			catch (Exception e2) {
				_logger.error("SortingColumnHeader: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}

		// Always returns null, so the caller stays on the current page whether or not the save
		// worked.
		return null;
	}

	/**
	 * Returns the cached column for the key, or creates and caches one, so repeated lookups of the
	 * same key yield the same object.
	 */
	public SortableColumn sortableColumnForColumnNamed(String sortKey) {
		if (sortableColumns.objectForKey(sortKey) != null) {
			return (SortableColumn)sortableColumns.objectForKey(sortKey);
		}
		SortableColumn column = new SortableColumn(this, sortKey);
		sortableColumns.setObjectForKey(column, sortKey);
		return column;
	}

	/**
	 * Clicking the column that is already the primary sort flips its direction; any other column
	 * becomes the new primary key. The orderings are then rebuilt in list order, so the first key
	 * sorts and later keys only break ties.
	 */
	public void selectColumn(SortableColumn selectedColumn) {
		_selectSortKeyOrToggleDirectionIfAlreadySelected(selectedColumn.sortKey);
		
		NSMutableArray orderings = new NSMutableArray();
		for (Enumeration e = _currentSortKeySelections().objectEnumerator(); e.hasMoreElements();) {
			String aKey = (String)e.nextElement();
			orderings.addObject(sortKeyOrdering(sortableColumnForColumnNamed(aKey)));			
		}

		listDG.setSortOrderings(new NSArray(orderings));

		// Update the display group objects
		listDG.updateDisplayedObjects();		
		saveAction();
	}

	/**
	 * Same flow as selectColumn, except that reselecting the current primary column keeps its
	 * direction instead of flipping it.
	 */
	public void selectColumnNoToggle(SortableColumn selectedColumn) {
		_selectSortKeyAndMaintainDirectionIfAlreadySelected(selectedColumn.sortKey);
	    
		NSMutableArray orderings = new NSMutableArray();
		for (Enumeration e = _currentSortKeySelections().objectEnumerator(); e.hasMoreElements();) {
			String aKey = (String)e.nextElement();
			orderings.addObject(sortKeyOrdering(sortableColumnForColumnNamed(aKey)));			
		}

		listDG.setSortOrderings(new NSArray(orderings));

		// Update the display group objects
		listDG.updateDisplayedObjects();		
		saveAction();
	}

	public boolean isAscending(SortableColumn column) {
		return _isSortKeyAscending(column.sortKey);
	}

	/**
	 * Orderings are always case-insensitive; the direction comes from the stored flag, which
	 * defaults to ascending.
	 */
	public EOSortOrdering sortKeyOrdering(SortableColumn column) {
		if (isAscending(column)) {
			return new EOSortOrdering(column.sortKey, EOSortOrdering.CompareCaseInsensitiveAscending);
		}

		return new EOSortOrdering(column.sortKey, EOSortOrdering.CompareCaseInsensitiveDescending);
	}

	/**
	 * Only the first, most recently chosen key counts as the current selection; an empty list
	 * means no column is selected.
	 */
	public boolean isCurrentSelection(SortableColumn column) {
		if (_currentSortKeySelections().count() != 0) {
			return ((String)_currentSortKeySelections().objectAtIndex(0)).equals(column.sortKey);
		}

		return false;
	}

	/**
	 * Example: with keys [name, date, status], choosing "priority" drops "status" and gives
	 * [priority, name, date], while choosing "name" only toggles name's direction. A key already
	 * present further down the list is inserted again at the front rather than moved there.
	 */
	private void _selectSortKeyOrToggleDirectionIfAlreadySelected(String sortKey) {
		if (_currentSortKeySelections().count() != 0) {
			if (((String)_currentSortKeySelections().objectAtIndex(0)).equals(sortKey)) {
				if (_isSortKeyAscending(sortKey)) {
					_setIsSortKeyAscending(Boolean.FALSE, sortKey);
				}
				else {
					_setIsSortKeyAscending(Boolean.TRUE, sortKey);
				}
			}
			else {
				// Don't keep more than 3 keys in our memory
				if (_currentSortKeySelections().count() == 3) {
					((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys")).removeLastObject();
				}
				((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);
			}
		}
		else {
			((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys"))
			.insertObjectAtIndex(sortKey, 0);
		}
	}

	/**
	 * Same list maintenance as the toggling variant, but when sortKey is already first the method
	 * leaves both the list and the direction untouched.
	 */
	private void _selectSortKeyAndMaintainDirectionIfAlreadySelected(String sortKey) {
		if (_currentSortKeySelections().count() != 0) {
			if (!((String)_currentSortKeySelections().objectAtIndex(0)).equals(sortKey)) {
				// Don't keep more than 3 keys in our memory
				if (_currentSortKeySelections().count() == 3) {
					((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys")).removeLastObject();
				}
				((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);
			}
		}
		else {
			((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);
		}
	}

	/**
	 * Lazily creates the panel's dictionary and its "currentSortKeys" array, so callers never
	 * receive null. The other helpers rely on this call having already created the panel's
	 * dictionary.
	 */
	private NSMutableArray _currentSortKeySelections() {
		if ((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName) == null) {
			currentTech.sortPrefsDict().setObjectForKey(new NSMutableDictionary(), panelName);
		}
		if ((NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys") == null) {
			((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).setObjectForKey(new NSMutableArray(), "currentSortKeys");
		}
		return (NSMutableArray)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("currentSortKeys");
	}

	/**
	 * A key with no stored direction defaults to ascending, and that default is written back to
	 * the stored state.
	 */
	private boolean _isSortKeyAscending(String sortKey) {
		if ((Boolean)_sortKeys().objectForKey(sortKey) == null) {
			_setIsSortKeyAscending(Boolean.TRUE, sortKey);
		}
		return ((Boolean)_sortKeys().objectForKey(sortKey)).booleanValue();
	}

	private void _setIsSortKeyAscending(Boolean isAscending, String sortKey) {
		((NSMutableDictionary)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("sortKeys")).setObjectForKey(isAscending, sortKey);
	}

	/**
	 * Lazily creates the "sortKeys" dictionary inside the panel's dictionary; that outer
	 * dictionary must already exist.
	 */
	private NSMutableDictionary _sortKeys() {
		if ((NSMutableDictionary)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("sortKeys") == null) {
			((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).setObjectForKey(new NSMutableDictionary(), "sortKeys");
		}
		return (NSMutableDictionary)((NSMutableDictionary)currentTech.sortPrefsDict().objectForKey(panelName)).objectForKey("sortKeys");
	}
}
