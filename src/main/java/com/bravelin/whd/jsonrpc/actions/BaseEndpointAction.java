/*
 * Direct action endpoint whose helloWorld action returns a fixed greeting string.
 */
package com.bravelin.whd.jsonrpc.actions;

import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

public class BaseEndpointAction extends WODirectAction {

	public BaseEndpointAction(WORequest request) {
		super(request);
	}

	public String helloWorldAction() {
		return "Hello, world!";
	}

}
