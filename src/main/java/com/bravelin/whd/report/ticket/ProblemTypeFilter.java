/*
 * Narrows the problem type items of a ticket report filter to a set with no overlaps, usually only
 * leaf types. filteredCategoryItems first collapses the selection with
 * _filteredItemsWithoutSubtypesOfSelectedItems, which drops any selected type that lies under
 * another selected type. It then branches on whether the setting is inclusive or exclusive. Both
 * steps test ancestry through _isDescendentOfProblemTypes, which evaluates each candidate parent's
 * qualifier in memory against the child. The provider created here is a new ProblemTypeCategory.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Special filter for ProblemTypeCategory that implements some methods to filter only the leaf problem type nodes.
 */
public class ProblemTypeFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private static transient Logger _logger = LoggerUtils.getLogger(ProblemTypeFilter.class);

    public ProblemTypeFilter() {
    }

    public ProblemTypeFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new ProblemTypeCategory();
    }

    /**
     * Returns false, so this filter never offers locking to the report user.
     */
    public boolean allowsLockingToUser() {
        return false;
    }

    public NSArray filteredCategoryItems(CategoryFilterSetting filterSetting) {
        NSArray allItems = category().categoryItemsForCurrentUser();
        _logger.debug("ProblemTypeFilter.filteredCategoryItems(): items = " + allItems);
        // The collapsed selection is computed once, before the branch: the inclusive branch
        // returns it directly and the exclusive branch uses it as the set to exclude.
        NSMutableArray selectedItems = _filteredItemsWithoutSubtypesOfSelectedItems(filterSetting);
        _logger.debug("  ItemsWithoutSubtypesOfSelectedItems = " + selectedItems);
        NSArray filteredItems;
        if (filterSetting.isInclusiveFilter()) {
            // In inclusive mode an empty selection means no restriction, so every leaf item is
            // used. With a selection, the collapsed items are returned as they are, and these may
            // include non-leaf types.
            if (selectedItems.count() == 0) {
                filteredItems = ProblemTypeCategory.leafCategoryItems(allItems);
            } else {
                filteredItems = selectedItems;
            }
        } else {
            NSMutableArray leafFilteredItems = new NSMutableArray();
            // For an exclusive filter, keep only the leaf items that are neither selected themselves
            // nor descendants of any selected item.
            Enumeration objEnum = allItems.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                CategoryItem aCatItem = (CategoryItem)objEnum.nextElement();
                ProblemType aProblemType = (ProblemType)aCatItem.object();
                // Maps the selected items to their ProblemType objects, so that containsObject and
                // the descendant check compare problem types rather than CategoryItem wrappers.
                NSArray selectedProblemTypes = (NSArray)selectedItems.valueForKey("object");
                // Non-leaf items are always dropped in exclusive mode. For example, with nothing
                // selected, selectedProblemTypes is empty and nothing is excluded, so the result
                // is every leaf item, the same as the inclusive empty case.
                if (aProblemType.isLeafChild() && !selectedProblemTypes.containsObject(aProblemType)) {
                    // Need to check whether this problem type is a descendent of any of the selectedProblemTypes
                    // If it is, exclude this item. If it is not then ok to include it.
                    if (!_isDescendentOfProblemTypes((ProblemType)aCatItem.object(), selectedProblemTypes)) {
                        leafFilteredItems.addObject(aCatItem);
                    }
                }

            }
            filteredItems = leafFilteredItems;
        }
        _logger.debug("  Items after applying exclusivity setting (" + filterSetting.isInclusiveFilter() + "): " + filteredItems);
        return filteredItems;
    }

    // Returns true if problemType is a descendant of any of the other given problem types.
    private boolean _isDescendentOfProblemTypes(ProblemType problemType, NSArray problemTypes) {
        boolean foundParent = false;
        // The loop condition stops at the first matching parent. An empty problemTypes array
        // returns false.
        for (Enumeration othersEnum = problemTypes.objectEnumerator(); !foundParent && othersEnum.hasMoreElements();) {
            ProblemType parentProblemType = (ProblemType)othersEnum.nextElement();
            if (parentProblemType != problemType) {     // Don't check object against self
                // The qualifier is built from the candidate parent on key path "self" and
                // evaluated in memory against problemType itself, so this check runs no fetch.
                EOQualifier isDescendantQual = parentProblemType.orQualifierForProblemTypeAndChildren("self");
                if (isDescendantQual.evaluateWithObject(problemType)) {
                    foundParent = true;
                }
            }
        }
        return foundParent;
    }

    private NSMutableArray _filteredItemsWithoutSubtypesOfSelectedItems(CategoryFilterSetting filterSetting) {
        // The selection also includes the items the setting adds for the current user, so those
        // are collapsed as well.
        NSArray selectedItems = filterSetting.selectedCategoryItemsIncludingCurrentUserItems();
        _logger.debug("ProblemTypeFilter.adjustFilteredItemsList(): Removing sub items from included categories...");
        NSMutableArray itemsWithoutSubtypesOfSelectedItems = new NSMutableArray();
        for (Enumeration objEnum = selectedItems.objectEnumerator(); objEnum.hasMoreElements();) {
            CategoryItem catItem = (CategoryItem)objEnum.nextElement();
            // Each item is tested against every selected type, and the identity check in
            // _isDescendentOfProblemTypes keeps an item from excluding itself. For example, if
            // Hardware and its child Printer are both selected and Hardware's qualifier matches
            // Printer, only Hardware survives. An empty selection yields an empty array.
            if (!_isDescendentOfProblemTypes((ProblemType)catItem.object(), (NSArray)selectedItems.valueForKey("object"))) {
                itemsWithoutSubtypesOfSelectedItems.addObject(catItem);
            }
        }
        _logger.debug("ProblemTypeFilter.adjustedFilteredItemsList() = " + itemsWithoutSubtypesOfSelectedItems);
        return itemsWithoutSubtypesOfSelectedItems;
    }
}
