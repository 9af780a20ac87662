package com.bravelin.util;

import org.apache.commons.lang.StringUtils;

/**
 * A growable bit-set data structure. This is just intended to provide a
 * constructor to build a bit-set from a Long value (a 64-bit mask). After
 * initialization using <code>set(...)</code> can be called.
 */
public class BitSet extends java.util.BitSet {

	/**
	 * Create a BitSet from a Long value representing a 64-bit mask.
	 * 
	 * @param mask The 64-bit mask
	 */
	public BitSet(long mask) {

		// get the bit representation of the mask (a binary String)
		String binaryStr = Long.toBinaryString(mask);

		// reverse the string so bit indexing is preserved: index 0 is
		// the LSB of the mask. Long.toBinaryString(mask) puts the MSB
		// leftmost and the LSB rightmost.
		binaryStr = StringUtils.reverse(binaryStr);
		// For example, a mask of 6 gives "110", reversed to "011", so bits 1 and 2 are set. A
		// negative mask yields 64 characters, so bit 63 is set.
		for (int i = 0; i < binaryStr.length(); i++) {
			set(i, '1' == binaryStr.charAt(i));
		}
	}

}
