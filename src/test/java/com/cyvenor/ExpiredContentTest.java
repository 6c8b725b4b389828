/*
 * Checks that a shown full screen is dismissed with reason 7 when its window turns visible again.
 * This applies once its content is older than fullscreen_refresh_timing: 800 ms set, 1000 ms
 * waited.
 */
package com.cyvenor;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class ExpiredContentTest extends SdkTestSupport {

	@Test
	public void aShownViewWhoseContentExpiredIsDismissed() {
		server.settings.put("fullscreen_refresh_timing", "800");
		Activity activity = startSession();
		Recorder recorder = new Recorder();
		ExchangerView view = FullScreenTest.show(activity, recorder);
		idleFor(1000);
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor("expired", () -> recorder.has("onDismiss 7"));
	}
}
