package com.cyvenor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that manage the preload view
 */

final class PreludeManager 
{
	/**
	 * Attribute that contains all PreludeView currently running. Each prelude view is kept in a
	 * list under its prelude id, so the same id can hold more than one view at a time. A view is
	 * added by a background thread in registerPrelude and removed at once in unregisterPrelude.
	 */
	private static Map<Integer, List<PreludeView>> preludesByType = new HashMap<Integer, List<PreludeView>>();
	
    /**
     * Attribute that contains all refresh timer with the view ID as the key
     */
	private static Map<Integer, Timer> refreshTimers = new HashMap<Integer, Timer>();
	/**
	 * Attribute that will contains the refresh timing
	 */
	private static long refreshIntervalMs = 0;
	
	/**
	 * Attribute used for timer synchronization
	 */
	private static Object refreshLock = new Object();
	
	/**
	 * Method that show the prelude view 
	 * 
	 * @param activity
	 * @param preludeType
	 * @param listener
	 * @param config
	 */
	protected static void showPrelude(final Activity activity, final int preludeType, final ExchangerListener listener, final ExchangerPreludeConfig config)
	{
		// This work runs off the calling thread and waits on the preludes map lock, so the call
		// returns before the view is shown.
		Thread showPreludeThread = new Thread()
		{
			@Override
			public void run()
			{
				Logger.log("[ShowPrelude] synchronization with other processes");
				synchronized (preludesByType) 
				{
					// Only the full screen type has any handling here; any other type does nothing.
					switch(preludeType)
					{
					case ExchangerViewManager.TYPE_FULLSCREEN:
					{
						// A view that is already in overlay mode is reused, and only its config
						// and listener are swapped. A new view is made only when none is found.
						PreludeView prelude = findPreparedPrelude(preludeType);
						if (prelude == null)
						{
							Logger.debug(ExchangerViewManager.class.toString(),"preparedFullScreenPrelude was not yet initialized : we initialize it");
							prelude = new PreludeView(activity, preludeType, config, listener, true);
						}
						else
						{
							prelude.setPreludeConfig(config);
							prelude.setListener(listener);
						}
						
						prelude.show(activity);
						break;
					}
					}
				}
				
				
			}
		};
		
		showPreludeThread.start();
	}
	
	/**
	 * Method that remove the prelude view from screen
	 * 
	 * @param preludeType
	 */
	protected static void removePrelude(final int preludeType)
	{
		Thread removePreludeThread = new Thread()
		{
			@Override
			public void run()
			{
				Logger.log("[RemovePrelude] synchronization with other processes");
				
				synchronized (preludesByType) 
				{
					switch(preludeType)
					{
					case ExchangerViewManager.TYPE_FULLSCREEN:
					{
						// Only the first view in overlay mode is dismissed. Other registered views
						// of this type are left as they are.
						PreludeView prelude = findPreparedPrelude(preludeType);
						if (prelude != null)
						{
							prelude.dismiss();
							Logger.debug(ExchangerViewManager.class.toString(), "Prelude overlay has been removed from UI");
						}
						else
							Logger.debug(ExchangerViewManager.class.toString(), "No Prelude overlay to remove for this type of ExView");
						break;
					}
					}
				}
				
				
			}
		};
		
		removePreludeThread.start();
	}
	
	/**
	 * This method is used to get the first registered prelude of the given type that is in overlay mode.
	 *
	 * @param preludeType The type of prelude to look for
	 *
	 * @return A matching PreludeView, or null if none is found
	 */
	private static PreludeView findPreparedPrelude(int preludeType)
	{
		synchronized (preludesByType)
		{
			// A missing list and an empty list are both treated as "no view".
			if (preludesByType.get(preludeType) == null || preludesByType.get(preludeType).isEmpty())
			{
				return null;
			}

			for (PreludeView prelude : preludesByType.get(preludeType))
			{
				if (prelude.isOverlayMode())
				{
					return prelude;
				}
			}

			return null;
		}
	}
	
	/**
	 * Method that register the prelude view
	 * 
	 * @param preludeView
	 */
	protected static void registerPrelude(final PreludeView preludeView)
	{
		if (preludeView != null)
		{
			Thread newPreludeThread = new Thread()
			{
				@Override
				public void run()
				{
					synchronized (preludesByType) 
					{
						int preludeId = preludeView.getPreludeId();
						if (preludesByType.get(preludeId) == null)
						{
							Logger.debug(ExchangerViewManager.class.toString(), "Add an instance of ExPrelude from the list to notify");
							preludesByType.put(preludeId, new ArrayList<PreludeView>());
						}
						preludesByType.get(preludeId).add(preludeView);
						
						//Get ExView matching the prelude's type
						ExchangerView ev = ExchangerViewManager.getView(preludeId);
						if (ev != null)
						{
							if (ev.getImpression() != null)
							{
								// Views that register after an impression already exists get a
								// copy of it. Their icons are loaded and they are refreshed
								// straight away, without waiting for the next prepare.
								Impression imp = ev.getImpression().copy();
							
								// A prepared impression is already received : we load icons and dispatch it
								AdLoader.loadPreludeIcons(imp, preludeView.getIconCount());
								
								PreludeManager.notifyPrepareFinished(preludeId, imp);
								// An impression that is already queued is skipped, so the same copy
								// is never added twice.
								PreludeManager.addImpressionToNotifications(imp);
								}
						}
						
						//Refresh is launched with the ExPrelude current context
						startRefreshTimer(preludeView.getActivity(), preludeId);
					}
				}
			};
			
			newPreludeThread.start();
		}
	}
	
	/**
	 * Method that unregister prelude view
	 * 
	 * @param preludeView
	 */
	protected static void unregisterPrelude(final PreludeView preludeView)
	{
		if(preludeView != null)
		{
			synchronized (preludesByType) 
			{
				int preludeId = preludeView.getPreludeId();
				if (preludesByType.get(preludeId) != null)
				{
					Logger.debug(ExchangerViewManager.class.toString(), "Remove an instance of ExPrelude from the list to notify");
					preludesByType.get(preludeId).remove(preludeView);
				}
				else
				{
					Logger.error(ExchangerViewManager.class.toString(), "This ExPrelude instance has not been added correctly to the list of ExPrelude instances to notify");
				}
				
				//no more ExPrelude : We start a refresh timer with the dismiss ExPrelude context
				if (!hasPrelude(preludeId))
					startRefreshTimer(preludeView.getActivity(), preludeId);
			}
		}
	}
	
	/**
	 * Method that add the impression to the notifications
	 * 
	 * @param impression
	 */
	protected static void addImpressionToNotifications(Impression impression)
	{
		if (impression != null && ! impression.isConsumed())
		{
			Logger.debug(ExchangerViewManager.class.toString(), "This impression is added to notifications list " + impression.getImpressionId());

			// Marked consumed (as ExchangerView.recordImpression does) before it is handed on, so any
			// later call with the same impression is ignored; notified stays for the server's answer.
			impression.setConsumed(true);
			Exchanger.getInstance().queueNotification(impression);
		}
	}

	/**
	 * Method that returns if there is or not ExPrelude related to the ExchangerView type
	 * 
	 * @param viewType
	 * @return true if there is a ExPrelude associated with viewType
	 */
	private static boolean hasPrelude(int viewType)
	{
		synchronized (preludesByType) 
		{
			if (preludesByType.get(viewType) != null)
				return !preludesByType.get(viewType).isEmpty();
			else
				return false;
		}
	}
	
	/**
	 * Method will check if at least one of the ExPrelude instance in the list is visible to an end user
	 * 
	 * @param context:Current Activity context
	 * @param preludeType:ExView type related to Prelude
	 * @return true if the screen is usable and one ExPrelude instance is visible
	 */
	private static boolean isPreludeVisible(Context context, int preludeType)
	{
		synchronized (preludesByType) 
		{
			Logger.debug(ExchangerViewManager.class.toString(), "Checks if at least one ExPrelude instance is visible");
			
			// A locked keyguard or a screen that is off means no user can see the prelude,
			// whatever state the view windows are in.
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (km.inKeyguardRestrictedInputMode())
			{
				Logger.debug(ExchangerViewManager.class.toString(), "Not visible because screen is locked");
				return false;
			}
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (!pm.isScreenOn())
			{
				Logger.debug(ExchangerViewManager.class.toString(), "Not visible because screen is off");
				return false;
			}
			
			if (hasPrelude(preludeType))
			{
				for (PreludeView preludeView : preludesByType.get(preludeType))
				{
					if (preludeView.isWindowVisible())
					{
						Logger.debug(ExchangerViewManager.class.toString(), "Found one visible instance of ExPrelude");
						return true;
					}
				}
			}
			
			Logger.debug(ExchangerViewManager.class.toString(), "No visible instance of ExPrelude found");
			return false;
		}
	}
	
	/**
	 * Method that returns if the Application is in foreground
	 * 
	 * @param context
	 * @return true if the application is visible and the screen is on and unlocked
	 */
	protected static boolean isAppInForeground(Context context) 
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< RunningAppProcessInfo > procInfos = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null, and that is treated as not in the foreground.
		if (procInfos == null)
			return false;
		
		final String packageName = context.getPackageName();
			
		for (final RunningAppProcessInfo processInfo : procInfos) 
		{ 
			// The check returns false as soon as a process with the package name ranks less
			// important than IMPORTANCE_VISIBLE. Other processes, and a package that is not in the
			// list at all, do not block this check.
			if (processInfo.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE && processInfo.processName.equals(packageName))
				return false; 
		}
		
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode())
		{
			Logger.debug(ExchangerViewManager.class.toString(), "Not visible because screen is locked");
			return false;
		}
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn())
		{
			Logger.debug(ExchangerViewManager.class.toString(), "Not visible because screen is off");
			return false;
		}
			
		return true; 
	}
	
	/**
	 * Method used when a new impression is being prepared: loads its icons and notifies the preludes
	 *
	 * @param preludeType The type of prelude prepared
	 * @param impression Which impression has been received
	 */
	protected static void finishPrepare(int preludeType, Impression impression)
	{
		PreludeView preludeViewShouldLoad = null; 

		synchronized (preludesByType) 
		{
			if (hasPrelude(preludeType))
			{
				// The icon count is taken from the most recently registered view of this type.
				preludeViewShouldLoad = preludesByType.get(preludeType).get(preludesByType.get(preludeType).size() - 1);
			}
		}

		// Notify of refresh starting
		if (preludeViewShouldLoad != null)
		{
			AdLoader.loadPreludeIcons(impression, preludeViewShouldLoad.getIconCount());
			notifyPrepareStarted(preludeType);
		}
	}
	
	/**
	 * Method that gets the prepared ExPrelude Throw exchanger
	 * and add impressions to notifications list if it needed
	 */
	protected static void handlePrepareResult(Activity activity, int preludeType, Impression impression)
	{
		// We notify prelude instances after receiving a prepared impression
		if (hasPrelude(preludeType))
		{
			notifyPrepareFinished(preludeType, impression);

			// The impression is queued only when some view of this type is actually visible on an
			// unlocked, lit screen.
			if (PreludeManager.isPreludeVisible(activity, preludeType))
			{
				addImpressionToNotifications(impression);
			}
		}
		
		// We start Timer Refresh
		PreludeManager.startRefreshTimer(activity, preludeType);
	}
	
	/**
	 * Method that notifies the start of the impression preparation
	 * 
	 * @param viewType
	 */
	protected static void notifyPrepareStarted(int viewType)
	{
		synchronized (preludesByType) 
		{
			if (preludesByType.get(viewType) != null && !preludesByType.get(viewType).isEmpty())
			{
				Logger.debug(ExchangerViewManager.class.toString(), preludesByType.get(viewType).size() + " ExPrelude instances for notifyPrepareStarted");
				Iterator<PreludeView> iterator =  preludesByType.get(viewType).iterator();
				
				while (iterator.hasNext()) 
				{
					PreludeView pv = iterator.next();
					// Every registered view is hidden while a new impression is prepared.
					pv.hide();
				}
			}
			else
			{
				Logger.debug(ExchangerViewManager.class.toString(), "No ExPrelude instance for notifyPrepareStarted");
			}
		}
	}
	
	/**
	 * Method that notifies the finish of the impression preparation
	 * 
	 * @param preludeType
	 * @param imp
	 */
	private static void notifyPrepareFinished(int preludeType, Impression imp)
	{
		
		synchronized (preludesByType) 
		{
			// A null impression skips the refresh, so views keep showing their current content.
			if (preludesByType.get(preludeType) != null && !preludesByType.get(preludeType).isEmpty() && imp != null)
			{
				Logger.debug(ExchangerViewManager.class.toString(), preludesByType.get(preludeType).size() + " ExPrelude instances for notifyPrepareFinished");
				Iterator<PreludeView> iterator =  preludesByType.get(preludeType).iterator();
				int preludeViewPos = 1;
				
				while (iterator.hasNext()) 
				{
					PreludeView preludeView = iterator.next();
					Logger.debug(ExchangerViewManager.class.toString(),"ExPrelude instance " + preludeViewPos++ + " : " + preludeView + " is displayed:"+preludeView.isWindowVisible() );
					preludeView.refresh(imp);
				}
			}
			else
			{
				Logger.debug(ExchangerViewManager.class.toString(), "No ExPrelude instance for notifyPrepareFinished");
			}
		}
	}
	
	/**
	 * Method that start the refresh timer to depend on the ExView type if
	 * exists
	 * 
	 * @param activity
	 * @param viewType
	 */
	private static void startRefreshTimer(Activity activity, int viewType)
	{
		// Cancelling and scheduling share refreshLock, so a view type has at most one live Timer:
		// the old one is always cancelled before a new one is stored. This lock is separate from
		// the lock on preludesByType, which registerPrelude and unregisterPrelude already hold when
		// they reach this method; so hasPrelude takes the map lock before refreshLock, never inside it.
		boolean preludeRegistered = hasPrelude(viewType);
		synchronized (refreshLock) 
		{
			//old timer is stopped
			cancelRefreshTimer(viewType);
			
			Logger.debug(ExchangerViewManager.class.toString(), "Check if refresh timer should start for this type of view");
			
			//only while an Exchanger instance exists
			if(Exchanger.getInstance() != null)
			{
				//start a timer regarding ExView types
				String timerKey = preludeRegistered ? Settings2.preludeRefreshTimingKey : Settings2.fullscreenRefreshTimingKey; 
				// The interval is read again on every start. It comes from the prelude setting
				// while a view is registered for this type and from the fullscreen setting
				// otherwise, so unregistering the last view switches the cadence. The value is
				// stored in a field shared by all view types, so the last start overwrites it.
				refreshIntervalMs = Settings2.getLongSetting(timerKey);
				
				Logger.debug(ExchangerViewManager.class.toString(), "We start the refresh timer (timer key: " + timerKey + ")");
				
				// A zero or negative interval turns refreshing off: no timer is stored and nothing
				// is rescheduled.
				if (refreshIntervalMs > 0)
				{
					Timer timer = new Timer();
					// The first run waits one full interval, then the task repeats at that fixed
					// rate. For example, with 30000 ms the runs come at about 30 s, 60 s, 90 s,
					// and so on.
					timer.scheduleAtFixedRate(createRefreshTask(activity, viewType), refreshIntervalMs, refreshIntervalMs);
					refreshTimers.put(viewType, timer);		
				}
				else
				{
					Logger.debug(ExchangerViewManager.class.toString(), "The refresh timer interval is set to 0 so no refresh timer started");
				}
			}
		}
	}
	
	private static TimerTask createRefreshTask(final Activity activity, final int viewType)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				Logger.debug(ExchangerViewManager.class.toString(), "It is time for a refresh for typeExView " + viewType);
				
				//Check if application is in foreground before do a refresh
				if(PreludeManager.isAppInForeground(activity))
				{
					Logger.debug(ExchangerViewManager.class.toString(), "App is visible so we refresh");
					// A refresh cancels this same timer through refreshPrelude, so the task
					// normally fires once. The timer starts again only through a later call to
					// startRefreshTimer, such as the one in handlePrepareResult.
					refreshPrelude(activity, viewType, false);
				}
				else
				{
					Logger.debug(ExchangerViewManager.class.toString(), "App is not possible so we don't refresh");
				}
			}
		};
	}
	
	/**
	 * Method that refresh the prelude view
	 * 
	 * @param activity
	 * @param preludeType
	 * @param hideOldNotification
	 */
	protected static void refreshPrelude(Activity activity, int preludeType, boolean hideOldNotification)
	{
		if (hideOldNotification)
		{
			notifyPrepareStarted(preludeType);
		}
		
		// The timer is stopped before prepare runs, so no periodic tick can start a second prepare
		// while this one is pending.
		cancelRefreshTimer(preludeType);
		
		ExchangerViewManager.prepare(activity, preludeType);
	}
	
	protected static void cancelRefreshTimer(int viewType)
	{
		synchronized (refreshLock) 
		{
			// Calling this when there is no timer does nothing, so it is safe to call repeatedly.
			if (refreshTimers.get(viewType) != null)
			{
				Logger.debug(ExchangerViewManager.class.toString(), "Running timer is canceled");
				refreshTimers.get(viewType).cancel();
				refreshTimers.remove(viewType);
			}
		}
	}
}
