package com.cyvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import adnetwork.AdServer;

import org.junit.Test;

public class TargetingTest extends SdkTestSupport {

	@Test
	public void installedAppsAndTargetsShapeTheViewRequest() {
		installPackage("com.example.puzzle");
		installPackage("com.example.poker");
		startSession();

		AdServer.Request view = requests("/view").get(0);
		assertEquals("202", view.params.get("ad_ids"));
		assertEquals("201", view.params.get("ad_inst_ids"));
		assertEquals("c102", view.params.get("campaign_ids"));
		// t401 needs puzzle (installed); t402 also needs puzzle but is dropped by poker
		assertEquals("t401", view.params.get("t_campaign_ids"));
		String rnms = view.params.get("rnms");
		assertFalse("the matched names go out encrypted", rnms.isEmpty() || rnms.contains("com.example"));
	}
}
