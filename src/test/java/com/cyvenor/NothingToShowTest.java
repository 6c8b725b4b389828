package com.cyvenor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class NothingToShowTest extends SdkTestSupport {

	@Test
	public void whenEveryAppIsInstalledTheShowIsNotPossible() {
		// With all these packages installed, the show ends with reason 2 before any /view call.
		for (String app : new String[] {"puzzle", "racing", "chess", "cards", "notes"}) {
			installPackage("com.example." + app);
		}
		Activity activity = newActivity();
		Exchanger.start(activity, "app-id", true);
		Recorder recorder = new Recorder();
		Exchanger.showFullScreen(activity, recorder);
		waitFor("not possible", () -> recorder.has("onShowNotPossible 2"));
		// the load state: every app is installed, and the view API is not called for nothing
		assertEquals("[onStartWaiting, onShowNotPossible 2]", recorder.events().toString());
		assertEquals(0, requests("/view").size());
	}
}
