/*
 * Runs init with the same report, user and translations on each category provider in a Java array
 * or an NSArray, in order. The two overloads differ only in how they treat null entries.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * Utility methods for working with category providers.
 */


public class CategoryProviderUtils {


	public static void initCategories(CategoryProvider[] categories,
			Report report,
			HelpdeskUser currentUser,
			NSDictionary<String,String> translationDict) {

		for(int i = 0; i < categories.length; i++) {
			// Null slots in the Java array are skipped, so partly filled arrays are accepted.
			if(categories[i] != null) categories[i].init(report, currentUser, translationDict); 
		}
	}

	public static void initCategories(
			NSArray<CategoryProvider> categories,
			Report report,
			HelpdeskUser currentUser,
			NSDictionary<String,String> translationDict) {

		// This overload calls init on each element directly, with no null check.
		for(CategoryProvider category : categories) {
			category.init(report, currentUser, translationDict); 
		}
	}

}
