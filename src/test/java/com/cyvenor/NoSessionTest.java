package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;

public class NoSessionTest extends SdkTestSupport {

	@Test
	public void showsAreNotPossibleWithoutASessionOrSettings() throws Exception {
		Activity activity = newActivity();
		Recorder recorder = new Recorder();
		// Without a start there is no session, so the reason is 0.
		Exchanger.showFullScreen(activity, recorder);
		waitFor("no application", () -> recorder.has("onShowNotPossible 0"));
		// This form reports reason 3 when nothing is loaded. Neither case finishes the activity.
		Exchanger.showFullScreen(activity, recorder, true);
		waitFor("not loaded", () -> recorder.has("onShowNotPossible 3"));
		assertEquals("[onShowNotPossible 0, onShowNotPossible 3]", recorder.events().toString());
		assertFalse(activity.isFinishing());

		// a finish screen that can't be shown and that the listener does not handle finishes the activity
		Recorder unhandled = new Recorder();
		unhandled.handled = false;
		Exchanger.showFinishScreen(activity, unhandled);
		waitFor("the activity to finish", activity::isFinishing);

		// a bootstrap that can't be fetched is fetched again, and the session goes on once it is
		server.stop();
		activity = newActivity();
		// With the server down the bootstrap fails, and shows get reason 0 until a later fetch
		// succeeds.
		Exchanger.start(activity, "app-id", true);
		Recorder offline = new Recorder();
		Exchanger.showFullScreen(activity, offline);
		waitFor("nothing to show", () -> offline.has("onShowNotPossible 0"));
		// the prepare that this show starts next must fail too, before the server is back
		idleFor(600);
		server.start(80);
		Recorder online = new Recorder();
		Exchanger.showFullScreen(activity, online);
		// The first show after the restart still gets reason 0 but starts the prepare. Only the
		// show after that appears.
		waitFor("a show that prepares the next", () -> online.has("onShowNotPossible 0"));
		waitFor("the full screen to be prepared", () -> ExchangerViewManager.isReady(ExchangerViewManager.TYPE_FULLSCREEN));
		Exchanger.showFullScreen(activity, online);
		waitFor("the full screen", () -> online.has("onShow"));
		assertEquals("app-id", lastRequest("/bootstrap").params.get("media_code"));
	}
}
