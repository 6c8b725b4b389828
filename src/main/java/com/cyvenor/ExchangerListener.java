package com.cyvenor;

import android.app.Activity;

public interface ExchangerListener {
	/**
	 * SHOW_ constants are reasons for onShowNotPossible; DISMISS_ constants are reasons for
	 * onDismiss. The two sets share values.
	 */
	public static final int SHOW_ERROR_NO_APPLICATION = 0;
	public static final int SHOW_ERROR_GUI           = 1;
	public static final int SHOW_NOTICE_APPLI_ALL_INSTALLED = 2;
    public static final int SHOW_NOTICE_NOT_LOADED = 3;
	public static final int DISMISS_BACK_BUTTON = 0;
	public static final int DISMISS_CLOSE_BUTTON = 1;
	public static final int DISMISS_FINISH_BUTTON = 2;
	public static final int DISMISS_OUTSIDE = 3;
	public static final int DISMISS_OPEN_URL = 4;
	public static final int DISMISS_DOWNLOAD = 5;
	public static final int DISMISS_METHOD_CALL = 6;
	public static final int DISMISS_CONTENT_EXPIRED = 7;
	/**
	 * Same values as the first two SHOW_ error codes.
	 */
	public static final int ERROR_NO_APPLICATION = 0;
	public static final int ERROR_GUI = 1;
	/**
	 * Triggered when the view is shown.
	 * 
	 * @param activity	Activity
	 */
	public void onShow(Activity activity);
	
	/**
	 * Triggered when waiting starts.
	 * @param activity Activity
	 * **/
	public void onStartWaiting(Activity activity);

	/**
	 * Triggered when the view is dismissed.
	 * 
	 * @param activity	Activity
	 * @param reason	one of the DISMISS_ constants
	 */
	public void onDismiss(Activity activity, int reason);
	
	/**
	 * Called when it is not possible to show.
	 * 
	 * @param activity	Current Activity
	 * @param reason	one of the SHOW_ constants
	 */
	public boolean onShowNotPossible(Activity activity, int reason);
}
