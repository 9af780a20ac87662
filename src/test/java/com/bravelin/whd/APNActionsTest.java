package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.ui.RunningHelpDesk;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mobile app's calls to APNActions over HTTP: a tech's log-in checked with the MD5 of the
 * password (as the tech's password is stored), refused with 403 for a wrong one, and a device
 * registered with its token then asking for its badge count.
 */
public class APNActionsTest {
	/** Base64 of MD5("admin"), URL-encoded: the seeded admin's password as the app sends it. */
	private static final String ADMIN_MD5 = "ISMvKXpXpadDiUoOSoAfww%3D%3D";
	private static RunningHelpDesk _app;

	@BeforeClass
	public static void startApplication() throws Exception {
		_app = new RunningHelpDesk("apn");
		_app.start();
	}

	@AfterClass
	public static void stopApplication() throws Exception {
		if (_app != null) {
			_app.finish();
		}
	}

	@Test(timeout = 60000)
	public void validateTechLoginChecksThePassword() throws Exception {
		HttpResponse<String> response = _app.get("/wa/APNActions/validateTechLogin?accountId=1&loginId=admin&md5Password=" + ADMIN_MD5);
		assertEquals(response.body(), 200, response.statusCode());
		assertTrue(response.body(), response.body().contains("Technician account is authorized."));

		response = _app.get("/wa/APNActions/validateTechLogin?accountId=1&loginId=admin&md5Password=AAAAAAAAAAAAAAAAAAAAAA%3D%3D");
		assertEquals(403, response.statusCode());
		assertTrue(response.body(), response.body().contains("Incorrect user name or password"));
	}

	@Test(timeout = 60000)
	public void registeredDeviceGetsItsBadgeCount() throws Exception {
		assertEquals(403, _app.get("/wa/APNActions/badgeCount?udid=phone-1").statusCode());

		HttpResponse<String> response = _app.get("/wa/APNActions/registerApnToken?accountId=1&loginId=admin&md5Password=" + ADMIN_MD5
				+ "&token=0a1b2c3d&udid=phone-1&deviceName=Phone&badgeType=1");
		assertEquals(response.body(), 200, response.statusCode());
		assertTrue(response.body(), response.body().contains("APN registration successful."));

		response = _app.get("/wa/APNActions/badgeCount?udid=phone-1");
		assertEquals(response.body(), 200, response.statusCode());
		String count = response.body().substring(response.body().lastIndexOf('\n') + 1).trim();
		assertTrue(response.body(), count.matches("-?\\d+"));
	}
}
