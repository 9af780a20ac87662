/*
 * Servlet filter that wraps each HTTP request in a SessionCookieOverwriterRequestWrapper, hands it
 * the response, then forwards the wrapper down the chain.
 */
package com.bravelin.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SessionCookieOverwriterFilter implements Filter {

	@Override public void init(FilterConfig config) {
		System.out.println("Initializing CookieOverwriterFilter...");
	}

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Both casts assume HTTP traffic, so a non-HTTP request or response throws
		// ClassCastException here.
		final SessionCookieOverwriterRequestWrapper wrapper =
				new SessionCookieOverwriterRequestWrapper((HttpServletRequest) request);
		wrapper.setResponse((HttpServletResponse) response);
		// Later filters and the servlet get the wrapper in place of the original request.
		chain.doFilter(wrapper, response);
	}

	@Override public void destroy() {
		
	}
	
}
