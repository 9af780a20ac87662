/* Stand-in for the framework's servlet entry point (com.brimemex.jspservlet), written for this project from its callers. */
package com.brimemex.jspservlet;

import com.brimemex.appserver.WOAdaptor;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOCookie;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application inside a servlet container (WEB-INF/web.xml). The context parameters and the
 * servlet's init parameters become settings (system properties not already set), e.g.
 * WOContextClassName; WOApplicationClass names the application class, made and launched once.
 * The application base URL is the context path plus the servlet's path (mapping "/apps/*"
 * under "/helpdesk" gives "/helpdesk/apps"). Each request is answered the way the application's
 * own HTTP listener answers: one below the application base URL once the container's session is
 * made for it, with the servlet request in the WORequest's userInfo under "HttpServletRequest" (see
 * WOServletContext); any other path mapped to the servlet (e.g. /helpdesk/* of a context at the
 * root) is a web server resource.
 */
public class WOApplicationServlet extends HttpServlet {

	@Override
	public void init() throws ServletException {
		synchronized (WOApplicationServlet.class) {
			if (WOApplication.application() != null)
				return;
			for (Enumeration<String> e = getServletContext().getInitParameterNames(); e.hasMoreElements();) {
				String key = e.nextElement();
				_setting(key, getServletContext().getInitParameter(key));
			}
			for (Enumeration<String> e = getInitParameterNames(); e.hasMoreElements();) {
				String key = e.nextElement();
				_setting(key, getInitParameter(key));
			}
			String mapping = getServletContext().getServletRegistration(getServletName()).getMappings().iterator().next();
			if (System.getProperty("WOApplicationBaseURL") == null)
				System.setProperty("WOApplicationBaseURL", getServletContext().getContextPath() + mapping.replaceFirst("/?\\*$", ""));
			try {
				WOApplication app = (WOApplication) Class.forName(System.getProperty("WOApplicationClass")).getDeclaredConstructor().newInstance();
				app._launch();
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new ServletException("Cannot start the application " + System.getProperty("WOApplicationClass"), e);
			}
		}
	}

	private static void _setting(String key, String value) {
		if (System.getProperty(key) == null)
			System.setProperty(key, value);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Web server resources (paths outside the application base URL) need no container session.
		if (request.getRequestURI().startsWith(WOApplication.application().applicationBaseURL() + "/"))
			request.getSession();
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			headers.put(name, Collections.list(request.getHeaders(name)));
		}
		WOResponse woResponse = WOAdaptor._responseForRequest(request.getMethod(), request.getRequestURI(), request.getQueryString(),
				request.getProtocol(), headers, request.getInputStream().readAllBytes(),
				new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()), new NSDictionary(request, "HttpServletRequest"));
		response.setStatus(woResponse.status());
		NSArray keys = woResponse.headerKeys();
		for (int i = 0; i < keys.count(); i++) {
			NSArray values = woResponse.headersForKey((String) keys.objectAtIndex(i));
			for (int j = 0; j < values.count(); j++)
				response.addHeader((String) keys.objectAtIndex(i), String.valueOf(values.objectAtIndex(j)));
		}
		NSArray cookies = woResponse.cookies();
		for (int i = 0; i < cookies.count(); i++)
			response.addHeader("Set-Cookie", ((WOCookie) cookies.objectAtIndex(i)).headerString());
		response.getOutputStream().write(woResponse._contentBytes());
	}
}
