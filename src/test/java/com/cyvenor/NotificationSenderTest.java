/*
 * Follows a queued AppAction: its tap is sent, and the action stays in the notifications
 * preference until its package appears. Then the install is sent and the package moves to the
 * history list. A second test shows that sends failing while the server is down are kept, and that
 * the impression is resent before its tap.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import adnetwork.AdServer;

import org.junit.Test;

public class NotificationSenderTest extends SdkTestSupport {

	/**
	 * Pending notifications as stored; empty when the key is absent.
	 */
	private static String stored() {
		return Exchanger.getInstance().getSharedPreferences().getString(Settings2.notifsListKey, "");
	}

	/**
	 * Returns the first request on the path with this app_id, or null, so reports for different
	 * actions can be told apart.
	 */
	private static AdServer.Request request(String path, String appId) {
		for (AdServer.Request request : requests(path)) {
			if (appId.equals(request.params.get("app_id"))) {
				return request;
			}
		}
		return null;
	}

	@Test
	public void aTapIsReportedThenTheInstallOnceThePackageIsThere() {
		startSession();
		Exchanger.getInstance().queueNotification(new AppAction("202", "c102", "com.example.racing", "imp-a", 1, 1, "a1", true));
		waitFor("the tap", () -> request("/tap", "202") != null);
		// The pause gives the sender time to try an install report early. None may go out while
		// the package is absent.
		idleFor(600);
		assertNull("not installed yet", request("/install", "202"));
		assertTrue(stored().contains("com.example.racing"));

		installPackage("com.example.racing");
		waitFor("the install", () -> request("/install", "202") != null);
		// A fresh install carries no already_installed parameter.
		assertNull(request("/install", "202").params.get("already_installed"));
		waitFor("done", () -> !stored().contains("com.example.racing"));
		assertEquals("com.example.racing", Exchanger.getInstance().getSharedPreferences().getString(Settings2.historyListKey, ""));

		// a package from the history is reported as already installed
		Exchanger.getInstance().queueNotification(new AppAction("203", "c102", "com.example.racing", "imp-b", 1, 1, "a1", true));
		// The history entry makes the second action's install go out without a new install, with
		// already_installed=1.
		waitFor("the second install", () -> request("/install", "203") != null);
		assertEquals("1", request("/install", "203").params.get("already_installed"));
	}

	@Test
	public void aFailedSendIsKeptAndATapWaitsForItsImpression() throws Exception {
		Activity activity = startSession();
		server.stop();
		Recorder recorder = new Recorder();
		ExchangerView view = FullScreenTest.show(activity, recorder);
		String impressionId = view.getImpression().getImpressionId();
		// The tap happens while the server is stopped. Both the impression and the tap fail and
		// stay stored, keyed by the impression id.
		view.tapAppProcess("201", "c101", "com.example.puzzle", "", 1, 1, "a1");
		idleFor(600);
		assertTrue(stored().contains(impressionId));
		assertTrue(stored().contains("com.example.puzzle"));

		server.start(80);
		waitFor("both reports", () -> request("/tap", "201") != null);
		List<AdServer.Request> all = server.requests();
		AdServer.Request impression = lastRequest("/impression");
		assertEquals(impressionId, impression.params.get("impression_id"));
		// Their order in the server's log shows the impression is resent before the tap that
		// refers to it.
		assertTrue("the impression before its tap", all.indexOf(impression) < all.indexOf(request("/tap", "201")));
	}
}
