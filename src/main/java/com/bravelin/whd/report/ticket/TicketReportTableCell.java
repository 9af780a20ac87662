/*
 * Holds one cell of the report grid: its statistics, the category item for each of the four
 * dimensions, and either ticket objects or contributing cells. It builds query qualifiers and a
 * label from whichever items are non-null.
 */
package com.bravelin.whd.report.ticket;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class TicketReportTableCell {
	
	public CategoryResultsStatistics statistics;
	public CategoryItem repeatCategoryItem, groupCategoryItem, majorCategoryItem, minorCategoryItem;
	public boolean isTotalsCell;
	public NSArray contributingCells;
	public NSArray objects;
	
	/**
	 * Statistics are not set here and stay null; the contributing array is stored as passed.
	 */
	public static TicketReportTableCell createTotalsCell(CategoryItem repeatCategoryItem, CategoryItem groupCategoryItem, CategoryItem majorCategoryItem, CategoryItem minorCategoryItem, NSArray contributingCells) {
		TicketReportTableCell cell = new TicketReportTableCell();
		cell.repeatCategoryItem = repeatCategoryItem;
		cell.groupCategoryItem = groupCategoryItem;
		cell.majorCategoryItem = majorCategoryItem;
		cell.minorCategoryItem = minorCategoryItem;
		cell.isTotalsCell = true;
		cell.contributingCells = contributingCells;
		return cell;
	}
	
	public static TicketReportTableCell createCell(CategoryItem repeatCategoryItem, CategoryItem groupCategoryItem, CategoryItem majorCategoryItem, CategoryItem minorCategoryItem) {
		TicketReportTableCell cell = new TicketReportTableCell();
		cell.repeatCategoryItem = repeatCategoryItem;
		cell.groupCategoryItem = groupCategoryItem;
		cell.majorCategoryItem = majorCategoryItem;
		cell.minorCategoryItem = minorCategoryItem;
		cell.isTotalsCell = false;
		return cell;
	}
	
	/**
	 * Items with a nonzero sqlFetchPriority go here and those with zero go to postQualifier, so
	 * between the two every non-null item is used once; the chosen qualifiers are combined with
	 * AND.
	 */
	public EOQualifier preQualifier() {
		NSMutableArray quals = new NSMutableArray();
		 for(CategoryItem item : new CategoryItem[]{minorCategoryItem,majorCategoryItem,groupCategoryItem,repeatCategoryItem}) {
			 if (item != null && item.category().sqlFetchPriority() != 0) {
				 quals.addObject(item.qualifier());
			 }
		 }
	 	 return new EOAndQualifier(quals);
	 }

	 public EOQualifier postQualifier() {
		NSMutableArray quals = new NSMutableArray();
	 	for(CategoryItem item : new CategoryItem[]{minorCategoryItem,majorCategoryItem,groupCategoryItem,repeatCategoryItem}) {
	 		if (item != null && item.category().sqlFetchPriority() == 0) {
	 			quals.addObject(item.qualifier());
	 		}
	 	}
	 	return new EOAndQualifier(quals);
	 }

	 public void computeStatistics() {
	 }
	 
	@Override
	public String toString() {
		return this.label();
	}
	
	 /**
	  * Null items are skipped, so a cell with cleared dimensions lists fewer items.
	  */
	 public NSArray categoryItems() {
		 NSMutableArray qualifiers = new NSMutableArray();
		 // Following loop order ensures longLabel ordering
		 CategoryItem[] items = new CategoryItem[]{repeatCategoryItem,groupCategoryItem,majorCategoryItem,minorCategoryItem};
		 for(int idx=0; idx < items.length; idx++) {
			 if (items[idx] != null) {
				 qualifiers.addObject(items[idx]);
			 }
		 }
		 return qualifiers;
	 }
	 
	 /**
	  * Joins the items' string forms with a comma and a space, repeat item first; toString returns
	  * the same text.
	  */
	 public String label() {
		 return categoryItems().componentsJoinedByString(", ");
	 }
}
