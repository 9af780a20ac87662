/*
 * Builds the name shown for a stored query, flagging shared queries with an asterisk.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.StorableQuery;

public class StorableQueryHelper {

    public static String displayName(StorableQuery query) {
        String name = query.name();
        // Null or empty names stay unmarked, and a name already ending in '*' gets no second one.
        if (!MDSUtils.isEmptyOrNullString(name) && query.isShared() && !name.endsWith("*")) {
            name += "*";
        }
        return name;
    }
}
