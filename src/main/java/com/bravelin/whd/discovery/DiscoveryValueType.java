/*
 * Lists the four kinds of value a discovery attribute can carry and converts values between them.
 * typeForDisplayStyle maps a UI display style to one of these kinds and falls back to STRING.
 * convertObjectToType branches first on the runtime class of the input (String, Number, Date,
 * NSArray or anything else) and then on the target kind. It calls itself for array elements and
 * when wrapping a scalar into an array, and it throws a RuntimeException for any pairing it does
 * not support.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestampFormatter;

import java.util.Date;

import org.apache.log4j.Logger;

public enum DiscoveryValueType {
    	STRING,
    	NUMBER,
    	DATE,      	
    	STRING_ARRAY;

    	private static Logger _logger = LoggerUtils.getLogger(DiscoveryValueType.class);
    	
    	/**
    	 * A null style, or any style other than the date and numeric ones, gives STRING. For
    	 * example, CURRENCY gives NUMBER and DATE_TIME gives DATE.
    	 */
    	public static DiscoveryValueType typeForDisplayStyle(DisplayStyle displayStyle) {
    		DiscoveryValueType type = DiscoveryValueType.STRING;
    		if(displayStyle!=null) {
    			if((displayStyle==DisplayStyle.DATE)||(displayStyle==DisplayStyle.DATE_TIME)) {
    				type = DiscoveryValueType.DATE;
    			} else if((displayStyle==DisplayStyle.NUMBER)||(displayStyle==DisplayStyle.CURRENCY)) {
    				type = DiscoveryValueType.NUMBER;
    			}
    		}
    		return type;
    	}
    	
    	/**
    	 * Private sentinel. It is compared by identity at the end of convertObjectToType and is
    	 * never returned to callers.
    	 */
    	private static Object UnsupportedConversion = new Object();
    	
		/*
		 * Performs type conversion on the passed object, assuming its class matches one of the enum constants.
		 * Throws a runtime exception if the conversion cannot be performed.
		 */
		@SuppressWarnings("unchecked")
		public static Object convertObjectToType (Object object, DiscoveryValueType toType, NSTimestampFormatter dateFormat) {
			// Null passes through unchanged for every target type, so conversion never throws on
			// null input.
			if(object==null) {
				return null;
			}
			Object newObject;
			if(object instanceof String) {
				switch(toType) {
				case STRING: 		newObject = object;								break;
				// Integer.valueOf accepts only whole numbers in int range. "42" gives the Integer
				// 42, while "4.5" or "3000000000" throws NumberFormatException.
				case NUMBER: 		newObject = Integer.valueOf((String)object); 	break;
				case DATE:			
					try {
						// A fresh DateParser is built with the caller's format on each call. Its
						// ImporterException is rethrown as IllegalArgumentException with a hint
						// about the expected date format.
						DateParser importer = new DateParser(dateFormat);
						newObject = importer.parse((String)object);
					} catch (ImporterException e) {
						throw new IllegalArgumentException(MDSUtils.beautifiedMessageForThrowable(e) + "\n\n(Dates should match system default date format.)", e);
					}
					break;
				// A single string is wrapped as a one-element array and is not split.
				case STRING_ARRAY: 	newObject = new NSArray(object); 	break;
				default:			newObject = UnsupportedConversion;		   		break;
				}
			} else if(object instanceof Number) {
				switch(toType) {
				case STRING: 		newObject = ((Number)object).toString(); 		break;
				case NUMBER: 		newObject = object; 							break;
				case DATE:			newObject = UnsupportedConversion;				break;
				// A number is first converted to STRING and then wrapped, so 7 becomes ["7"].
				case STRING_ARRAY:	newObject = new NSArray(convertObjectToType(object,STRING,dateFormat));	break;
				default:			newObject = UnsupportedConversion;				break;
				}
			} else if(object instanceof Date) {
				switch(toType) {
				// dateFormat is read only on paths that format a Date, so it must be non-null
				// whenever a Date is converted to STRING or STRING_ARRAY.
				case STRING: 		newObject = dateFormat.format((Date)object);	break;
				case NUMBER: 		newObject = UnsupportedConversion;				break;
				case DATE:			newObject = object;								break;
				case STRING_ARRAY:	newObject = new NSArray(convertObjectToType(object,STRING,dateFormat));	break;
				default:			newObject = UnsupportedConversion;				break;
				}
			} else if(object instanceof NSArray) {
				switch(toType) {
				// The array is first normalised to strings and then joined with newlines, so [1,
				// "a"] becomes "1\na".
				case STRING: 		newObject = ((NSArray)convertObjectToType(object,STRING_ARRAY,dateFormat)).componentsJoinedByString("\n");	break;
				case NUMBER: 		newObject = UnsupportedConversion;	break;
				case DATE:			newObject = UnsupportedConversion;	break;
				case STRING_ARRAY:	
					NSMutableArray<String> array = new NSMutableArray();
					// Each element is converted to STRING on its own, so a nested NSArray becomes
					// one newline-joined string inside the result.
					for(Object anObject : (NSArray)object) {
						array.addObject((String)convertObjectToType(anObject,STRING,dateFormat));
					}
					newObject = array;
					break;
				default:			newObject = UnsupportedConversion;	break;
				}
			} else {	// unknown class
				if(STRING.equals(toType)) {
					newObject = object.toString();
				} else {
					newObject = UnsupportedConversion;
				}
			}
			if(newObject==UnsupportedConversion) {
				throw new RuntimeException("Conversion of "+object+" from "+object.getClass().getName()+" to DiscoveryValueType."+toType.name()+" not supported.");
			}
			return newObject;
		}

}
