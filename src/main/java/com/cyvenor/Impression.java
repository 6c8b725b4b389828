/*
 * Holds one ad impression, parsed from the view API JSON by buildFromJson or restored by
 * restoreFromJson from the JSON that toJson writes. As a PendingNotification, it reports itself to
 * Settings2.impressionKey with getParams, and setResponse marks it notified. A prelude impression
 * owns a list of AppAction objects. A non-prelude impression can point to a parent prelude, and
 * copy and dispatchApps act on that parent. isExpired measures the age from creationTime against
 * timeoutMillis.
 */
package com.cyvenor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Impression implements PendingNotification {

	private static final String HTML_KEY = "html";
	private static final String IMPRESSION_KEY = "impression";
	private static final String CLOSE_BUTTON_URL_KEY = "close_button_url";
	private static final String BACK_BUTTON_URL_KEY = "back_button_url";
	private static final String FINISH_BUTTON_URL_KEY = "finish_button_url";
	private static final String BACK_LANDSCAPE_BUTTON_URL_KEY = "back_landscape_button_url";
	private static final String FINISH_LANDSCAPE_BUTTON_URL_KEY = "finish_landscape_button_url";
	private static final String WIDTH_KEY = "width";
	private static final String IMPRESSION_ID_KEY = "impression_id";
	private static final String VIEW_ID_KEY = "view_id";
	private static final String CREATION_TIME_KEY = "creation_time";
	private static final String NOTIFIED_KEY = "notified";
	private static final String TEST_MODE_KEY = "test_mode";
	private static final String EVENT_ID_KEY = "event_id";
	private static final String PRELUDE_KEY = "prelude";
	private static final String APPS_KEY = "apps";
	private static final String NUM_KEY = "num";
	private static final String RETRY_KEY = "retry";

	//params
	private static final String IMPRESSION_ID_PARAM = "impression_id";
	private static final String DATA_KEY = "data";
	private static final String VIEW_ID_PARAM = "view_id";
	private static final String NUM_PARAM = "num";
	private static final String RETRY_PARAM = "retry";

	protected static final String VERTICAL_ORIENTATION = "vertical";
	protected static final String HORIZONTAL_ORIENTATION = "horizontal";
	protected static final int STATE_SHOWN = 1;
	protected static final int STATE_HIDDEN = 2;

	private String htmlContent = null;
	private String impressionId = null;
	private JSONObject impression = null;
	/**
	 * Keyed by the ExchangerView.IMG_ button codes set in buildFromJson.
	 */
	private HashMap<Integer, String> buttonUrls = new HashMap<Integer, String>();
	/**
	 * Maps each key of the JSON "width" object to its integer value.
	 */
	private Map<String, Integer> widths = new HashMap<String, Integer>();
	private int viewId;
	private long creationTime;
	/**
	 * toJson does not persist this value, so a restored impression keeps 0. Such an impression
	 * counts as expired as soon as a millisecond has passed since creationTime.
	 */
	private long timeoutMillis;
	/**
	 * This is the only delivery state: hasFailed and isBlockedBy both return its negation, and
	 * setResponse sets it.
	 */
	private boolean notified;
	private boolean testMode;
	private boolean prelude = false;

	/**
	 * The prelude built from the nested "prelude" object.
	 */
	private Impression parent;
	private List<AppAction> apps = new ArrayList<AppAction>();
	private int num;
	private boolean consumed = false;
	/**
	 * Written by toJson and sent as "retry" only when above zero.
	 */
	private int retryCount = 0;

	private Impression() {}


	protected String getHtml() {
		return this.htmlContent;
	}

	protected void setHtml(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	protected String getImpressionId() {
		return this.impressionId;
	}

	protected void setImpressionId(String impressionId) {
		this.impressionId = impressionId;
	}

	protected JSONObject getImpression() {
		return this.impression;
	}

	protected void setImpression(JSONObject impression) {
		this.impression = impression;
	}

	protected String getButtonUrl(int actionCode) {
		return this.buttonUrls.get(actionCode);
	}

	protected void setButtonUrl(int actionCode, String url) {
		this.buttonUrls.put(actionCode, url);
	}

	protected Map<String, Integer> getWidths() {
		return this.widths;
	}

	protected void setWidths(Map<String, Integer> widths) {
		this.widths = widths;
	}

	protected boolean hasButtonUrl(int actionCode) {
		return getButtonUrl(actionCode) != null;
	}

	protected void setViewId(int viewId) {
		this.viewId = viewId;
	}

	protected int getViewId() {
		return this.viewId;
	}

	protected void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	protected void setNotified(boolean notified) {
		this.notified = notified;
	}

	protected boolean isNotified() {
		return this.notified;
	}

	protected void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	protected boolean isTestMode() {
		return this.testMode;
	}

	protected void setNum(int num) {
		this.num = num;
	}

	protected int getNum() {
		return this.num;
	}

	protected void setPrelude(boolean prelude) {
		this.prelude = prelude;
	}

	protected Impression getParent() {
		return this.parent;
	}

	protected void setParent(Impression parent) {
		this.parent = parent;
	}

	protected void setRetry(int count) {
		this.retryCount = count;
	}

	/**
	 * A new, not yet notified impression of the same prelude (a non-prelude impression copies its
	 * parent prelude, as dispatchApps and getFirstAppUrl work on it), sharing its apps.
	 */
	protected Impression copy() {
		Impression source = (!prelude && parent != null) ? parent : this;
		Impression copy = new Impression();
		copy.impressionId = source.impressionId;
		copy.impression = source.impression;
		copy.viewId = source.viewId;
		copy.testMode = source.testMode;
		copy.prelude = source.prelude;
		copy.num = source.num;
		copy.creationTime = source.creationTime;
		copy.timeoutMillis = source.timeoutMillis;
		// The copy gets a fresh list holding the same AppAction objects. html, button URLs,
		// widths, parent, notified, consumed and retryCount keep their defaults.
		copy.apps.addAll(source.getApps());
		return copy;
	}

	/**
	 * This is the inverse of toJson: all nine keys must be present and well typed, or a
	 * JSONException makes it return null. HTML, button URLs, widths, the parent and apps are not
	 * part of the stored form.
	 */
	protected static Impression restoreFromJson(JSONObject json) {
		if (json == null) {
			Logger.error(
					AppAction.class.toString(),
					"JSONObject cannot be null to instantiate an Impression");
			return null;
		}
		Impression impression = new Impression();
		try {
			impression.setImpression(json.getJSONObject(Impression.IMPRESSION_KEY));
			impression.setImpressionId(json.getString(IMPRESSION_ID_KEY));
			impression.setViewId(json.getInt(VIEW_ID_KEY));
			impression.setCreationTime(json.getLong(CREATION_TIME_KEY));
			impression.setNotified(json.getBoolean(NOTIFIED_KEY));
			impression.setNum(json.getInt(NUM_KEY));
			impression.setTestMode(json.getBoolean(TEST_MODE_KEY));
			impression.setPrelude(json.getBoolean(PRELUDE_KEY));
			impression.setRetry(json.getInt(RETRY_KEY));
			return impression;

		} catch (JSONException e) {
			Logger.debug(Impression.class.toString(),
					                "Not possible to instantiate an Impression from this JSONObject instance"
			);
			return null;
		}
	}

	protected static Impression buildFromJson(JSONObject jsonObject,
											  int viewId, boolean testMode,
											  long timeoutMillis) {

		long startTime = System.currentTimeMillis();

		Impression impression = new Impression();
		impression.setCreationTime(System.currentTimeMillis());
		impression.timeoutMillis = timeoutMillis;
		JSONObject jsonImpression = null;
		try {
			// An empty object means there is no content for this view type, and it yields null.
			if (jsonObject.length() == 0) {
				Logger.debug(Impression.class.toString(),
						"No content for this type of view");
				return null;
			}
			// A missing "html" key is accepted, but a present, empty one rejects the whole
			// impression.
			if (jsonObject.has(Impression.HTML_KEY)) {
				String htmlContent = jsonObject
						.getString(Impression.HTML_KEY);
				if ((htmlContent == null) || htmlContent.length() == 0) {
					Logger.debug(Impression.class.toString(),
							"No html for this impression "
									+ jsonObject.getString(IMPRESSION_ID_KEY));
					return null;
				}
				impression.setHtml(htmlContent);
			}
			// The ID is set before the apps loop because each AppAction is built with
			// getImpressionId(). A missing "impression_id" throws and yields null.
			impression
					.setImpressionId(jsonObject.getString(IMPRESSION_ID_KEY));
			if (jsonObject.has(Impression.IMPRESSION_KEY)) {
				jsonImpression = jsonObject
						.getJSONObject(Impression.IMPRESSION_KEY);
				impression.setImpression(jsonImpression);
			}
			if (jsonObject.has(CLOSE_BUTTON_URL_KEY)) {
				String url = jsonObject.getString(CLOSE_BUTTON_URL_KEY);
				impression.setButtonUrl(ExchangerView.IMG_CLOSE, url);
			}
			if (jsonObject.has(BACK_BUTTON_URL_KEY)) {
				String url = jsonObject.getString(BACK_BUTTON_URL_KEY);
				impression.setButtonUrl(ExchangerView.IMG_PORTRAIT_PRELUDE, url);
			}
			if (jsonObject.has(FINISH_BUTTON_URL_KEY)) {
				String url = jsonObject.getString(FINISH_BUTTON_URL_KEY);
				impression.setButtonUrl(ExchangerView.IMG_PORTRAIT_AD, url);
			}
			if (jsonObject.has(BACK_LANDSCAPE_BUTTON_URL_KEY)) {
				String url = jsonObject
						.getString(BACK_LANDSCAPE_BUTTON_URL_KEY);
				impression
						.setButtonUrl(ExchangerView.IMG_LANDSCAPE_PRELUDE, url);
			}
			if (jsonObject.has(FINISH_LANDSCAPE_BUTTON_URL_KEY)) {
				String url = jsonObject
						.getString(FINISH_LANDSCAPE_BUTTON_URL_KEY);
				impression.setButtonUrl(ExchangerView.IMG_LANDSCAPE_AD,
						url);
			}
			if (jsonObject.has(WIDTH_KEY)) {
				JSONObject jsonObjectForWidths = jsonObject
						.getJSONObject(WIDTH_KEY);
				Iterator<String> keys = jsonObjectForWidths.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					impression.getWidths().put(
							key,
							jsonObject.getJSONObject(WIDTH_KEY).getInt(
									key));
				}
			}

			if (jsonObject.has(PRELUDE_KEY)){

				// A failed build of the nested prelude yields null, so the parent may stay null.
				Impression prelude = Impression.buildFromJson(jsonObject.getJSONObject(PRELUDE_KEY),
						ExchangerViewManager.TYPE_PRELUDE, testMode, timeoutMillis);
				impression.setParent(prelude);
			}

			if (jsonObject.has(APPS_KEY)) {
				// Any "apps" key, even an empty array, marks this impression as a prelude, which
				// adds "num" to getParams.
				impression.setPrelude(true);
				JSONArray array = jsonObject.getJSONArray(APPS_KEY);
				for (int i = 0; i < array.length(); i++){
					AppAction app = AppAction.fromViewJson(array.getJSONObject(i), impression.getImpressionId(),
							viewId, testMode);
					// An app entry that fails to build is logged and skipped, so the list can be
					// shorter than the array.
					if (app != null)
						impression.getApps().add(app);
					else
						Logger.error(Impression.class.toString(),
								"Error when loading an App for the prelude");
				}
			}

			// These are set only after every parse step succeeds; any JSONException above returns
			// null before reaching them.
			impression.setViewId(viewId);
			impression.setTestMode(testMode);

		} catch (JSONException e) {
			Logger.debug(Impression.class.toString(),
					"Error with the response from view API", e);
			Logger.error(		"Error in view content"	);
			return null;
		}
		Logger.debugElapsed(Impression.class.toString(),
				"build impression from JSON",
				startTime);
		return impression;
	}

	@Override
	public List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(IMPRESSION_ID_PARAM,
				getImpressionId()));
		params.add(new BasicNameValuePair(DATA_KEY, getImpression()
				.toString()));
		params.add(new BasicNameValuePair(VIEW_ID_PARAM,
				String.valueOf(getViewId())));
		if (prelude)
			params.add(new BasicNameValuePair(NUM_PARAM, String.valueOf(getNum())));
		// The test flag is added only in test mode while Settings2.isEnabled() is false.
		if (testMode && !Settings2.isEnabled()){
			params.add(new BasicNameValuePair(ApiClient.TEST_KEY,
					String.valueOf(1)));
		}
		if (retryCount > 0){
			params.add(new BasicNameValuePair(RETRY_PARAM, String.valueOf(retryCount)));
		}
		return params;
	}

	@Override
	public String getName() {
		// Example: impressionId "abc" with retryCount 2 gives the class name followed by "
		// impression_id=[abc] retry count : 2".
		return Impression.class.toString() + " impression_id=[" + impressionId + "]"
				+ (retryCount > 0 ? (" retry count : " + retryCount) : "");
	}

	@Override
	public long getTimestamp() {
		return this.creationTime;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put(Impression.IMPRESSION_KEY, this.impression);
			json.put(IMPRESSION_ID_KEY, this.impressionId);
			json.put(VIEW_ID_KEY, this.viewId);
			json.put(CREATION_TIME_KEY, this.creationTime);
			json.put(NOTIFIED_KEY, this.notified);
			json.put(NUM_KEY, this.num);
			json.put(TEST_MODE_KEY, this.testMode);
			json.put(PRELUDE_KEY, this.prelude);
			json.put(RETRY_KEY, this.retryCount);
		} catch (JSONException e) {
			Logger.debug(getClass().toString(), "Failed to convert to JSON Object",
					e);
			return null;
		}
		return json;
	}

	@Override
	public String getEndpoint() {
		return Settings2.impressionKey;
	}

	@Override
	public boolean hasFailed() {
		return !notified;
	}

	@Override
	public boolean isBlockedBy(List<PendingNotification> others) {
		// The other notifications are ignored: the impression blocks exactly until it has been
		// notified.
		return !notified;
	}

	@Override
	public void setResponse(JSONObject response) {
		// The response content is not read; any response counts as delivered.
		this.notified = true;
	}

	@Override
	public boolean hasTimeLimit() {
		return false;
	}

	@Override
	public boolean isSameAs(PendingNotification other) {
		// does not apply
		return false;
	}


	protected void addEventId(int eventId){
		if (impression != null){
			try {
				// Only the first event ID is kept; later calls leave the stored value and only
				// log. With a null impression object, nothing happens.
				if (!impression.has(EVENT_ID_KEY))
					impression.put(EVENT_ID_KEY, eventId);
				else
					Logger.debug(Impression.class.toString(), "Impression object has already an event_id key");
			} catch (JSONException e) {
				Logger.debug(Impression.class.toString(), "Error when adding event_id to impression object", e);
			}
		}
	}

	/**
	 * Returns the live list itself, not a copy, so additions such as those in buildFromJson go
	 * straight into this impression.
	 */
	protected List<AppAction> getApps(){
		synchronized (apps) {
			return apps;
		}
	}

	protected void dispatchApps(){
		// A non-prelude impression with a parent delegates to the parent, so the prelude's apps
		// are the ones released.
		if (!prelude && parent != null){
			parent.dispatchApps();
		}
		else {
			synchronized (apps) {
				if (!apps.isEmpty()) {

					// Icons are cleared before the list is emptied, while the lock on the list is
					// held. Because copies share these AppAction objects, their icons are cleared
					// too.
					for (AppAction app : apps)
						app.clearIcon();

					apps.clear();
				}
			}
		}
	}

	/**
	 * Looks only at the parent's apps, never at this impression's own list. It returns the
	 * getAppId() value of the first app that has a non-null icon, or null when there is no parent,
	 * no apps or no icon.
	 */
	protected String getFirstAppUrl(){
		if (parent != null && !parent.getApps().isEmpty()){

			for (AppAction app : parent.getApps()){

				if (app.getIcon() != null)
					return app.getAppId();
			}
		}

		return null;
	}

	protected boolean isConsumed() {
		return consumed;
	}

	protected void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	protected boolean isExpired() {
		// The comparison is strict. Example: creationTime 1000 and timeoutMillis 5000 give a
		// result that is still false at 6000 and true from 6001.
		return (System.currentTimeMillis() - creationTime) > timeoutMillis;
	}
}
