package com.cyvenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;

import adnetwork.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example app with Robolectric as its host, against the stand-in server:
 * mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		// The server records every request it gets, and the loop and the print below read that
		// record.
		AdServer server = new AdServer(Paths.get("stubs")).start(80);
		try {
			Robolectric.buildActivity(ExampleActivity.class).setup();
			// the SDK works on its own threads; their UI work runs while the main looper idles
			long end = System.currentTimeMillis() + 30000;
			// The loop ends after 30 s or once the full screen's impression (view_id 1) has been
			// reported. A timeout does not fail the run; it only prints what arrived.
			while (System.currentTimeMillis() < end && !hasImpressionOfFullScreen(server)) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("[Example] the stand-in got:");
			for (AdServer.Request request : server.requests()) {
				System.out.println("[Example]   " + request.path + " media_code=" + request.params.get("media_code"));
			}
		} finally {
			// This is in finally so port 80 is freed even when the activity throws.
			server.stop();
		}
	}

	private static boolean hasImpressionOfFullScreen(AdServer server) {
		for (AdServer.Request request : server.requests()) {
			if (request.path.equals("/impression") && "1".equals(request.params.get("view_id"))) {
				return true;
			}
		}
		return false;
	}
}
