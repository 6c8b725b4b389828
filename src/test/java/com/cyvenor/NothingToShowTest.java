package com.cyvenor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class NothingToShowTest extends SdkTestSupport {

	@Test
	public void whenEveryAppIsInstalledTheShowIsNotPossible() {
		for (String app : new String[] {"puzzle", "racing", "chess", "cards", "notes"}) {
			installPackage("com.example." + app);
		}
		Activity activity = newActivity();
		Exchanger.start(activity, "app-id", true);
		Recorder recorder = new Recorder();
		Exchanger.showFullScreen(activity, recorder);
		waitFor("not possible", () -> recorder.has("onShowNotPossible 0"));
		// the load state: nothing came back to show
		assertEquals("[onStartWaiting, onShowNotPossible 0]", recorder.events().toString());
		assertEquals("201,202", lastRequest("/view").params.get("ad_inst_ids"));
		assertEquals("", lastRequest("/view").params.get("ad_ids"));
	}
}
