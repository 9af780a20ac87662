/* Stand-in for WebObjects' WOAdaptor (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * The HTTP listener of the application (the JDK's HTTP server). Each exchange becomes a WORequest
 * through the application's createRequest and is answered with the WOResponse of dispatchRequest.
 * Paths outside the application URL are served as web server resources.
 */
public class WOAdaptor {
	private static final Logger _logger = Logger.getLogger(WOAdaptor.class);
	private final int _port;
	private final String _host;
	private HttpServer _server;

	/**
	 * In WebObjects WOAdaptor is abstract, and its constructor takes a name and a dictionary of
	 * settings. This stub instead takes a host and a port, and it does the listening itself with
	 * the JDK's HTTP server once registerForEvents is called.
	 */
	public WOAdaptor(String host, int port) {
		_host = host;
		_port = port;
	}

	public int port() {
		return _server != null ? _server.getAddress().getPort() : _port;
	}

	public String host() {
		return _host;
	}

	public void registerForEvents() throws IOException {
		InetSocketAddress address = _host == null || _host.length() == 0 ? new InetSocketAddress(_port) : new InetSocketAddress(_host, _port);
		_server = HttpServer.create(address, 64);
		_server.createContext("/", this::_handle);
		int workers = Integer.getInteger("WOWorkerThreadCount", 16).intValue();
		_server.setExecutor(Executors.newFixedThreadPool(Math.max(2, workers)));
		_server.start();
		_logger.info("Listening on port " + port());
	}

	public void unregisterForEvents() {
		if (_server != null)
			_server.stop(1);
	}

	private void _handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		_send(exchange, _responseForRequest(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
				exchange.getProtocol(), exchange.getRequestHeaders(), body, exchange.getRemoteAddress(), null));
	}

	/**
	 * The application's response to an HTTP request (path and query still encoded): paths below
	 * the application base URL become a WORequest (with that userInfo) for dispatchRequest, other
	 * paths are web server resources. Also used by the servlet of a servlet container.
	 */
	public static WOResponse _responseForRequest(String method, String uri, String query, String protocol, Map<String, List<String>> requestHeaders,
			byte[] body, InetSocketAddress remoteAddress, NSDictionary userInfo) {
		WOResponse response;
		try {
			WOApplication app = WOApplication.application();
			String prefix = app.applicationBaseURL();
			if (!uri.startsWith(prefix + "/")) {
				response = app._webServerResponse(uri, method);
			} else {
				NSMutableDictionary headers = new NSMutableDictionary();
				for (Map.Entry<String, List<String>> e : requestHeaders.entrySet()) {
					NSMutableArray values = new NSMutableArray();
					for (String v : e.getValue())
						values.addObject(v);
					headers.setObjectForKey(values, e.getKey().toLowerCase());
				}
				String remote = remoteAddress.getAddress().getHostAddress();
				NSMutableArray remoteValues = new NSMutableArray();
				remoteValues.addObject(remote);
				headers.setObjectForKey(remoteValues, "remote_addr");
				WORequest request = app.createRequest(method, query == null ? uri : uri + "?" + query,
						protocol == null ? "HTTP/1.1" : protocol, headers, new NSData(body), userInfo);
				request._setOriginatingAddress(remoteAddress.getAddress());
				request._setOriginatingPort(remoteAddress.getPort());
				response = app.dispatchRequest(request);
			}
		} catch (Throwable t) {
			_logger.error("Request failed: " + uri, t);
			response = new WOResponse();
			response.setStatus(WOResponse.HTTP_STATUS_INTERNAL_ERROR);
			response.setContent("Internal error: " + WOMessage.stringByEscapingHTMLString(String.valueOf(t)));
		}
		return response;
	}

	private void _send(HttpExchange exchange, WOResponse response) throws IOException {
		try {
			com.brimemex.foundation.NSArray keys = response.headerKeys();
			for (int i = 0; i < keys.count(); i++) {
				String key = (String) keys.objectAtIndex(i);
				com.brimemex.foundation.NSArray values = response.headersForKey(key);
				for (int j = 0; j < values.count(); j++)
					exchange.getResponseHeaders().add(key, String.valueOf(values.objectAtIndex(j)));
			}
			com.brimemex.foundation.NSArray cookies = response.cookies();
			for (int i = 0; i < cookies.count(); i++)
				exchange.getResponseHeaders().add("Set-Cookie", ((WOCookie) cookies.objectAtIndex(i)).headerString());
			boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
			byte[] bytes = response._contentBytes();
			exchange.sendResponseHeaders(response.status(), head || bytes.length == 0 ? -1 : bytes.length);
			if (!head && bytes.length > 0)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
		} finally {
			exchange.close();
		}
	}
}
