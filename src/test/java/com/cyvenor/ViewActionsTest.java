package com.cyvenor;

import static com.cyvenor.FullScreenTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** What the shown page's JavaScript calls on ExchangerJS, the ExchangerView. */
public class ViewActionsTest extends SdkTestSupport {

	@Test
	public void thePageTapsAnAppOpensAUrlOrDismisses() {
		Activity activity = startSession();
		Recorder tap = new Recorder();
		ExchangerView view = show(activity, tap);
		String impressionId = view.getImpression().getImpressionId();
		view.tapAppProcess("201", "c101", "com.example.puzzle", "market://details?id=com.example.puzzle", 1, 1, "a1");
		waitFor("download", () -> tap.has("onDismiss 5"));
		// the view opens the url from the activity it was prepared with
		Intent store = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.puzzle", store.getDataString());
		waitFor("the tap", () -> lastRequest("/tap") != null);
		assertEquals("201", lastRequest("/tap").params.get("app_id"));
		assertEquals(impressionId, lastRequest("/tap").params.get("impression_id"));

		Recorder browser = new Recorder();
		view = show(activity, browser);
		view.showBrowser("https://example.com/terms");
		waitFor("open url", () -> browser.has("onDismiss 4"));
		assertEquals("https://example.com/terms", shadowOf((Activity) view.getContext()).getNextStartedActivity().getDataString());

		Recorder dismiss = new Recorder();
		show(activity, dismiss).dismiss();
		waitFor("dismiss", () -> dismiss.has("onDismiss 3"));

		// a url that no app opens still dismisses, and the page's thread goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		Recorder unhandled = new Recorder();
		show(activity, unhandled).showBrowser("unhandled-scheme://page");
		waitFor("open url", () -> unhandled.has("onDismiss 4"));
	}
}
