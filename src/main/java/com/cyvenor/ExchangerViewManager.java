/*
 * Coordinates a prepared, not yet shown view and the currently shown view for each type, all
 * through static state. prepare starts a background thread that takes prepareLock, loads the ad
 * content, UI settings and bitmaps, and stores a new fullscreen view. show runs on its own thread
 * under displayLock: it dismisses the active view of that type, waits for a pending prepare,
 * replaces an expired prepared view, then shows it or reports failure. After that it starts
 * preparing the next one. Only TYPE_FULLSCREEN has a prepare and show path here.
 */
package com.cyvenor;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to manage all the view to be shown 
 *
 */
final class ExchangerViewManager {
	
    /**
     * Type ids used as keys in activeViews and as switch cases.
     */
    protected static final int TYPE_FULLSCREEN = 1;
    protected static final int TYPE_PETIT_BANNER = 2;
    protected static final int TYPE_PRELUDE = 3;

	/**
	 * showLock guards the prepared view fields, prepareLock serializes prepare threads and is also
	 * used to wait for them, displayLock allows one show at a time, and settingsLock guards the
	 * settings.
	 */
	private static Object showLock = new Object();
	private static Object prepareLock = new Object();
	private static Object displayLock = new Object();
	/**
	 * Views currently on screen per type: ExchangerView.show adds them, and dismissal or failure
	 * removes them.
	 */
	private static Map<Integer, ExchangerView> activeViews = new HashMap<Integer, ExchangerView>();
	private static Object settingsLock = new Object();
	/**
	 * Fullscreen view that has been prepared but not yet shown; show sets it to null once used.
	 */
	private static ExchangerDialog fullscreenView = null;
	private static GravityOverlay petitBannerView = null;
	/**
	 * These settings stay 0 until the first prepare runs loadUiSettings.
	 */
	private static int closeButtonDensity;
	private static int animationTimeout;
	private static int fullscreenMargin;
	private static Map<Integer,Integer> fullscreenPercents = new HashMap<Integer, Integer>();
	private static int fullscreenRadius;
	private static int fullscreenOutsideAlpha;
	private static int preludeIconMargin;
	
    protected static void prepare(final Activity activity, final int type) {
    	
    	Logger.log("[Prepare] prepare process started");
    	
    	Logger.debug(ExchangerViewManager.class.toString(),"->Prepare create thread");		
		
		// Lets the caller return once the new thread holds prepareLock, so a waitForPrepare that
		// follows blocks until this prepare ends.
		final CountDownLatch latch = new CountDownLatch(1);
		
		// Holding prepareLock while starting the thread keeps it blocked until this block exits,
		// so no two prepare threads run at once.
		synchronized (prepareLock) {
			Thread t = new Thread() {
				@Override
	            public void run() {
					
					synchronized (prepareLock) {
						
						// Counted down only after the lock is acquired, meaning this thread is now
						// the running prepare.
						latch.countDown();
						
						Logger.log("[Prepare] synchronization with other processes");
						
						setPriority(Thread.NORM_PRIORITY + 2);
												
						//--------- Preloading ---------
						
						Logger.log("[Prepare] preload content");
						AdLoader.load();
						
						Logger.log("[Prepare] get preloaded content");
						final Impression impression = AdLoader.getImpression(type);
						if (impression == null) {
							Logger.log("[Prepare] failed to get content to show");
							Logger.debug(ExchangerViewManager.class.toString(),"-->Prepare finish thread without displaying : nothing to show");
							return;
						}
						
						//--------- Display Settings ---------

						Logger.log("[Prepare] fetch UI settings");
						// Settings are loaded before the view is created, since views read them
						// during layout.
						loadUiSettings();
						
						//--------- Creating new ExView ---------
						
						Logger.log("[Prepare] check for bitmap");
						Map<Integer, Bitmap> bitmaps = AdLoader.getBitmaps(type);
						
						Logger.log("[Prepare] instantiate desired view and manage prelude for impression id "+impression.getImpressionId());
						
						instantiateView(type, activity, impression, bitmaps);
						
						Logger.debug(ExchangerViewManager.class.toString(),"-->Prepare finish thread");
						
						Logger.log("[Prepare] Prepare process finished");

					}
				}
			};
			t.start();
		}
		
		try {
			// A timeout is only waited out, and the caller continues after 2000 ms either way.
			latch.await(2000, TimeUnit.MILLISECONDS);
		} catch(Exception ex) {
			Logger.logException(ExchangerViewManager.class.toString(), "Error while waiting prepare", ex);
		}
		
	}
    
    /**
     * Only the fullscreen type can be not ready; every other type reports true.
     */
    protected static boolean isReady(final int type) {
		synchronized (showLock) {
			switch (type) {
				case TYPE_FULLSCREEN: return fullscreenView != null;
			}
		}
		return true;
	}
    
	protected static void show(final Activity activity, final int type, final ExchangerListener listener, final boolean finishOnDismiss) {
		
		if(activity == null){
			Logger.logError("[Show] Null Activity should not be passed when calling show");
			return;
		}
		
		// notify the activity that will start waiting
		ExchangerView.notifyStartWaiting(activity, listener);
		
		// cancel the next refresh for this type
		PreludeManager.cancelRefreshTimer(type);
		
		// The caller returns at once; all waiting, including the blocking view show, happens on
		// this thread.
		Thread th = new Thread() {
			@Override
            public void run() {
				
				Logger.log("[Show] synchronization with other processes");
				
				// only one Show at a time
				synchronized (displayLock) {
					
					setPriority(Thread.NORM_PRIORITY + 2);
					
					// dismiss the previously displayed view
					synchronized (activeViews) {
						// Only one view per type is on screen, so the previous one is dismissed
						// first.
						if(activeViews.get(type) != null) {
							Logger.debug(ExchangerViewManager.class.toString(),"-->previously displayed exView is dismissed");
							activeViews.get(type).dismissForCause(ExchangerListener.DISMISS_METHOD_CALL);
						}
					}
					
					// do we need to wait for the end of the prepare thread
					waitForPrepare(type);
					
					// check if is not already expired while waiting
					Logger.debug(ExchangerViewManager.class.toString(),"[Show] check that content is not expired " + type);
					refreshIfExpired(activity, type);
					
					Logger.debug(ExchangerViewManager.class.toString(),"[Show] try to show " + type);
					synchronized (showLock) {

						// search for the right element to display
						switch (type) {
							case TYPE_FULLSCREEN:

								if (fullscreenView != null) {
									
									// inform the prelude that we will used the prepared one
									PreludeManager.notifyPrepareStarted(type);
									
									// Blocks this thread until the view has rendered or the
									// timeout ends.
									fullscreenView.show(activity, finishOnDismiss, listener);
									
									// log the apps for this Impression
									if (fullscreenView.getImpression() != null) fullscreenView.getImpression().dispatchApps();

									// Clearing the field makes the next show wait for a fresh
									// prepare.
									fullscreenView = null;
									
								} else {
									
									// NULL FULLSCREEN Prepared
									ExchangerView.notifyShowNotPossible(activity, AdLoader.getLoadState(), listener, finishOnDismiss);
									Logger.debug(ExchangerViewManager.class.toString(),"-->show finish thread without displaying : nothing to display");
								}
								break;
							default:
								Logger.error(ExchangerViewManager.class.toString(), "This kind of view is not yet implemented " + type);
						}
					}

					// launch the prepare process for the next show
					ExchangerViewManager.prepare(activity, type);
				}
			}
		};
		th.start();

	}

	/**
	 * An expired prepared view is dropped and rebuilt synchronously; prepare followed by
	 * waitForPrepare returns only after the new prepare thread finishes.
	 */
	private static void refreshIfExpired(Activity activity, int type) {

		boolean refresh = false;
		synchronized (showLock) {
			switch (type) {
				case TYPE_FULLSCREEN:
					if (fullscreenView != null) {
						Impression i = fullscreenView.getImpression();
						if (i != null && i.isExpired()) {
							PreludeManager.notifyPrepareStarted(type);
							fullscreenView = null;
							refresh = true;
						}
					}
					break;
			}
		}
		if (refresh) {
			Logger.debug(ExchangerViewManager.class.toString(), "This view is expired so we refresh");
			prepare(activity, type);
			Logger.debug(ExchangerViewManager.class.toString(), "Prepare for refresh is called");
			waitForPrepare(type);
			Logger.debug(ExchangerViewManager.class.toString(), "Prepare for refresh is finished");
		}
	}

	/**
	 * Only the fullscreen type can be dismissed; other types do nothing.
	 */
	protected static void dismiss(final int type) {

		switch(type){
			case TYPE_FULLSCREEN:
				Logger.log("[Dismiss] call to dismiss fullscreen or finishscreen");
				synchronized (activeViews) {
					if (activeViews.get(type) != null) {
						activeViews.get(type).dismissForCause(ExchangerListener.DISMISS_METHOD_CALL);
					}
				}
		}

	}
	
	/**
	 * Entering and leaving prepareLock returns only after any running prepare thread has released
	 * it. No wait happens when a fullscreen view is already prepared.
	 */
	private static void waitForPrepare(final int type){
		
		// try to join this view
		boolean mustJoin = false;
		synchronized (showLock) {
			switch (type) {
				case TYPE_FULLSCREEN:
					mustJoin = fullscreenView == null;
					break;
			}
		}
		if(mustJoin){
			synchronized (prepareLock) {
				Logger.debug(ExchangerViewManager.class.toString(),"Trick to wait for prepare process to finish");
			}
		}

	}
	
	private static void instantiateView(int type, Activity activity, final Impression impression, Map<Integer, Bitmap> bitmaps) {
		
		PreludeManager.finishPrepare(type, impression.getParent());

		// Constructs the desired views
		switch (type) {
			case ExchangerViewManager.TYPE_FULLSCREEN:

				final ExchangerDialog view = new ExchangerDialog(activity, impression, bitmaps);
				synchronized (showLock) {
					// A prepared view replaced without ever being shown still has its apps
					// dispatched.
					if (fullscreenView != null) {
						// the previous one was not shown, dispatch its apps now
						fullscreenView.getImpression().dispatchApps();
					}
					fullscreenView = view;
				}
				break;
		}

		PreludeManager.handlePrepareResult(activity, type, impression.getParent());
		
	}
	
	/**
	 * Returns the prepared view without clearing it, or null for an unknown type.
	 */
	protected static ExchangerView getView(int type) {
		
		ExchangerView view = null;
		synchronized (showLock) {
			switch (type) {
				case TYPE_FULLSCREEN:
					view = fullscreenView;
					break;
				case TYPE_PETIT_BANNER:
					view = petitBannerView;
					break;
			}
		}
		return view;
        
	}
    
	/**
	 * A null view removes the type's entry.
	 */
	protected static void registerView(int type, ExchangerView view) {
		synchronized (activeViews) {
			if (view != null) {
				activeViews.put(type, view);
			} else {
				activeViews.remove(type);
			}
		}
	}
	
	 
	protected static int getCloseButtonDensity() {
		synchronized (settingsLock) {
			return closeButtonDensity;
		}
	}
	
	protected static int getAnimationTimeout() {
		synchronized (settingsLock) {
			return animationTimeout;
		}
	}
	
	protected static int getFullscreenMargin() {
		synchronized (settingsLock) {
			return fullscreenMargin;
		}
	}

	/**
	 * Returns 0 for an orientation with no stored percent.
	 */
	protected static int getFullscreenPercent(final int orientation) {
		synchronized (settingsLock) {
			if (fullscreenPercents.get(orientation) != null) {
				return fullscreenPercents.get(orientation);
			} else {
				return 0;
			}
		}
	}

	protected static int getFullscreenRadius() {
		synchronized (settingsLock) {
			return fullscreenRadius;
		}
	}

	protected static int getFullscreenOutsideAlpha() {
		synchronized (settingsLock) {
			return fullscreenOutsideAlpha;
		}
	}
	
	protected static int getPreludeIconMargin() {
		synchronized (settingsLock) {
			return preludeIconMargin;
		}
	}

	/**
	 * All values are read outside the lock and then published together, and a new map replaces
	 * fullscreenPercents, so readers never see a partial update.
	 */
	private static void loadUiSettings() {

		// get UI settings
		int cbd = Settings2.getIntSetting(Settings2.closeButtonRefDensityKey);
		int ato = Settings2.getIntSetting(Settings2.animationTimeOutKey);
		Map<Integer, Integer> fps = new HashMap<Integer, Integer>();
		fps.put(Exchanger.ORIENTATION_AUTO, Settings2.getIntSetting(Settings2.fullscreenPercentKey));
		fps.put(Exchanger.ORIENTATION_PORTRAIT, Settings2.getIntSetting(Settings2.fullscreenPortraitPercentKey));
		fps.put(Exchanger.ORIENTATION_LANDSCAPE, Settings2.getIntSetting(Settings2.fullscreenLandscapePercentKey));
		int fpr = Settings2.getIntSetting(Settings2.fullscreenRadiusKey);
		int fpm = Settings2.getIntSetting(Settings2.fullscreenMarginKey);
		int foa = Settings2.getIntSetting(Settings2.fullscreenOutsideAlphaKey);
		int pm = Settings2.getIntSetting(Settings2.preludeIconMarginKey);
		
		synchronized (settingsLock) {
			closeButtonDensity = cbd;
			animationTimeout = ato;
			fullscreenMargin = fpm;
			fullscreenPercents = fps;
			fullscreenRadius = fpr;
			fullscreenOutsideAlpha = foa;
			preludeIconMargin = pm;
		}

	}
	
}
