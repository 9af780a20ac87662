/* Stand-in for WebObjects' WODisplayGroup (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

/**
 * A list on a page: all its objects, those the qualifier lets through sorted by the sort orderings,
 * the batch of them shown (numberOfObjectsPerBatch, currentBatchIndex from 1) and the selection.
 * queryMatch, queryMin and queryMax build the qualifier of qualifyDisplayGroup.
 */
public class WODisplayGroup implements NSKeyValueCoding {
	private NSArray _allObjects = new NSMutableArray();
	private NSArray _filtered = new NSMutableArray();
	private EOQualifier _qualifier;
	private NSArray _sortOrderings;
	private int _perBatch;
	private int _batchIndex = 1;
	private NSMutableArray _selection = new NSMutableArray();
	private final NSMutableDictionary _queryMatch = new NSMutableDictionary();
	private final NSMutableDictionary _queryMin = new NSMutableDictionary();
	private final NSMutableDictionary _queryMax = new NSMutableDictionary();
	private final NSMutableDictionary _queryOperator = new NSMutableDictionary();
	/**
	 * Fixed here with no setter. WebObjects' WODisplayGroup lets setDefaultStringMatchFormat and
	 * setDefaultStringMatchOperator change this format and the operator below.
	 */
	private final String _defaultStringMatchFormat = "%@*";
	private final String _defaultStringMatchOperator = "caseInsensitiveLike";
	/**
	 * Only stored and returned; nothing in this stub sends it messages. WebObjects' display group
	 * calls its delegate's methods, such as displayGroupDidFetchObjects, around fetches and
	 * changes.
	 */
	private Object _delegate;

	public WODisplayGroup() {
	}

	// ---- objects

	public NSArray allObjects() { return _allObjects; }

	public void setObjectArray(NSArray objects) {
		_allObjects = objects == null ? new NSMutableArray() : new NSMutableArray(objects);
		NSMutableArray keep = new NSMutableArray();
		for (Object o : _selection)
			if (_allObjects.containsObject(o))
				keep.addObject(o);
		_selection = keep;
		updateDisplayedObjects();
	}

	/** The objects that pass the qualifier, sorted; all batches. */
	public NSArray filteredObjects() { return _filtered; }

	public void updateDisplayedObjects() {
		NSArray a = _allObjects;
		if (_qualifier != null)
			a = EOQualifier.filteredArrayWithQualifier(a, _qualifier);
		if (_sortOrderings != null && _sortOrderings.count() > 0)
			a = EOSortOrdering.sortedArrayUsingKeyOrderArray(a, _sortOrderings);
		_filtered = a;
		if (_batchIndex > batchCount())
			_batchIndex = Math.max(1, batchCount());
	}

	public NSArray displayedObjects() {
		if (_perBatch <= 0)
			return _filtered;
		int from = indexOfFirstDisplayedObject();
		int to = Math.min(_filtered.count(), from + _perBatch);
		NSMutableArray r = new NSMutableArray();
		for (int i = from; i < to; i++)
			r.addObject(_filtered.objectAtIndex(i));
		return r;
	}

	/**
	 * Only refilters and resorts the objects already set, since this stub has no data source.
	 * WebObjects' fetch gets the objects from the group's data source.
	 */
	public Object fetch() {
		updateDisplayedObjects();
		return null;
	}

	/**
	 * Changes only this group's arrays. WebObjects' class also inserts the object into its data
	 * source.
	 */
	public void insertObjectAtIndex(Object object, int index) {
		NSMutableArray a = new NSMutableArray(_allObjects);
		a.insertObjectAtIndex(object, Math.min(Math.max(0, index), a.count()));
		_allObjects = a;
		updateDisplayedObjects();
		setSelectedObject(object);
	}

	/**
	 * Removes the selected objects only from this group. WebObjects' class also deletes them
	 * through its data source.
	 */
	public Object deleteSelection() {
		NSMutableArray a = new NSMutableArray(_allObjects);
		for (Object o : _selection)
			a.removeObject(o);
		_allObjects = a;
		_selection = new NSMutableArray();
		updateDisplayedObjects();
		return null;
	}

	// ---- qualifier and sorting

	public EOQualifier qualifier() { return _qualifier; }
	public void setQualifier(EOQualifier qualifier) { _qualifier = qualifier; }
	public NSArray sortOrderings() { return _sortOrderings; }
	public void setSortOrderings(NSArray orderings) { _sortOrderings = orderings; }

	public NSMutableDictionary queryMatch() { return _queryMatch; }
	public NSMutableDictionary queryMin() { return _queryMin; }
	public NSMutableDictionary queryMax() { return _queryMax; }
	public NSMutableDictionary queryOperator() { return _queryOperator; }

	/** The qualifier made of queryMatch (strings matched with the default format), queryMin (&gt;=) and queryMax (&lt;=). */
	public EOQualifier qualifierFromQueryValues() {
		NSMutableArray parts = new NSMutableArray();
		for (Enumeration e = _queryMatch.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object value = _queryMatch.objectForKey(key);
			if (value == null || value == NSKeyValueCoding.NullValue)
				continue;
			String op = (String) _queryOperator.objectForKey(key);
			if (value instanceof String && (op == null || op.equals(_defaultStringMatchOperator))) {
				if (((String) value).length() == 0)
					continue;
				String pattern = _defaultStringMatchFormat.replace("%@", (String) value);
				parts.addObject(new EOKeyValueQualifier(key, EOQualifier.operatorSelectorForString(_defaultStringMatchOperator), pattern));
			} else
				parts.addObject(new EOKeyValueQualifier(key, EOQualifier.operatorSelectorForString(op == null ? "=" : op), value));
		}
		for (Enumeration e = _queryMin.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object value = _queryMin.objectForKey(key);
			if (value != null && value != NSKeyValueCoding.NullValue)
				parts.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, value));
		}
		for (Enumeration e = _queryMax.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object value = _queryMax.objectForKey(key);
			if (value != null && value != NSKeyValueCoding.NullValue)
				parts.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, value));
		}
		if (parts.count() == 0)
			return null;
		return parts.count() == 1 ? (EOQualifier) parts.objectAtIndex(0) : new EOAndQualifier(parts);
	}

	public void qualifyDisplayGroup() {
		setQualifier(qualifierFromQueryValues());
		updateDisplayedObjects();
		_batchIndex = 1;
	}

	/**
	 * Filters in memory, as qualifyDisplayGroup does. WebObjects' class instead sets the qualifier
	 * on its data source and fetches again.
	 */
	public Object qualifyDataSource() {
		qualifyDisplayGroup();
		return null;
	}

	// ---- batches

	public int numberOfObjectsPerBatch() { return _perBatch; }
	public void setNumberOfObjectsPerBatch(int count) { _perBatch = Math.max(0, count); _batchIndex = 1; }
	public int currentBatchIndex() { return _batchIndex; }

	public void setCurrentBatchIndex(int index) {
		int n = batchCount();
		_batchIndex = index < 1 ? 1 : (n > 0 && index > n ? n : index);
	}

	public int batchCount() {
		if (_perBatch <= 0)
			return 1;
		int n = _filtered.count();
		return n == 0 ? 1 : (n + _perBatch - 1) / _perBatch;
	}

	public boolean hasMultipleBatches() { return batchCount() > 1; }
	public int indexOfFirstDisplayedObject() { return _perBatch <= 0 ? 0 : (_batchIndex - 1) * _perBatch; }
	public int indexOfLastDisplayedObject() { return Math.min(_filtered.count(), indexOfFirstDisplayedObject() + (_perBatch <= 0 ? _filtered.count() : _perBatch)); }

	public Object displayNextBatch() {
		_batchIndex = _batchIndex >= batchCount() ? 1 : _batchIndex + 1;
		return null;
	}

	public Object displayPreviousBatch() {
		_batchIndex = _batchIndex <= 1 ? batchCount() : _batchIndex - 1;
		return null;
	}

	public Object displayBatchContainingSelectedObject() {
		Object o = selectedObject();
		int i = o == null ? -1 : _filtered.indexOfObject(o);
		if (i >= 0 && _perBatch > 0)
			_batchIndex = i / _perBatch + 1;
		return null;
	}

	// ---- selection

	public NSArray selectedObjects() { return _selection; }

	public void setSelectedObjects(NSArray objects) {
		_selection = objects == null ? new NSMutableArray() : new NSMutableArray(objects);
	}

	public Object selectedObject() { return _selection.count() == 0 ? null : _selection.objectAtIndex(0); }

	public void setSelectedObject(Object object) {
		_selection = new NSMutableArray();
		if (object != null)
			_selection.addObject(object);
	}

	/** Selects the object when it is one of the displayed group's objects. */
	public boolean selectObject(Object object) {
		if (object == null || !_allObjects.containsObject(object))
			return false;
		setSelectedObject(object);
		return true;
	}

	public boolean clearSelection() {
		_selection = new NSMutableArray();
		return true;
	}

	public Object selectNext() {
		NSArray d = displayedObjects();
		if (d.count() == 0)
			return null;
		int i = selectedObject() == null ? -1 : d.indexOfObject(selectedObject());
		setSelectedObject(d.objectAtIndex(i + 1 >= d.count() ? 0 : i + 1));
		return null;
	}

	public Object selectPrevious() {
		NSArray d = displayedObjects();
		if (d.count() == 0)
			return null;
		int i = selectedObject() == null ? 0 : d.indexOfObject(selectedObject());
		setSelectedObject(d.objectAtIndex(i <= 0 ? d.count() - 1 : i - 1));
		return null;
	}

	public Object delegate() { return _delegate; }
	public void setDelegate(Object delegate) { _delegate = delegate; }

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}
}
