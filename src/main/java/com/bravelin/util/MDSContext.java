/*
 * Builds absolute URLs (scheme, host, optional port, then the context's dynamic URL) for a request
 * context. forceCompleteURLs records a scheme and port that then replace whatever callers pass to
 * the instance completeURLWithRequestHandlerKey. That method hands this context's request and URL
 * to the static builder. The builder writes the prefix through _completeURLPrefix, then fills in
 * the URL's handler key, path and query and appends its text.
 */
package com.bravelin.util;

import com.brimemex.appserver.WORequest;
import com.brimemex.appserver._private.WODynamicURL;
import com.brimemex.appserver._private.WOShared;

import er.extensions.appserver.ERXWOContext;

import org.apache.log4j.Logger;

public class MDSContext extends ERXWOContext implements MDSContextExtensions {
    private static Logger _logger = LoggerUtils.getLogger(MDSContext.class);

    private boolean _forceCompleteUrls = false;
    private boolean _isSecure          = false;
    private int     _port              = -1;

    public MDSContext(WORequest request) {
        super(request);
    }

    public void forceCompleteURLs(boolean isSecure, int port) {
        _generateCompleteURLs();
        _forceCompleteUrls = true;
        _isSecure = isSecure;
        _port     = port;
    }


    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String aRequestHandlerPath, String aQueryString, boolean isSecure, int port) {
        // Once forced, the caller's isSecure and port are ignored for every later call on this
        // context.
        if (_forceCompleteUrls) {
            isSecure = _isSecure;
            port     = _port;
        }
        return MDSContext.completeURLWithRequestHandlerKey( request(), _url(),
                                                            requestHandlerKey, aRequestHandlerPath, aQueryString, isSecure, port);
    }


    //  Static so it can be called from other contexts.
    public static String completeURLWithRequestHandlerKey(WORequest request, WODynamicURL url, String requestHandlerKey, String aRequestHandlerPath, String aQueryString, boolean isSecure, int port)
    {
        StringBuffer completeURLPrefix = new StringBuffer(256);
        completeURLPrefix.setLength(0);
        // With a null request no scheme or host is written, so only the URL's own text is
        // returned.
        if(request != null)
            _completeURLPrefix(request, completeURLPrefix, isSecure, port);
        // These setters change the passed url object itself, so the new key, path and query stay
        // on it after return.
        url.setRequestHandlerKey(requestHandlerKey);
        url.setRequestHandlerPath(aRequestHandlerPath);
        url.setQueryString(aQueryString);
        completeURLPrefix.append(url.toString());
        return completeURLPrefix.toString();
    }


    public static void _completeURLPrefix(WORequest request, StringBuffer completeURLPrefix, boolean isSecure, int port)
    {
        String serverName = request._serverName();
        String portStr;
        // Port 0 means the default: 443 when secure, otherwise the port the request arrived on.
        if(port == 0)
        {
            if(isSecure) {
                portStr = "443";
            }
            else {
                portStr = request._serverPort();
            }
        }
        else
            portStr = WOShared.unsignedIntString(port);
        if(isSecure)
            completeURLPrefix.append("https://");
        else
            completeURLPrefix.append("http://");
        completeURLPrefix.append(serverName);
        if(portStr != null && (isSecure && !"443".equals(portStr) || !isSecure && !"80".equals(portStr)))
        {
            completeURLPrefix.append(':');
            completeURLPrefix = completeURLPrefix.append(portStr);
        }
    }

}
