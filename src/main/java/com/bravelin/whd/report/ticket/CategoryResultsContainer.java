package com.bravelin.whd.report.ticket;

import com.brimemex.foundation.NSArray;

/**
 * Container object for categorized report results; also serves as the node
 * object for the category hierarchy for these results.
 * <p>
 * The statistics factory and the statistics of a container are lazily
 * instantiated: the first time either is requested it is created (or taken
 * from the parent container) and then cached.
 *
 */
public abstract class CategoryResultsContainer {
  
  /**
   * Null until set, or until first borrowed from a parent. Once cached, a later change to a
   * parent's factory does not reach this container.
   */
  private CategoryResultsStatisticsFactory _statsFactory;
  private CategoryResultsStatistics _statistics;
  private CategoryItem _categoryItem;
  
  /**
   * Null only at the root. statisticsFactory() walks up the tree through this link.
   */
  CategoryResultsContainer _parentContainer;
  
  public CategoryResultsContainer(CategoryResultsContainer parentContainer, CategoryItem categoryItem) {
    super();
    _parentContainer = parentContainer;
    _categoryItem = categoryItem;
    _statistics = null;
  }
  
  public abstract NSArray subCategoryContainers();
  
  /**
   * Throws RuntimeException when neither this container nor any ancestor has a factory, so set one
   * on the root before any node is asked for statistics.
   */
  public CategoryResultsStatisticsFactory statisticsFactory() {
    if (_statsFactory == null) {
      if (_parentContainer == null)
        throw new RuntimeException("Container has no statistics factory, nor do any of its parents.");
      _statsFactory = _parentContainer.statisticsFactory();
    }
    return _statsFactory;
  }
  public void setStatisticsFactory(CategoryResultsStatisticsFactory factory) {
    _statsFactory = factory;
  }
  /**
   * Created once and then kept. Changing the category item or the factory afterwards does not
   * rebuild it.
   */
  public CategoryResultsStatistics statistics() {
    if (_statistics == null)
      _statistics = statisticsFactory().createStatistics(_categoryItem);
    return _statistics;
  }
  
  public CategoryItem categoryItem() {
    return _categoryItem;
  }
  public void setCategoryItem(CategoryItem value) {
    _categoryItem = value;
  }
    
  public abstract NSArray objects();
  
  public abstract void computeStatistics();

  // **
  // Debugging

  @Override
  public String toString() {
    return getClass().getName();
  }
  
  /**
   * Returns the parent container for this container.
   *
   * @return  our parent container
   */
  public CategoryResultsContainer parentContainer() {
    return _parentContainer;
  }
  
}
