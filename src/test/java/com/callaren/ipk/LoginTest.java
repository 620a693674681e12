/*
 * Checks the settings the application loads at start, the device-code login round trip through
 * HttpManager, and that two requests in flight at once both get replies.
 */
package com.callaren.ipk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void applicationReadsItsSettingsAndTheCharacters() {
		// Port 18723 is the one the test server listens on, and HuntGameTest restarts it there.
		assertEquals("http://127.0.0.1:18723/", app.getHttpManager().getRootUrl());
		assertEquals("1.0", app.version);
		assertTrue(app.scanUrl.contains("%s"));
		assertEquals("勇往向前", app.getPersons().get(0).getPersonName());
	}

	@Test
	public void firstLoginMakesAUserWhoseDeviceCodeLogsInAgain() throws Exception {
		HttpManager hm = app.getHttpManager();
		JSONObject first = new JSONObject(hm.Login("code1", "imei1")).getJSONObject("Data");
		// The IMEICode returned by the first login is enough to log in again as the same user.
		JSONObject again = new JSONObject(hm.IMEICodeLogin(first.getString("IMEICode")));
		assertTrue(again.getBoolean("Success"));
		assertEquals(first.getInt("UserId"), again.getJSONObject("Data").getInt("UserId"));

		hm.setToken(again.getJSONObject("Data").getString("Token"));
		JSONObject info = new JSONObject(hm.GetLoginInfoByUserId()).getJSONObject("Data");
		assertEquals(first.getInt("UserId"), info.getJSONObject("User").getInt("UserID"));
		// A device code the server never issued is refused with Success false.
		assertFalse(new JSONObject(hm.IMEICodeLogin("unknown")).getBoolean("Success"));
	}

	@Test
	public void requestsFromTwoThreadsAtOnceBothGetAnswers() throws Exception {
		final String[] got = new String[2];
		Thread[] t = new Thread[2];
		synchronized (server) { // the stand-in answers once it is let go, so both requests are on the wire together
			for (int i = 0; i < 2; i++) {
				final int n = i;
				t[i] = new Thread(() -> got[n] = app.getHttpManager().IMEICodeLogin("unknown"));
				t[i].start();
				// The pause lets each thread send its request while the server is still held, so
				// both requests wait together.
				Thread.sleep(300);
			}
		}
		for (Thread x : t)
			x.join();
		assertNotNull(got[0]);
		assertNotNull(got[1]);
	}
}
