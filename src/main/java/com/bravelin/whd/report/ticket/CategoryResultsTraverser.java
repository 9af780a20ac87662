/*
 * Walks a result container tree depth first, passing each container to a visitor before or after
 * its subcontainers; only subcategory containers are descended into, and any other container is a
 * leaf.
 */
package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

/**
 * Depth-first traverser for the container hierarchy.
 */
public class CategoryResultsTraverser {
  
  public static interface Visitor {
    public void visit(CategoryResultsContainer container);
  }
  
  public static int PRE_ORDER = 1;
  public static int POST_ORDER = 2;
  
  /**
   * For root R with children A and B, PRE_ORDER visits R, A, B and POST_ORDER visits A, B, R; any
   * other order value visits nothing but still recurses through the whole tree.
   */
  public static void visitDepthFirst(int order, CategoryResultsContainer container, Visitor visitor) {
    if (order == PRE_ORDER)
      visitor.visit(container);
    
    if (container instanceof CategoryResultsSubcategoryContainer) {
      NSArray subContainers = ((CategoryResultsSubcategoryContainer) container).subCategoryContainers();
      Enumeration objEnum = subContainers.objectEnumerator();
      while (objEnum.hasMoreElements()) {
        CategoryResultsContainer subContainer = (CategoryResultsContainer) objEnum.nextElement();
        visitDepthFirst(order, subContainer, visitor);
      }
    }
    
    if (order == POST_ORDER)
      visitor.visit(container);
  }
  
}
