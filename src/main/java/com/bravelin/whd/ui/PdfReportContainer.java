/*
 * Renders its template as FO markup, then replaces the response content with a PDF built from that
 * markup and named after the bound report. The "isFirstView" binding is switched to false on the
 * first render when it can be set. The cached report and body component are cleared before each
 * render, so both are read again from their bindings.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Report;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class PdfReportContainer extends ERXComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(PdfReportContainer.class);
	private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
	private static final String _BODY_COMPONENT_KEY = "bodyComponent";
	private static final String _REPORT_KEY = "report";

	public PdfReportContainer(WOContext context) 
	{
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void  appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Before the switch below, a null binding counts as a first view just like TRUE.
		if (_isFirstView()) {
			if (canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
				setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
			}
			_onFirstView();
		}
		// Clearing both caches before rendering makes this render use the current bindings rather
		// than values from an earlier request.
		_bodyComponent = null;
		_report = null;
		
		super.appendToResponse(aResponse, aContext);

		// The full rendered output must exist before conversion, so this step runs only after
		// super.appendToResponse has written the FO markup.
		String contentString = aResponse.contentString();
		if (_logger.isDebugEnabled()) {
			_logger.debug("ContentString: \n"+contentString);
		}

		FOComponent.setResponseWithPDF(aResponse, FOComponent.pdfFromFopString(contentString), report().name());
	}

	public void  takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	private Report _report = null;
	/**
	 * Once read, the report stays cached until the next render clears it; setReport overrides it
	 * until then.
	 */
	public Report report() {
		if (_report == null) {
			_report = (Report)valueForBinding(_REPORT_KEY);
		}
		return _report;
	}
	public void setReport(Report value) {
		_report = value;
	}
	
	private WOComponent _bodyComponent = null;
	public WOComponent bodyComponent() {
		if (_bodyComponent == null) {
			_bodyComponent = (WOComponent)valueForBinding(_BODY_COMPONENT_KEY);
		}
		return _bodyComponent;
	}
	public void setBodyComponent(WOComponent value) {
		_bodyComponent = value;
	}
	
	private boolean _isFirstView() {
		// Only an explicit Boolean.FALSE ends the first view; null or TRUE both count as a first
		// view.
		return ! Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
	}
	
	private void _onFirstView() {
		
	}
}
