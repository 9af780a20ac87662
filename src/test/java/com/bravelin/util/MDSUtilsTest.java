/*
 * Unit tests for two MDSUtils helpers. List joining gives an empty string for null or empty input
 * and a serial comma for three or more items; byte sizes are turned into text.
 */
package com.bravelin.util;

import com.brimemex.foundation.NSMutableArray;

import org.junit.Assert;
import org.junit.Test;

public class MDSUtilsTest {
	@Test public void testArrayToPrettyCommaSeparatedListNSArray() {
		NSMutableArray<String> array = new NSMutableArray<String>();
		Assert.assertEquals("", MDSUtils.arrayToPrettyCommaSeparatedList(null));
		Assert.assertEquals("", MDSUtils.arrayToPrettyCommaSeparatedList(array));
		array.add("john");
		Assert.assertEquals("john", MDSUtils.arrayToPrettyCommaSeparatedList(array));
		array.add("bill");
		Assert.assertEquals("john and bill", MDSUtils.arrayToPrettyCommaSeparatedList(array));
		array.add("dave");
		Assert.assertEquals("john, bill, and dave", MDSUtils.arrayToPrettyCommaSeparatedList(array));

	}
	
	@Test public void testFileSizeStr() {
		int size = 5000;
		
		// Sizes use powers of 1024: 5000/1024 ≈ 4.883 gives 4.88 KB, and 5000000/1048576 ≈ 4.76837
		// gives 4.77 MB, or 4.7684 MB at four places.
		String sizeStr = MDSUtils.fileSizeStr(size, 2); 
		Assert.assertEquals("4.88 KB", sizeStr);
		
		size = 5000000;
		
		sizeStr = MDSUtils.fileSizeStr(size, 2); 
		Assert.assertEquals("4.77 MB", sizeStr);
		
		sizeStr = MDSUtils.fileSizeStr(size, 4); 
		Assert.assertEquals("4.7684 MB", sizeStr);

	}
	
}
