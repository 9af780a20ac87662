/*
 * Creates the statistics object for one category item of a results container.
 */
package com.bravelin.whd.report.ticket;

public interface CategoryResultsStatisticsFactory {
  
  public CategoryResultsStatistics createStatistics(CategoryItem container);
  
}
