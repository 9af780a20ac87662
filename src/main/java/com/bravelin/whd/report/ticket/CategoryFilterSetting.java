/*
 * Holds one filter's chosen state: the provider, the selected item ids, include-or-exclude mode
 * and the lock-to-user flag. It turns that state into an in-memory test or a combined EOQualifier.
 * Selections are stored as ids; selectedCategoryItems maps them back to the provider's current
 * category items, and selectedCategoryItemsIncludingCurrentUserItems adds the current user's items
 * when locking applies. isObjectAccepted and qualifier both start from that merged list and invert
 * the result for exclusive filters. setProvider should come before init so the provider receives
 * the report, user and translations.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Configuration settings for a category filter.  Also includes the 
 * logic for methods such as isObjectAccepted.
 * <P>
 * <b>Note:</b> a fully configured EOQualifier is created using the <code>qualifier</code> method.
 * This takes into account whether using an <code>EONotQualifier</code> depending
 * on whether this filter is intended to <b>exclude</b> (not include) the selected items,
 * and includes any qualifiers for any user-specific items requested by
 * using the <code>isLockedToUser</code> setting.
 */

public class CategoryFilterSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private static transient Logger _logger = LoggerUtils.getLogger(CategoryFilterSetting.class);


	// Options for showing current-user specific data.
	private static transient Number USER_OPTIONS_NONE = new Integer(1);
	/**
	 * userOptionsLabel matches these codes with equals, so a Number of another class with the same
	 * value, such as a Long 2, gets an empty label.
	 */
	private static transient Number USER_OPTIONS_FILTERED = new Integer(2);
	private static transient Number USER_OPTIONS_ALL = new Integer(3);


	/**
	 * Supplies the category; while it is null the selection reads as empty and locking to the user
	 * is off.
	 */
	private CategoryFilterProvider _provider;
	private boolean _isLockedToUser;
	private boolean _isInclusiveFilter = true;
	/**
	 * Only ids are kept; selectedCategoryItems matches them back to items by equals on each read.
	 */
	private NSArray _selectedCategoryItemIds;
	/**
	 * Transient, so after deserialization it stays null until init runs again.
	 */
	private transient HelpdeskUser _currentUser;

	private Number _userOptionsSetting = CategoryFilterSetting.USER_OPTIONS_NONE;

	private boolean _isInitialized = false;

	public void setProvider(CategoryFilterProvider value) {
		this._provider = value;
	}

	public CategoryFilterProvider provider() {
		return this._provider;
	}


	/**
	 * Initializes the category filter setting.
	 * 
	 * @param report
	 * @param currentUser
	 * @param translationDict
	 */
	public void init(
			Report report,
			HelpdeskUser currentUser,
			NSDictionary<String,String> translationDict) {
		this._currentUser = currentUser;
		CategoryFilterProvider provider = provider();
		if(provider != null) {
			provider.init(report, currentUser, translationDict);
		}
		// The flag is set even when no provider exists to initialize.
		_isInitialized = true;
	}


	public boolean isLockedToUser() {
		// Locking needs all three conditions: a provider, a provider that allows locking, and the
		// stored flag.
		return provider() != null && provider().allowsLockingToUser() && this._isLockedToUser;
	}

	public void setIsLockedToUser(boolean value) {
		this._isLockedToUser = value;
	}	


	public Number userOptionsSetting() {
		// A null setting reads as USER_OPTIONS_NONE, so the label falls back to "None".
		return _userOptionsSetting == null ? USER_OPTIONS_NONE : _userOptionsSetting;
	}

	public boolean isCategoryResultsContainerAccepted(CategoryResultsContainer container) {
		// The decision is left to the provider, which gets this setting for context; there is no
		// null check on the provider here.
		return provider().isContainerAccepted(container, this);
	}

	public String userOptionsLabel() {
		String label = "";
		if((USER_OPTIONS_NONE.equals(userOptionsSetting()))) {
			label = "None";
		}
		else if((USER_OPTIONS_FILTERED.equals(userOptionsSetting()))) {
			label = "Filtered Values";
		}
		else if((USER_OPTIONS_ALL.equals(userOptionsSetting()))) {
			label = "All Values";
		}

		return label;
	}


	public void setUserOptionsSetting(Number value) {
		this._userOptionsSetting = value;
	}

	public boolean isInclusiveFilter() {
		return _isInclusiveFilter;
	}
	public void setIsInclusiveFilter(boolean value) {
		this._isInclusiveFilter = value;
	}

	public void setSelectedCategoryItems(NSArray value) {
		_logger.debug("CategoryFilterSettings.setSelectedCategoryItems( " + value + " )");
		// Null is treated as an empty selection, so passing null clears any stored ids.
		if(value == null) {
			value = new NSArray();
		}
		_logger.debug("About to get ids from " + value.count() + " items...");
		NSMutableArray catIds = new NSMutableArray(value.count());
		Enumeration iter = value.objectEnumerator();
		while(iter.hasMoreElements()) {
			CategoryItem catItem;
			_logger.debug("  Getting id from array " + value);
			catItem = (CategoryItem) iter.nextElement();
			// Null entries are skipped with a warning, and so are items whose id is null, so the
			// stored id list can be shorter than the input.
			if(catItem == null) {
				_logger.warn("Encountered null catItem in array " + value);
				continue;
			}
			_logger.debug("  id = " + catItem.id());
			if(catItem.id() == null) {
				_logger.warn("Encountered null id for cat item " + catItem);
			} else {
				_logger.debug("  adding id '" + catItem.id() + "'...");
				catIds.addObject(catItem.id());
			}
		}
		_logger.debug("Got ids...");
		_logger.debug("CategoryFilterSetting.setSelectedCategoryItems(): Setting ids: " + catIds);
		// Only the ids are kept; the item objects passed in are not retained.
		setSelectedCategoryItemIds(catIds);
	}

	public String selectedCategoryItemsIncludingCurrentUserItemsString() {
		// The items are joined by ", " through toString, which CategoryItem defines as its label.
		return selectedCategoryItemsIncludingCurrentUserItems().componentsJoinedByString(", ");
	}

	public NSArray selectedCategoryItemsIncludingCurrentUserItems() {
		// Works on a mutable clone of the selected items, which the merge below may replace.
		NSArray catItems = selectedCategoryItems().mutableClone();
		_logger.debug("CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems(): "
				+ "selectedCategoryItems = " + catItems);
		if(isLockedToUser()) {
			if(provider() == null || provider().category() == null) {
				_logger.error("INTERNAL ERROR: CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems() has null provider or provider.category. provider = "
						+ provider());

			} else {
				NSArray itemsForCurrentUser = provider().category().categoryItemsForCurrentUser();
				_logger.debug("CategoryFilterSetting.selectedCategoryItems: Got locked category items: "
						+ itemsForCurrentUser);
				catItems = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(catItems,
						itemsForCurrentUser);
			}
			_logger.debug("CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems(): "
					+ "items after filtering for items locked to user = " + catItems);
		}
		return catItems;
	}

	public NSArray selectedCategoryItems() {
		// Without a provider or a category there is nothing to match ids against, so stored ids
		// are ignored and the selection is empty.
		if(provider() == null || provider().category() == null) {
			_logger.debug("CategoryFilterSetting.selectedCategoryItems(): provider = " + provider());
			if(provider() != null) {
				_logger.debug("  provider.category = " + provider().category());
			}
			return new NSArray();
		}
		NSArray ids = selectedCategoryItemIds();
		_logger.debug("CategoryFilterSetting.selectedCategoryItems(): selectedCategoryItemIds = " + ids);
		// A null id list counts as no selection.
		ids = (ids == null) ? new NSArray() : ids;
		_logger.debug("CategoryFilterSetting.selectedCategoryItems: getting categories for ids: " + ids);
		NSArray catItems = provider().category().categoryItems();
		_logger.debug("  CategoryItems: " + catItems);
		NSMutableArray selectedCatItems = new NSMutableArray(ids.count());
		Enumeration iter = ids.objectEnumerator();
		// The result follows the order of the stored ids, not the category's order. Ids with no
		// matching item are dropped, and a repeated id yields its item twice. For example, ids
		// ["109_2", "109_0"] against AlertLevelCategory give the Level 2 item, then the No Alert
		// item.
		while(iter.hasMoreElements()) {
			Object id = iter.nextElement();
			_logger.debug("  Getting cat item for id " + id);
			if(id == null) {
				continue;
			}
			Enumeration catItemsIter = catItems.objectEnumerator();
			while(catItemsIter.hasMoreElements()) {
				CategoryItem catItem;
				catItem = (CategoryItem)catItemsIter.nextElement();
				if(catItem == null) {
					_logger.warn("Encountered null in category items");
					continue;
				}
				// equals is called on the stored id, so the types must agree: an Integer id never
				// matches a String item id. The first matching item wins.
				if(id.equals(catItem.id())) {
					selectedCatItems.addObject(catItem);
					_logger.debug("  Got categoryItem '" + catItem.label() + "'");
					break;
				}
			}
		}

		return selectedCatItems;
	}

	public boolean isObjectAccepted(Object object) {
		// valueForKey on the array collects each item's underlying object into a new array.
		NSArray selectedObjects = (NSArray) selectedCategoryItemsIncludingCurrentUserItems().valueForKey("object");
		boolean isIncluded;
		if(object instanceof EOEnterpriseObject) {
			// Enterprise objects are compared through the MDSUtils helper; other objects are
			// compared with containsObject.
			isIncluded = MDSUtils.eoArrayContainsEo(selectedObjects, (EOEnterpriseObject)object);
		} else {
			isIncluded = selectedObjects.containsObject(object);
		}
		// An exclusive filter inverts the result. With an empty selection, an inclusive filter
		// accepts nothing and an exclusive one accepts everything.
		return isInclusiveFilter() ? isIncluded : !isIncluded;
	}

	public EOQualifier qualifier() {
		EOQualifier qualifier = null;
		NSMutableArray quals = new NSMutableArray();
		// Built from the merged list, so current-user items add their qualifiers as well; items
		// without a qualifier contribute nothing.
		Enumeration iter = selectedCategoryItemsIncludingCurrentUserItems().objectEnumerator();
		while(iter.hasMoreElements()) {
			CategoryItem catItem = (CategoryItem) iter.nextElement();
			_logger.debug("CategoryFilterSetting.qualifier(): catItem = " + catItem
					+ ((catItem != null) ? " catItem.qualifier = " + catItem.qualifier() : ""));
			if(catItem != null && catItem.qualifier() != null) {
				quals.addObject(catItem.qualifier());
			}
		}
		if(quals.count() >= 0) {
			// ORing the item qualifiers lets a match on any selected item pass; an exclusive
			// filter wraps the result in EONotQualifier.
			qualifier = new EOOrQualifier(quals);
			if(!isInclusiveFilter()) {
				qualifier = new EONotQualifier(qualifier);
			}
		}
		return qualifier;
	}

	/**
	 * May return null if no ids were ever set; selectedCategoryItems treats null as empty.
	 */
	public NSArray selectedCategoryItemIds() {
		return _selectedCategoryItemIds;
	}
	public void setSelectedCategoryItemIds(NSArray value) {
		this._selectedCategoryItemIds = value;
	}

}
