/*
 * Checks that outside test mode the installed package refuses the start. Only /bootstrap is
 * requested, never /features. No instance remains, and a show reports reason 0. A later test-mode
 * start skips the check and proceeds.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;

public class DeviceCheckerTest extends SdkTestSupport {

	@Test
	public void aListedPackageRefusesTheStartOutsideTestMode() {
		installPackage("com.bluestacks.settings");
		Activity activity = newActivity();
		Exchanger.start(activity, "app-id", false);
		Recorder recorder = new Recorder();
		Exchanger.showFullScreen(activity, recorder);
		waitFor("no application", () -> recorder.has("onShowNotPossible 0"));
		assertEquals(1, requests("/bootstrap").size());
		assertEquals(0, requests("/features").size());
		// The refused start leaves no instance, so later shows have no session.
		assertNull(Exchanger.getInstance());

		// test mode skips the device check
		startSession();
		assertEquals("1", lastRequest("/view").params.get("test"));
	}
}
