/* Stand-in for WebObjects' WOResourceRequestHandler (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WORequestHandler;
import com.brimemex.appserver.WOResourceManager;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;

/** Resources of the class path (.../wr/{resource path}) and data kept by elements (.../wr?wodata={key}). */
public class WOResourceRequestHandler extends WORequestHandler {
	public WOResponse handleRequest(WORequest request) {
		WOResourceManager rm = WOApplication.application().resourceManager();
		String path = request.requestHandlerPath();
		WOResponse response = new WOResponse();
		String key = request.stringFormValueForKey("wodata");
		if (key != null) {
			WOURLValuedElementData data = WOURLValuedElementData._dataForKey(key);
			if (data == null) {
				response.setStatus(WOResponse.HTTP_STATUS_NOT_FOUND);
				return response;
			}
			response.setHeader(data.mimeType(), "content-type");
			response.setContent(data.data());
			return response;
		}
		byte[] bytes = path == null || path.contains("..") ? null : rm.bytesForResourceNamed(path, null, null);
		if (bytes == null) {
			response.setStatus(WOResponse.HTTP_STATUS_NOT_FOUND);
			response.setContent("Not found");
			return response;
		}
		response.setHeader(rm.contentTypeForResourceNamed(path), "content-type");
		response.setContent(new NSData(bytes));
		return response;
	}
}
