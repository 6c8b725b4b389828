/*
 * Tracks one tap on a promoted app through a small state machine (tapped, then installed or
 * completed, then completed) and presents it as a queued notification for the server. Instances
 * come from the public constructor, from a view API object via fromViewJson, or from saved state
 * via fromStoredJson, which reads back the keys toJson writes. At each step getEndpoint and
 * getParams choose the endpoint and form fields from the current status, isBlockedBy checks the
 * pending list, and setResponse advances the status after a reply. A list of installed package
 * names kept in shared preferences under one static lock feeds the inHistory flag each action
 * takes at creation.
 */
package com.cyvenor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class AppAction implements PendingNotification {
	/**
	 * Status values are spaced by ten; setResponse only moves tapped to installed or completed,
	 * and installed to completed.
	 */
	protected static final int STATUS_TAPPED = 0;
	protected static final int STATUS_INSTALLED = 10;
	protected static final int STATUS_COMPLETED = 20;
	
	/**
	 * Form parameter names sent by getParams; fromViewJson also reads app_id, campaign_id and
	 * purpose from view JSON under these names.
	 */
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_CAMPAIGN_ID = "campaign_id";
	private static final String KEY_IMPRESSION_ID = "impression_id";
	private static final String KEY_VIEW_ID = "view_id";
	private static final String KEY_TAPPED_AT = "tapped_at";
	private static final String KEY_PURPOSE = "purpose";
	private static final String KEY_DATA = "data";
	private static final String KEY_RETRY = "retry";
	private static final String KEY_ALREADY_INSTALLED = "already_installed";
	
	/**
	 * Keys of the saved form shared by toJson and fromStoredJson, so both must keep the same
	 * names; icon_image_url is read only from view JSON and detect_install only from a server
	 * reply.
	 */
	private static final String JSON_APP_ID = "app_id";
	private static final String JSON_CAMPAIGN_ID = "campaign_id";
	private static final String JSON_PACKAGE_NAME = "package_name";
	private static final String JSON_DATA = "data";
	private static final String JSON_TAPPED_AT = "tapped_at";
	private static final String JSON_STATUS = "status";
	private static final String JSON_PURPOSE = "purpose";
	private static final String JSON_IMPRESSION_ID = "impression_id";
	private static final String JSON_VIEW_ID = "view_id";
	private static final String JSON_TEST_MODE = "test_mode";
	private static final String JSON_PRELUDE = "prelude";
	private static final String JSON_ICON_IMAGE_URL = "icon_image_url";
	private static final String JSON_RETRY_COUNT = "retry_count";
	private static final String JSON_DETECT_INSTALL = "detect_install";
	private static final String JSON_IS_IN_HISTORY = "is_in_history";
	
	private String appId;
	private String campaignId;
	private String packageName;
	private String data;
	private long tappedAt;
	private int status;
	private String impressionId;
	private int viewId;
	private boolean testMode;
	private int purpose;
	/**
	 * True for every action built by fromViewJson; such actions finish after the tap without an
	 * install step and never match in isSameAs.
	 */
	private boolean prelude = false;
	private String iconImageUrl;
	/**
	 * Set from outside and never written by toJson, so an action restored by fromStoredJson has no
	 * bitmap until setIcon is called.
	 */
	private Bitmap icon;
	/**
	 * Sent as the retry parameter only when above zero, and reset by setStatus on every real
	 * status change.
	 */
	private int retryCount = 0;
	/**
	 * Whether the package was already in the stored history when this action was built; reported
	 * as already_installed during the install step.
	 */
	private boolean inHistory;
	/**
	 * Static, so all instances share it and the history read-modify-write in addToHistory cannot
	 * interleave with other history reads.
	 */
	private static Object LOCK = new Object();
	
	/**
	 * Used only by the factory methods, which fill every field themselves.
	 */
	private AppAction() {
	}
	
	/**
	 * Creates an AppAction instance.
	 */
	protected AppAction(String appId, String campaignId, String packageName, String impressionId, int purpose, int viewId, String data, boolean isTestMode) {
		super();
		this.appId = appId;
		this.campaignId = campaignId;
		// A null package name is stored as empty; isInHistory is passed the raw argument but gives
		// false for both null and empty.
		this.packageName = packageName != null ? packageName : "";
		this.tappedAt = System.currentTimeMillis();
		this.status = STATUS_TAPPED;
		this.impressionId = impressionId;
		this.viewId = viewId;
		this.testMode = isTestMode;
		this.purpose = purpose;
		this.data = data;
		this.inHistory = isInHistory(packageName);
	}
	
	/** 
	 * Creates an AppAction instance from the JSONObject
	 * @param object the JSONObject containing JSON data for AppAction
	 * @param impressionId the impression ID
	 * @param viewId the view ID to use the Action
	 * @param isTestMode whether the test mode or not
	 */
	protected static AppAction fromViewJson(JSONObject object, String impressionId, int viewId, boolean isTestMode) {
		
		// Start time for the elapsed-time log written once parsing succeeds.
		long startTime = System.currentTimeMillis();
		AppAction action = new AppAction();
		
		try {
			
			// An object with no keys means this view type has no content, so null is returned
			// rather than an exception raised by the required reads below.
			if (object.length() == 0) {
				Logger.debug(Impression.class.toString(), "No content for this type of view");
				return null;
			}
			
			// app_id, purpose and icon_image_url are required, so any of them missing makes the
			// method return null, while campaign_id, package_name and data become empty strings
			// when absent or JSON null.
			action.appId = object.getString(KEY_APP_ID);

			if (object.has(KEY_CAMPAIGN_ID) && !object.isNull(KEY_CAMPAIGN_ID)) {
				action.campaignId = object.getString(KEY_CAMPAIGN_ID);
			} else {
				action.campaignId = "";
			}

			if (object.has(JSON_PACKAGE_NAME) && !object.isNull(JSON_PACKAGE_NAME)) {
				action.packageName = object.getString(JSON_PACKAGE_NAME);
			} else {
				action.packageName = "";
			}
			
			if (object.has(JSON_DATA) && !object.isNull(JSON_DATA)) {
				action.data = object.getString(JSON_DATA);
			} else {
				action.data = "";
			}
				
			action.purpose = object.getInt(KEY_PURPOSE);
			action.iconImageUrl = object.getString(JSON_ICON_IMAGE_URL);
		
		} catch (JSONException e) {
			Logger.debugException(AppAction.class.toString(), "Error with the response from view API", e);
			Logger.errorMessage("Error in view content");
			return null;
		}
		// Set only after all reads succeed, so a null return never leaves a half-built prelude
		// action.
		action.prelude = true;
		action.impressionId = impressionId;
		action.viewId = viewId;
		action.testMode = isTestMode;
		action.inHistory = isInHistory(action.packageName);
		
		Logger.debugElapsed(AppAction.class.toString(), "build app from JSON", startTime);
		return action;
	}
	
	/**
	 * Reset tappedAt field with current time
	 */
	protected void resetTappedAt() {
		// Also rewinds status to tapped but, unlike setStatus, keeps retryCount, so the tap is
		// resent with the new time.
		tappedAt = System.currentTimeMillis();
		status = STATUS_TAPPED;
	}
	
	/**
	 * @return the app ID
	 */
	protected String getAppId() {
		return appId;
	}
	
	/**
	 * @return the status
	 */
	protected int getStatus() {
		return status;
	}
	
	protected String getIconImageUrl() {
		return iconImageUrl;
	}
	
	protected Bitmap getIcon() {
		return icon;
	}
	
	protected void setIcon(Bitmap image) {
		icon = image;
	}
	
	protected void clearIcon() {
		icon = null;
	}

	/**
	 * Setting the current status again keeps the retry count; a real change starts over, e.g.
	 * tapped with retryCount 3 moved to installed leaves retryCount 0.
	 */
	private void setStatus(int newStatus) {
		if (status != newStatus) {
			retryCount = 0;
			status = newStatus;
		}
	}
	
	@Override
	public JSONObject toJson() {
		// iconImageUrl and the bitmap are not written, so they do not survive a round trip through
		// fromStoredJson.
		try {
			JSONObject object = new JSONObject();
			
			object.put(JSON_APP_ID, appId);
			object.put(JSON_CAMPAIGN_ID, campaignId);
			object.put(JSON_PACKAGE_NAME, packageName);
			object.put(JSON_DATA, data);
			object.put(JSON_TAPPED_AT, tappedAt);
			object.put(JSON_STATUS, status);
			object.put(JSON_IMPRESSION_ID, impressionId);
			object.put(JSON_VIEW_ID, viewId);
			object.put(JSON_PURPOSE, purpose);
			object.put(JSON_TEST_MODE, testMode);
			object.put(JSON_PRELUDE, prelude);
			object.put(JSON_RETRY_COUNT, retryCount);
			object.put(JSON_IS_IN_HISTORY, inHistory);
			
			return object;
		} catch (JSONException e) {
			Logger.debugException(getClass().toString(), "Failed to convert to JSON Object", e);
			return null;
		}
	}
	
	@Override
	public List<NameValuePair> getParams() {
		// Fields vary by status: tapped_at only for the tap step, already_installed only for the
		// install step, and retry only after a retry count above zero.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair(KEY_APP_ID, appId));
		nameValuePairs.add(new BasicNameValuePair(KEY_CAMPAIGN_ID, campaignId));
		nameValuePairs.add(new BasicNameValuePair(KEY_IMPRESSION_ID, impressionId));
		nameValuePairs.add(new BasicNameValuePair(KEY_DATA, data));
		nameValuePairs.add(new BasicNameValuePair(KEY_VIEW_ID, String.valueOf(viewId)));
		nameValuePairs.add(new BasicNameValuePair(KEY_PURPOSE, String.valueOf(purpose)));
		// Formatted in GMT with an English locale so the string does not depend on the device's
		// time zone or language.
		if (status == STATUS_TAPPED) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			final Date date = new Date(tappedAt);
			nameValuePairs.add(new BasicNameValuePair(KEY_TAPPED_AT, sdf.format(date)));
		}
		// Sent as 1 only when the package was already in the history when this action was built.
		if (status == STATUS_INSTALLED) {
			if (inHistory) {
				nameValuePairs.add(new BasicNameValuePair(KEY_ALREADY_INSTALLED, String.valueOf(1)));	
			}
		}
		// The test key is added only while Settings2.isEnabled() is false.
		if (testMode && !Settings2.isEnabled()) {
			nameValuePairs.add(new BasicNameValuePair(ApiClient.TEST_KEY, String.valueOf(1)));
		}
		if (retryCount > 0) {
			nameValuePairs.add(new BasicNameValuePair(KEY_RETRY, String.valueOf(retryCount)));
		}
		return nameValuePairs;
	}

	@Override
	public long getTimestamp() {
		return tappedAt;
	}
	
	@Override
	public String getEndpoint() {
		// Completed and any other status have no endpoint and give null.
		switch (status) {
		case STATUS_TAPPED:
			return Settings2.tapKey;
		case STATUS_INSTALLED:
			return Settings2.installKey;
		}
		return null;
	}

	@Override
	public boolean isBlockedBy(List<PendingNotification> appActions) {
		// For a tap the result is true when no Impression in the list has the same impression id;
		// for the install step it is whether the package is currently installed; any other status
		// gives false.
		switch (status) {
		case STATUS_TAPPED:
			// checks whether an Impression corresponding to this AppAction is in the list
			return !hasMatchingImpression(appActions);
		case STATUS_INSTALLED:
			// check if the package is already installed
			boolean isInstalled = Exchanger.getInstance().isPackageInstalled(packageName);
			if (!isInstalled) {
				Logger.debug(AppAction.class.toString(), "This app is not yet installed " + getName());
			}
			return isInstalled;
		}
		return false;
	}

	/**
	 * Only Impression entries are compared, by equality of impression id; other notification types
	 * are skipped.
	 */
	private boolean hasMatchingImpression(List<PendingNotification> appActions) {
		for (PendingNotification pendingNotification : appActions) {
			if (pendingNotification instanceof Impression) {
				// find the Impression corresponding to this AppAction
				if (impressionId.equals(((Impression) pendingNotification).getImpressionId())) {
					Logger.debug(AppAction.class.toString(), "Find the Impression corresponding to this instance " + impressionId);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void setResponse(JSONObject responseObj) {
		// Example: a non-prelude tap whose reply has detect_install false becomes completed, while
		// true, a missing key or a null reply makes it installed.
		switch (status) {
		case STATUS_TAPPED:
			if (prelude) {
				// prelude apps skip install tracking
				setStatus(STATUS_COMPLETED);
			}
			else if (responseObj != null && responseObj.has(JSON_DETECT_INSTALL)) {
				// If detect_install cannot be read as a boolean, the exception is logged and the
				// action still goes to installed.
				try {
					if (!responseObj.getBoolean(JSON_DETECT_INSTALL)) {
						setStatus(STATUS_COMPLETED);
						break;
					}
				} catch (JSONException e) {
					Logger.debugException(AppAction.class.toString(), "Failed to decode API response on success", e);
				}
				setStatus(STATUS_INSTALLED);
			} else {
				// no "detect_install" in the responseObj: track the install
				setStatus(STATUS_INSTALLED);
			}
			break;
		case STATUS_INSTALLED:
			// Once the install step is answered the package enters the history, so actions built
			// later for it get inHistory true.
			setStatus(STATUS_COMPLETED);
			// add installed package to the current history
			addToHistory(packageName);
			break;
		}
	}

	@Override
	public boolean isSameAs(PendingNotification pendingNotification) {
		// Matches another non-prelude action with the same app id, campaign id and test mode that
		// was tapped strictly earlier, so a.isSameAs(b) and b.isSameAs(a) are never both true, and
		// equal tap times match neither way.
		boolean result = false;
		if (pendingNotification instanceof AppAction) {
			result = appId.equals(((AppAction) pendingNotification).appId);
			result = result && campaignId.equals(((AppAction) pendingNotification).campaignId);
			result = result && testMode == ((AppAction) pendingNotification).testMode;
			result = result && tappedAt > ((AppAction) pendingNotification).tappedAt;
			result = result && !prelude && !((AppAction) pendingNotification).prelude;
		}
		return result;
	}


	/**
	 * Every key toJson writes is required, so any missing or mistyped one, or a null object, gives
	 * null.
	 */
	protected static AppAction fromStoredJson(JSONObject object) {
		if (object != null) {
			try {
				final AppAction app = new AppAction();
				app.appId = object.getString(JSON_APP_ID);
				app.campaignId = object.getString(JSON_CAMPAIGN_ID);
				app.packageName = object.getString(JSON_PACKAGE_NAME);
				app.data = object.getString(JSON_DATA);
				app.tappedAt = object.getLong(JSON_TAPPED_AT);
				app.status = object.getInt(JSON_STATUS);
				app.impressionId = object.getString(JSON_IMPRESSION_ID);
				app.viewId = object.getInt(JSON_VIEW_ID);
				app.purpose = object.getInt(JSON_PURPOSE);
				app.testMode = object.getBoolean(JSON_TEST_MODE);
				app.prelude = object.getBoolean(JSON_PRELUDE);
				app.retryCount = object.getInt(JSON_RETRY_COUNT);
				app.inHistory = object.getBoolean(JSON_IS_IN_HISTORY);
				return app;
			} catch (JSONException e) {
				Logger.debug(AppAction.class.toString(), "Not possible to instantiate an App from this JSONObject instance " + object.toString());
			}
		} else {
			Logger.error(AppAction.class.toString(), "JSONObject cannot be null to instantiate an App");
		}
		return null;
	}

	@Override
	public boolean hasFailed() {
		// Any status short of completed, tapped or installed, counts as failed.
		return status != STATUS_COMPLETED;
	}

	@Override
	public String getName() {
		return AppAction.class.toString() + " packageName=[" + packageName + "] appId=[" + appId + "] campaignId=[" + campaignId + "] impression_id=[" + impressionId + "] prelude=[" + prelude + "]" + (retryCount > 0 ? " retry count : " + retryCount : "");
	}

	@Override
	public boolean hasTimeLimit() {
		return true;
	}

	/**
	 * Loads, appends and writes back the whole list joined by the separator with a synchronous
	 * commit; duplicates are not filtered, so a package can be listed more than once.
	 */
	protected static void addToHistory(String packageName) {
		synchronized (LOCK) {
			List<String> list = loadHistory();
			list.add(packageName);
			final SharedPreferences.Editor editor = Exchanger.getInstance().getSharedPreferences().edit();
			editor.putString(Settings2.historyListKey, TextUtils.join(Settings2.listSeparator, list.toArray()));
			editor.commit();
		}
	}

	protected static boolean isInHistory(String packageName) {
		// Null or empty names skip the preferences read and give false.
		if (packageName != null && packageName.length() > 0) {
			synchronized (LOCK) {
				return loadHistory().contains(packageName);
			}
		}
		return false;
	}

	/**
	 * Returns a new mutable list so addToHistory can append to it; with no stored history the
	 * empty string splits to an empty list.
	 */
	protected static ArrayList<String> loadHistory() {
		synchronized (LOCK) {
			final String history = Exchanger.getInstance().getSharedPreferences().getString(Settings2.historyListKey, "");
			return new ArrayList<String>(Arrays.asList(TextUtils.split(history, Settings2.listSeparator)));
		}
	}
}
