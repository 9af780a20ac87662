package com.bravelin.whd.jsonrpc.actions;

import static org.junit.Assert.assertEquals;

import com.bravelin.whd.ui.RunningHelpDesk;

import java.net.http.HttpResponse;

import org.junit.Test;

/** The JSON-RPC endpoint's helloWorld action answers its text over HTTP (it needs no database). */
public class BaseEndpointActionTest {

	@Test(timeout = 60000)
	public void helloWorldAnswersItsText() throws Exception {
		RunningHelpDesk app = new RunningHelpDesk("jsonrpc", false);
		try {
			app.start();
			HttpResponse<String> response = app.get("/wa/BaseEndpointAction/helloWorld");
			assertEquals(200, response.statusCode());
			assertEquals("Hello, world!", response.body());
		} finally {
			app.finish();
		}
	}
}
