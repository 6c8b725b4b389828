package com.cyvenor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Exchanger {
	public static final int ORIENTATION_AUTO = 1;
	public static final int ORIENTATION_PORTRAIT = 2;
	public static final int ORIENTATION_LANDSCAPE = 3;
	
	/**
	 * Guards the singleton: start, show, dismiss and prelude work all serialize on it, so a show
	 * never sees a half-built session.
	 */
	static private Object sessionLock = new Object();
	/**
	 * Stays null until startSession's worker passes its checks, and is reset to null if settings
	 * or the device check fail.
	 */
	static private Exchanger instance = null;
	
	private Context context;
	private Activity activity;
	private NotificationSender taskRunner;
	private String appId;
	private int orientation = ORIENTATION_AUTO;

    /**
     * The WebView argument is not stored; it only gets the JavaScript bridge in setupWebView
     * before this runs.
     */
    private Exchanger(Activity activity, String appId, WebView _webView, int orientation){
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.appId = appId;
		this.taskRunner = new NotificationSender();
		this.orientation = orientation;
	}
    
    /**
     * Null is tolerated here, but startForWebView has already returned before this on a null
     * WebView.
     */
    private static void setupWebView(WebView _webView){
        if(_webView != null){
        	WebSettings webSettings = _webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            _webView.addJavascriptInterface(new ExchangerJsBridge(), "ExchangerJS");
        }
    }
		
	/**
	 *  Start Exchanger session for Exchanger without WebView.
	 *
	 *  @param activity Activity instance of the session.
	 *  @param appId Your app ID.
     *  @param checkUpdate boolean
	 */
    public static void start(Activity activity, String appId, boolean checkUpdate){
        start(activity,appId, ORIENTATION_AUTO, checkUpdate);
    }
	/**
	 *  Start Exchanger session for Exchanger without WebView.
	 *
	 *  @param activity Activity instance of the session.
	 *  @param appId Your app ID.
     *  @param orientation Orientation the offer view will be forced to. It can be ORIENTATION_AUTO, ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT
     *  @param checkUpdate boolean
	 */
    public static void start(Activity activity, String appId, int orientation, boolean checkUpdate){
		startSession(activity, null, appId, orientation, checkUpdate);
	}

    /**
	 *  Start Exchanger session for Exchanger with WebView.
	 *
	 *  @param activity Activity instance of the session.
	 *  @param _webView WebView instance that gets the JavaScript interface.
	 *  @param appId Your app ID.
     *  @param checkUpdate boolean
	 */

    public static void startForWebView(Activity activity, final WebView _webView, String appId, boolean checkUpdate){
        startForWebView(activity,_webView, appId, ORIENTATION_AUTO, checkUpdate);
    }
	/**
	 *  Start Exchanger session for Exchanger with WebView.
	 *
	 *  @param activity Activity instance of the session.
	 *  @param _webView WebView instance that gets the JavaScript interface.
	 *  @param appId Your app ID.
     *  @param orientation Orientation the offer view will be forced to. It can be ORIENTATION_AUTO, ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT
     *  @param checkUpdate boolean
	 */

    public static void startForWebView(Activity activity, final WebView _webView, String appId, int orientation, boolean checkUpdate){
        // With no WebView the call only warns and no session starts at all, unlike start().
        if(_webView == null){
            Logger.warn("WebView instance parameter can not be null when calling Exchanger startForWebView() method, " +
                    "if you don't use a webview call start() method");
            return;
        }
        setupWebView(_webView);
        startSession(activity, _webView, appId, orientation, checkUpdate);
    }
	
	/**
	 *  Let full screen screen (entry point screen) be dismissed
	 *  
	 *  Call this method if you want to let the full screen to be dismissed.
	 */ 
	public static void dismissFullScreen(){
		Logger.info("[Dismiss] dismissFullScreen() called");
		dismissScreen(ExchangerViewManager.TYPE_FULLSCREEN);
	}

    /**
     *  Show a full screen
     * @param activity Activity instance that will be used to show the screen.
     * @param listener ExchangerListener callback
     */
	public static void showFullScreen(Activity activity, ExchangerListener listener) {
		Logger.info("[Show] showFullScreen() called");
		showScreen(activity, ExchangerViewManager.TYPE_FULLSCREEN, Gravity.NO_GRAVITY, listener, false, false);
	}

    /**
     *  Show a full screen
     *
     * @param activity Activity instance that will be used to show the screen.
     * @param listener ExchangerListener callback
     * @param waitForLoad Call this method like this: showFullScreen(activity, callback, true) and if at showing time the full screen is not ready it will not be shown at all.
     */
    public static void showFullScreen(Activity activity, ExchangerListener listener, boolean waitForLoad) {
        Logger.info("[Show] showFullScreen() called");
        showScreen(activity, ExchangerViewManager.TYPE_FULLSCREEN, Gravity.NO_GRAVITY, listener, false, waitForLoad);
    }
	
	/**
	 *  Let finish screen (leave scren) be dismissed
	 *  
	 *  Call this method if you want to let the finish screen to be dismissed.
	 */ 
	public static void dismissFinishScreen(){
		Logger.info("[Dismiss] dismissFinishScreen() called");
		dismissScreen(ExchangerViewManager.TYPE_FULLSCREEN);
	}

    /**
     *  Show a finish screen
     * @param activity Activity instance that will be used to show the screen
     * @param listener ExchangerListener callback
     */
	public static void showFinishScreen(Activity activity, ExchangerListener listener) {
		Logger.info("[Show] showFinishScreen() called");
		showScreen(activity, ExchangerViewManager.TYPE_FULLSCREEN, Gravity.NO_GRAVITY, listener, true, false);
	}

    /**
     *  Show a finish screen
     *
     * @param activity Activity instance that will be used to show the screen
     * @param listener ExchangerListener callback
     * @param waitForLoad Call this method like this: showFinishScreen(activity, callback, true) and if at showing time the screen is not ready it will not be shown at all.
     */
    public static void showFinishScreen(Activity activity, ExchangerListener listener, boolean waitForLoad) {
        Logger.info("[Show] showFinishScreen() called");
        showScreen(activity, ExchangerViewManager.TYPE_FULLSCREEN, Gravity.NO_GRAVITY, listener, true, waitForLoad);
    }
    /**
     * Show prelude view
     * @param activity Activity instance that will be used to show the view
     * @param listener ExchangerListener callback
     * @param config ExchangerPreludeConfig configuration of prelude view appeareance
     */
    public static void showPrelude(Activity activity, ExchangerListener listener, ExchangerPreludeConfig config){
        Logger.info("[ShowPrelude] showPrelude() called");
        showPreludeView(activity, ExchangerViewManager.TYPE_FULLSCREEN, listener, config);
    }


    /**
     *  Dismiss prelude view.
     *
     *  Call this method if you want to dismiss a prelude view.
     */

    public static void dismissPrelude(){
        Logger.info("[DismissPrelude] dismissPrelude() called");
        dismissPreludeView(ExchangerViewManager.TYPE_FULLSCREEN);
    }

    /**
     * With waitForLoad and an unready view, the listener gets reason 3 (SHOW_NOTICE_NOT_LOADED) on
     * a new thread and nothing is queued.
     */
    private static void showScreen(final Activity activity, final int type, final int position, final ExchangerListener listener, final boolean finishScreen, final boolean waitForLoad){
        if(waitForLoad && !ExchangerViewManager.isReady(type)){
            Logger.info("[Show] not yet loaded so nothing will be shown");
            new Thread(){
                public void run(){
                    ExchangerView.notifyShowNotPossible(activity, ExchangerListener.SHOW_NOTICE_NOT_LOADED, listener, finishScreen);
                }
            }.start();
            return;
        }
		// The work runs off the calling thread because taking sessionLock can block while a
		// session is still starting.
		new Thread(new Runnable(){
			@Override
			public void run() {
                synchronized(sessionLock){			
					Logger.info("[Show] initialize process");
					Exchanger instance = Exchanger.getInstance();
					if(instance != null){
						Logger.info(Exchanger.class.toString(), "Trying to show " + (type == ExchangerViewManager.TYPE_FULLSCREEN ? "FullScreen" : "PetitBanner"));
						// A null activity falls back to the one stored by the last start call.
						Activity _activity = activity !=null ? activity : instance.activity;
						
						ExchangerViewManager.show(_activity, type, listener, finishScreen);
					}else{
						// Also sent when start failed or was never called.
						ExchangerView.notifyShowNotPossible(activity, ExchangerListener.SHOW_ERROR_NO_APPLICATION, listener, finishScreen);
					}
                }
            }
        }).start();
	}
    
    private static void dismissScreen(final int type){
		new Thread(new Runnable(){
			@Override
			public void run() {
                synchronized(sessionLock){
					Logger.info("[Dismiss] initialize process");
					if(getInstance() != null){
						Logger.info(Exchanger.class.toString(), "Trying to dismiss exView for " + type);
						ExchangerViewManager.dismiss(type);
					}
                }
			}
		}).start();
    }

    private static void showPreludeView(final Activity activity, final int type, final ExchangerListener listener, final ExchangerPreludeConfig config){
        new Thread(new Runnable(){
            @Override
            public void run() {
                synchronized(sessionLock){
                    Logger.info("[ShowPrelude] initialize process");
                    Exchanger instance = Exchanger.getInstance();
                    if(instance != null){
                        Logger.info(Exchanger.class.toString(), "Trying to show Prelude for " + (type == ExchangerViewManager.TYPE_FULLSCREEN ? "FullScreen" : "PetitBanner"));
                        Activity _activity = activity !=null ? activity : instance.activity;
                        PreludeManager.showPrelude(_activity, type, listener, config);
                    }
                }
            }
        }).start();
    }

    private static void dismissPreludeView(final int type){
        new Thread(new Runnable(){
            @Override
            public void run() {
                synchronized(sessionLock){
                    Logger.info("[DismissPrelude] initialize process");
                    if(getInstance() != null){
                        Logger.info(Exchanger.class.toString(), "Trying to dismiss Prelude for " + (type == ExchangerViewManager.TYPE_FULLSCREEN ? "FullScreen" : "PetitBanner"));
                        PreludeManager.removePrelude(type);
                    }
                }
            }
        }).start();
    }

	/**
	 * Queue notification object in task runner.
	 */
	protected void queueNotification(final PendingNotification notification){
		Thread queuer = new Thread(){
			@Override
			public void run(){
				this.setPriority(4);
                instance.taskRunner.addNotification(notification);
			}
		};
		queuer.start();
	}
    
	private static void startSession(final Activity activity, final WebView _webView, final String appId, int _orientation, final boolean checkUpdate){
		Logger.error("Starting Exchanger sdk");
        final long initTime = System.currentTimeMillis();

        // The caller waits at most 2 seconds, and only until the worker holds sessionLock, not
        // until startup finishes.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized(sessionLock){
			final int validOrientation = validateOrientation(_orientation);
            // A second start with a live session only swaps the activity and orientation; appId,
            // WebView and checkUpdate are ignored.
            if(instance != null && instance.getActivity() != null){
                // Counted down first so the caller never waits on the 2 second timeout when
                // nothing new starts.
                latch.countDown();
                Logger.info("There is already a session of Exchanger sdk : only the Activity" + (_webView!=null ? " and the Webview are" : " is") + " updated");
                if(activity == null){
                    Logger.warn("activity parameter can not be null when calling Exchanger start() method");
                    return;
                }
                instance.activity = activity;
                instance.orientation = validOrientation;
            }else{
	            new Thread(){
	                public void run(){
	                    // The worker counts the latch down only after it holds the lock, so a show
	                    // called right after start queues behind the whole setup.
	                    synchronized(sessionLock){
	                        latch.countDown();
                            Settings2.setEnabled(checkUpdate);
	                        //--- setup
	                        Logger.info("[Start] check activity parameter");
	                        if(activity == null){
	                            Logger.warn("activity parameter can not be null when calling Exchanger start() method");
	                            return;
	                        }
	                        Logger.info("[Start] get package manager");
	                        PackageManager pm = activity.getPackageManager();
	                        
	                        Logger.info("[Start] check internet permission");
	                        int hasPerm = pm.checkPermission(Manifest.permission.INTERNET, activity.getPackageName());
	                        if(hasPerm == PackageManager.PERMISSION_DENIED){
	                            Logger.warn(Manifest.permission.INTERNET + " should be granted in AndroidManifest.xml to use Exchanger SDK");
	                            return;
	                        }
	                        
	                        Logger.info("[Start] instantiation");
	                        // The instance is published before the settings and device checks, so
	                        // those failures must clear it again.
	                        Exchanger.instance = new Exchanger(activity, appId, _webView, validOrientation);
	                        long fetchTime = System.currentTimeMillis();
	                        
	                        Logger.info("[Start] retrieve settings");
	                        if(Settings2.isAvailable() == false){
	                            Logger.error("Initilization not possible, verify your application code and your connection to the network");
	                            Exchanger.instance = null;
	                            return;
	                        }
	                        Logger.info(Exchanger.class.toString(), "fetch settings", fetchTime);
	                        
	                        Logger.info("[Start] other check");
	                        if(DeviceChecker.isSafe(activity) == false){
	                            Logger.error("This device can only be used in test mode");
	                            Exchanger.instance = null;
	                            return;
	                        }
	                        if(checkUpdate){
	                            Logger.info("[Start] check if a new version of SDK is available");
	                            instance.checkForUpdate();
	                        }
	                        Logger.info("[Start] check background process launch");
	                        // Only runs after every check passes, so a failed start never starts
	                        // sending.
	                        instance.taskRunner.ensureSending();
	                        
	                        Logger.info("[Start] start prepare process");
	                        ExchangerViewManager.prepare(activity, ExchangerViewManager.TYPE_FULLSCREEN);
	                        Logger.info(Exchanger.class.toString(), "Exchanger start process", initTime);
	                    }
	                }
	            }.start();
            }
        }
        try{
            // A timeout is not an error; the caller just goes on while setup continues in the
            // background.
            latch.await(2, TimeUnit.SECONDS);
        }catch(Exception e){
            Logger.warn(Exchanger.class.toString(), "Failed to wait latch in Exchanger processStart()");
        }
	}
    
	/**
	 * Get Exchanger instance.
	 */
	protected static Exchanger getInstance(){
        // Returns null rather than throwing, so every caller must check for null.
        synchronized(sessionLock){		
			if(instance == null){
				Logger.warn("start() method must be called before to call other methods (or an error occurred when calling start() method)");
				return null;
			}
			return instance;
		}
	}

	protected Activity getActivity(){
		return this.activity;
	}
	
	protected String getAppId(){
		return this.appId;
	}
	
	protected int getOrientation(){
		return this.orientation;
	}

	protected boolean isPackageInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		// Null or empty names count as not installed and never reach the PackageManager.
		if(packageName == null || packageName.length() <= 0){
			return false;
		}
		try {
			pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	protected SharedPreferences getSharedPreferences(){
		return context.getSharedPreferences(Settings2.prefsName, Context.MODE_PRIVATE);
	}	
	
	private void checkForUpdate(){
		if(!Settings2.shouldCheckVersion()){
			return;
		}
		
		Logger.info("A new version of Exchanger SDK is available");
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Reads the static instance when the toast runs, not when it was posted.
				Toast.makeText(Exchanger.instance.activity, "A new version of Exchanger SDK is available", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Rounds to the nearest pixel, for example 50 dp at density 1.5 gives (int)(75.5) = 75.
	 */
	protected static int dpToPx(Context ctx, int dp){
		float density = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
	
	//---------------------- Validating methods ----------------------//
	private static int validateOrientation(int _orientation){
		// Any value outside 1 to 3 falls back to ORIENTATION_AUTO with a warning, rather than
		// failing.
		if(_orientation != ORIENTATION_PORTRAIT && _orientation != ORIENTATION_AUTO && _orientation != ORIENTATION_LANDSCAPE){
			Logger.warn("This orientation is not available. Please use one of Exchanger.ORIENTATION_AUTO, Exchanger.ORIENTATION_LANDSCAPE and Exchanger.ORIENTATION_PORTRAIT. Will use default value.");
			_orientation = ORIENTATION_AUTO;
		}
		return _orientation;
	}
}
