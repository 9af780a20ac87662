/*
 * Produces the TSV value cells for a list of custom fields. For each custom field the inherited
 * repetition sets, tsvFormattedCustomFieldValue first turns non-text values into strings with the
 * definition's formatter, which customFieldValueFormatter builds for the session user's time zone.
 * It then passes the result through one TSVFormatter held per component. A failure while
 * formatting falls back to the raw value, so one bad value does not stop the export.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import java.text.Format;

import org.apache.log4j.Logger;

/*
 * renders custom field values, to be used for TSV export
 */
public class InlineTsvCustomFields extends AbstractCustomFieldListComponent {
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(InlineTsvCustomFields.class);
	
	// Constructors
	public InlineTsvCustomFields(WOContext context) {
		super(context);
	}
	
	// WOComponent Overrides
	public void appendToResponse(WOResponse aResponse, WOContext aContext)  {
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	/***************************************
	 ** Convenience methods for repetitions *
	 ***************************************/
	// TSVFormatter instance
	private TSVFormatter _tsvFormatter = new TSVFormatter();

	// formatted value of the current custom field
	public String tsvFormattedCustomFieldValue()  {
		Object value = aCustomField.value();
		Object valueToFormat;
		try {
			if (value == null) {
				// Null values skip the formatter and reach the TSVFormatter as null.
				valueToFormat = value;
			} else {
				CustomFieldDefinition def = aCustomField.definition();
				// Only definitions whose display style is not stored as text get a formatter; text
				// values and values without a definition go through unchanged.
				if (def != null && ! def.displayStyle().isStoredAsText()) {
					Format valueFormatter = customFieldValueFormatter();
					if (valueFormatter != null) {
						valueToFormat = valueFormatter.format(value);
					} else {
						valueToFormat = value;
					}
				} else {
					valueToFormat = value;
				}
			}
		} catch (Exception e) {
			_logger.warn("Unable to format value '" + value + "'", e);
			valueToFormat = value;
		}
		return _tsvFormatter.format(valueToFormat);
	}

	// value formatter
	private Format customFieldValueFormatter() {
		Format valueFormatter = null;
		// The cast assumes the session is this application's Session; with no current user or no
		// definition the method returns null and the caller keeps the raw value.
		HelpdeskUser currentUser = ((Session)session()).currentUser();
		CustomFieldDefinition def = aCustomField.definition();
		if (currentUser != null && def != null) {
		    valueFormatter = def.valueFormatter(currentUser.timeZoneProvider(), false, false);
		}
		return valueFormatter;
	}

}
