package com.bravelin.util;

/**
 * Unit conversions for Microsoft Excel sheets written with POI.
 */
public class MSExcelUtils {

	/**
	 * Width of one character of the default font (Arial 10 / Calibri 11), in pixels.
	 */
	public static final int PIXELS_PER_CHARACTER = 7;

	/**
	 * Column widths are given in 1/256ths of a character width.
	 */
	public static final int WIDTH_UNITS_PER_CHARACTER = 256;

	/**
	 * Excel's largest column width: 255 characters.
	 */
	public static final int MAX_WIDTH_UNITS = 255 * WIDTH_UNITS_PER_CHARACTER;

	private MSExcelUtils() {
	}

	/**
	 * Converts a width in screen pixels to Excel column width units (1/256 of a character), as
	 * <code>Sheet.setColumnWidth</code> takes them. Negative widths give 0; widths beyond 255
	 * characters are capped.
	 */
	public static int pixel2WidthUnits(int pixels) {
		if (pixels <= 0) {
			return 0;
		}
		// whole characters plus the remaining pixels as a fraction of a character
		int units = (pixels / PIXELS_PER_CHARACTER) * WIDTH_UNITS_PER_CHARACTER
				+ ((pixels % PIXELS_PER_CHARACTER) * WIDTH_UNITS_PER_CHARACTER + PIXELS_PER_CHARACTER / 2) / PIXELS_PER_CHARACTER;
		return Math.min(units, MAX_WIDTH_UNITS);
	}
}
