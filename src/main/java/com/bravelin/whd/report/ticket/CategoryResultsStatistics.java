package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.text.NumberFormat;

/**
 * Per-container tally, created by a CategoryResultsStatisticsFactory.
 */
public interface CategoryResultsStatistics {
  
  /**
   * Subcategory containers roll up each child's statistics into their own through this method.
   */
  public void add(CategoryResultsStatistics stats);
  /**
   * Leaf containers pass their objects here, and the array is never null.
   */
  public void computeStatisticsForObjects(NSArray objects);
  
  // *
  // Charts
  
  /**
   * Returns a number object appropriate for use with a given chart type.
   *
   * @return  value as a number
   */
  public Number valueForChart();
  
  /**
   * Returns the {@link NumberFormat} which would provide the most appropriate
   * value formatting for a given graph type.
   *
   * @return  format for chart labels
   */
  public NumberFormat valueFormatForChart();
  
  public String valueLabelForChart(NSDictionary<String, String> translationDictionary);
  
  /**
   * Determines whether statistics values for this container are "zeroish."  To 
   * be considered zeroish all elements of the statistics must be equal to zero.
   *
   * @return  true if this container is zeroish.
   */
  public boolean isContainerValueZero();
  
}
