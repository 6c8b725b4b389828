/*
 * Drives the full screen from show, through the impression report and the preparation of the next
 * one, to each way of dismissing it. It also checks how callApi fails on bad answers. The static
 * show helper, used by other test classes too, waits for onShow and returns the newest
 * ExchangerView window.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.List;

import adnetwork.AdServer;

import org.junit.Test;

public class FullScreenTest extends SdkTestSupport {

	static ExchangerView show(Activity activity, Recorder recorder) {
		Exchanger.showFullScreen(activity, recorder);
		waitFor("onShow", () -> recorder.has("onShow"));
		List<ExchangerView> shown = windows(activity, ExchangerView.class);
		return shown.get(shown.size() - 1);
	}

	@Test
	public void showFullScreenReportsTheImpressionAndPreparesTheNext() {
		Activity activity = startSession();
		// The /view count before the show lets the wait below tell a new preparation from the one
		// startSession waited for.
		int views = requests("/view").size();
		Recorder recorder = new Recorder();
		ExchangerView view = show(activity, recorder);

		// onStartWaiting comes first even though startSession already waited for the full screen
		// to be ready.
		assertEquals("[onStartWaiting, onShow]", recorder.events().toString());
		String impressionId = view.getImpression().getImpressionId();
		waitFor("the impression", () -> lastRequest("/impression") != null);
		AdServer.Request impression = lastRequest("/impression");
		assertEquals(impressionId, impression.params.get("impression_id"));
		// view_id 1 marks the full screen; the prelude's reports carry 3.
		assertEquals("1", impression.params.get("view_id"));
		assertTrue(impression.params.get("data").contains("\"event_id\":1"));
		waitFor("the next full screen", () -> requests("/view").size() > views && ExchangerViewManager.isReady(ExchangerViewManager.TYPE_FULLSCREEN));

		Exchanger.dismissFullScreen();
		// dismissFullScreen ends with reason 6.
		waitFor("onDismiss", () -> recorder.has("onDismiss 6"));
		assertTrue(windows(activity, ExchangerView.class).isEmpty());
	}

	@Test
	public void closeButtonBackKeyAndOutsideClickDismiss() {
		Activity activity = startSession();
		Recorder close = new Recorder();
		List<ImageView> buttons = visibleViews(show(activity, close), ImageView.class);
		// Reasons as expected here: the close button gives 1, the back key 0, and a click on the
		// view's first child 3.
		assertEquals("the full screen shows only its close button", 1, buttons.size());
		buttons.get(0).performClick();
		waitFor("close", () -> close.has("onDismiss 1"));

		Recorder back = new Recorder();
		show(activity, back).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("back", () -> back.has("onDismiss 0"));

		Recorder outside = new Recorder();
		show(activity, outside).getChildAt(0).performClick();
		waitFor("outside", () -> outside.has("onDismiss 3"));
		assertTrue(windows(activity, ExchangerView.class).isEmpty());
	}

	@Test
	public void answersThatAreNotOkEndInServerException() {
		startSession();
		try {
			// A 404 answer raises ServerException with code=[404] in its message. An answer that
			// is not JSON, here an image, fails as a parsing error.
			ApiClient.getInstance().callApi(AdServer.HOST + "/nowhere", null, true);
			fail("a 404 answer");
		} catch (ServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("code=[404]"));
		}
		try {
			ApiClient.getInstance().callApi(AdServer.HOST + "/img/close.png", null, true);
			fail("an answer that is not JSON");
		} catch (ServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Response parsing error"));
		}
	}
}
