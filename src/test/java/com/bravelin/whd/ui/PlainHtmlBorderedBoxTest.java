/*
 * Checks that a box's border hex color comes from its background color, expecting each channel
 * lowered by 0x30, clamped at zero and written lowercase.
 */
package com.bravelin.whd.ui;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the PlainHtmlBorderedBox class.
 */
public class PlainHtmlBorderedBoxTest {

	@Before
	public void setUp() throws Exception {
	}
	
	/**
	 * Tests that border colors are calculated correctly for given
	 * background colors. 
	 */
	@Test public void testGetBorderColorForBackgroundColor() {
		// Each channel drops by 0x30: C4 to 94, EF to BF, C3 to 93.
		Assert.assertEquals( "#94bf93", 
			PlainHtmlBorderedBox.getBorderHexColorForBackgroundHexColor( "#C4EFC3" ) );
		Assert.assertEquals( "#252525", 
			PlainHtmlBorderedBox.getBorderHexColorForBackgroundHexColor( "#555555" ) );
		Assert.assertEquals( "#000000", 
			PlainHtmlBorderedBox.getBorderHexColorForBackgroundHexColor( "#292929" ) );
		// 0x10 and 0x02 clamp to 00; 0x41 becomes 0x11.
		Assert.assertEquals( "#000011", 
			PlainHtmlBorderedBox.getBorderHexColorForBackgroundHexColor( "#100241" ) );
	}

}
