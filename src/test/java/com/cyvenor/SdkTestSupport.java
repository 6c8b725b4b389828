package com.cyvenor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adnetwork.AdServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the SDK as an app does, against the stand-in server that each test class starts. The SDK
 * keeps its session in statics, so the tests of one class share it (and surefire gives each class
 * a fresh JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	/**
	 * One server per test class, on port 80, kept for the whole class.
	 */
	protected static AdServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer(Paths.get("stubs")).start(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The listener's callbacks as "onShow", "onDismiss 6", ...; handled is onShowNotPossible's answer. */
	protected static class Recorder implements ExchangerListener {
		final List<String> events = new ArrayList<String>();
		/**
		 * This is what onShowNotPossible returns. False leaves the case unhandled, and then a
		 * finish screen finishes the activity, as NoSessionTest shows.
		 */
		boolean handled = true;

		@Override
		public synchronized void onShow(Activity activity) {
			events.add("onShow");
		}

		@Override
		public synchronized void onStartWaiting(Activity activity) {
			events.add("onStartWaiting");
		}

		@Override
		public synchronized void onDismiss(Activity activity, int reason) {
			events.add("onDismiss " + reason);
		}

		@Override
		public synchronized boolean onShowNotPossible(Activity activity, int reason) {
			events.add("onShowNotPossible " + reason);
			return handled;
		}

		synchronized boolean has(String event) {
			return events.contains(event);
		}

		synchronized List<String> events() {
			return new ArrayList<String>(events);
		}
	}

	protected static Activity newActivity() {
		// setup() takes the activity through create, start and resume before the SDK gets it.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Starts a session in test mode and waits until its full screen is prepared. */
	protected static Activity startSession() {
		Activity activity = newActivity();
		Exchanger.start(activity, "app-id", true);
		// Tests that show a full screen need it prepared first.
		waitFor("the full screen to be prepared", () -> ExchangerViewManager.isReady(ExchangerViewManager.TYPE_FULLSCREEN));
		return activity;
	}

	/** Idles the main looper, where the SDK's threads post their UI work, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The limit is 20 s of real time. The failure lists every request the server got, to show
		// how far the SDK came.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; the stand-in got " + server.requests());
			}
			// This moves the main looper's clock on by 20 ms and runs the work that came due,
			// delayed posts included. The sleep lets the SDK's own threads progress in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// This runs what was posted as the condition turned true, so callers see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the SDK's threads run for a while, for what must not happen. */
	protected static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This reuses waitFor so the main looper keeps running while real time passes.
		waitFor("time to pass", () -> System.currentTimeMillis() > end);
	}

	protected static List<AdServer.Request> requests(String path) {
		List<AdServer.Request> found = new ArrayList<AdServer.Request>();
		for (AdServer.Request request : server.requests()) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	protected static AdServer.Request lastRequest(String path) {
		List<AdServer.Request> found = requests(path);
		// Returns null when the server got no request on that path.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	protected static void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Registers the package so the SDK's installed-package checks find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The windows the SDK added through the activity's WindowManager, of the given class. */
	protected static <T extends View> List<T> windows(Activity activity, Class<T> type) {
		List<T> found = new ArrayList<T>();
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// Only views added through WindowManager appear here. A view embedded in a layout is not
		// listed.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			}
		}
		return found;
	}

	/** The visible views of the given class below a view, in layout order. */
	protected static <T extends View> List<T> visibleViews(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Only the view's own visibility counts, so a visible child below a hidden parent is still
		// listed. The search goes depth first.
		if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(visibleViews(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
