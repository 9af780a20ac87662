package com.bravelin.util;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.InternetAddress;

/**
 * Static helpers shared by the whole application: null/empty tests, enterprise-object comparisons
 * across editing contexts, qualifier builders, string, URL and HTML helpers, version comparison
 * and request/component helpers.
 */
public class MDSUtils {

	/** Delimiters used when a caller passes no delimiter: comma, semicolon and white space. */
	private static final String _DEFAULT_DELIMITERS = ",; \t\r\n";

	/** Extensions of files that browsers show inline rather than save. */
	private static final String[] _BROWSER_VIEWABLE_EXTENSIONS = {
		"txt", "htm", "html", "xml", "pdf", "gif", "jpg", "jpeg", "jpe", "png", "bmp", "svg", "css", "js"
	};

	private MDSUtils() {
	}

	/*------------------------------------------------------------------------------------------
	 |  Null and empty tests
	 *-----------------------------------------------------------------------------------------*/

	/** True for null or "" (any other object: when its string form is ""). */
	public static boolean isEmptyOrNullString(Object aString) {
		return aString == null || aString.toString().length() == 0;
	}

	/** True for null or an array with no objects. */
	public static boolean isEmptyOrNullArray(NSArray<?> anArray) {
		return anArray == null || anArray.count() == 0;
	}

	/** True for null or a number whose value is zero. */
	public static boolean isZeroOrNull(Number aNumber) {
		if (aNumber == null) {
			return true;
		}
		if (aNumber instanceof BigDecimal) {
			return ((BigDecimal) aNumber).signum() == 0;
		}
		return aNumber.doubleValue() == 0.0;
	}

	/** "" for null, the string otherwise. */
	public static String blankStringIfNull(String aString) {
		return (aString == null) ? "" : aString;
	}

	/*------------------------------------------------------------------------------------------
	 |  Enterprise objects across editing contexts
	 *-----------------------------------------------------------------------------------------*/

	/**
	 * The instance of the object in the given editing context (the same object when it already
	 * lives there). Null gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EOEnterpriseObject> T localInstanceOfObject(EOEditingContext ec, T eo) {
		if (eo == null) {
			return null;
		}
		EOEditingContext sourceEc = eo.editingContext();
		if (sourceEc == ec || ec == null) {
			return eo;
		}
		if (sourceEc == null) {
			throw new IllegalArgumentException("Cannot make a local instance of " + eo + ": it is in no editing context.");
		}
		EOGlobalID gid = sourceEc.globalIDForObject(eo);
		if (gid == null) {
			throw new IllegalArgumentException("Cannot make a local instance of " + eo + ": it has no global ID.");
		}
		return (T) ec.faultForGlobalID(gid, ec);
	}

	/** Local instances (in the given editing context) of every object of the array, in order. */
	public static <T extends EOEnterpriseObject> NSArray<T> localInstancesOfObjects(EOEditingContext ec, NSArray<T> eos) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (eos != null) {
			for (T eo : eos) {
				result.addObject(localInstanceOfObject(ec, eo));
			}
		}
		return result;
	}

	private static EOGlobalID _globalIDForObject(EOEnterpriseObject eo) {
		EOEditingContext ec = eo.editingContext();
		return (ec == null) ? null : ec.globalIDForObject(eo);
	}

	/**
	 * True when both are null, or both stand for the same stored object, even when they live in
	 * different editing contexts.
	 */
	public static boolean eoEqualsEo(EOEnterpriseObject eo1, EOEnterpriseObject eo2) {
		if (eo1 == eo2) {
			return true;
		}
		if (eo1 == null || eo2 == null) {
			return false;
		}
		if (eo1.editingContext() != null && eo1.editingContext() == eo2.editingContext()) {
			return false;
		}
		EOGlobalID gid1 = _globalIDForObject(eo1);
		EOGlobalID gid2 = _globalIDForObject(eo2);
		return gid1 != null && gid1.equals(gid2);
	}

	/** Index of the first object of the array that is the same stored object as eo, or -1. */
	public static int indexOfEo(NSArray<?> array, EOEnterpriseObject eo) {
		if (array != null) {
			for (int i = 0; i < array.count(); i++) {
				Object anObject = array.objectAtIndex(i);
				if (anObject instanceof EOEnterpriseObject && eoEqualsEo((EOEnterpriseObject) anObject, eo)) {
					return i;
				}
				if (anObject == null && eo == null) {
					return i;
				}
			}
		}
		return NSArray.NotFound;
	}

	/** True when the array holds the stored object eo (compared with eoEqualsEo). */
	public static boolean eoArrayContainsEo(NSArray<?> array, EOEnterpriseObject eo) {
		return indexOfEo(array, eo) != NSArray.NotFound;
	}

	/** The object of the array that is the same stored object as eo, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T eoInArrayMatchingEo(NSArray<T> array, EOEnterpriseObject eo) {
		int index = indexOfEo(array, eo);
		return (index == NSArray.NotFound) ? null : array.objectAtIndex(index);
	}

	/** True when the first array holds any of the stored objects of the second. */
	public static boolean eoArrayContainsAnyEosInArray(NSArray<?> array, NSArray<?> eos) {
		if (array == null || eos == null) {
			return false;
		}
		for (Object eo : eos) {
			if (eo instanceof EOEnterpriseObject && eoArrayContainsEo(array, (EOEnterpriseObject) eo)) {
				return true;
			}
		}
		return false;
	}

	/** The objects of the first array that the second also holds, in the first array's order. */
	public static <T> NSArray<T> eoArrayByIntersectingEOArrays(NSArray<T> array1, NSArray<?> array2) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (array1 != null && array2 != null) {
			for (T eo : array1) {
				if (eoArrayContainsEo(array2, (EOEnterpriseObject) eo)) {
					result.addObject(eo);
				}
			}
		}
		return result;
	}

	/** A copy of the array without the stored object eo. */
	public static <T> NSArray<T> eoArrayByRemovingEo(NSArray<T> array, EOEnterpriseObject eo) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (array != null) {
			for (T anObject : array) {
				if (!eoEqualsEo((EOEnterpriseObject) anObject, eo)) {
					result.addObject(anObject);
				}
			}
		}
		return result;
	}

	/** A copy of the first array without any of the stored objects of the second. */
	public static <T> NSArray<T> eoArrayByRemovingEoArray(NSArray<T> array, NSArray<?> eosToRemove) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (array != null) {
			for (T anObject : array) {
				if (!eoArrayContainsEo(eosToRemove, (EOEnterpriseObject) anObject)) {
					result.addObject(anObject);
				}
			}
		}
		return result;
	}

	/** The array without repeated stored objects; the first occurrence is kept. */
	public static <T> NSArray<T> distinctEOs(NSArray<T> array) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		if (array != null) {
			for (T anObject : array) {
				if (!eoArrayContainsEo(result, (EOEnterpriseObject) anObject)) {
					result.addObject(anObject);
				}
			}
		}
		return result;
	}

	/** The objects of both arrays, each once (by equals), first array first. */
	public static <T> NSArray<T> arrayByJoiningDistinctObjectsFromArrays(NSArray<? extends T> array1, NSArray<? extends T> array2) {
		NSMutableArray<T> result = new NSMutableArray<T>();
		addUniqueObjectsToArray(array1, result);
		addUniqueObjectsToArray(array2, result);
		return result;
	}

	/** Adds each object of the first array that the second does not hold yet to the second. */
	public static <T> NSMutableArray<T> addUniqueObjectsToArray(NSArray<? extends T> objects, NSMutableArray<T> array) {
		if (objects != null && array != null) {
			for (T anObject : objects) {
				if (anObject != null && !array.containsObject(anObject)) {
					array.addObject(anObject);
				}
			}
		}
		return array;
	}

	/**
	 * Copies every attribute (class property) of source into destination. Returns destination.
	 */
	public static EOEnterpriseObject copyAttributesFromEntityToNewEntity(EOEnterpriseObject source, EOEnterpriseObject destination) {
		for (Object key : source.attributeKeys()) {
			String aKey = (String) key;
			destination.takeValueForKey(source.valueForKey(aKey), aKey);
		}
		return destination;
	}

	/**
	 * Copies every attribute and to-one relationship of source into destination. To-many
	 * relationships are left alone: their objects belong to source.
	 */
	public static EOEnterpriseObject copyAttributesAndRelationshipsFromEntityToNewEntity(EOEnterpriseObject source, EOEnterpriseObject destination) {
		copyAttributesFromEntityToNewEntity(source, destination);
		for (Object key : source.toOneRelationshipKeys()) {
			String aKey = (String) key;
			destination.takeValueForKey(source.valueForKey(aKey), aKey);
		}
		return destination;
	}

	/** Every object of the display group (not only the displayed batch), in its sort order. */
	@SuppressWarnings("unchecked")
	public static <T> NSArray<T> allObjectsSorted(WODisplayGroup displayGroup) {
		NSArray<T> objects = (NSArray<T>) displayGroup.allObjects();
		NSArray<EOSortOrdering> orderings = (NSArray<EOSortOrdering>) displayGroup.sortOrderings();
		if (objects == null) {
			return NSArray.emptyArray();
		}
		if (orderings == null || orderings.count() == 0) {
			return objects;
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(objects, orderings);
	}

	/*------------------------------------------------------------------------------------------
	 |  Qualifiers
	 *-----------------------------------------------------------------------------------------*/

	/** key = value */
	public static EOQualifier equalsQualifier(String key, Object value) {
		return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
	}

	/**
	 * key caseInsensitiveLike value when the value holds a "*" wildcard, key = value otherwise.
	 */
	public static EOQualifier equalsOrLikeQualifier(String key, Object value) {
		if (value instanceof String && ((String) value).indexOf('*') >= 0) {
			return new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorCaseInsensitiveLike, value);
		}
		return equalsQualifier(key, value);
	}

	/** Adds key = value to the array unless value is null; returns the array. */
	public static NSMutableArray<EOQualifier> addEqualsQualifierToArray(NSMutableArray<EOQualifier> qualifierArray, String key, Object value) {
		if (value != null) {
			qualifierArray.addObject(equalsQualifier(key, value));
		}
		return qualifierArray;
	}

	/** key = v1 or key = v2 ... or key = nil. */
	public static EOOrQualifier orQualifierForArrayAndAttribute(NSArray<?> values, String key) {
		NSMutableArray<EOQualifier> qualifiers = _equalsQualifiers(values, key);
		qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, null));
		return new EOOrQualifier(qualifiers);
	}

	private static NSMutableArray<EOQualifier> _equalsQualifiers(NSArray<?> values, String key) {
		NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();
		if (values != null) {
			for (Object value : values) {
				qualifiers.addObject(equalsQualifier(key, value));
			}
		}
		return qualifiers;
	}

	/**
	 * Adds (key = v1 or key = v2 ... or key = nil) to the array of qualifiers; returns the array.
	 */
	public static NSMutableArray<EOQualifier> addOrQualifierUsingArrayAndAttribute(NSMutableArray<EOQualifier> qualifierArray, NSArray<?> values, String key) {
		qualifierArray.addObject(orQualifierForArrayAndAttribute(values, key));
		return qualifierArray;
	}

	/**
	 * Adds (key = v1 or key = v2 ...) to the array of qualifiers, without the nil branch; returns
	 * the array.
	 */
	public static NSMutableArray<EOQualifier> addOrQualifierUsingArrayAndAttributeWithNoNil(NSMutableArray<EOQualifier> qualifierArray, NSArray<?> values, String key) {
		qualifierArray.addObject(new EOOrQualifier(_equalsQualifiers(values, key)));
		return qualifierArray;
	}

	/** startDate <= key <= endDate; a null bound is left out. */
	public static EOQualifier dateRangeQualifier(String key, NSTimestamp startDate, NSTimestamp endDate) {
		NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();
		if (startDate != null) {
			qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, startDate));
		}
		if (endDate != null) {
			qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, endDate));
		}
		return new EOAndQualifier(qualifiers);
	}

	/**
	 * A qualifier matching any of the numbers of a list such as "12, 15;20": key = 12 or key = 15
	 * or key = 20. Alpha-numeric keys compare with the strings, others with integers (entries
	 * that are no number are skipped).
	 */
	public static EOQualifier orQualifierFromDelimitedNumberStr(String numbersStr, String key, boolean isAlphaNumeric) {
		NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();
		for (String aValue : parseValuesFromDelimitedString(numbersStr, null)) {
			Object value = _numberValue(aValue, isAlphaNumeric);
			if (value != null) {
				qualifiers.addObject(equalsQualifier(key, value));
			}
		}
		return new EOOrQualifier(qualifiers);
	}

	/** As orQualifierFromDelimitedNumberRangeStr(str, key, isAlphaNumeric, 0). */
	public static EOQualifier orQualifierFromDelimitedNumberRangeStr(String numbersStr, String key, boolean isAlphaNumeric) {
		return orQualifierFromDelimitedNumberRangeStr(numbersStr, key, isAlphaNumeric, 0);
	}

	/**
	 * A qualifier matching a list of numbers and ranges such as "5, 10-20": key = 5 or (key >= 10
	 * and key <= 20). Alpha-numeric values compare as strings; with a padded width above zero the
	 * range bounds are pre-padded (see stringPrePaddedToWidthIfNumeric), so that a padded key
	 * sorts numerically.
	 */
	public static EOQualifier orQualifierFromDelimitedNumberRangeStr(String numbersStr, String key, boolean isAlphaNumeric, int paddedWidth) {
		NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();
		// "10 - 20" is one range: the blanks around a dash are dropped before splitting
		String normalized = (numbersStr == null) ? null : numbersStr.replaceAll("\\s*-\\s*", "-");
		for (String aValue : parseValuesFromDelimitedString(normalized, null)) {
			int dashIndex = aValue.indexOf('-', 1);
			if (dashIndex > 0 && dashIndex < aValue.length() - 1) {
				String lowStr = aValue.substring(0, dashIndex).trim();
				String highStr = aValue.substring(dashIndex + 1).trim();
				Object low;
				Object high;
				if (paddedWidth > 0) {
					low = stringPrePaddedToWidthIfNumeric(lowStr, paddedWidth);
					high = stringPrePaddedToWidthIfNumeric(highStr, paddedWidth);
					if (isAlphaNumeric) {
						low = ((String) low).toLowerCase();
						high = ((String) high).toLowerCase();
					}
				} else {
					low = _numberValue(lowStr, isAlphaNumeric);
					high = _numberValue(highStr, isAlphaNumeric);
				}
				if (low != null && high != null) {
					qualifiers.addObject(new EOAndQualifier(new NSArray<EOQualifier>(new EOQualifier[] {
						new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, low),
						new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, high) })));
				}
			} else {
				Object value;
				if (paddedWidth > 0) {
					value = stringPrePaddedToWidthIfNumeric(aValue, paddedWidth);
					if (isAlphaNumeric) {
						value = ((String) value).toLowerCase();
					}
				} else {
					value = _numberValue(aValue, isAlphaNumeric);
				}
				if (value != null) {
					qualifiers.addObject(equalsQualifier(key, value));
				}
			}
		}
		return new EOOrQualifier(qualifiers);
	}

	private static Object _numberValue(String aValue, boolean isAlphaNumeric) {
		if (isAlphaNumeric) {
			return aValue;
		}
		try {
			return Integer.valueOf(aValue.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The value with a "*" wildcard at its end (unless it already has one). */
	public static String appendAsterisk(String aString) {
		if (aString == null) {
			return "*";
		}
		return aString.endsWith("*") ? aString : aString + "*";
	}

	/** The value with a "*" wildcard at both ends (where it has none yet). */
	public static String wrapWithAsterisks(String aString) {
		if (aString == null) {
			return "*";
		}
		String result = aString.startsWith("*") ? aString : "*" + aString;
		return result.endsWith("*") ? result : result + "*";
	}

	/**
	 * True when the string matches the expression, where "*" stands for any run of characters
	 * (case-insensitive), e.g. "*@example.com".
	 */
	public static boolean stringMatchesAsteriskExpression(String aString, String expression) {
		if (aString == null || expression == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		String[] parts = expression.trim().split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(aString.trim()).matches();
	}

	/*------------------------------------------------------------------------------------------
	 |  Delimited strings
	 *-----------------------------------------------------------------------------------------*/

	/**
	 * The values of a delimited string, trimmed, without empty ones. delimiters holds each
	 * delimiting character; null stands for comma, semicolon and white space. Null gives an empty
	 * array.
	 */
	public static NSMutableArray<String> parseValuesFromDelimitedString(String aString, String delimiters) {
		return parseValuesFromDelimitedString(aString, delimiters, true, false);
	}

	/**
	 * The values of a delimited string. delimiters holds each delimiting character (null stands
	 * for comma, semicolon and white space); each value is trimmed when trimWhitespace is true;
	 * empty values (between two delimiters, or blank once trimmed) are kept only when
	 * keepEmptyValues is true. Null gives an empty array.
	 */
	public static NSMutableArray<String> parseValuesFromDelimitedString(String aString, String delimiters, boolean trimWhitespace, boolean keepEmptyValues) {
		NSMutableArray<String> values = new NSMutableArray<String>();
		if (aString == null) {
			return values;
		}
		String delimiterChars = (delimiters == null) ? _DEFAULT_DELIMITERS : delimiters;
		StringBuilder current = new StringBuilder();
		for (int i = 0; i <= aString.length(); i++) {
			boolean atEnd = (i == aString.length());
			char c = atEnd ? 0 : aString.charAt(i);
			if (atEnd || delimiterChars.indexOf(c) >= 0) {
				String aValue = trimWhitespace ? current.toString().trim() : current.toString();
				if (aValue.length() > 0 || (keepEmptyValues && !(atEnd && i == 0))) {
					values.addObject(aValue);
				}
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		return values;
	}

	/**
	 * The non-empty values of a semicolon-delimited string, each trimmed when trimWhitespace is
	 * true: ";2;3;" (a survey's check-box answers) gives 2 and 3, "Type;;Mapping" two tab names.
	 * Null or "" gives an empty array.
	 */
	public static NSMutableArray<String> parseValuesFromSemicolonDelimitedString(String aString, boolean trimWhitespace) {
		return parseValuesFromDelimitedString(aString, ";", trimWhitespace, false);
	}

	/**
	 * The e-mail addresses of a string delimited by commas, semicolons or white space (names and
	 * angle brackets as in "Jo Doe <jo@example.com>" are reduced to the address).
	 */
	public static NSArray<String> parseEmailAddressesFromDelimitedString(String aString) {
		NSMutableArray<String> addresses = new NSMutableArray<String>();
		if (aString != null) {
			Matcher matcher = Pattern.compile("[^\\s,;<>\"'()\\[\\]:]+@[^\\s,;<>\"'()\\[\\]:]+").matcher(aString);
			while (matcher.find()) {
				addresses.addObject(matcher.group());
			}
		}
		return addresses;
	}

	/** The tokens of the string between any of the delimiter characters. */
	public static String[] readTokens(String aString, String delimiters) {
		if (aString == null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(aString, delimiters);
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}

	/** The strings joined with the token between each two. */
	public static String joinStringArrayWithToken(String[] strings, String token) {
		StringBuilder result = new StringBuilder();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				if (i > 0) {
					result.append(token);
				}
				result.append(strings[i]);
			}
		}
		return result.toString();
	}

	/**
	 * The values separated by commas, with "and" before the last: "john", "john and bill",
	 * "john, bill, and dave". Null gives "".
	 */
	public static String arrayToPrettyCommaSeparatedList(NSArray<?> array) {
		return arrayToPrettyCommaSeparatedList(array, Integer.MAX_VALUE);
	}

	/**
	 * As arrayToPrettyCommaSeparatedList(array), with the value at the key path of each object
	 * (e.g. "tech.displayName").
	 */
	public static String arrayToPrettyCommaSeparatedList(NSArray<?> array, String keyPath) {
		if (array == null) {
			return "";
		}
		NSMutableArray<Object> values = new NSMutableArray<Object>();
		for (Object anObject : array) {
			values.addObject(NSKeyValueCodingAdditions.Utility.valueForKeyPath(anObject, keyPath));
		}
		return arrayToPrettyCommaSeparatedList(values);
	}

	/**
	 * As arrayToPrettyCommaSeparatedList(array), listing at most maxCount values; the rest is
	 * counted: "a, b, c, and 4 others".
	 */
	public static String arrayToPrettyCommaSeparatedList(NSArray<?> array, int maxCount) {
		if (array != null && maxCount > 0 && array.count() > maxCount) {
			NSMutableArray<Object> shown = new NSMutableArray<Object>();
			for (int i = 0; i < maxCount; i++) {
				shown.addObject(array.objectAtIndex(i));
			}
			int others = array.count() - maxCount;
			shown.addObject(others + ((others == 1) ? " other" : " others"));
			array = shown;
		}
		if (array == null || array.count() == 0) {
			return "";
		}
		int count = array.count();
		if (count == 1) {
			return String.valueOf(array.objectAtIndex(0));
		}
		if (count == 2) {
			return array.objectAtIndex(0) + " and " + array.objectAtIndex(1);
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count - 1; i++) {
			result.append(array.objectAtIndex(i)).append(", ");
		}
		result.append("and ").append(array.objectAtIndex(count - 1));
		return result.toString();
	}

	/**
	 * The strings of an array for display, comma-separated; quoted when quoteStrings is true
	 * (the quotes in a value are doubled).
	 */
	public static String displayStringForStringArray(String[] strings, boolean quoteStrings) {
		StringBuilder result = new StringBuilder();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				if (i > 0) {
					result.append(", ");
				}
				String aString = strings[i];
				if (quoteStrings) {
					result.append('"').append(aString == null ? "" : aString.replace("\"", "\"\"")).append('"');
				} else {
					result.append(aString);
				}
			}
		}
		return result.toString();
	}

	/**
	 * The first string of the array that equals aString, or the array's first string when none
	 * does (null for an empty array).
	 */
	public static String firstOrMatchingStringInStringArray(String aString, NSArray<String> strings) {
		if (strings == null || strings.count() == 0) {
			return null;
		}
		if (aString != null && strings.containsObject(aString)) {
			return aString;
		}
		return strings.objectAtIndex(0);
	}

	/** The addresses as Unicode strings (the personal part decoded). */
	public static NSArray<String> unicodeStringsForAddresses(NSArray<? extends InternetAddress> addresses) {
		NSMutableArray<String> result = new NSMutableArray<String>();
		if (addresses != null) {
			for (InternetAddress anAddress : addresses) {
				if (anAddress != null) {
					result.addObject(anAddress.toUnicodeString());
				}
			}
		}
		return result;
	}

	/** The part of an e-mail address before the "@" (the whole string when there is none). */
	public static String emailUserName(String email) {
		if (email == null) {
			return null;
		}
		int atIndex = email.indexOf('@');
		return (atIndex < 0) ? email.trim() : email.substring(0, atIndex).trim();
	}

	/*------------------------------------------------------------------------------------------
	 |  String helpers
	 *-----------------------------------------------------------------------------------------*/

	/** The string without one pair of enclosing double or single quotes. */
	public static String stripEnclosingQuotes(String aString) {
		if (aString != null && aString.length() >= 2) {
			char first = aString.charAt(0);
			char last = aString.charAt(aString.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
				return aString.substring(1, aString.length() - 1);
			}
		}
		return aString;
	}

	/**
	 * The string cut to maxLength characters, its end replaced by "..." when it was cut (so the
	 * result never exceeds maxLength).
	 */
	public static String cutoffString(String aString, int maxLength) {
		if (aString == null || aString.length() <= maxLength) {
			return aString;
		}
		if (maxLength <= 3) {
			return aString.substring(0, Math.max(0, maxLength));
		}
		return aString.substring(0, maxLength - 3) + "...";
	}

	/** The string cut to at most maxLength characters. */
	public static String cropStringToLength(String aString, int maxLength) {
		if (aString == null || aString.length() <= maxLength) {
			return aString;
		}
		return aString.substring(0, Math.max(0, maxLength));
	}

	/** The string preceded by spaces up to width characters (unchanged when it is wider). */
	public static String stringPrePaddedToWidth(String aString, int width) {
		if (aString == null) {
			aString = "";
		}
		StringBuilder result = new StringBuilder(width);
		for (int i = aString.length(); i < width; i++) {
			result.append(' ');
		}
		return result.append(aString).toString();
	}

	/**
	 * A string of digits pre-padded with spaces to width (so that numbers sort numerically as
	 * strings); any other string unchanged. Null gives null.
	 */
	public static String stringPrePaddedToWidthIfNumeric(String aString, int width) {
		if (aString == null) {
			return null;
		}
		String trimmed = aString.trim();
		if (trimmed.length() > 0 && trimmed.matches("\\d+")) {
			return stringPrePaddedToWidth(trimmed, width);
		}
		return aString;
	}

	/**
	 * A file name cut to width characters in its middle ("verylongna...txt"), keeping the
	 * extension.
	 */
	public static String filenameStrippedToWidth(String filename, int width) {
		if (filename == null || filename.length() <= width) {
			return filename;
		}
		int dotIndex = filename.lastIndexOf('.');
		String extension = (dotIndex > 0 && filename.length() - dotIndex <= 6) ? filename.substring(dotIndex) : "";
		int keep = width - extension.length() - 3;
		if (keep < 1) {
			return cutoffString(filename, width);
		}
		return filename.substring(0, keep) + "..." + extension;
	}

	/** The last path component of a Windows or Unix path. */
	public static String fileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return (index < 0) ? path : path.substring(index + 1);
	}

	/** The string with line breaks (CR, LF) removed. */
	public static String stripNewlines(String aString) {
		if (aString == null) {
			return null;
		}
		return aString.replaceAll("[\r\n]", "");
	}

	/** The string with each line break (CRLF, CR or LF) turned into a space. */
	public static String replaceNewlinesWithSpaces(String aString) {
		if (aString == null) {
			return null;
		}
		return aString.replaceAll("\r\n|\r|\n", " ");
	}

	/** The string trimmed, lower-cased and with runs of white space made one space; null gives "". */
	public static String normalizedString(String aString) {
		if (aString == null) {
			return "";
		}
		return aString.trim().replaceAll("\\s+", " ").toLowerCase();
	}

	/**
	 * The string with every regular-expression meta character escaped by a backslash, so that it
	 * stands for itself both in a pattern and in a replacement.
	 */
	public static String stringEscapedForRegEx(String aString) {
		if (aString == null) {
			return null;
		}
		return aString.replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
	}

	/** Every occurrence of token replaced by replacement (literally, no regular expression). */
	public static String replaceTokenWithTokenInString(String token, String replacement, String aString) {
		if (aString == null || token == null || token.length() == 0) {
			return aString;
		}
		return aString.replace(token, (replacement == null) ? "" : replacement);
	}

	/**
	 * Words longer than maxWordLength broken up by the separator every maxWordLength characters
	 * (words are separated by white space).
	 */
	public static String breakupLongWords(String text, int maxWordLength, String separator) {
		if (text == null || maxWordLength <= 0) {
			return text;
		}
		if (separator == null) {
			separator = " ";
		}
		StringBuilder result = new StringBuilder(text.length() + 16);
		int wordLength = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				wordLength = 0;
			} else {
				if (wordLength >= maxWordLength) {
					result.append(separator);
					wordLength = 0;
				}
				wordLength++;
			}
			result.append(c);
		}
		return result.toString();
	}

	/** As breakupLongWords(text, maxWordLength, " "). */
	public static String breakupLongWords(String text, int maxWordLength) {
		return breakupLongWords(text, maxWordLength, " ");
	}

	/** The characters of the string as their code numbers, e.g. "[65 66]" for "AB". */
	public static String stringAsBytesListString(String aString) {
		if (aString == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < aString.length(); i++) {
			if (i > 0) {
				result.append(' ');
			}
			result.append((int) aString.charAt(i));
		}
		return result.append(']').toString();
	}

	/**
	 * The string with control and non-ASCII characters written as Java escapes (\n, \t, \\u00e9
	 * ...), for messages that must show what a value really holds; in double quotes when
	 * withQuotes is true.
	 */
	public static String fullyEscapedString(String aString, boolean withQuotes) {
		if (aString == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder();
		if (withQuotes) {
			result.append('"');
		}
		for (int i = 0; i < aString.length(); i++) {
			char c = aString.charAt(i);
			switch (c) {
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '\t': result.append("\\t"); break;
			case '\\': result.append("\\\\"); break;
			case '"': result.append("\\\""); break;
			default:
				if (c < 0x20 || c > 0x7e) {
					result.append(String.format("\\u%04x", (int) c));
				} else {
					result.append(c);
				}
			}
		}
		if (withQuotes) {
			result.append('"');
		}
		return result.toString();
	}

	/** A Windows user name without its domain: "DOMAIN\\jo" and "jo@domain" give "jo". */
	public static String stripWindowsDomainFromUsername(String username) {
		if (username == null) {
			return null;
		}
		int index = username.lastIndexOf('\\');
		if (index >= 0) {
			username = username.substring(index + 1);
		}
		index = username.indexOf('@');
		if (index > 0) {
			username = username.substring(0, index);
		}
		return username;
	}

	/*------------------------------------------------------------------------------------------
	 |  HTML, JavaScript and mail text
	 *-----------------------------------------------------------------------------------------*/

	/** The string with &, <, >, " and ' written as HTML entities. */
	public static String escapeHTML(String aString) {
		if (aString == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(aString.length() + 16);
		for (int i = 0; i < aString.length(); i++) {
			char c = aString.charAt(i);
			switch (c) {
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '\'': result.append("&#39;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/** Line breaks as <br>, tabs and runs of spaces as non-breaking spaces. */
	public static String escapeWhitespaceForHTML(String aString) {
		if (aString == null) {
			return null;
		}
		String result = aString.replaceAll("\r\n|\r|\n", "<br>");
		result = result.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		return result.replace("  ", "&nbsp; ");
	}

	/** The string escaped for a JavaScript string literal in single or double quotes. */
	public static String escapeJavaScriptText(String aString) {
		if (aString == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(aString.length() + 16);
		for (int i = 0; i < aString.length(); i++) {
			char c = aString.charAt(i);
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '\'': result.append("\\'"); break;
			case '"': result.append("\\\""); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '\t': result.append("\\t"); break;
			case '<': result.append("\\x3C"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/** HTML numeric character references (&#233; and &#xE9;) turned back into characters. */
	public static String decodeHtmlUnicode(String aString) {
		if (aString == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);").matcher(aString);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement;
			try {
				int codePoint = matcher.group(1).length() > 0 ? Integer.parseInt(matcher.group(2), 16) : Integer.parseInt(matcher.group(2));
				replacement = new String(Character.toChars(codePoint));
			} catch (RuntimeException e) {
				replacement = matcher.group();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** The text of an HTML document: scripts, styles and tags removed, entities decoded. */
	public static String stripHtmlTags(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1\\s*>", "");
		text = text.replaceAll("(?i)<br\\s*/?>", "\n");
		text = text.replaceAll("(?i)</(p|div|tr|li|h[1-6])\\s*>", "\n");
		text = text.replaceAll("(?s)<!--.*?-->", "");
		text = text.replaceAll("(?s)<[^>]*>", "");
		text = decodeHtmlUnicode(text);
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return text.replaceAll("[ \t]*\n[ \t]*(\n[ \t]*)+", "\n\n");
	}

	/** The text of a text/enriched part: formatting commands removed, "<<" back to "<". */
	public static String stripEnrichedTextTags(String enriched) {
		if (enriched == null) {
			return null;
		}
		String text = enriched.replaceAll("(?is)<param>.*?</param>", "");
		text = text.replaceAll("<(?!<)/?[A-Za-z0-9-]+>", "");
		return text.replace("<<", "<");
	}

	/**
	 * The message in BBCode, as its callers hand it to the generic mail (GenericMessage), whose
	 * templates render BBCode themselves: as text in the text part, as HTML in the HTML parts. Text
	 * with its tags replaced already is BBCode, so it is returned as it is; null stays null.
	 */
	public static String bbCodeFormattedMessage(String message) {
		return message;
	}

	/*------------------------------------------------------------------------------------------
	 |  URLs
	 *-----------------------------------------------------------------------------------------*/

	/** URL-encodes the string as a form value in UTF-8 (spaces as "+"). */
	public static String urlEncode(String aString) {
		if (aString == null) {
			return null;
		}
		try {
			return URLEncoder.encode(aString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NSForwardException(e);
		}
	}

	/** URL-encodes the string in UTF-8 with spaces as "%20" (for mailto: links). */
	public static String urlEncodeWithPercent20ForSpaces(String aString) {
		String encoded = urlEncode(aString);
		return (encoded == null) ? null : encoded.replace("+", "%20");
	}

	/** Decodes a URL-encoded UTF-8 string; a malformed one is returned as it is. */
	public static String urlDecode(String aString) {
		if (aString == null) {
			return null;
		}
		try {
			return URLDecoder.decode(aString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NSForwardException(e);
		} catch (IllegalArgumentException e) {
			return aString;
		}
	}

	/** A URL that can stand in HTML text: ampersands written as &amp;. */
	public static String urlFormattedForHtml(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceAll("&(?!amp;)", "&amp;");
	}

	/** "host:port" without the port. */
	public static String stripPortFromHostName(String hostName) {
		if (hostName == null) {
			return null;
		}
		if (hostName.startsWith("[")) {
			int end = hostName.indexOf(']');
			return (end > 0) ? hostName.substring(0, end + 1) : hostName;
		}
		int index = hostName.indexOf(':');
		return (index < 0) ? hostName : hostName.substring(0, index);
	}

	/**
	 * The host of a URL ("http://host:8080/path" gives "host"); a value without protocol is read
	 * as "host[:port][/path]".
	 */
	public static String hostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String rest = url.trim();
		int index = rest.indexOf("://");
		if (index >= 0) {
			rest = rest.substring(index + 3);
		}
		index = rest.indexOf('/');
		if (index >= 0) {
			rest = rest.substring(0, index);
		}
		index = rest.indexOf('@');
		if (index >= 0) {
			rest = rest.substring(index + 1);
		}
		return stripPortFromHostName(rest);
	}

	/**
	 * The path of a URL without its leading "/" (for a JDBC URL such as
	 * "jdbc:mysql://host:3306/db?x=y" the database name "db").
	 */
	public static String pathFromUrl(String urlString) throws MalformedURLException {
		if (urlString == null) {
			throw new MalformedURLException("null URL");
		}
		String rest = urlString;
		int index = rest.indexOf("://");
		if (index < 0) {
			throw new MalformedURLException("No protocol and host in '" + urlString + "'");
		}
		rest = rest.substring(index + 3);
		index = rest.indexOf('/');
		if (index < 0) {
			return "";
		}
		rest = rest.substring(index + 1);
		index = rest.indexOf('?');
		if (index >= 0) {
			rest = rest.substring(0, index);
		}
		index = rest.indexOf(';');
		if (index >= 0) {
			rest = rest.substring(0, index);
		}
		return rest;
	}

	/** The URL with its host replaced (port, path and query kept). */
	public static String replaceHostInUrlWithHost(String url, String hostName) {
		if (url == null || hostName == null) {
			return url;
		}
		Matcher matcher = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)([^/:?#]*)(.*)$", Pattern.DOTALL).matcher(url);
		if (!matcher.matches()) {
			return url;
		}
		return matcher.group(1) + stripPortFromHostName(hostName) + matcher.group(3);
	}

	/** The URL with its port replaced; a port of 0 or less (or the protocol's default) removes it. */
	public static String replacePortInUrlWithPort(String url, Number port) {
		if (url == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/:?#]*)(:\\d*)?(.*)$", Pattern.DOTALL).matcher(url);
		if (!matcher.matches()) {
			return url;
		}
		String protocol = matcher.group(1);
		int portValue = (port == null) ? -1 : port.intValue();
		boolean isDefault = portValue <= 0 || ("https".equalsIgnoreCase(protocol) && portValue == 443)
				|| ("http".equalsIgnoreCase(protocol) && portValue == 80);
		return protocol + "://" + matcher.group(2) + (isDefault ? "" : ":" + portValue) + matcher.group(4);
	}

	/** The URL without its "wosid" query parameter (or "/wosid/..." path part). */
	public static String stripWosidFromDirectActionUrl(String url) {
		if (url == null) {
			return null;
		}
		String result = url.replaceAll("([?&])wosid=[^&#]*&?", "$1");
		result = result.replaceAll("[?&]$", "");
		return result.replaceAll("/wosid/[^/?#]*", "");
	}

	/** The URL without the application instance number after ".woa" (".woa/3/wa/x" to ".woa/wa/x"). */
	public static String stripInstanceIdFromUrl(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceFirst("\\.woa/-?\\d+(?=/|$|\\?)", ".woa");
	}

	/**
	 * A complete direct-action URL: protocol://host + application URL + "/wa/" + action, with the
	 * query dictionary URL-encoded. An empty protocol or host gives a URL relative to the host;
	 * a null application URL stands for this application's own (e.g.
	 * /cgi-bin/WebObjects/Helpdesk.woa). An empty action gives the application's default action.
	 */
	public static String directActionURLForActionNamed(String protocol, String host, String appUrl, String actionName, NSDictionary<?, ?> queryDictionary) {
		StringBuilder url = new StringBuilder();
		if (!isEmptyOrNullString(protocol) && !isEmptyOrNullString(host)) {
			url.append(protocol).append("://").append(host);
		}
		if (isEmptyOrNullString(appUrl)) {
			WOApplication application = WOApplication.application();
			String baseUrl = (application == null) ? "/cgi-bin/WebObjects" : application.applicationBaseURL();
			String name = (application == null) ? "Helpdesk" : application.name();
			appUrl = baseUrl + "/" + name + ".woa";
		}
		if (!appUrl.startsWith("/")) {
			url.append('/');
		}
		url.append(appUrl);
		if (url.charAt(url.length() - 1) == '/') {
			url.setLength(url.length() - 1);
		}
		url.append("/wa/");
		if (actionName != null) {
			url.append(actionName);
		}
		if (queryDictionary != null && queryDictionary.count() > 0) {
			char separator = '?';
			for (Enumeration<?> keys = queryDictionary.keyEnumerator(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Object value = queryDictionary.objectForKey(key);
				url.append(separator).append(urlEncode(String.valueOf(key))).append('=').append(urlEncode(String.valueOf(value)));
				separator = '&';
			}
		}
		return url.toString();
	}

	/** True when the type of a file (by its name's extension) is shown in the browser itself. */
	public static boolean isContentTypeViewableInBrowser(String filename) {
		if (filename == null) {
			return false;
		}
		int dotIndex = filename.lastIndexOf('.');
		if (dotIndex < 0) {
			return false;
		}
		String extension = filename.substring(dotIndex + 1).toLowerCase();
		for (String viewable : _BROWSER_VIEWABLE_EXTENSIONS) {
			if (viewable.equals(extension)) {
				return true;
			}
		}
		return false;
	}

	/** The whole content of the resource at the URL, read as UTF-8. */
	public static String stringFromUrlResource(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return new String(_bytesFromInputStream(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Everything the stream gives, as data (the stream is read to its end, not closed). A read
	 * error is thrown as an NSForwardException holding the IOException.
	 */
	public static NSData dataFromInputStream(InputStream in) {
		try {
			return new NSData(_bytesFromInputStream(in));
		} catch (IOException e) {
			throw new NSForwardException(e);
		}
	}

	private static byte[] _bytesFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/*------------------------------------------------------------------------------------------
	 |  Sizes and versions
	 *-----------------------------------------------------------------------------------------*/

	/**
	 * A byte count in 1024-based units with the given number of decimals, e.g. "4.88 KB",
	 * "4.77 MB"; below 1 KB "N bytes".
	 */
	public static String fileSizeStr(long size, int decimals) {
		String[] units = { "KB", "MB", "GB", "TB" };
		if (size < 1024) {
			return size + " bytes";
		}
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		BigDecimal rounded = new BigDecimal(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
		return rounded.toPlainString() + " " + units[unit];
	}

	/** A byte count for messages: "512 bytes", "1.5 KB", "4.8 MB" ... */
	public static String sizeStringForByteCount(long byteCount) {
		return fileSizeStr(byteCount, 1);
	}

	/**
	 * Compares two version strings part by part ("1.10" is above "1.9"; numeric parts compare as
	 * numbers, others as text). Null or "" is the lowest version. Negative, zero or positive as
	 * for Comparable.
	 */
	public static int compareVersions(String version1, String version2) {
		boolean empty1 = isEmptyOrNullString(version1 == null ? null : version1.trim());
		boolean empty2 = isEmptyOrNullString(version2 == null ? null : version2.trim());
		if (empty1 || empty2) {
			return (empty1 && empty2) ? 0 : (empty1 ? -1 : 1);
		}
		String[] parts1 = version1.trim().split("[._\\-]");
		String[] parts2 = version2.trim().split("[._\\-]");
		int count = Math.max(parts1.length, parts2.length);
		for (int i = 0; i < count; i++) {
			String part1 = (i < parts1.length) ? parts1[i] : "0";
			String part2 = (i < parts2.length) ? parts2[i] : "0";
			int result = _compareVersionParts(part1, part2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static int _compareVersionParts(String part1, String part2) {
		Matcher m1 = Pattern.compile("^(\\d*)(.*)$").matcher(part1);
		Matcher m2 = Pattern.compile("^(\\d*)(.*)$").matcher(part2);
		m1.matches();
		m2.matches();
		String digits1 = m1.group(1);
		String digits2 = m2.group(1);
		if (digits1.length() > 0 || digits2.length() > 0) {
			BigDecimal n1 = new BigDecimal(digits1.length() == 0 ? "0" : digits1);
			BigDecimal n2 = new BigDecimal(digits2.length() == 0 ? "0" : digits2);
			int result = n1.compareTo(n2);
			if (result != 0) {
				return result;
			}
		}
		String rest1 = m1.group(2);
		String rest2 = m2.group(2);
		if (rest1.length() == 0 || rest2.length() == 0) {
			// a plain number sorts below the same number with a suffix ("2" < "2b")
			return (rest1.length() == rest2.length()) ? 0 : (rest1.length() == 0 ? -1 : 1);
		}
		return rest1.compareToIgnoreCase(rest2);
	}

	/** True when lowVersion < version <= highVersion. */
	public static boolean versionIsBetweenVersions(String version, String lowVersion, String highVersion) {
		return compareVersions(version, lowVersion) > 0 && compareVersions(version, highVersion) <= 0;
	}

	/** Orders version strings ascending, as compareVersions does. */
	public static class VersionStringComparator extends NSComparator {
		@Override
		public int compare(Object version1, Object version2) throws NSComparator.ComparisonException {
			if ((version1 != null && !(version1 instanceof String)) || (version2 != null && !(version2 instanceof String))) {
				throw new NSComparator.ComparisonException("Cannot compare " + version1 + " with " + version2 + ": not version strings.");
			}
			int result = compareVersions((String) version1, (String) version2);
			return (result < 0) ? NSComparator.OrderedAscending : ((result > 0) ? NSComparator.OrderedDescending : NSComparator.OrderedSame);
		}
	}

	/** The names of the character sets this Java runtime offers (with the application's own). */
	public static NSArray<String> availableCharsets() {
		return new NSArray<String>(Charset.availableCharsets().keySet());
	}

	/*------------------------------------------------------------------------------------------
	 |  Exceptions
	 *-----------------------------------------------------------------------------------------*/

	/**
	 * The exception behind wrappers: invocation targets, forwarded exceptions and causes are
	 * followed to the innermost one.
	 */
	public static Throwable originalException(Throwable t) {
		Throwable current = t;
		for (int depth = 0; current != null && depth < 50; depth++) {
			Throwable next;
			if (current instanceof InvocationTargetException) {
				next = ((InvocationTargetException) current).getTargetException();
			} else if (current instanceof NSForwardException) {
				next = ((NSForwardException) current).originalException();
			} else {
				next = current.getCause();
			}
			if (next == null || next == current) {
				break;
			}
			current = next;
		}
		return current;
	}

	/**
	 * A message for users: the original exception's message, or its kind when it has none (e.g.
	 * "Unknown host: mail.example.com", "NullPointerException").
	 */
	public static String beautifiedMessageForThrowable(Throwable t) {
		if (t == null) {
			return "";
		}
		Throwable original = originalException(t);
		String message = original.getMessage();
		if (message == null || message.trim().length() == 0) {
			message = t.getMessage();
		}
		String kind = original.getClass().getName();
		kind = kind.substring(kind.lastIndexOf('.') + 1);
		if (original instanceof UnknownHostException) {
			return "Unknown host: " + message;
		}
		if (message == null || message.trim().length() == 0) {
			return kind;
		}
		return message;
	}

	/** What is wrong with a regular expression, for users. */
	public static String beautifiedMessageForPatternSyntaxException(PatternSyntaxException e) {
		String message = e.getDescription();
		if (e.getIndex() >= 0) {
			message += " near position " + (e.getIndex() + 1);
		}
		return message + " in expression \"" + e.getPattern() + "\"";
	}

	/** The stack trace of the throwable as text. */
	public static String stackTraceForThrowable(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/*------------------------------------------------------------------------------------------
	 |  Dates
	 *-----------------------------------------------------------------------------------------*/

	/**
	 * The first successful parse of the string with each of the strftime-style formats, in the
	 * given time zone.
	 */
	public static NSTimestamp parseTimestampFromStringUsingFormats(String aString, String[] formats, NSTimeZone timeZone) throws ParseException {
		if (aString == null) {
			throw new ParseException("No date given", 0);
		}
		ParseException lastException = null;
		if (formats != null) {
			for (String aFormat : formats) {
				NSTimestampFormatter formatter = new NSTimestampFormatter(aFormat);
				if (timeZone != null) {
					formatter.setDefaultParseTimeZone(timeZone);
				}
				try {
					Object value = formatter.parseObject(aString.trim());
					if (value instanceof NSTimestamp) {
						return (NSTimestamp) value;
					}
				} catch (ParseException e) {
					lastException = e;
				}
			}
		}
		throw (lastException != null) ? lastException : new ParseException("Unable to parse a date from '" + aString + "'", 0);
	}

	/*------------------------------------------------------------------------------------------
	 |  Requests and components
	 *-----------------------------------------------------------------------------------------*/

	/** The value of the request's cookie, or null (never logs or throws). */
	public static String cookieValueInRequestForKeyWithoutLoggingErrors(WORequest request, String key) {
		if (request == null || key == null) {
			return null;
		}
		try {
			return request.cookieValueForKey(key);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The client's IP address: the first forwarded-for address, else the connection's. */
	public static String ipAddressFromRequest(WORequest request) {
		if (request == null) {
			return null;
		}
		String[] headers = { "x-forwarded-for", "x-webobjects-remote-addr", "remote_addr", "remote-addr" };
		for (String header : headers) {
			String value = request.headerForKey(header);
			if (!isEmptyOrNullString(value)) {
				int comma = value.indexOf(',');
				return (comma < 0) ? value.trim() : value.substring(0, comma).trim();
			}
		}
		return null;
	}

	/** Who sent the request, for log messages: its address and browser. */
	public static String senderOfRequest(WORequest request) {
		if (request == null) {
			return "unknown sender";
		}
		String address = ipAddressFromRequest(request);
		String userAgent = request.headerForKey("user-agent");
		return ((address == null) ? "unknown address" : address) + ((userAgent == null) ? "" : " (" + userAgent + ")");
	}

	/** True when the request's Content-Length header exceeds maxBytes. */
	public static boolean contentLengthHeaderExceedsMaximum(WORequest request, long maxBytes) {
		if (request == null) {
			return false;
		}
		String lengthStr = request.headerForKey("content-length");
		if (lengthStr == null) {
			return false;
		}
		try {
			return Long.parseLong(lengthStr.trim()) > maxBytes;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** An id unique on the page being drawn, usable as an HTML id or class name. */
	public static String uniqueIdForContext(WOContext context) {
		return "mds" + context.contextID() + "_" + context.elementID().replace('.', '_');
	}

	/** The page a component is part of (the component itself when it has no parent). */
	public static WOComponent topComponent(WOComponent component) {
		WOComponent top = component;
		while (top != null && top.parent() != null) {
			top = top.parent();
		}
		return top;
	}

	/** The name of the page a component is part of. */
	public static String topComponentName(WOComponent component) {
		WOComponent top = topComponent(component);
		return (top == null) ? null : top.name();
	}

	/**
	 * Gives the component a constant binding for each entry of the dictionary, so that it reads
	 * them with valueForBinding (and hasBinding) as if its parent had bound them. The component's
	 * previous bindings are replaced.
	 */
	public static void setComponentAssociations(WOComponent component, NSDictionary<String, ?> bindings) {
		NSMutableDictionary<String, WOAssociation> associations = new NSMutableDictionary<String, WOAssociation>();
		if (bindings != null) {
			for (Enumeration<String> keys = bindings.keyEnumerator(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				associations.setObjectForKey(WOAssociation.associationWithValue(bindings.objectForKey(key)), key);
			}
		}
		component._keyAssociations = associations;
	}

	/** What the request's browser is, read from its User-Agent header. */
	public static BrowserInfo browserInfo(WORequest request) {
		return new BrowserInfo((request == null) ? null : request.headerForKey("user-agent"));
	}

	/**
	 * The kind of browser behind a User-Agent header, as the pages need it to choose markup and
	 * scripts.
	 */
	public static class BrowserInfo {
		public final String userAgent;
		/** Internet Explorer, any platform and version. */
		public final boolean isIE;
		/** Internet Explorer 8. */
		public final boolean isIE8;
		/** Internet Explorer on Windows. */
		public final boolean isWinIE;
		/** Netscape or a Mozilla/Gecko browser (Firefox ...). */
		public final boolean isNetscape;
		/** Safari on an iPhone, iPod or iPad. */
		public final boolean isMobileSafari;

		public BrowserInfo(String userAgent) {
			this.userAgent = userAgent;
			String ua = (userAgent == null) ? "" : userAgent.toLowerCase();
			isIE = (ua.contains("msie") || ua.contains("trident/")) && !ua.contains("opera");
			isIE8 = isIE && ua.contains("msie 8");
			isWinIE = isIE && ua.contains("windows");
			isNetscape = !isIE && (ua.contains("netscape") || ((ua.contains("gecko/") || ua.contains("firefox"))
					&& !ua.contains("like gecko")));
			isMobileSafari = ua.contains("safari") && ua.contains("mobile")
					&& (ua.contains("iphone") || ua.contains("ipod") || ua.contains("ipad"));
		}

		@Override
		public String toString() {
			return "BrowserInfo[" + userAgent + "]";
		}
	}

	/**
	 * Splits a person's full name into first and last name: "Doe, Jane" and "Jane Q. Doe" give
	 * first name "Jane" (or "Jane Q.") and last name "Doe"; a single word is the last name.
	 */
	public static class NameParser {
		private String _firstName = "";
		private String _lastName = "";

		public NameParser(String fullName) {
			if (fullName == null) {
				return;
			}
			String name = stripEnclosingQuotes(fullName.trim()).trim().replaceAll("\\s+", " ");
			int comma = name.indexOf(',');
			if (comma >= 0) {
				_lastName = name.substring(0, comma).trim();
				_firstName = name.substring(comma + 1).trim();
			} else {
				int space = name.lastIndexOf(' ');
				if (space < 0) {
					_lastName = name;
				} else {
					_firstName = name.substring(0, space).trim();
					_lastName = name.substring(space + 1).trim();
				}
			}
		}

		public String firstName() {
			return _firstName;
		}

		public String lastName() {
			return _lastName;
		}
	}
}
