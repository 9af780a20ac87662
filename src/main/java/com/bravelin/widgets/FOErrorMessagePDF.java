package com.bravelin.widgets;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * XSL-FO document reporting a failure to produce a PDF: FOComponent.pdfFromFopString renders it
 * in place of a document that FOP could not convert. The FO is written here rather than from a
 * template, so that it renders even in the bare context that caller makes.
 */
public class FOErrorMessagePDF extends WOComponent {

	private Throwable _throwableObject;

	public FOErrorMessagePDF(WOContext context) {
		super(context);
	}

	public Throwable throwableObject() {
		return _throwableObject;
	}

	public void setThrowableObject(Throwable throwable) {
		_throwableObject = throwable;
	}

	/** The failure's message, or its class when it has none. */
	public String errorMessage() {
		if (_throwableObject == null) {
			return "Unknown error.";
		}
		String message = MDSUtils.beautifiedMessageForThrowable(_throwableObject);
		return MDSUtils.isEmptyOrNullString(message) ? _throwableObject.toString() : message;
	}

	public String stackTrace() {
		if (_throwableObject == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		_throwableObject.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		response.setHeader("text/fo-xml", "content-type");
		response.appendContentString(foDocument());
	}

	/** A one-page A4 document with a heading, the message and the stack trace. */
	public String foDocument() {
		StringBuilder fo = new StringBuilder();
		fo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		fo.append("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\n");
		fo.append("<fo:layout-master-set><fo:simple-page-master master-name=\"page\" page-height=\"29.7cm\" page-width=\"21cm\" margin=\"2cm\">");
		fo.append("<fo:region-body/></fo:simple-page-master></fo:layout-master-set>\n");
		fo.append("<fo:page-sequence master-reference=\"page\"><fo:flow flow-name=\"xsl-region-body\">\n");
		fo.append("<fo:block font-family=\"sans-serif\" font-size=\"16pt\" font-weight=\"bold\" space-after=\"12pt\">The PDF document could not be generated</fo:block>\n");
		fo.append("<fo:block font-family=\"sans-serif\" font-size=\"11pt\" color=\"#cc0000\" space-after=\"12pt\">").append(_xml(errorMessage())).append("</fo:block>\n");
		fo.append("<fo:block font-family=\"monospace\" font-size=\"7pt\" white-space-collapse=\"false\" linefeed-treatment=\"preserve\" wrap-option=\"wrap\">")
				.append(_xml(stackTrace())).append("</fo:block>\n");
		fo.append("</fo:flow></fo:page-sequence>\n</fo:root>\n");
		return fo.toString();
	}

	/** Escapes text for XML content, dropping characters XML does not allow. */
	private static String _xml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') sb.append(c);
			}
		}
		return sb.toString();
	}
}
