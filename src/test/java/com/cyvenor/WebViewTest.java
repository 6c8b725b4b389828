package com.cyvenor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;

public class WebViewTest extends SdkTestSupport {

	@Test
	public void thePageDrivesTheSdkThroughTheBridge() {
		Activity activity = newActivity();
		Exchanger.startForWebView(activity, null, "app-id", true);
		idleFor(300);
		assertNull("a null WebView only warns", Exchanger.getInstance());
		assertTrue(server.requests().isEmpty());

		WebView webView = new WebView(activity);
		Exchanger.startForWebView(activity, webView, "app-id", true);
		waitFor("the full screen to be prepared", () -> ExchangerViewManager.isReady(ExchangerViewManager.TYPE_FULLSCREEN));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		ExchangerJsBridge page = (ExchangerJsBridge) shadowOf(webView).getJavascriptInterface("ExchangerJS");

		page.showFullScreenForJS(false);
		waitFor("the full screen", () -> !windows(activity, ExchangerView.class).isEmpty());
		waitFor("its impression", () -> lastRequest("/impression") != null);
		page.dismissFullScreenForJS();
		waitFor("the full screen to go", () -> windows(activity, ExchangerView.class).isEmpty());
		waitFor("the next full screen", () -> ExchangerViewManager.isReady(ExchangerViewManager.TYPE_FULLSCREEN));

		page.showPreludeForJS("{\"number\":2,\"position\":\"bottom\"}");
		waitFor("the prelude's icons", () -> !windows(activity, PreludeView.class).isEmpty()
				&& visibleViews(windows(activity, PreludeView.class).get(0), ImageView.class).size() == 2);
		page.dismissPreludeForJS();
		waitFor("the prelude to go", () -> windows(activity, PreludeView.class).isEmpty());
	}
}
