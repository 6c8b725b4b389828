/*
 * Shows the finish screen twice on one activity. Its second button dismisses with reason 1 and
 * leaves the activity running. Its first dismisses with reason 2 and finishes the activity.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;

public class FinishScreenTest extends SdkTestSupport {

	private static List<ImageView> showFinishScreen(Activity activity, Recorder recorder) {
		Exchanger.showFinishScreen(activity, recorder);
		waitFor("onShow", () -> recorder.has("onShow"));
		List<ExchangerView> shown = windows(activity, ExchangerView.class);
		// Only the last ExchangerView added is searched, so each call reads the screen it just
		// showed.
		return visibleViews(shown.get(shown.size() - 1), ImageView.class);
	}

	@Test
	public void theFinishButtonFinishesTheActivityThePreludeButtonDoesNot() {
		Activity activity = startSession();
		Recorder stay = new Recorder();
		List<ImageView> buttons = showFinishScreen(activity, stay);
		// the portrait ad (finish) button, then the portrait prelude (back) button
		assertEquals(2, buttons.size());
		buttons.get(1).performClick();
		waitFor("back", () -> stay.has("onDismiss 1"));
		assertFalse(activity.isFinishing());

		Recorder leave = new Recorder();
		showFinishScreen(activity, leave).get(0).performClick();
		waitFor("finish", () -> leave.has("onDismiss 2"));
		assertTrue(activity.isFinishing());
	}
}
