/*
 * Trims a tree of category results so that, in categories the report filters to non-zero items,
 * only items with a non-zero container value remain. A first traversal records each category item
 * whose container statistics are non-zero. The allow check then consults that record, so the whole
 * first pass must finish before any isContainerAllowed call. Containers with no category item, or
 * in unfiltered categories, always pass.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSMutableSet;

import org.apache.log4j.Logger;

public class ZeroValuesTrimmer implements TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer {
  private static Logger _logger = LoggerUtils.getLogger(ZeroValuesTrimmer.class);

  /**
   * Filled only during the first pass, and items are never removed, so one non-zero container
   * anywhere is enough to admit an item.
   */
  private NSMutableSet _nonZeroCategoryItems = new NSMutableSet();
  private TicketReport _ticketReport;

  public ZeroValuesTrimmer(TicketReport ticketReport) {
    super();
    _ticketReport = ticketReport;
  }

  public void inspectContainerInFirstPassTraversal(CategoryResultsContainer container) {
    // Containers without a category item are skipped here, matching isContainerAllowed, which lets
    // them through unchecked.
    if (container.categoryItem() != null && !container.statistics().isContainerValueZero()) {
      _nonZeroCategoryItems.addObject(container.categoryItem());
    }
  }
  
  public boolean isContainerAllowed(CategoryResultsContainer container, String containerTrail) {
    boolean isAllowed = true;
    if (container.categoryItem() != null) {
      // For categories filtered to non-zero items, only keep items that had a non-zero value in the first pass
      if ((_ticketReport.isRepeatCategoryFilteredToNonZeroItems() && container.categoryItem().category().equals(_ticketReport.repeatCategory()))
                || (_ticketReport.isGroupingCategoryFilteredToNonZeroItems() && container.categoryItem().category().equals(_ticketReport.groupingCategory()))
                || (_ticketReport.isMajorCategoryFilteredToNonZeroItems() && container.categoryItem().category().equals(_ticketReport.majorCategory()))
                || (_ticketReport.isMinorCategoryFilteredToNonZeroItems() && container.categoryItem().category().equals(_ticketReport.minorCategory()))) {
        // An item whose containers were all zero was never added, so it is rejected; the
        // containerTrail argument plays no part.
        isAllowed = _nonZeroCategoryItems.containsObject(container.categoryItem());
      }
    }
    return isAllowed;
  }
}
