/*
 * Turns a report dimension into a list of category items and caches it per instance. A subclass
 * builds the full list through createCategoryItems(), often by calling
 * fetchCategoryItemsForFetchDescriptor, which runs a named fetch spec bound to the report's
 * subscriber and wraps each fetched object, plus an optional unassigned item, in a CategoryItem
 * with a qualifier. categoryItems() caches that list. categoryItemsForCurrentUser() caches a
 * second list narrowed to the objects the current user is locked to. init() sets the report and
 * user and always empties both caches, so later reads rebuild them.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Report, user, dictionary and both caches are transient, so a deserialized instance has no report
 * until init() is called again, and any fetch through fetchCategoryItemsForFetchDescriptor would
 * throw until then.
 */
public abstract class AbstractCategory implements CategoryProvider, Serializable {

	// CLASS VARIABLES
    
    private transient static Logger _logger = LoggerUtils.getLogger(AbstractCategory.class);
    
    private static final long serialVersionUID = 1L;

    // INSTANCE VARIABLES
    
    private transient Report _report;
    
    /**
     * Holds the result of createCategoryItems() once built; it is reset to null by
     * clearCategoryItemsCache().
     */
    private transient NSArray _categoryItems;
    
    private transient HelpdeskUser _currentUser;
    
    /**
     * Derived from _categoryItems, so both caches are always cleared together.
     */
    private transient NSArray _catItemsForCurrentUser;

    public static final transient String UNASSIGNED_LABEL = "Unassigned";
    
    private transient NSDictionary<String, String> _translationDict;
    
	// CONSTRUCTOR
	
	public AbstractCategory() { super(); }

    /** Without a translation dictionary: translationDict() falls back to the user's. */
    public AbstractCategory(Report report, HelpdeskUser currentUser) {
        this(report, currentUser, null);
    }

    public AbstractCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super();
        init(report, currentUser, translationDict);
    }
    
	// ACCESSORS

    public Report report() { return _report; }

    public HelpdeskUser currentUser() { return _currentUser; }
    
    /**
     * Resolves the dictionary lazily on first use and stores it, so the warning is logged at most
     * once per resolution: the current user's dictionary is used if there is a user, otherwise the
     * localization default.
     */
    protected NSDictionary<String, String> translationDict() { 
        if (_translationDict == null) {
            _logger.warn("No translation dictionary provided during initialization. Using default...");
            if (currentUser() == null) {
                _translationDict = LocalizationUtils.defaultTranslationDictionary();
            } else {
                _translationDict = currentUser().translationDict();
            }
        }
        return _translationDict; 
    }    
    
    public void init(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        // Report, user and dictionary are replaced only when the report or user differs by
        // identity; a call with the same report and user keeps the stored dictionary.
        if (_report != report || _currentUser != currentUser) {
            _report = report;
            _currentUser = currentUser;
            _translationDict = translationDict;
        }
        // Runs on every call, even when nothing changed, so init() also serves to force a rebuild.
        clearCategoryItemsCache();
    }
    
    public void clearCategoryItemsCache() {
        // TODO: Should we also re-init the cache if translationDict has changed?
        _catItemsForCurrentUser = null;
        _categoryItems = null;
    }
    
    /**
     * Any CategoryProvider with the same categoryId counts as equal, even one of another class.
     */
    public boolean equals(Object object) {
        boolean equals = false;
        if (
                object != null && 
                object instanceof CategoryProvider && ((CategoryProvider)object).categoryId() == categoryId()
        ) {
            equals = true;
        }
        return equals;
    }
    
	// ABSTRACT METHODS
    
    public abstract String name();
    
    public abstract int categoryId();

    public abstract int sqlFetchPriority();
    
    protected abstract NSArray createCategoryItems();
    
    /**
     * Returning null means the user is not restricted and sees every item; a non-null array, even
     * an empty one, turns on filtering.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) { return null; }

	// INTERFACE METHODS
    
    public NSArray categoryItemsForCurrentUser() {
        // Built from categoryItems(), so the first call here may also trigger
        // createCategoryItems().
        if (_catItemsForCurrentUser == null)
            _catItemsForCurrentUser = _categoryItemsFilteredToUser(categoryItems(), _currentUser);
        return _catItemsForCurrentUser;
    }
    
    public NSArray unfilteredCategoryItems() {
        return categoryItems();
    }
    
    private NSArray _categoryItemsFilteredToUser(NSArray categoryItems, HelpdeskUser user) {
        NSArray objectsLockedToUser = this.categoryItemObjectsLockedToUser(user);

        _logger.debug("AbstractCategory._categoryItemsFilteredToUser(): objects locked to user: " + objectsLockedToUser);
        
        NSArray catItemsForUser;
        // With no restriction the cached full list itself is returned, not a copy, so both caches
        // then hold the same array.
        if (objectsLockedToUser == null) {
            catItemsForUser = categoryItems;
        } else {
            catItemsForUser = new NSMutableArray();

            for (Enumeration iter=categoryItems.objectEnumerator(); iter.hasMoreElements(); ) {
                CategoryItem catItem = (CategoryItem)iter.nextElement();
                // skip null category items
                if (catItem == null) continue;
                if (catItem.object() == null) {
                    // the unassigned item is only kept if NullValue is among the locked objects
                    if (objectsLockedToUser.containsObject(NSKeyValueCoding.NullValue)) {
                        ((NSMutableArray)catItemsForUser).addObject(catItem);
                    }
                } else if (catItem.object() instanceof EOEnterpriseObject) {
                    EOEnterpriseObject eoObject = (EOEnterpriseObject)catItem.object();
                    // Enterprise objects are matched through MDSUtils.eoArrayContainsEo rather
                    // than containsObject.
                    if (MDSUtils.eoArrayContainsEo(objectsLockedToUser, eoObject)) {
                        ((NSMutableArray)catItemsForUser).addObject(catItem); 
                    }
                } else {
                    // Non-EO objects are matched by looking up the category item's object in the
                    // locked array.
                    if (objectsLockedToUser.containsObject(catItem.object())) {
                        ((NSMutableArray)catItemsForUser).addObject(catItem);
                    }
                }
            }
        }
        _logger.debug("  cat items locked to user: " + catItemsForUser);
        return catItemsForUser;
    }
    
    /**
     * If createCategoryItems() returns null the cache stays empty and the build runs again on the
     * next call.
     */
    public NSArray categoryItems() {
        if (_categoryItems == null) {
            _categoryItems = createCategoryItems();
        }
        return _categoryItems;
    }
    
    public boolean isDateCategory() {
        return false;
    }

    public int dateType() {
        return 0;
    }

    public boolean isHistogramStyle() {
        return false;
    }
    
    public String toString() {
        // Combines class name, category id and hash code, for example "[3-1234]" after the class
        // name for id 3 and hash 1234.
        return getClass().getName() + " [" + categoryId() + "-" + hashCode() + "]";
    }
    
    /////////////////////////////////////////////////////////////////////////////
    ///////////// FETCH-SPEC-DRIVEN CATEGORY OBJECT LOGIC (SHARED) //////////////
    /////////////////////////////////////////////////////////////////////////////
    
    private static CategoryItemQualifierProvider _defaultCategoryItemQualifierProvider =
        new CategoryItemQualifierProvider() {
            // For the unassigned item (object null) it uses the descriptor's custom format if one
            // is set, otherwise "relationshipName = nil", e.g. "priority = nil"; for a real object
            // it binds that object to "relationshipName = %@".
            public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descriptor, Object object) {
                EOQualifier qual;
                if (object == null) {
                    String qualFormat = descriptor.qualifierFormatForUnassignedItem == null ? 
                        (descriptor.relationshipName+" = nil") : descriptor.qualifierFormatForUnassignedItem;
                    qual = EOQualifier.qualifierWithQualifierFormat(qualFormat, null);
                } else {
                    qual = EOQualifier.qualifierWithQualifierFormat(descriptor.relationshipName+" = %@", new NSArray(object));
                }
                return qual;
            }
        };
    
    /**
     * Names the entity and fetch spec to run, the attribute read as each item's label, and the
     * relationship used in each item's qualifier; qualifierFormatForUnassignedItem may be null to
     * use the default nil test.
     */
    protected static class CategoryItemFetchDescriptor {

        public String entityName;
        public String targetLabelAttributeName;
        public String fetchSpecName;
        public String relationshipName;
        public String qualifierFormatForUnassignedItem;
    
        public CategoryItemFetchDescriptor(String entityName, String targetLabelAttributeName, String fetchSpecName, String relationshipName) {
            this(entityName, targetLabelAttributeName, fetchSpecName, relationshipName, null);
        }
        
        public CategoryItemFetchDescriptor(String entityName, String targetLabelAttributeName, String fetchSpecName, String relationshipName, String qualifierFormatForUnassignedItem) {
            super();
            this.entityName = entityName;
            this.targetLabelAttributeName = targetLabelAttributeName;
            this.fetchSpecName = fetchSpecName;
            this.relationshipName = relationshipName;
            this.qualifierFormatForUnassignedItem = qualifierFormatForUnassignedItem;
        }

    }
    
    protected interface CategoryItemQualifierProvider {
        
        public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descriptor, Object object);
    
    }
    
    protected NSArray fetchCategoryItemsForFetchDescriptor(CategoryItemFetchDescriptor descriptor, boolean includeUnassignedItem) {
        return fetchCategoryItemsForFetchDescriptor(descriptor, includeUnassignedItem, null, _defaultCategoryItemQualifierProvider);
    }
    
    protected NSArray fetchCategoryItemsForFetchDescriptor(CategoryItemFetchDescriptor descriptor, boolean includeUnassignedItem, String unassignedItemLabel) {
        return fetchCategoryItemsForFetchDescriptor(descriptor, includeUnassignedItem, unassignedItemLabel, _defaultCategoryItemQualifierProvider);   
    }
    
    /**
     * Throws if no report is set; otherwise items come out in the fetch spec's result order, with
     * the unassigned item, if requested, appended last.
     */
    protected NSArray fetchCategoryItemsForFetchDescriptor(CategoryItemFetchDescriptor descriptor, boolean includeUnassignedItem, String unassignedItemLabel, CategoryItemQualifierProvider qualProvider) {

        Report report = this.report();
        // throw exception if a report has not been set yet...
        if (report == null)
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without " +
                    "setting report for category " + this);
        
        report.subscriber();
        
        // The fetch spec is expected to use a subscriberId binding, filled from the report's
        // subscriber.
        NSArray results = EOUtilities.objectsWithFetchSpecificationAndBindings(report.editingContext(), descriptor.entityName, descriptor.fetchSpecName, new NSDictionary(report.subscriber().id(), "subscriberId"));
        
        NSMutableArray catItems = new NSMutableArray();
        for (Enumeration objEnum=results.objectEnumerator(); objEnum.hasMoreElements(); ) {
            EOEnterpriseObject anObject = (EOEnterpriseObject)objEnum.nextElement();
            EOQualifier qual = qualProvider.qualifierForDescriptorAndObject(descriptor, anObject);
            // Ids join the category id and the object's primary key, e.g. category 5 and key 42
            // give "5_42".
            Object id = categoryId()+"_"+MDSDatabaseUtils.primaryKeyForObject(anObject);
            catItems.addObject(new CategoryItem(report, this, 
                    anObject, (String)anObject.valueForKey(descriptor.targetLabelAttributeName), qual, id
                    ));
        }
        // The unassigned item gets id "<categoryId>_-1", e.g. "5_-1", and falls back to
        // UNASSIGNED_LABEL when no label is passed.
        if (includeUnassignedItem) {
            catItems.addObject(new CategoryItem(report(), this, 
                    null, (unassignedItemLabel==null) ? UNASSIGNED_LABEL : unassignedItemLabel, qualProvider.qualifierForDescriptorAndObject(descriptor, null), categoryId()+"_"+new Integer(-1)
                    ));
        }
        
        return catItems;
    }
    
}
