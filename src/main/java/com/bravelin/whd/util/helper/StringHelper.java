/*
 * Thin string helpers: an empty-or-null test and splitting a delimited string into an array.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;

public class StringHelper {

	public static boolean isEmptyOrNull(String str) {
		return MDSUtils.isEmptyOrNullString(str);
	}

	public static NSArray<String> toArray(String delimitedStr) {
		// Null input yields null rather than an empty array.
		if (delimitedStr == null) {
			return null;
		}
		
		return MDSUtils.parseValuesFromDelimitedString(delimitedStr, null);
	}
}
