/*
 * Static shortcuts: a test that treats null like an empty collection, and a key-path sort of an
 * NSArray done by CollectionUtils.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.CollectionUtils;
import com.brimemex.foundation.NSArray;

import java.util.Collection;

public class CollectionHelper {

    public static boolean isEmptyOrNull( Collection<?> collection ) {
        
        // Null is checked first, so size() never runs on null.
        return ( collection == null || collection.size() == 0 );
    }

    
    
    public static <T> NSArray<T> sorted( NSArray<T> array, String keyPath ) {
        
        return CollectionUtils.sortedArrayByKeyPath( array, keyPath );
    }
    
}
