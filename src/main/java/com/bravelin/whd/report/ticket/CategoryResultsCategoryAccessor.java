/*
 * Walks a four-level results tree (repeat, group, major, minor) once, at construction, following
 * only the first child at each level. It caches the category items and display titles found at
 * each level. Titles are item labels, long or short, with "Total" appended, and the has* checks
 * rely on that extra entry. Construction fails if any level on the first-child path has no
 * children. The cached lists are fresh arrays, so later changes to the tree do not appear in them.
 */
package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Utility class that simplifies access to specific values for a container by
 * insulating other clients from knowing the containership structure of
 * the results.  Note that titles are based on whether
 * useLongCategoryItemLabels is set.
 */

public class CategoryResultsCategoryAccessor {

	/**
	 * Chooses longLabel or label for every title; it is fixed before the titles are built.
	 */
	private boolean _useLongCategoryItemLabels;

	// Titles: category item labels followed by a "Total" entry
	private NSArray _repeatTitles;
	private NSArray _groupTitles;
	private NSArray _majorTitles;
	private NSArray _minorTitles;
	/**
	 * The root is cast to a subcategory container, so a root of any other container type fails
	 * with ClassCastException.
	 */
	private CategoryResultsSubcategoryContainer _rootContainer;
	private NSArray _repeatCategoryItems;
	private NSArray _groupCategoryItems;
	private NSArray _majorCategoryItems;
	private NSArray _minorCategoryItems;
	private CategoryResultsSubcategoryContainer _firstRepeatContainer;
	private CategoryResultsSubcategoryContainer _firstGroupContainer;
	private CategoryResultsSubcategoryContainer _firstMajorContainer;
	private CategoryResultsObjectContainer _firstMinorContainer;

	public CategoryResultsCategoryAccessor(CategoryResultsContainer rootContainer,
			boolean useLongCategoryItemLabels) {
		this._rootContainer = (CategoryResultsSubcategoryContainer)rootContainer;
		this._useLongCategoryItemLabels = useLongCategoryItemLabels;
		// Titles are computed eagerly, so a tree missing a level throws here rather than later in
		// a getter.
		_initTitles();
	}

	private void _initTitles() {
		// Items for each level come only from the children of the previous level's first
		// container; sub-items under later siblings are not read.
		_repeatCategoryItems = _categoryItemsForSubcategoriesInContainer(_rootContainer);
		_repeatTitles = _titlesForCategoryItems(_repeatCategoryItems);
		NSArray containers = _rootContainer.subCategoryContainers();
		// The emptiness check runs after titles are built, but the exception discards them, so a
		// constructed accessor always has at least one real item per level.
		if(containers.count() == 0) {
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in repeat category.");
		}
		_firstRepeatContainer = (CategoryResultsSubcategoryContainer)containers.objectAtIndex(0);

		_groupCategoryItems = _categoryItemsForSubcategoriesInContainer(_firstRepeatContainer);
		_groupTitles = _titlesForCategoryItems(_groupCategoryItems);
		containers = _firstRepeatContainer.subCategoryContainers();
		if(containers.count() == 0) {
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in group category.");
		}
		_firstGroupContainer = (CategoryResultsSubcategoryContainer)containers.objectAtIndex(0);

		_majorCategoryItems = _categoryItemsForSubcategoriesInContainer(_firstGroupContainer);
		_majorTitles = _titlesForCategoryItems(_majorCategoryItems);
		containers = _firstGroupContainer.subCategoryContainers();
		if(containers.count() == 0) {
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in major category.");
		}
		_firstMajorContainer = (CategoryResultsSubcategoryContainer)containers.objectAtIndex(0);

		_minorCategoryItems = _categoryItemsForSubcategoriesInContainer(_firstMajorContainer);
		_minorTitles = _titlesForCategoryItems(_minorCategoryItems);
		containers = _firstMajorContainer.subCategoryContainers();
		if(containers.count() == 0) {
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in minor category.");
		}
		// The fourth level's first child must be an object container rather than a subcategory
		// container, or the cast fails.
		_firstMinorContainer = (CategoryResultsObjectContainer)containers.objectAtIndex(0);
	}

	public CategoryResultsSubcategoryContainer firstRepeatContainer() {
		return _firstRepeatContainer;
	}
	public CategoryResultsSubcategoryContainer firstGroupContainer() {
		return _firstGroupContainer;
	}
	public CategoryResultsSubcategoryContainer firstMajorContainer() {
		return _firstMajorContainer;
	}
	public CategoryResultsObjectContainer firstMinorContainer() {
		return _firstMinorContainer;
	}

	private NSArray _categoryItemsForSubcategoriesInContainer(CategoryResultsSubcategoryContainer container) {
		NSMutableArray catItems = new NSMutableArray();
		NSArray subcontainers = container.subCategoryContainers();
		CategoryResultsContainer subContainer;
		for(Enumeration objEnum = subcontainers.objectEnumerator();
			objEnum.hasMoreElements();) {
			subContainer = (CategoryResultsContainer)objEnum.nextElement();
			// Null children and children without an item are left out, so the item list can be
			// shorter than the child list and their indexes need not line up.
			if(subContainer != null && subContainer.categoryItem() != null) {
				catItems.addObject(subContainer.categoryItem());
			}
		}
		return catItems;
	}

	private NSArray _titlesForCategoryItems(NSArray categoryItems) {
		// valueForKey over the array gathers each item's label, cloned as mutable so "Total" can
		// be added. For example, the items No Alert and Level 1 give ["No Alert", "Level 1",
		// "Total"].
		NSMutableArray labels = ((NSArray)categoryItems.valueForKey(
				(_useLongCategoryItemLabels ? "longLabel" : "label"))).mutableClone();

		labels.addObject("Total");
		return labels;
	}

	public NSArray repeatTitles() {
		return this._repeatTitles;
	}

	public NSArray groupTitles() {
		return this._groupTitles;
	}
	public NSArray majorTitles() {
		return this._majorTitles;
	}
	public NSArray minorTitles() {
		return this._minorTitles;
	}

	public NSArray repeatCategoryItems() {
		return this._repeatCategoryItems;
	}

	public NSArray groupCategoryItems() {
		return this._groupCategoryItems;
	}
	public NSArray majorCategoryItems() {
		return this._majorCategoryItems;
	}
	public NSArray minorCategoryItems() {
		return this._minorCategoryItems;
	}

	public boolean hasRepeats() {
		// A count above 1 means at least one real item besides the appended "Total"; one item
		// gives a count of 2 and true.
		return (_repeatTitles.count() > 1);
	}

	public boolean hasGroups() {
		return (_groupTitles.count() > 1);
	}

	public boolean hasMajors() {
		return (_majorTitles.count() > 1);
	}

	public boolean hasMinors() {
		return (_minorTitles.count() > 1);
	}

}
