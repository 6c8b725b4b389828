/*
 * Starts the SDK once when the activity is created, then asks for the prelude overlay with three
 * icons and for the full screen on every resume. Both calls share one listener that prints each
 * callback. onResume always runs after onCreate, so start comes before any show.
 */
package com.cyvenor.example;

import android.app.Activity;
import android.os.Bundle;

import com.cyvenor.Exchanger;
import com.cyvenor.ExchangerListener;
import com.cyvenor.ExchangerPreludeConfig;

/**
 * The host app's part: start the SDK, show the prelude overlay and the full screen, and print
 * each callback of the listener.
 */
public class ExampleActivity extends Activity {
	/**
	 * Passed to start and sent as media_code on /bootstrap.
	 */
	public static final String APP_ID = "example-app";

	private final ExchangerListener listener = new ExchangerListener() {
		@Override
		public void onShow(Activity activity) {
			System.out.println("[Example] onShow");
		}

		@Override
		public void onStartWaiting(Activity activity) {
			System.out.println("[Example] onStartWaiting");
		}

		@Override
		public void onDismiss(Activity activity, int reason) {
			System.out.println("[Example] onDismiss " + reason);
		}

		@Override
		public boolean onShowNotPossible(Activity activity, int reason) {
			System.out.println("[Example] onShowNotPossible " + reason);
			// True tells the SDK the failure is handled; for a finish screen, a false answer
			// finishes the activity.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The false flag means not test mode, so the device check runs. Test mode would add test=1
		// to /view.
		Exchanger.start(this, APP_ID, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ExchangerPreludeConfig config = new ExchangerPreludeConfig();
		config.setIconNumber(3);
		// Both shows are asked again on each resume, not only on the first.
		Exchanger.showPrelude(this, listener, config);
		Exchanger.showFullScreen(this, listener);
	}
}
