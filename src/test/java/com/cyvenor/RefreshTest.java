/*
 * With both refresh timings at 800 ms, the full screen is fetched again through /view. An embedded
 * prelude swaps its single icon for a new ImageView. Once the process reports cached importance,
 * no further /view request is made.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;

public class RefreshTest extends SdkTestSupport {

	@Test
	public void thePreludeAndTheFullScreenAreRefreshedWhileTheAppIsInFront() {
		server.settings.put("fullscreen_refresh_timing", "800");
		server.settings.put("prelude_refresh_timing", "800");
		Activity activity = startSession();
		waitFor("a refresh of the full screen", () -> requests("/view").size() >= 2);

		ExchangerPrelude prelude = new ExchangerPrelude(activity, null, null);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(prelude);
		waitFor("the prelude's icon", () -> visibleViews(prelude, ImageView.class).size() == 1);
		ImageView icon = visibleViews(prelude, ImageView.class).get(0);
		// A different ImageView instance, with still one icon, is what counts as a refresh here.
		waitFor("the prelude's refresh", () -> visibleViews(prelude, ImageView.class).size() == 1 && !visibleViews(prelude, ImageView.class).contains(icon));

		// in the background nothing is prepared again
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		// The first second lets work already under way finish before counting. The next two
		// seconds span more than two refresh periods and must add no /view.
		idleFor(1000);
		int views = requests("/view").size();
		idleFor(2000);
		assertEquals(views, requests("/view").size());
	}
}
