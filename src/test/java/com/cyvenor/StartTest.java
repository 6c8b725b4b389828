/*
 * Checks a first start: what it requests and sends, the settings that take effect, and the update
 * toast. A second start keeps the first session's app id and makes no new /bootstrap, only
 * swapping the activity.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends SdkTestSupport {

	@Test
	public void startFetchesTheSettingsAndPreparesTheFullScreen() {
		// A value that is not a number, to see it read as 0 below.
		server.settings.put("fullscreen_radius", "ten");
		Activity activity = startSession();

		assertEquals("app-id", lastRequest("/bootstrap").params.get("media_code"));
		assertEquals("1", lastRequest("/features").params.get("test"));
		assertEquals("201,202", lastRequest("/view").params.get("ad_ids"));
		assertEquals("301", lastRequest("/view").params.get("fullscreen_cross_promotion_ids"));
		// the stand-in's latest_version 1.2.0 is newer than 1.1.1
		waitFor("the update toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("A new version of Exchanger SDK is available", ShadowToast.getTextOfLatestToast());
		// The version check has just run, so it is not due again within its interval.
		assertFalse("once per interval", Settings2.shouldCheckVersion());
		// server settings over the defaults; a non-number reads as 0
		assertEquals(200, Settings2.getLongSetting(Settings2.checkLoopIntervalKey));
		// 604800000 ms = 7 × 24 × 3600 × 1000, seven days.
		assertEquals(604800000, Settings2.getLongSetting(Settings2.installCheckPeriodKey));
		assertEquals(0, Settings2.getIntSetting(Settings2.fullscreenRadiusKey));

		// a second start only swaps the activity, and a bad orientation falls back to AUTO
		Activity second = newActivity();
		// 9 is no valid orientation, so the instance falls back to ORIENTATION_AUTO.
		Exchanger.start(second, "other-id", 9, true);
		assertSame(second, Exchanger.getInstance().getActivity());
		assertEquals(Exchanger.ORIENTATION_AUTO, Exchanger.getInstance().getOrientation());
		assertEquals("app-id", Exchanger.getInstance().getAppId());
		idleFor(300);
		// Still one /bootstrap: the second start fetched nothing.
		assertEquals(1, requests("/bootstrap").size());
	}
}
