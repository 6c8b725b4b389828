/*
 * Checks that an ExchangerPrelude placed inside the content view loads its icons only while
 * attached. No window of its own is added. A tapped icon opens the full screen and sends a /tap,
 * and removing the view clears its icons.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class ExchangerPreludeTest extends SdkTestSupport {

	@Test
	public void showsItsIconsWhileAttached() {
		Activity activity = startSession();
		ExchangerPrelude prelude = new ExchangerPrelude(activity, null, null);
		ExchangerPreludeConfig config = new ExchangerPreludeConfig();
		config.setIconNumber(3);
		prelude.setExchangerPreludeConfig(config);
		Recorder recorder = new Recorder();
		prelude.setExchangerListener(recorder);

		ViewGroup content = activity.findViewById(android.R.id.content);
		content.addView(prelude);
		waitFor("the icons", () -> visibleViews(prelude, ImageView.class).size() == 3);
		assertTrue("embedded, not a window of its own", windows(activity, PreludeView.class).isEmpty());

		visibleViews(prelude, ImageView.class).get(2).performClick();
		waitFor("the full screen", () -> recorder.has("onShow"));
		waitFor("the tap", () -> lastRequest("/tap") != null);
		// With three icons the third reports app_id 301. PreludeTest's first icon reports 201.
		assertEquals("301", lastRequest("/tap").params.get("app_id"));

		content.removeView(prelude);
		// Removing the view from its parent is the only step taken; the detach alone clears the
		// icons.
		waitFor("the icons to go", () -> visibleViews(prelude, ImageView.class).isEmpty());
	}
}
