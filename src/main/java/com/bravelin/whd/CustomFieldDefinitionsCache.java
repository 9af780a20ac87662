/*
 * Gives a preference's non-deleted custom field definitions for one type code, sorted by
 * displayOrder, computed on each call while holding the preference's editing context lock. At
 * class load it registers a refresh listener so that a raised refresh flag calls clear().
 */
package com.bravelin.whd;

import com.google.common.collect.MapMaker;
import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CustomFieldDefinitionsCache {
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinitionsCache.class);
	
    private static NSMutableDictionary<String, NSArray<CustomFieldDefinition>> _defsCache =
	new NSMutableDictionary();
    
    private static ConcurrentMap<String, NSArray<CustomFieldDefinition>> _defsMap = 
    	new MapMaker().softKeys().weakValues().expiration(600, TimeUnit.SECONDS).makeMap();
    
    /**
     * The listener's only action is to call clear(). It is registered once, in the static
     * initializer, under the string key below.
     */
    private static RefreshFlagListener _customFieldDefsCacheListener = new RefreshFlagListener() {
	public void performRefresh() {
	    CustomFieldDefinitionsCache.clear();
	}
    };
    
    static {
	RefreshFlagHandler.addToRefreshFlagListeners("CustomFieldDefinitionsCache._customFieldDefsCacheListener", 
						     _customFieldDefsCacheListener,
						     null);
    }

    /**
     * Swaps in a new empty dictionary rather than emptying the old one in place.
     */
    public static void clear() {
	_logger.debug("Clearing custom field defs cache...");
	_defsCache = new NSMutableDictionary();
    }

    public static NSArray<CustomFieldDefinition> sortedDefinitionsForPreferenceAndType(Preference preference, Number type) {
        return filteredAndSortedDefinitionsForType(preference, type);
    }

    /**
     * The editing context is locked before the definitions are read and is unlocked in finally, so
     * a qualifier or sort failure still releases it. This keeps other threads that share the
     * context out while its objects are read.
     */
    private static NSArray<CustomFieldDefinition> filteredAndSortedDefinitionsForType(Preference preference, Number type) {
	EOEditingContext ec = preference.editingContext();
	ec.lock();
	try {
	    NSArray<CustomFieldDefinition> allCustomFieldDefs = preference.customFieldDefs();
	    // The qualifier keeps definitions whose type matches the code and whose deleted value is 0
	    // or nil. For code 2 the format is "((type = 2) and (deleted=0 or deleted=nil))".
	    NSArray fieldDefsForType = EOQualifier.filteredArrayWithQualifier(allCustomFieldDefs, 
									      EOQualifier.qualifierWithQualifierFormat("((type = " + type + ") and (deleted=0 or deleted=nil))", null));
	    return EOSortOrdering.sortedArrayUsingKeyOrderArray(fieldDefsForType, 
								new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
	} finally { ec.unlock(); }
    }
}
