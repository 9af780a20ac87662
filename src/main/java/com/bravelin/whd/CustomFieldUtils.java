package com.bravelin.whd;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.TimePeriodParser;
import com.brimemex.foundation.NSMutableDictionary;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

public class CustomFieldUtils {



	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldUtils.class);


	/** @return <code>true</code> iff the value of <code>aCustomField</code> is
	  *         <code>null</code>, a {@link MDSUtils#isEmptyOrNullString null or empty} {@link String},
	  *         or an {@link MDSTimePeriod} that {@link MDSTimePeriod#isNever() is never}.
	  */
	public static boolean isEmptyOrNull (CustomFieldProvider aCustomField) {
		boolean isEmptyOrNull = false;
		Object value = aCustomField.value();
		// Null, empty strings and never time periods all count as empty. CustomFieldFault defaults
		// for TEXT, choice and TIME_PERIOD styles therefore count as empty.
		if(value == null ||
			(value instanceof String && MDSUtils.isEmptyOrNullString((String) value)) ||
			(value instanceof MDSTimePeriod && ((MDSTimePeriod) value).isNever())
		)
			isEmptyOrNull = true;
		return isEmptyOrNull;
	}




	/** @return The {@link CustomFieldProvider#toString() String value} of each of
	  * <code>handler</code>&rsquo;s {@link CustomFieldHandler#readOnlyCustomFields readOnlyCustomFields},
	  * keyed by the id of its {@link CustomFieldProvider#definition() definition}.
	  * @see #isEmptyOrNull
	  */
	public static NSMutableDictionary<Number,String> customFieldValueStringDictKeyedByDefId (
		CustomFieldHandler handler
	) {
		NSMutableDictionary<Number,String> dict = new NSMutableDictionary();
		for(CustomFieldProvider aCustomField: handler.readOnlyCustomFields()) {
			// This uses toString, not the definition's formatter. A later field with the same
			// definition id overwrites an earlier one.
			dict.setObjectForKey(aCustomField.toString(),aCustomField.definition().id());
		}
		return dict;
	}




	/** {@link MDSTimePeriod#toString()} and {@link TimePeriodParser}
	  * are everything that we need.
	  *
	  * @see #formatterForDefinitionAndTimeZoneProvider
	  */
	private static final Format TIME_PERIOD_FORMATTER = new Format () {

	// Format interface
		@Override
		public StringBuffer format (Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			if(obj == null) {
				// Null prints as the literal "null", not as the empty string. Any other argument
				// that isn't an MDSTimePeriod throws.
				toAppendTo.append("null");
			} else if (!(obj instanceof MDSTimePeriod)) {
				throw new IllegalArgumentException("Expected a MDSTimePeriod object, but instead received " + obj.getClass().getName());
			} else {
				toAppendTo.append(((MDSTimePeriod) obj).toString());
			}
			return toAppendTo;
		}
		@Override
		public Object parseObject (String source, ParsePosition pos) {
			try {
				MDSTimePeriod timePeriod = TimePeriodParser.instance.parse(source);
				pos.setIndex(source.length());
				return timePeriod;
			} catch (ImporterException e) {
				// Parse failures surface as an unchecked RuntimeException, not a ParseException.
				throw new RuntimeException("Unable to parse time period from String: \"" + source + "\"");
			}
		}

	};




	/**
	  * @param timeZoneProvider       Used for number, currency, date and date-time formatters;
	  *                                      <code>null</code> provider means
	  *                                      <code>def.preference().defaultBusinessZone()</code>.
	  *
	  * @param forHtml       For text values, return a BBCode formatter
	  *                      for inclusion in HTML code.
	  *
	  * @param forPdf        For text values, return a BBCode formatter
	  *                      for inclusion in a PDF.
	  */
	public static Format formatterForDefinitionAndTimeZoneProvider (
		CustomFieldDefinition def,
		TimeZoneProvider timeZoneProvider,
		boolean forHtml,
		boolean forPdf
	) {
		// A null provider falls back to the preference's default business zone.
		if(timeZoneProvider == null)
			timeZoneProvider = def.preference().defaultBusinessZone();

		Format formatter;
		switch(def.displayStyle()) {
			case NUMBER:
				// def.scale() must be non-null, since intValue is called on it.
				formatter = timeZoneProvider.decimalFormatter(def.scale().intValue());
				break;
			case CURRENCY:
				formatter = timeZoneProvider.currencyFormatter();
				break;
			case DATE:
				formatter = timeZoneProvider.dateFormatter();
				break;
			case DATE_TIME:
				formatter = timeZoneProvider.dateTimeFormatter();
				break;
			case TIME_PERIOD:
				formatter = TIME_PERIOD_FORMATTER;
				break;
			case TEXT:
				if(forHtml || forPdf) {
					// forPdf takes precedence when both flags are set.
					formatter = bbCodeFormatter(forPdf);
				}
				else {
					formatter = doNothingFormatter();
				}
				break;
			default:
				// Other styles, such as CHECKBOX, RADIO_BUTTON and POPUP, are formatted like TEXT.
				if(forHtml || forPdf) {
					formatter = bbCodeFormatter(forPdf);
				}
				else {
					formatter = doNothingFormatter();
				}
				break;
		}
		return formatter;
	} // end of formatterForDefinitionAndTimeZoneProvider()




		private static DoNothingFormatter _doNothingFormatter = null;

		public static DoNothingFormatter doNothingFormatter() {
			// It is created on the first call and shared by all callers. It holds no per-call
			// state.
			if (_doNothingFormatter == null)
				_doNothingFormatter = new DoNothingFormatter();

			return _doNothingFormatter;
		}








		/** Appends the object as is, and parses a String to itself.
		  * @see #doNothingFormatter
		  */
		static class DoNothingFormatter extends Format {
			@Override
			public StringBuffer format (Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				// Null appends nothing, so null formats as the empty string.
				if(obj != null)
					toAppendTo.append(obj);
				return toAppendTo;
			}
			@Override
			public Object parseObject (String source, ParsePosition pos) {
				pos.setIndex(source.length());
				return source;
			}
		}




		private static BBCodeFormatter _bbCodeFormatter = null;
		private static BBCodeFormatter _pdfBbCodeFormatter = null;

		/** @return The shared {@link BBCodeFormatter}, created on first use.
		  *
		  * @param isForPdf Return the formatter for PDF output?
		  */
		public static BBCodeFormatter bbCodeFormatter (boolean isForPdf) {
			// The PDF and HTML formatters are separate shared instances, each created on first
			// use.
			if(isForPdf) {
				if(_pdfBbCodeFormatter == null)
					_pdfBbCodeFormatter = new BBCodeFormatter(true);
				return _pdfBbCodeFormatter;
			} else {
				if(_bbCodeFormatter == null)
					_bbCodeFormatter = new BBCodeFormatter(false);
				return _bbCodeFormatter;
			}
		}


	/**
	 * Converts <code>value</code> to a {@link BigDecimal} with 4 digits after the
	 * decimal separator (or more, if the value already has more).
	 */

	public static BigDecimal convertToCustomFieldSafeBigDecimal(Number value) {
		String valueString = value.toString();
		if(valueString.indexOf('E') >= 0)
			valueString = new BigDecimal(valueString).toPlainString();
		int decimalIndex = valueString.indexOf('.');
		int zerosToAdd;
		String desiredStringValue;
		if(decimalIndex > 0) {
			// pad the existing decimals up to 4
			zerosToAdd = 4 - (valueString.length() - decimalIndex - 1);
			desiredStringValue = valueString;
			for (int i = 0; i < zerosToAdd; i++) {
				desiredStringValue += '0';
			}
		}
		else {
			// An integer such as 7 becomes "7.0000".
			desiredStringValue = valueString + ".0000";
		}

		// The scale follows the string's decimal digits, e.g. 4 for "7.0000".
		return new BigDecimal(desiredStringValue);
	}

}
