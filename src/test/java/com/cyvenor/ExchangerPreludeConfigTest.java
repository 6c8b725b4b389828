/*
 * Checks how buildFromJSONString maps the JSON a page sends: orientation text becomes a
 * LinearLayout constant, a space-separated position becomes combined Gravity flags, and size and
 * number become icon size and count.
 */
package com.cyvenor;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangerPreludeConfigTest {

	@Test
	public void buildsTheConfigThatAPageSends() {
		ExchangerPreludeConfig config = ExchangerPreludeConfig.buildFromJSONString(
				"{\"orientation\":\"vertical\",\"position\":\"bottom left\",\"size\":80,\"number\":3}");
		assertEquals(LinearLayout.VERTICAL, config.getOrientation());
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, config.getPosition());
		assertEquals(80, config.getIconSize());
		assertEquals(3, config.getIconNumber());
	}

	@Test
	public void outOfRangeValuesKeepTheDefaults() {
		// 125 and 0 are outside the accepted ranges and "middle" names no position. So the
		// defaults remain: 50, 1 and top-right.
		ExchangerPreludeConfig config = ExchangerPreludeConfig.buildFromJSONString("{\"size\":125,\"number\":0,\"position\":\"middle\"}");
		assertEquals(50, config.getIconSize());
		assertEquals(1, config.getIconNumber());
		assertEquals(Gravity.TOP | Gravity.RIGHT, config.getPosition());
	}
}
