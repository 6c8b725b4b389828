/*
 * Shows the prelude overlay with two icons as a PreludeView window and taps the first one. The tap
 * opens the full screen and sends /tap with view_id 3 and app_id 201. An /impression with the same
 * impression_id, view_id 3 and num 2 must come earlier. dismissPrelude then removes the window.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.List;

import adnetwork.AdServer;

import org.junit.Test;

public class PreludeTest extends SdkTestSupport {

	@Test
	public void aTappedIconReportsThePreludeImpressionThenTheTapAndShowsTheFullScreen() {
		Activity activity = startSession();
		Recorder recorder = new Recorder();
		ExchangerPreludeConfig config = new ExchangerPreludeConfig();
		config.setIconNumber(2);
		Exchanger.showPrelude(activity, recorder, config);
		waitFor("the prelude's icons", () -> !windows(activity, PreludeView.class).isEmpty()
				&& visibleViews(windows(activity, PreludeView.class).get(0), ImageView.class).size() == 2);

		visibleViews(windows(activity, PreludeView.class).get(0), ImageView.class).get(0).performClick();
		waitFor("the full screen", () -> recorder.has("onShow"));
		waitFor("the tap", () -> lastRequest("/tap") != null);
		AdServer.Request tap = lastRequest("/tap");
		assertEquals("3", tap.params.get("view_id"));
		assertEquals("201", tap.params.get("app_id"));
		List<AdServer.Request> all = server.requests();
		// -1 means no matching impression was found. The loop keeps the last match and checks each
		// match's view_id and icon count.
		int impression = -1;
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).path.equals("/impression") && tap.params.get("impression_id").equals(all.get(i).params.get("impression_id"))) {
				impression = i;
				assertEquals("3", all.get(i).params.get("view_id"));
				assertEquals("2", all.get(i).params.get("num"));
			}
		}
		assertTrue("the prelude's impression before its tap", impression >= 0 && impression < all.indexOf(tap));

		Exchanger.dismissPrelude();
		waitFor("the prelude to go", () -> windows(activity, PreludeView.class).isEmpty());
	}
}
