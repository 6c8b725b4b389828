package com.cyvenor;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The Google advertising id and the limit-ad-tracking flag, read once from Google Play services'
 * AdvertisingIdClient where the app has it; null and false where it is absent or fails.
 */
final class AdvertisingInfo {
	/**
	 * The class is reached by reflection, so Play services are not needed at compile time. If the
	 * class is absent, Class.forName throws and both values keep their defaults.
	 */
	private static final String advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	private static AdvertisingInfo instance = null;

	private String advertisingId = null;
	private boolean limitAdTracking = false;

	private AdvertisingInfo(Context context) {
		try {
			Class<?> targetClass = Class.forName(advertisingIdClientClassName);
			Method targetMethod = targetClass.getMethod("getAdvertisingIdInfo", Context.class);
			Object info = targetMethod.invoke(null, context);
			advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
			limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
		} catch (Exception e) {
			// Every failure ends here, including a null info or a missing method.
			Logger.debug(AdvertisingInfo.class.toString(), "No advertising id available", e);
			advertisingId = null;
			limitAdTracking = false;
		}
	}

	/**
	 * The instance is built once, from the first caller's context. It is kept even when the read
	 * failed, so a failed read is never retried in this process.
	 */
	protected static synchronized AdvertisingInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AdvertisingInfo(context);
		}
		return instance;
	}

	protected String getAdvertisingId() {
		return advertisingId;
	}

	protected boolean isLimitAdTracking() {
		return limitAdTracking;
	}
}
