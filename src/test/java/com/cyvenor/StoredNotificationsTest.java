/*
 * Seeds the notifications preference as an earlier run would leave it, with one fresh tap and one
 * eight days old. It then starts a session and checks that only the fresh tap is sent and the old
 * one is dropped from storage.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoredNotificationsTest extends SdkTestSupport {

	/**
	 * One stored record; only app_id, the package name built from it, and tapped_at vary between
	 * calls.
	 */
	private static String storedTap(String appId, long tappedAt) {
		return "{\"app_id\":\"" + appId + "\",\"campaign_id\":\"c\",\"package_name\":\"com.example.app" + appId + "\",\"data\":\"\",\"tapped_at\":"
				+ tappedAt + ",\"status\":0,\"impression_id\":\"imp-old\",\"view_id\":1,\"purpose\":1,\"test_mode\":true,\"prelude\":false,"
				+ "\"retry_count\":0,\"is_in_history\":false}";
	}

	@Test
	public void aStartSendsWhatAnEarlierRunStoredButNotWhatIsTooOld() {
		// 8 × 24 × 3600 × 1000 = 691200000 ms, more than a week.
		long eightDays = 8L * 24 * 3600 * 1000;
		// commit writes at once, so the list is in place before the start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(Settings2.prefsName, Context.MODE_PRIVATE).edit()
				.putString(Settings2.notifsListKey, "[" + storedTap("501", System.currentTimeMillis()) + ","
						+ storedTap("502", System.currentTimeMillis() - eightDays) + "]").commit();
		startSession();
		waitFor("the stored tap", () -> lastRequest("/tap") != null);
		assertEquals("501", lastRequest("/tap").params.get("app_id"));
		idleFor(600);
		assertEquals(1, requests("/tap").size());
		assertFalse(Exchanger.getInstance().getSharedPreferences().getString(Settings2.notifsListKey, "").contains("502"));
	}
}
