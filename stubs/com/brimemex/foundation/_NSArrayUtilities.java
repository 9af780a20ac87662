/* Stand-in for WebObjects' Foundation _NSArrayUtilities (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Array helpers.
 */
public class _NSArrayUtilities {

	private _NSArrayUtilities() {
	}

	/** The result of invoking the selector (no arguments) on each element, in order; null results are left out. */
	public static NSMutableArray<Object> resultsOfPerformingSelector(NSArray<?> array, NSSelector<?> selector) {
		NSMutableArray<Object> results = new NSMutableArray<Object>();
		if (array != null) {
			for (Object o : array) {
				try {
					Object r = selector.invoke(o);
					if (r != null) {
						results.addObject(r);
					}
				} catch (Exception e) {
					throw NSForwardException._runtimeExceptionForThrowable(e);
				}
			}
		}
		return results;
	}
}
