/*
 * Holds the SDK's remote configuration. A lazily built singleton downloads a bootstrap JSON
 * document for the current environment and keeps its URLs, setting overrides, checklists, latest
 * SDK version and expiry time. Every instance-backed static accessor goes through the synchronized
 * getInstance, which rebuilds the singleton when it is missing or expired, so a failed or stale
 * fetch is retried on the next access. Setting lookups fall back to built-in string defaults and
 * are parsed to long, int or boolean. Environment, platform and URL-content values come by
 * reflection from optional classes.
 */
package com.cyvenor;

import android.content.SharedPreferences;
import android.text.format.Time;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Settings2 {
	/**
	 * Compared part by part with the server's latest_version in hasNewerVersion.
	 */
	protected static final String sdkVersion = "1.1.1";

	protected static final int envProduction = 0;
	protected static final int envStaging = 1;
	protected static final int envDevelopment = 2;

	/**
	 * Cached environment; getEnv overwrites it when the optional Config class reports a different
	 * value.
	 */
	private static int env = envProduction;

	/**
	 * Plain flag, only stored and returned by setEnabled and isEnabled; nothing in this class
	 * consults it.
	 */
	private static boolean enabled = true;

	protected static final String logTag = "ExchangerJS";

	protected static final String prefsName = "EXCHANGER_SDK";

	protected static final String notifsListKey = "notifs_list";
	protected static final String historyListKey = "history_list";
	protected static final String listSeparator = ";";
	protected static final String checkedVersionTimeKey = "checked_version_time";
	protected static final String userIdKey = "user_id";
	protected static final String sdkVersionLabel = "ExchangerSDK ver";

	protected static final int limitOne = 1;
	protected static final int limitFour = 4;
	protected static final int limitFive = 5;
	protected static final int limitSeven = 7;
	protected static final int limitSevenAlt = 7;
	protected static final int limitEight = 8;
	protected static final int limitFifty = 50;
	protected static final int limitOneTwentyFour = 124;
	protected static final int limitFourAlt = 4;

	/**
	 * Milliseconds added to the current time by extendExpireTime when the server's expiry is
	 * already past or unparsable.
	 */
	private static final int defaultTimeout = 60000;

	protected static final String platformAndroid = "Android";
	private static final String defaultPlatform = "Native";

	/**
	 * Keyed by the env constants above; the constructor looks up the entry for getEnv(), so an env
	 * value outside these three keys yields a null URL.
	 */
	protected static final Map<Integer, String> bootstrapUrls = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(envProduction, "https://api.adnetwork.example/bootstrap");
			put(envStaging, "https://api-stg.adnetwork.example/bootstrap");
			put(envDevelopment, "http://api-dev.adnetwork.example/bootstrap");
		}
	};

	private static final String expireKey = "expire";
	private static final String primaryUidKey = "primary_uid";
	private static final String urlsKey = "urls";
	private static final String settingsKey = "settings";
	private static final String checklistKey = "checklist";
	private static final String latestVersionKey = "latest_version";
	private static final String processesKey = "processes";
	private static final String executablesKey = "executables";
	private static final String filesKey = "files";
	private static final String packageNamesKey = "package_names";
	private static final String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";

	protected static final String featuresKey = "features";

	protected static final String impressionKey = "impression";
	protected static final String tapKey = "tap";
	protected static final String installKey = "install";
	protected static final String viewKey = "view";
	private static final String googleAidKey = "google_aid";

	protected static final String connectionTimeOutKey = "connection_time_out";
	protected static final String socketTimeOutKey = "socket_time_out";
	protected static final String featuresMaxRetryKey = "features_max_retry";
	protected static final String versionCheckIntervalKey = "version_check_interval";
	protected static final String checkLoopIntervalKey = "check_loop_interval";
	protected static final String installCheckPeriodKey = "install_check_period";
	protected static final String timingAnimPetitBannerKey = "timing_anim_petit_banner";
	protected static final String timingRefreshPetitBannerKey = "timing_refresh_petit_banner";
	protected static final String animationTimeOutKey = "animation_time_out";
	protected static final String fullscreenRadiusKey = "fullscreen_radius";
	protected static final String fullscreenPercentKey = "fullscreen_percent";
	protected static final String fullscreenPortraitPercentKey = "fullscreen_portrait_percent";
	protected static final String fullscreenLandscapePercentKey = "fullscreen_landscape_percent";
	protected static final String fullscreenOutsideAlphaKey = "fullscreen_outside_alpha";
	protected static final String fullscreenMarginKey = "fullscreen_margin";
	protected static final String closeButtonRefDensityKey = "close_button_ref_density";
	protected static final String preludeIconMarginKey = "prelude_icon_margin";
	protected static final String preludeRefreshTimingKey = "prelude_refresh_timing";
	protected static final String fullscreenRefreshTimingKey = "fullscreen_refresh_timing";
	protected static final String sendRnmsKey = "send_rnms";

	/**
	 * Values are strings so that server overrides, which arrive as JSON strings, can replace them
	 * directly; getSetting reads this map first and then prefers an override.
	 */
	protected static final Map<String, String> defaultSettings = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(connectionTimeOutKey, "60000");
			put(socketTimeOutKey, "60000");
			put(featuresMaxRetryKey, "3");
			put(versionCheckIntervalKey, "1000000");
			put(checkLoopIntervalKey, "60000");
			put(installCheckPeriodKey, "604800000");
			put(timingAnimPetitBannerKey, "250");
			put(timingRefreshPetitBannerKey, "30000");
			put(animationTimeOutKey, "3000");
			put(fullscreenRadiusKey, "10");
			put(fullscreenPercentKey, "85");
			put(fullscreenPortraitPercentKey, "90");
			put(fullscreenLandscapePercentKey, "120");
			put(fullscreenOutsideAlphaKey, "100");
			put(fullscreenMarginKey, "5");
			put(closeButtonRefDensityKey, "240");
			put(preludeIconMarginKey, "5");
			put(preludeRefreshTimingKey, "30000");
			put(fullscreenRefreshTimingKey, "180000");
			put(sendRnmsKey, "true");
		}
	};

	/**
	 * Timeouts passed only to the bootstrap call in the constructor, independent of the connection
	 * and socket timeout settings above.
	 */
	private static final int connectionTimeoutMs = 60000;
	private static final int socketTimeoutMs = 60000;

	/**
	 * Replaced wholesale on reload, so each fetch starts with fresh empty lists and maps.
	 */
	private static Settings2 instance;

	/**
	 * A null value means "expired": isExpired returns true for it, which makes the next
	 * getInstance refetch.
	 */
	private Time expireTime = null;
	private List<String> checklistProcesses = new ArrayList<String>();
	private List<String> checklistExecutables = new ArrayList<String>();
	private List<String> checklistFiles = new ArrayList<String>();
	private List<String> checklistPackageNames = new ArrayList<String>();
	private Map<String, String> urls = new HashMap<String, String>();
	private Map<String, String> settingsOverrides = new HashMap<String, String>();
	private String latestVersion = null;

	/**
	 * Set only when the response carries primary_uid; stays false otherwise.
	 */
	private boolean primaryUidIsGoogleAid;

	/**
	 * Cleared permanently after the first failed reflective call, so a missing Config class costs
	 * one lookup only.
	 */
	private static boolean envLookupEnabled = true;

	private static final String configClassName = "com.cyvenor.Config";
	private static final String envMethodName = "getEnv";

	private static boolean urlContentLookupEnabled = true;

	private static final String urlContentMethodName = "getUrlContent";

	private static boolean platformLookupEnabled = true;
	private static String platform = defaultPlatform;

	private static final String unityWrapperClassName = "com.cyvenor.UnityWrapper";
	private static final String airWrapperClassName = "com.cyvenor.air.ExchangerAIRWrapper";

	private static final String platformMethodName = "getPlatform";

	/**
	 * Failures are caught rather than thrown, so getInstance always gets an object; on a network
	 * or JSON error expireTime is nulled and the object keeps whatever was parsed so far, with
	 * defaults covering the rest.
	 */
	private Settings2() {
		try {
			Logger.log("[Settings] initialize");

			String url = bootstrapUrls.get(getEnv());

			Logger.log("[Settings] fetch");
			JSONObject response = ApiClient.getInstance().callApiWithTimeouts(url, null, false, connectionTimeoutMs,
					socketTimeoutMs);
			Logger.log("[Settings] decode");
			parseResponse(response);
		} catch (ServerException e) {
			Logger.log("[Settings] failed to fetch");
			expireTime = null;

			Logger.log(getClass().toString(), "Exception when contacting settings list API : ", e);
		} catch (JSONException e) {
			Logger.log("[Settings] failed to decode");
			expireTime = null;

			Logger.log(getClass().toString(), "Exception when decoding settings list : ", e);
			Logger.error("Error in content for initialization");
		}
	}

	/**
	 * Synchronized so concurrent callers cannot trigger two fetches at once; a reload builds a new
	 * object instead of refreshing the old one, which discards previously parsed lists.
	 */
	private synchronized static Settings2 getInstance() {
		if (instance == null) {
			Logger.log("[Settings] load settings");
			instance = new Settings2();
		} else if (instance.isExpired()) {
			Logger.log("[Settings] reload expired settings");
			instance = new Settings2();
		}
		return instance;
	}

	/**
	 * Compares against the current UTC time; a null expiry counts as expired so failed loads are
	 * retried.
	 */
	private boolean isExpired() {
		if (expireTime == null) {
			Logger.log(Settings2.class.toString(), "Settings expire time is null");
			return true;
		}
		Time now = new Time("UTC");
		now.setToNow();
		if (now.after(expireTime)) {
			Logger.log("[Settings] settings expired " + now);
			Logger.log(Settings2.class.toString(), "Settings has expired ? validy :" + expireTime + " and now :" + now);
			return true;
		}
		return false;
	}

	/**
	 * getInstance always returns an object, so calling this forces a load or reload if one is due.
	 */
	protected static boolean isAvailable() {
		return getInstance() != null;
	}

	/**
	 * Fetches first if needed, then clears the expiry so the following accessor call triggers a
	 * fresh download.
	 */
	protected static void invalidate() {
		Settings2 instance = getInstance();
		if (instance != null) {
			instance.expireTime = null;
		}
	}

	protected static void setEnabled(boolean isEnabled) {
		Settings2.enabled = isEnabled;
	}

	protected static boolean isEnabled() {
		return Settings2.enabled;
	}

	/**
	 * Returns the instance's own list, not a copy, so callers see and share its contents.
	 */
	protected static List<String> getChecklistProcesses() {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.checklistProcesses;
		} else {
			return null;
		}
	}

	protected static List<String> getChecklistExecutables() {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.checklistExecutables;
		} else {
			return null;
		}
	}

	protected static List<String> getChecklistFiles() {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.checklistFiles;
		} else {
			return null;
		}
	}

	protected static List<String> getChecklistPackageNames() {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.checklistPackageNames;
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a key the server did not send in its urls object.
	 */
	protected static String getUrl(String key) {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.urls.get(key);
		} else {
			return null;
		}
	}

	// Server-provided values take precedence over the built-in defaults
	private static String getSetting(String key) {
		String setting = Settings2.defaultSettings.get(key);
		Settings2 instance = getInstance();
		if (instance != null && instance.settingsOverrides.get(key) != null) {
			setting = instance.settingsOverrides.get(key);
		}
		return setting;
	}

	/**
	 * A missing key gives null, which Long.parseLong rejects with NumberFormatException, so both
	 * unknown keys and malformed values come back as 0.
	 */
	protected static long getLongSetting(String key) {
		long longSetting;
		try {
			longSetting = Long.parseLong(getSetting(key));
		} catch (NumberFormatException e1) {
			longSetting = 0;
		}

		return longSetting;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" ignoring case; null or any other text gives
	 * false.
	 */
	protected static boolean getBooleanSetting(String key) {
		return Boolean.parseBoolean(getSetting(key));
	}

	/**
	 * Same fallback as getLongSetting: null or non-numeric text becomes 0.
	 */
	protected static int getIntSetting(String key) {
		int intSetting;
		try {
			intSetting = Integer.parseInt(getSetting(key));
		} catch (NumberFormatException e1) {
			intSetting = 0;
		}

		return intSetting;
	}

	protected static boolean usesGoogleAidAsPrimary() {
		Settings2 instance = getInstance();
		if (instance != null) {
			return instance.usesGoogleAid();
		} else {
			return false;
		}
	}

	protected boolean usesGoogleAid() {
		return primaryUidIsGoogleAid;
	}

	/**
	 * expire is read with getString, so a response without it throws JSONException and leaves the
	 * constructor's catch to null the expiry; every other section is optional.
	 */
	private void parseResponse(JSONObject response) throws JSONException {
		long startTime = System.currentTimeMillis();
		parseExpireTime(response.getString(expireKey));
		// An expiry already in the past, or one that failed to parse, would force a refetch on
		// every access, so it is pushed forward by defaultTimeout instead.
		if (isExpired()) {
			Logger.log("Extension of expire time");
			extendExpireTime();
		}
		parseStringMap(response, urlsKey, urls);
		parseStringMap(response, settingsKey, settingsOverrides);
		if (response.has(checklistKey)) {
			JSONObject checklist = response.getJSONObject(checklistKey);
			parseStringList(checklist, processesKey, checklistProcesses);
			parseStringList(checklist, executablesKey, checklistExecutables);
			parseStringList(checklist, filesKey, checklistFiles);
			parseStringList(checklist, packageNamesKey, checklistPackageNames);
		}
		if (response.has(latestVersionKey)) {
			latestVersion = response.getString(latestVersionKey);
		}
		if (response.has(primaryUidKey)) {
			// Only the exact string "google_aid" switches to the Google advertising id; any other
			// value sets false.
			primaryUidIsGoogleAid = response.getString(primaryUidKey).equals(googleAidKey);
		}
		Logger.logElapsed(Settings2.class.toString(), "decode bootstrap response", startTime);
	}

	/**
	 * The text is parsed in the device's default time zone, and its calendar fields are then
	 * copied into a UTC Time, so the server's wall-clock text is treated as UTC. Month stays
	 * zero-based in both Calendar and Time, so no adjustment is needed.
	 */
	private void parseExpireTime(String received) {
		SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(received));
			expireTime = new Time("UTC");
			expireTime.set(calendar.get(Calendar.SECOND), calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
			Logger.log(Settings2.class.toString(), "Expire time : " + expireTime.format2445() + " / received expire date : " + received);
		} catch (ParseException e) {
			Logger.log(Settings2.class.toString(), "Error when getting expire date", e);
			expireTime = null;
		}
	}

	/**
	 * Example: at now = T ms, the new expiry is T + 60000, giving one minute before the next
	 * reload.
	 */
	private void extendExpireTime() {
		expireTime = new Time("UTC");
		expireTime.set(System.currentTimeMillis() + defaultTimeout);
		Logger.log(Settings2.class.toString(), "Expire time is extended to " + expireTime);
	}

	/**
	 * Each value is read with getString, so non-string JSON values are stored as their string
	 * form; an existing map entry with the same key is replaced.
	 */
	private void parseStringMap(JSONObject response, String key, Map<String, String> map) throws JSONException {
		if (!response.has(key)) {
			return;
		}
		JSONObject content = response.getJSONObject(key);
		@SuppressWarnings("unchecked")
		Iterator<String> keys = content.keys();
		while (keys.hasNext()) {
			String currentKey = keys.next();
			map.put(currentKey, content.getString(currentKey));
			Logger.log(getClass().toString(), currentKey + " -> " + map.get(currentKey));
		}
	}

	/**
	 * Appends to the given list in array order; a missing key leaves the list untouched.
	 */
	private void parseStringList(JSONObject response, String key, List<String> list) throws JSONException {
		if (!response.has(key)) {
			return;
		}
		JSONArray content = response.getJSONArray(key);
		for (int i = 0; i < content.length(); i++) {
			list.add(content.getString(i));
			Logger.log(getClass().toString(), i + " -> " + list.get(i));
		}
	}

	// The environment can be overridden by an optional Config class; a change invalidates the cached settings
	protected static int getEnv() {
		if (envLookupEnabled) {
			try {
				Class<?> targetClass = Class.forName(configClassName);
				Method targetMethod = targetClass.getMethod(envMethodName);
				Integer result = (Integer) targetMethod.invoke(null);
				if (env != result) {
					env = result;

					if (instance != null) {
						instance.expireTime = null;
					}
				}
			} catch (Exception e) {
				envLookupEnabled = false;
			}
		}
		return env;
	}

	// Asks the Unity or AIR wrapper for the platform name, once; falls back to the native platform
	protected static String getPlatform() {
		if (platformLookupEnabled) {
			try {
				Class<?> targetClass = Class.forName(unityWrapperClassName);
				Method targetMethod = targetClass.getMethod(platformMethodName);
				platform = (String) targetMethod.invoke(null);
			} catch (Exception e) {
				try {
					Class<?> targetClass = Class.forName(airWrapperClassName);
					Method targetMethod = targetClass.getMethod(platformMethodName);
					platform = (String) targetMethod.invoke(null);
				} catch (Exception ee) {
				}
			}
			if (platform == null || platform.length() == 0) {
				platform = defaultPlatform;
			}
			platformLookupEnabled = false;
		}
		return platform;
	}

	/**
	 * A null or empty result returns null but keeps the lookup enabled for later calls; only an
	 * exception disables it permanently.
	 */
	protected static String getUrlContent() {
		if (urlContentLookupEnabled) {
			try {
				Class<?> targetClass = Class.forName(configClassName);
				Method targetMethod = targetClass.getMethod(urlContentMethodName);
				String result = (String) targetMethod.invoke(null);
				if (result != null && result.length() > 0) {
					return result;
				}
			} catch (Exception e) {
				urlContentLookupEnabled = false;
			}
		}
		return null;
	}

	/**
	 * The check time is stored before comparing versions, so a check happens at most once per
	 * interval even when no newer version exists. Example: with the default interval 1000000 and
	 * nothing stored, checkedTime is 0 and current - 1000000 > 0 holds, so the first call checks.
	 */
	protected static boolean shouldCheckVersion() {
		SharedPreferences prefs = Exchanger.getInstance().getSharedPreferences();
		long checkedTime = prefs.getLong(checkedVersionTimeKey, 0);
		long interval = Settings2.getLongSetting(versionCheckIntervalKey);
		long current = System.currentTimeMillis();
		if (current - interval > checkedTime) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(checkedVersionTimeKey, current);
			editor.commit();
			return Settings2.hasNewerVersion();
		}
		return false;
	}

	/**
	 * Compares dot-separated numeric parts left to right, stopping at the shorter version.
	 * Example: latest "1.2.0" against "1.1.1" ties on 1, then 2 > 1 gives true; "1.1" against
	 * "1.1.1" ends after two equal parts and gives false. Any non-numeric part gives false.
	 */
	private static boolean hasNewerVersion() {
		Settings2 instance = getInstance();
		if (instance == null || instance.latestVersion == null) {
			return false;
		}
		String[] latest = instance.latestVersion.split("\\.");
		String[] current = sdkVersion.split("\\.");
		for (int i = 0; i < current.length && i < latest.length; i++) {
			try {
				int latestPart = Integer.parseInt(latest[i]);
				int currentPart = Integer.parseInt(current[i]);
				if (latestPart > currentPart) {
					return true;
				}
				if (latestPart < currentPart) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return false;
	}
}
