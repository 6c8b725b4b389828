/*
 * Exposes show and dismiss calls to page JavaScript through @JavascriptInterface methods. Each
 * method forwards to a static Exchanger call for the fullscreen, finish screen or prelude, passing
 * null for the first two arguments.
 */
package com.cyvenor;

import android.webkit.JavascriptInterface;

@SuppressWarnings("unused")
final class ExchangerJsBridge {

	@JavascriptInterface
	public void showFullScreenForJS(boolean swipeToClose) {
		Exchanger.showFullScreen(null, null, swipeToClose);
	}

	@JavascriptInterface
	public void dismissFullScreenForJS() {
		Exchanger.dismissFullScreen();
	}

	@JavascriptInterface
	public void showFinishScreenForJS(boolean swipeToClose) {
		Exchanger.showFinishScreen(null, null, swipeToClose);
	}

	@JavascriptInterface
	public void dismissFinishScreenForJS() {
		Exchanger.dismissFinishScreen();
	}

	@JavascriptInterface
	public void showPreludeForJS(String preludeConfigStr){
		// The prelude configuration arrives as a JSON string and is parsed by
		// ExchangerPreludeConfig before the call.
		Exchanger.showPrelude(null, null, ExchangerPreludeConfig.buildFromJSONString(preludeConfigStr));
	}

	@JavascriptInterface
	public void dismissPreludeForJS(){
		Exchanger.dismissPrelude();
	}
}
