package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;

/**
 * Specialization of the data container object to handle terminal nodes in the
 * container hierarchy in which this container stores an array of objects to
 * generate its tally. It has no subcontainers, so that it can be traversed in
 * the same way as a {@link CategoryResultsSubcategoryContainer}.
 */
public class CategoryResultsObjectContainer extends CategoryResultsContainer {

  public CategoryResultsObjectContainer(CategoryResultsContainer parentContainer, CategoryItem categoryItem) {
    super(parentContainer, categoryItem);
  }
  
  /**
   * One immutable empty array is shared by every leaf, so a traversal finds no children here.
   */
  private static NSArray _subContainers = new NSArray();
  @Override
  public NSArray subCategoryContainers() {
    return _subContainers;
  }
  
  /*
   * Objects
   */
  
  private NSArray _objects = new NSArray();
  /**
   * Null is accepted; objects() then reports an empty array.
   */
  public void setObjects(NSArray objects) {
    _objects = objects;
  }
  @Override
  public NSArray objects() {
    return (_objects == null ? new NSArray() : _objects);
  }
  
  /**
   * Leaf statistics come from this container's own objects only.
   */
  @Override
  public void computeStatistics() {
    statistics().computeStatisticsForObjects(objects());
  }
  
  // **
  // Debugging

  @Override
  public String toString() {
    // This calls statistics(), so printing can create the statistics, and it throws if no factory
    // is reachable.
    String str = "ObjectContainer [" + categoryItem() + "] (" + statistics() + ") objects: ";
    str += (objects() == null ? "null" : ("" + objects().count()));
    return str;
  }
  
}
