/*
 * Produces the TSV header cells for a list of custom fields: the inherited repetition supplies
 * each aCustomFieldDefinition, and tsvFormattedCustomFieldLabel runs its label through one
 * TSVFormatter held per component. The request phase only logs the customFieldDefinitionAccessor
 * binding at debug level, and rendering is left wholly to the superclass.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/*
 * renders custom field labels as TSV headers
 */
public class InlineTsvCustomFieldHeaders extends AbstractCustomFieldHeaderListComponent {
	
	// Class variables
	protected static Logger _logger = LoggerUtils.getLogger(InlineTsvCustomFieldHeaders.class);
	
	// Constructors
	public InlineTsvCustomFieldHeaders(WOContext context) {
		super(context);
	}
	
	// WOComponent Overrides
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// The string is built even when debug logging is off, so the binding is read on every
		// request.
		_logger.debug("customFieldDefinitionAccessor: " + valueForBinding("customFieldDefinitionAccessor"));
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext)  {
		super.appendToResponse(aResponse, aContext);
	}

	/*****************
	 ** Repetitions **
	 *****************/
	// TSVFormatter instance
	private TSVFormatter _tsvFormatter = new TSVFormatter();
	
	// formatted custom field label
	public String tsvFormattedCustomFieldLabel()  {
		// Reads the label of whichever definition the enclosing repetition last assigned, once per
		// iteration.
		return _tsvFormatter.format(aCustomFieldDefinition.label());
	}

}
