/* Stand-in for WebObjects' Foundation _NSDictionaryUtilities (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Dictionary helpers.
 */
public class _NSDictionaryUtilities {

	private _NSDictionaryUtilities() {
	}

	/**
	 * The entries whose keys start with the prefix (keys stripped of it when removePrefix); they are taken out of
	 * the source when it is mutable.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static NSMutableDictionary extractObjectsForKeysWithPrefix(NSDictionary dictionary, String prefix, boolean removePrefix) {
		NSMutableDictionary result = new NSMutableDictionary();
		if (dictionary == null || prefix == null) {
			return result;
		}
		NSMutableArray<Object> taken = new NSMutableArray<Object>();
		for (Object key : dictionary.allKeys()) {
			if (key instanceof String && ((String) key).startsWith(prefix)) {
				String newKey = removePrefix ? ((String) key).substring(prefix.length()) : (String) key;
				result.setObjectForKey(dictionary.objectForKey(key), newKey);
				taken.addObject(key);
			}
		}
		if (dictionary instanceof NSMutableDictionary) {
			((NSMutableDictionary) dictionary).removeObjectsForKeys(taken);
		}
		return result;
	}
}
