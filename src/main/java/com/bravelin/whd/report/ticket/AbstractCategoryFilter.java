/*
 * Base for report filters that sit on top of a category: it lazily creates the category provider
 * it filters, passing on its own report, user and translation dictionary. filteredCategoryItems()
 * applies a CategoryFilterSetting to the category's full item list, keeping selected items for an
 * inclusive filter and unselected ones for an exclusive filter. The drill-up part decides whether
 * a results container is shown. When a filter reports itself related to the container's category,
 * an empty container is accepted only if objects reached through a subclass-supplied key path pass
 * the filter setting. Subclasses that declare such a relation must also supply the key paths.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public abstract class AbstractCategoryFilter implements CategoryFilterProvider {

    private transient static Logger _logger = LoggerUtils.getLogger(AbstractCategoryFilter.class);
    
    /**
     * Created on first call to category() and kept for the filter's lifetime; init() does not
     * reset it.
     */
    private transient CategoryProvider _provider;
    
    private transient Report _report;
    
    private transient HelpdeskUser _currentUser;
    
    private transient NSDictionary<String, String> _translationDict;
    
	public AbstractCategoryFilter() { super(); }

	public AbstractCategoryFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
	    super();
        init(report, currentUser, translationDict);
	}
	
    /**
     * Assigns all three values unconditionally. A provider already created by category() keeps the
     * values it was initialised with.
     */
    public void init(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        _report = report;
        _currentUser = currentUser;
        _translationDict = translationDict;
    }

    public Report report() { return _report; }

    public HelpdeskUser currentUser() { return _currentUser; }
    
    public NSDictionary<String, String> translationDict() { return _translationDict; }

	/**
	 * Subclasses supply the provider through createCategoryProvider(); it is initialised once with
	 * this filter's report, user and dictionary, so init() should be called before category() is
	 * first used.
	 */
	public CategoryProvider category() {
		if (_provider == null) {
			_provider = createCategoryProvider();
			_provider.init(report(), currentUser(), translationDict());
		}
		return _provider;
	}
	
	public abstract boolean allowsLockingToUser();
	
	/**
	 * Example: for a category named "Alert Condition" this yields "Report user's Alert
	 * Condition(s)".
	 */
	public String lockingToUserLabel() {
	    return "Report user's "+category().name()+"(s)";
	}
	
	public abstract CategoryProvider createCategoryProvider();

    /**
     * Equal only to a filter of exactly the same class whose report is non-null and equal to this
     * one's; two filters with null reports are never equal.
     */
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj != null && obj.getClass() == getClass()) {
            AbstractCategoryFilter filter = (AbstractCategoryFilter)obj;
            if (filter.report() != null && filter.report().equals(this.report())) {
                equals = true;
            }
        }
        return equals;
    }
    
    /**
     * Keeps the category's unfiltered items in their original order. An item is kept if it is in
     * the setting's selection (which includes current-user items) and the filter is inclusive, or
     * if it is not in the selection and the filter is exclusive. Membership uses containsObject,
     * so it depends on CategoryItem equality.
     */
    public NSArray filteredCategoryItems(CategoryFilterSetting filterSetting) {
        NSMutableArray filteredCatItems = new NSMutableArray();
        NSArray unfilteredItems = this.category().unfilteredCategoryItems();
        NSArray filteredItems = filterSetting.selectedCategoryItemsIncludingCurrentUserItems();
        for (Enumeration iter=unfilteredItems.objectEnumerator(); iter.hasMoreElements(); ) {
            CategoryItem catItem = (CategoryItem)iter.nextElement();
            if (catItem == null) {
                _logger.debug("AbstractCategoryFilter.filteredCategoryItems(): Encountered null cat item in category '"+this.category()+"'. Skipping...");
                continue;
            }
            _logger.debug("    Looking up cat item '"+catItem+"' in selected filter items: "+filteredItems);
            // Example: with selection {A} and items A, B, C, an inclusive filter returns [A] and
            // an exclusive one returns [B, C].
            boolean filterContainsCatItem = filteredItems.containsObject(catItem); 
            _logger.debug("    Found? "+filterContainsCatItem);
            if (
                    (filterSetting.isInclusiveFilter() && filterContainsCatItem) ||
                    (!filterSetting.isInclusiveFilter() && !filterContainsCatItem)
            ) {
                filteredCatItems.addObject(catItem);
            }
        }
        return filteredCatItems;
    }
    
    ////////////////////////////////////////////////////////////////////////
    ///////////////////////////// DRILL-UP SUPPORT /////////////////////////
    ////////////////////////////////////////////////////////////////////////
    
    // if this is true, the filter must display a list of objects that must be related in some way to the "container" category
    // and pass additional objects which are selected drill-up targets.
    public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {
        // Default is unrelated, so isContainerAccepted() accepts every container and never calls
        // the two key-path methods below.
        return false;
    }
    
    /**
     * Only reached from isContainerAccepted() when isContainerCategoryRelated() is true;
     * subclasses that return true there must override this to give the key path from the container
     * item's object to the objects this filter judges.
     */
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItem) {
        throw new RuntimeException("INTERNAL ERROR: CategoryFilterProvider "+getClass().getName()+" must override 'AbstractCategoryFilter.keyPathToFilterFromRelatedContainerCategoryItem()' if isContainerCategoryRelated() == true.");
    }
    
    /**
     * Used only to build debug log text in isContainerAccepted(), but it is still called whenever
     * related objects exist, so related subclasses must override it.
     */
    public String labelKeyPathForRelatedObject(Object object) {
        throw new RuntimeException("INTERNAL ERROR: CategoryFilterProvider "+getClass().getName()+" must override 'AbstractCategoryFilter.labelKeyPathForRelatedObject()' if isContainerCategoryRelated() == true.");
    }
    
    /**
     * Accepts by default. It decides only when all of these hold: this filter is related to the
     * container's category, the statistics are TicketStatistics with a null or zero count, and the
     * item's object supports key-path access. Containers with tickets are always kept.
     */
    public boolean isContainerAccepted(CategoryResultsContainer container, CategoryFilterSetting filterSetting) {
        boolean isAllowed = true; // default
        CategoryProvider containerCategory = container.categoryItem() == null ? null : container.categoryItem().category();
        boolean isRelated = containerCategory != null && this.isContainerCategoryRelated(containerCategory);
        // This message is built on every call, whatever the log level, so filterSetting.provider()
        // and its category() are evaluated each time.
        _logger.debug("AbstractCategoryFilter.isContainerAccepted(): container.categoryItem = '"+container.categoryItem()+"', filter = '"+filterSetting.provider().category().name()+"', isRelated = "+isRelated);
        if (isRelated) {
            if (container.statistics() instanceof TicketStatistics) {
                TicketStatistics stats = (TicketStatistics)container.statistics();
                _logger.debug("  stats.count = "+stats.count);
                if ((stats.count == null || stats.count.intValue() == 0)) {
                    Object catItemObject = container.categoryItem().object();
                    if (!(catItemObject instanceof NSKeyValueCodingAdditions)) {
                        if (catItemObject == null)
                            _logger.debug("  Object for category item is null.");
                        else
                            _logger.debug("  Object for category item is of type "+catItemObject.getClass().getName()+". Instance of NSKeyValueCodingAddtions? "+(catItemObject instanceof NSKeyValueCodingAdditions));
                    } else {
                        // From here the container is rejected unless a related object is found to
                        // be accepted, or the exclusive-filter rule below applies; a null key-path
                        // result leaves it rejected.
                        isAllowed = false;
                        _logger.debug("  Container categoryItem '"+container.categoryItem()+"' extends NSKeyValueCodingAdditions");
                        Object relatedObjects = ((NSKeyValueCodingAdditions)catItemObject).valueForKeyPath(this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem()));
                        if (relatedObjects == null) {
                            _logger.debug("  "+container.categoryItem()+"."+this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem())+" == null");
                        } else {
                            // A single related object is wrapped so to-one and to-many key paths
                            // are handled the same way.
                            NSArray relatedObjectsArray = relatedObjects instanceof NSArray ? (NSArray)relatedObjects : new NSArray(relatedObjects);
                            if (relatedObjectsArray.count() == 0) {
                                // With no related objects, an inclusive filter rejects the empty
                                // container and an exclusive one keeps it.
                                isAllowed = !filterSetting.isInclusiveFilter();
                                _logger.debug("  Object has no related objects. Filter is "+(filterSetting.isInclusiveFilter() ? "inclusive" : "exclusive")+". isAllowed = "+isAllowed);
                            }
                            if (relatedObjectsArray.count() > 0) {
                                _logger.debug("Related objects ("+container.categoryItem()+"."+this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem())+
                                        "): " + relatedObjectsArray.valueForKeyPath(this.labelKeyPathForRelatedObject(relatedObjectsArray.objectAtIndex(0))));
                                // Example: an inclusive filter, an empty container and related
                                // objects X and Y; if the setting accepts Y, the loop stops there
                                // and the container is kept, and if it accepts neither, the
                                // container is dropped.
                                isAllowed = false;
                                Enumeration objEnum = relatedObjectsArray.objectEnumerator();
                                while (objEnum.hasMoreElements()) {
                                    NSKeyValueCodingAdditions relatedObject = (NSKeyValueCodingAdditions)objEnum.nextElement();
                                    _logger.debug("Checking if related object "+relatedObject.valueForKeyPath(this.labelKeyPathForRelatedObject(relatedObject))+" is allowed by "+filterSetting.provider().category().name()+" filter...");
                                    if (filterSetting.isObjectAccepted(relatedObject)) {
                                        isAllowed = true;
                                        break;
                                    }
                                }
                                _logger.debug("Related object"+(isAllowed ? " IS " : " is NOT ")+"allowed by this filter.");
                            }
                        }
                    }
                }
            }
        }
        return isAllowed;
    }
    

}
