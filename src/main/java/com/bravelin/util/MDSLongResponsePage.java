/*
 * After the framework's long-response page renders, rewrites a Refresh header that carries a
 * ";jsessionid=" segment so that it names the current servlet HttpSession id. Only servlet-backed
 * contexts with a live session are changed; every other response goes out as the superclass
 * rendered it.
 */
package com.bravelin.util;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.jspservlet.WOServletContext;
import com.brimemex.woextensions.WOLongResponsePage;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class MDSLongResponsePage extends WOLongResponsePage {

	static String		WOMetaRefreshSenderId = "WOMetaRefresh";
	
	private static Logger 		_logger = LoggerUtils.getLogger(MDSLongResponsePage.class);
	
	public MDSLongResponsePage(WOContext aContext) {
		super(aContext);
	}

	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		return super.invokeAction(aRequest,aContext);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		super.appendToResponse(aResponse, aContext);
		aContext.urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(), null, null);
		
		if (aContext instanceof WOServletContext) {
			WOServletContext aServletContext = (WOServletContext)aContext;
			HttpSession aSession = aServletContext.httpSession();
			if (aSession != null) {
				// The header is read back from the already rendered response, so this must follow
				// the super call above.
				String refreshHeader = aResponse.headerForKey("Refresh");
				if (!MDSUtils.isEmptyOrNullString(refreshHeader) && refreshHeader.indexOf(";jsessionid=") != -1) {
					// Removes the first session segment up to the next slash, e.g.
					// "x;jsessionid=ABC" becomes "x", before the current id is appended at the
					// end.
					refreshHeader = refreshHeader.replaceFirst(";jsessionid=[^/]+", "");
					refreshHeader = refreshHeader + ";jsessionid=" + aSession.getId();
					_logger.info("Setting Refresh header with the current session id...");
					aResponse.setHeader(refreshHeader, "Refresh");
				}
			}
		}
	}
}
