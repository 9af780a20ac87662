/*
 * Converts loosely typed numbers into booleans, edit or view labels, and BigDecimals, where true
 * and "edit" both mean an Integer equal to 1.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSDictionary;

import java.math.BigDecimal;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class NumberHelper {

	private static Logger _logger;
	
	static {
		_logger = LoggerUtils.getLogger(NumberHelper.class);
	}
	
	public static boolean booleanValue (Number number) {
		// Only an Integer 1 is true; Integer.equals rejects a Long 1 or a null.
		return NumberUtils.INTEGER_ONE.equals(number);
	}
	
	public static boolean negatedBooleanValue (Number number) {
		return !booleanValue(number);
	}
	
	/**
	 * A null or non-Integer number gets the "lbl.view" label.
	 */
	public static String toEditOrViewStr (Number number, NSDictionary<String,String> translationDict) {
		return new Integer(1).equals(number) ? 
			translationDict.objectForKey("lbl.edit") : 
				translationDict.objectForKey("lbl.view");		
	}
	
	public static BigDecimal objectToBigDecimal(Object aNumberObj) {
		BigDecimal bigDecimal;
		if (aNumberObj == null || (aNumberObj instanceof BigDecimal)) {
			bigDecimal = (BigDecimal) aNumberObj;
		} else {
			try {
				// Other types are parsed from toString, so Integer 42 becomes 42, while "abc" logs
				// a warning and yields null.
				bigDecimal = new BigDecimal(aNumberObj.toString());
			} catch (Exception e) {
				_logger.warn("'" + aNumberObj + "' is not parsable to a BigDecimal");
				bigDecimal = null;
			}
		}
		return bigDecimal;
	}
}
