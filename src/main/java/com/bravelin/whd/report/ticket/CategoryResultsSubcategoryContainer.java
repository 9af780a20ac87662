package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Specialization of the CategoryResultsContainer class that represents a container
 * whose contents aren't actual objects but a list of containers to support
 * additional hierarchy.  If the hierarchy of a ticket report looked like this:
 * <ul>
 * <li>Category
 *   <ul>
 *   <li>Category1
 *   <li>Category2
 *   <li>Category3
 *   </ul>
 * </li>
 * </ul>
 * This container represents the "Category" category object.
 *
 */
public class CategoryResultsSubcategoryContainer extends CategoryResultsContainer {

  /**
   * The provider for the level below this container. It is only stored and reported here.
   */
  private CategoryProvider _subCategory;
  
  public CategoryResultsSubcategoryContainer(CategoryResultsContainer parentContainer, CategoryItem categoryItem, 
      CategoryProvider subCategory) 
  {
    super(parentContainer, categoryItem);
    
    _subCategory = subCategory;
  }

  /**
   * Tally of the actual tickets underneath this container in the hierarchy. 
   * This is fetched directly from the {@link CategoryResultsContainer}s 
   * underneath this one and combined.
   * @see CategoryResultsObjectContainer#objects()
   */
  @Override
  public NSArray objects() {
    // Builds a fresh array on each call by concatenating every descendant leaf's objects in child
    // order. Nothing is cached.
    NSMutableArray objects = new NSMutableArray();
    
    Enumeration objEnum = subCategoryContainers().objectEnumerator();
    while (objEnum.hasMoreElements()) {
      CategoryResultsContainer container = (CategoryResultsContainer) objEnum.nextElement();
      objects.addObjectsFromArray(container.objects());
    }
    
    return objects;
  }
  
  /**
   * Each child is computed before it is added, so its totals are complete when merged. Every call
   * passes all children to add() again on the cached statistics, so run this once per tree.
   */
  @Override
  public void computeStatistics() {
    Enumeration objEnum = subCategoryContainers().objectEnumerator();
    while (objEnum.hasMoreElements()) {
      CategoryResultsContainer container = (CategoryResultsContainer) objEnum.nextElement();
      container.computeStatistics();
      statistics().add(container.statistics());
    }
  }
  
  public CategoryProvider subCategory() {
    return _subCategory;
  }
  
  /**
   * Null until setSubCategoryContainers() is called. objects(), computeStatistics() and the
   * traverser all require it to be set.
   */
  private NSArray _subCategoryContainers;
  
  /** 
   * Returns an array of subcontainer objects.
   * @return  the subcontainers
   */
  @Override
  public NSArray subCategoryContainers() {
    return _subCategoryContainers;
  }
  public void setSubCategoryContainers(NSArray subCategoryContainers) {
    _subCategoryContainers = subCategoryContainers;
  }
  
  // **
  // Debugging

  @Override
  public String toString() {
    // Prints each subcontainer recursively, and each one creates its statistics if they are
    // missing.
    String str = "SubContainer [" + categoryItem() + "]: (" + statistics() + ") subCategory = " + _subCategory + " (";
    str += (subCategoryContainers() == null ? "null" : subCategoryContainers().componentsJoinedByString(", "));
    str += ")";
    return str;
  }
  
}
