/*
 * Shows an impression's HTML in a WebView wrapped in a RelativeLayout, with optional bitmap
 * buttons placed around it, and can add itself to the activity's WindowManager as an overlay.
 * showView builds the layout and starts the page load on the UI thread, then blocks the calling
 * thread on renderLock until the page finishes, fails or the timeout ends. show then sets which
 * buttons are visible, attaches the overlay, tells the listener, records the impression and
 * registers the view with ExchangerViewManager. Page script calls tapAppProcess, showBrowser and
 * dismiss through the bridge, and every dismissal path ends in dismissForCause. That method tears
 * down the WebView and window on the UI thread and reports the cause.
 */
package com.cyvenor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses tune the public fields below (sizes, gravity, background, back key, view type) and
 * the margin hooks before the layout is built, because buildLayout and buildLayoutParams read them
 * directly.
 */
abstract class ExchangerView extends FrameLayout {
	
	// keys of the button bitmaps
	protected static final int IMG_CLOSE = 0;
	/**
	 * Each IMG_ key is looked up in the bitmaps map, and a key with no bitmap means that button is
	 * never created.
	 */
	protected static final int IMG_PORTRAIT_PRELUDE = 1;
	protected static final int IMG_PORTRAIT_AD = 2;
	protected static final int IMG_LANDSCAPE_PRELUDE = 3;
	protected static final int IMG_LANDSCAPE_AD = 4;
	/**
	 * buildLayout sets LOADING, the WebViewClient callbacks set LOADED or LOAD_ERROR, the first
	 * sized picture sets VISIBLE, and dismissal or the back key sets DISMISSED.
	 */
	private final static int STATE_IDLE = 0;
	private final static int STATE_LOADING = 1;
	private final static int STATE_LOADED = 2;
	private final static int STATE_LOAD_ERROR = 3;
	private final static int STATE_VISIBLE = 4;
	private final static int STATE_DISMISSED = 5;

	
	
    protected Activity activity;
    /**
     * Private and only set to true here, so a subclass can change the overlay decision only by
     * overriding isOverlay.
     */
    private boolean overlay = true;
    private Impression impression;
    /**
     * Maps IMG_ keys to button images; when the map is null, no buttons are created.
     */
    private Map<Integer, Bitmap> bitmaps = null;
    /**
     * Size of the WebView inside contentLayout; overlayWidth and overlayHeight below size the
     * window instead.
     */
    protected int height = LayoutParams.WRAP_CONTENT;
    protected int width = LayoutParams.WRAP_CONTENT;
    private RelativeLayout contentLayout;
    private ImageView closeButton = null;
	private ImageView portraitAdButton = null;
	private ImageView portraitPreludeButton = null;
	private ImageView landscapeAdButton = null;
	private ImageView landscapePreludeButton = null;
	/**
	 * Monitor shared by the thread blocked in waitForRender and the UI-thread callbacks that call
	 * notifyAll to release it.
	 */
	private Object renderLock = new Object();
	/**
	 * Also chooses between the prelude/ad button pair and the single close button, and is reused
	 * on every configuration change.
	 */
	private boolean finishOnDismiss = false;
	private int state = STATE_IDLE;
	protected WebView webView;
	protected ExchangerListener listener = null;
	/**
	 * Attached to contentLayout in buildLayout and cleared in finishDismiss.
	 */
	protected View.OnClickListener backgroundClickListener = null;
	protected int overlayHeight = LayoutParams.WRAP_CONTENT;
    protected int overlayWidth = LayoutParams.WRAP_CONTENT;
	protected int gravity = Gravity.CENTER;
	protected int backgroundColor = Color.BLACK;
	/**
	 * Passed to ColorDrawable.setAlpha, range 0 to 255, so the default 0 leaves the background
	 * colour fully transparent.
	 */
	protected int backgroundAlpha = 0;
	/**
	 * Besides the key handling, this flag switches buildLayoutParams between a focusable window
	 * and a FLAG_NOT_FOCUSABLE one.
	 */
	protected boolean backButtonEnabled = false;
	protected int viewType = ExchangerViewManager.TYPE_FULLSCREEN;
	
	/**
	 * Set in loadContent and used as the start time for the elapsed log in onPageFinished.
	 */
	private long loadStartTime=0;
	
	
	/**
	 * Builds no child views; showView creates them, and show later toggles the buttons and
	 * attaches the view, so showView has to come first.
	 */
	protected ExchangerView(Context context, Impression impression, Map<Integer, Bitmap> bitmaps) {
		super(context);
		this.impression = impression;
		this.bitmaps = bitmaps;
		overlay = true;
	}
	
	// ------------------------------------  Actions called from JS ------------------------------------

	// Called from the JavaScript to tap on an ad
	@JavascriptInterface
	public void tapAppProcess(final String appId, final String campaignId, final String pkg, final String url, final int purpose, final int position, final String actionId) {

		// Page script reaches this through the ExchangerJS bridge, on a thread other than the UI
		// thread. The impression is queued before the tap action, so the action never precedes its
		// impression.
		Logger.debug(getClass().toString(), "Tap on this app : appId:" + appId + " campaignId:" + campaignId + " purpose " + purpose + " url " + url);

		// record impression
		recordImpression();

		// The action carries the impression id so it can be matched to the impression queued just
		// above.
		AppAction app = new AppAction(appId, campaignId, pkg, impression.getImpressionId(), purpose, position, actionId, Settings2.isEnabled());
		Exchanger.getInstance().queueNotification(app);

		// A null or empty url only records the tap and opens nothing.
		if (url != null && url.length() > 0) {
			Uri uri = Uri.parse(url);
			Logger.debug(getClass().toString(), "Tap on this app :  uri " + uri.toString());
			openUrl(uri);
		}

		// close the dialog
		if (isOverlay()) {
			// dismissForCause posts the teardown and reports DISMISS_DOWNLOAD to the listener.
			dismissForCause(ExchangerListener.DISMISS_DOWNLOAD);
		}
	}

		
	
	
	// Called from the JavaScript to open a url in the browser
	@JavascriptInterface
	public void showBrowser(final String url) {
		Logger.debug(this.getClass().toString(), "Show browser for url = " + url);
		openUrl(Uri.parse(url));
		
		// Unlike a tap, this records no impression and queues no action.
		if(isOverlay())dismissForCause(ExchangerListener.DISMISS_OPEN_URL);
	}

	// Opens the uri in a new task; a uri that no app handles is only logged
	private void openUrl(Uri uri) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		// The new-task flag lets startActivity work even when the view's context is not an
		// Activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(myIntent);
		} catch (ActivityNotFoundException ex) {
			Logger.logException(Exchanger.class.toString(), "No Activity found to handle this url scheme", ex);
		}
	}


	
	
	
	@JavascriptInterface
	public void dismiss() {
		// Script-driven close goes through the same teardown as the buttons.
		Logger.debug(this.getClass().toString(), "Dismiss from JS ");
		// reported as a dismissal from outside the content
		dismissForCause(ExchangerListener.DISMISS_OUTSIDE);
	}

	// ------------------------------------  Creation of the view ------------------------------------

	protected void showView(final Activity activity) {

		// Without an activity there is no UI thread to post to, so nothing is built.
		if (activity == null) return;

		// The lock is taken before posting, so onPageFinished cannot call notifyAll until wait()
		// in waitForRender releases the lock; a fast load cannot finish before this thread waits.
		// The callbacks that end the wait arrive on the UI thread, so this method must be called
		// off it.
		synchronized (renderLock) {
			activity.runOnUiThread(new Runnable() {
				@Override
                public void run() {
					long t1 = System.currentTimeMillis();
					buildLayout();
					
					Logger.logElapsed(ExchangerView.class.toString(), "ExView.build()", t1);
					
					t1 = System.currentTimeMillis();
					loadContent();
					Logger.logElapsed(ExchangerView.class.toString(),"ExView.load()", t1);
				}
			});
			// Returns when onPageFinished or onReceivedError notifies, or after the animation
			// timeout; with a timeout of 0 or less it waits with no limit.
			waitForRender();
		}
	}

	private void buildLayout() {

		// Focus lets dispatchKeyEvent see the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Hide the view until the content is drawn
		setVisibility(View.INVISIBLE);

		// set the layout background
		ColorDrawable background = new ColorDrawable(backgroundColor); 
		// setAlpha overrides the alpha channel of backgroundColor.
		background.setAlpha(backgroundAlpha);
		setBackgroundDrawable(background);

		// Layout to hold the close Button and the webview
		contentLayout = new RelativeLayout(getContext());
		// Only clicks on the layout area around the WebView reach this, since the WebView handles
		// its own touches.
		if (backgroundClickListener != null) {
			contentLayout.setOnClickListener(backgroundClickListener);
		}
		initWebView();
		// RelativeLayout rules anchor on view ids, so the WebView needs an id before the buttons
		// are positioned against it.
		webView.setId(1);
		// Layout parameters of the webview
		RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(width, height);
		paramsContent.addRule(RelativeLayout.CENTER_IN_PARENT);

		// main layout
		contentLayout.addView(webView, paramsContent);

		// regroups every rule to position a view in the relative layout
		List<Integer> rules;
		// rules are anchored to the WebView id; paramRules apply to the parent and take no anchor.
		List<Integer> paramRules;

		// common close button
		rules = new ArrayList<Integer>();
		paramRules = new ArrayList<Integer>();
		rules.add(RelativeLayout.ABOVE);
		rules.add(RelativeLayout.RIGHT_OF);
		// ABOVE plus RIGHT_OF puts the close button diagonally outside the WebView's top-right
		// corner. Like every button here, it is null when its bitmap is missing and starts GONE.
		closeButton = createCloseButton(IMG_CLOSE, rules, null, webView.getId(), ExchangerListener.DISMISS_CLOSE_BUTTON);
		
		// portrait ad button
		rules = new ArrayList<Integer>();
		rules.add(RelativeLayout.BELOW);
		rules.add(RelativeLayout.LEFT_OF);
		// Uses DISMISS_FINISH_BUTTON, which makes finishDismiss also finish the activity.
		portraitAdButton = createCloseButton(IMG_PORTRAIT_AD, rules, null, webView.getId(), ExchangerListener.DISMISS_FINISH_BUTTON);
		
		// portrait prelude button
		rules = new ArrayList<Integer>();
		rules.add(RelativeLayout.BELOW);
		rules.add(RelativeLayout.RIGHT_OF);
		portraitPreludeButton = createCloseButton(IMG_PORTRAIT_PRELUDE, rules, null, webView.getId(), ExchangerListener.DISMISS_CLOSE_BUTTON);
	
		// landscape ad button
		rules = new ArrayList<Integer>();
		rules.add(RelativeLayout.LEFT_OF);
		paramRules = new ArrayList<Integer>();
		paramRules.add(RelativeLayout.CENTER_IN_PARENT);
		// Combines the left-of anchor with a CENTER_IN_PARENT parent rule; the prelude button
		// below mirrors it on the right.
		landscapeAdButton = createCloseButton(IMG_LANDSCAPE_AD, rules, paramRules, webView.getId(), ExchangerListener.DISMISS_FINISH_BUTTON);
		
		// landscape prelude button
		rules = new ArrayList<Integer>();
		rules.add(RelativeLayout.RIGHT_OF);
		paramRules = new ArrayList<Integer>();
		paramRules.add(RelativeLayout.CENTER_IN_PARENT);
		landscapePreludeButton = createCloseButton(IMG_LANDSCAPE_PRELUDE, rules, paramRules, webView.getId(), ExchangerListener.DISMISS_CLOSE_BUTTON);
		
		 
		// contentLayout is attached only after the WebView and all buttons have been added to it.
		addView(contentLayout);

		// The page load in loadContent starts only after this, so the WebViewClient callbacks
		// always overwrite LOADING.
		state = STATE_LOADING;
	}
	
	private void initWebView() {
		
		// build webview
		webView = new WebView(getContext());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// set software layer for API >= 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// setLayerType exists only from API 11, so it is reached by reflection; any
				// failure leaves the WebView on its default layer type.
				Method method = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
				method.invoke(webView, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
			} catch (Exception e) {
				// do nothing
			}
		}

		// The page drives every action through the bridge, which needs JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		
		
		// ------------------------------------  Call of the methods in the JS ------------------------------------
		// below API 17 every public method of the bridge would be open to the page, so no bridge there
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Only methods marked @JavascriptInterface are reachable under the ExchangerJS name.
			webView.addJavascriptInterface(this, "ExchangerJS");
		}
		webView.getSettings().setUserAgentString(ApiClient.getInstance().getUserAgent());
		// With no cache, each impression's content is loaded fresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				Logger.logElapsed(ExchangerView.class.toString(), "to load in the webview", loadStartTime);
				
				// State is set before notifying, so the woken thread sees LOADED.
				state = STATE_LOADED;
				synchronized (renderLock) {
					renderLock.notifyAll();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				Logger.error(ExchangerView.class.toString(), "Error because can't display " + errorCode + " " + description + " " + failingUrl);
				state = STATE_LOAD_ERROR;
				// notify is false here, so a load error wakes the waiter and unregisters the type
				// but calls no listener.
				failShow(ExchangerListener.SHOW_ERROR_GUI, false);
				synchronized (renderLock) {
					renderLock.notifyAll();
				}
			}
		});

		webView.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// show the view once the content has a size
				if (getVisibility() != View.VISIBLE && (view.getHeight() > 0 || view.getContentHeight() > 0)) {
					// The view stays INVISIBLE until a picture with a nonzero height arrives,
					// which avoids showing an empty frame.
					setVisibility(View.VISIBLE);
					state = STATE_VISIBLE;
				}
			}
		});

	}
	
	/**
	 * Returns null when there is no map or no bitmap for destination, which is why every button
	 * field is null-checked. The size scales by deviceDpi / closeButtonDensity: a 60 px image with
	 * reference 320 on a 480 dpi screen gives a factor of 1.5 and 90 px. A density of 0 or less
	 * keeps the factor at 1.
	 */
	private ImageView createCloseButton(final int destination, final List<Integer> rules, final List<Integer> parentRules, final int idMain, final int dismissCause) {

		Bitmap bitmap = null;
		
		// Get the right bitmap to display on the close button
		if (bitmaps != null) {
			bitmap = bitmaps.get(destination);
		}

		if (bitmap == null) { return null; }

		ImageView button = new ImageView(getContext());

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				dismissForCause(dismissCause);
			}
		});
		button.setVisibility(View.GONE);

		// attach the bitmap to the button
		button.setImageBitmap(bitmap);
		float scaleFactor = 1;
		int cbd = ExchangerViewManager.getCloseButtonDensity();
		if (cbd > 0) {
			float deviceDensity = getContext().getResources().getDisplayMetrics().densityDpi;
			scaleFactor = deviceDensity / cbd;
		}

		// scale the image to the device density
		int iwidth = (int) (bitmap.getWidth() * scaleFactor);
		int iheight = (int) (bitmap.getHeight() * scaleFactor);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(iwidth, iheight);

		if (rules != null) {
			for (Integer r : rules) {
				// Each anchored rule uses the WebView id passed as idMain.
				buttonParams.addRule(r, idMain);
			}
		}
		if (parentRules != null) {
			for (Integer r : parentRules) {
				buttonParams.addRule(r);
			}
		}

		// The margin hooks receive the scaled size, so a subclass can offset a button by part of
		// its own width or height.
		buttonParams.setMargins(getLeftMargin(destination, iwidth), getTopMargin(destination, iheight), getRightMargin(destination, iwidth), getBottomMargin(destination, iheight));
		contentLayout.addView(button, buttonParams);
		
		return button;
		
	}

	/**
	 * Hook for subclasses; each destination gets 0 unless overridden, and the three below work the
	 * same way.
	 */
	protected int getLeftMargin(int destination, int width) {
		return 0;
	}
	
	protected int getRightMargin(int destination, int width) {
		return 0;
	}
	
	protected int getTopMargin(int destination, int height) {
		return 0;
	}
	protected int getBottomMargin(int destination, int height) {
		return 0;
	}
	
	private void loadContent() {

		
		// LOAD THE PAGE WHEN INITIALISED
		loadStartTime = System.currentTimeMillis();
		Logger.debug(ExchangerView.class.toString(), "TIMER start to load in the webview");
		// A non-null url from Settings2 replaces the impression HTML entirely.
		String url = Settings2.getUrlContent();
		if (url != null) {
			Logger.debug(ExchangerView.class.toString(), "Load a dummy content url");
			webView.loadUrl(url);
		} else {
			Logger.debug(ExchangerView.class.toString(), "Load html content");
			// A null base URL loads the HTML with no origin for relative links.
			webView.loadDataWithBaseURL(null, impression.getHtml(), "text/html", "utf-8", null);
		}
		
	}
	
	// ------------------------------------  Final presentation ------------------------------------

	protected void show(final Activity activity, final boolean finishOnDismiss, final ExchangerListener listener) {

		// Stored before canShow so failShow and the notifications have the activity and listener
		// even on failure.
		this.activity = activity;
		this.listener = listener;
		this.finishOnDismiss = finishOnDismiss;

		// event id 2 when the activity is finished on dismiss, 1 otherwise
		int cause = 1;
		if(finishOnDismiss) cause = 2;
		impression.addEventId(cause);
		
		// A null or finishing activity falls through to the failure path below.
		if(canShow()) {
			synchronized (renderLock) {
				// The same lock-then-post pattern as showView, but here the runnable itself calls
				// notifyAll when done.
				this.activity.runOnUiThread(new Runnable() {
					@Override
                    public void run() {

						// Runs before the view is attached, so the right buttons are set when it
						// first appears.
						updateButtonVisibility(finishOnDismiss);
						
						// add into the windows manager (if necessary)
						addToWindow();

						// notify that the view will be shown
						notifyShown();

						// record the first impression since we show
						recordImpression();

						synchronized (renderLock) {
							renderLock.notifyAll();
						}
						
					}
				});
				// After a timeout, the view is still registered even if the runnable has not run
				// yet.
				waitForRender();
				
				// register this view
				ExchangerViewManager.registerView(viewType, this);
				
				// The return skips the failure path.
				return;
			}
		}
		
		Logger.error(ExchangerView.class.toString(), "Error because can't display");
		// notify is true, so the listener hears SHOW_ERROR_GUI and the activity may be finished.
		failShow(ExchangerListener.SHOW_ERROR_GUI, true);
		
	}

	/**
	 * All five buttons are hidden first. Then, with the prelude, only the pair for the current
	 * orientation shows (landscape: landscapePrelude and landscapeAd); without it, only the close
	 * button shows.
	 */
	private void updateButtonVisibility(final boolean withPrelude) {

		if (portraitPreludeButton != null) portraitPreludeButton.setVisibility(View.GONE);
		if (portraitAdButton != null) portraitAdButton.setVisibility(View.GONE);
		if (landscapePreludeButton != null) landscapePreludeButton.setVisibility(View.GONE);
		if (landscapeAdButton != null) landscapeAdButton.setVisibility(View.GONE);
		if (closeButton != null) closeButton.setVisibility(View.GONE);
		
		if(withPrelude){
			int orientation = getContext().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (landscapePreludeButton != null) landscapePreludeButton.setVisibility(View.VISIBLE);
				if (landscapeAdButton != null) landscapeAdButton.setVisibility(View.VISIBLE);
			} else {
				if (portraitPreludeButton != null) portraitPreludeButton.setVisibility(View.VISIBLE);
				if (portraitAdButton != null) portraitAdButton.setVisibility(View.VISIBLE);
			}
		}
		if(!withPrelude && closeButton != null){
			closeButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * The caller must hold renderLock, as both callers do, or Object.wait throws
	 * IllegalMonitorStateException. An interrupt is logged and ends the wait early.
	 */
	private void waitForRender() {
		int timeout = ExchangerViewManager.getAnimationTimeout();
		try {
			if (timeout > 0) {
				renderLock.wait(timeout);
			} else {
				renderLock.wait();
			}
		} catch (InterruptedException ie) {
			Logger.logException(getClass().toString(), "Interrupt while waiting for rendering dismiss", ie);
		}
	}

	// ------------------------------------  Impressions ------------------------------------

	private void recordImpression() {
		// The consumed flag ensures an impression is queued at most once, whether the tap or show
		// reaches it first.
		if (impression != null && !impression.isConsumed()) {
			impression.setConsumed(true);
			Exchanger.getInstance().queueNotification(impression);
		}
	}
	
	private boolean canShow(){
		
		// do we have an activity
		if (activity == null || activity.isFinishing()){
			Logger.log("[Show] can't show because of displaying activity");
			return false;
		}
		
		return true;
		
	}
	
	// ------------------------------------  OnDismiss ------------------------------------

	protected void dismissForCause(final int cause) {
		
		Logger.debug(this.getClass().toString(),"dismiss for cause " + cause);
    	
		// destroy the webview on the UI thread
		if (activity!=null){
	    	activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			
					try {
						if(webView != null) {
							// Hiding and detaching the WebView before destroy keeps a destroyed
							// WebView out of the visible hierarchy.
							if (contentLayout != null) {
								contentLayout.setVisibility(View.GONE);
								contentLayout.removeView(webView);
							}
							webView.destroy();
							// Nulling it makes later dismissals skip this block.
							webView = null;
						}
	      			} catch(RuntimeException e) {
						Logger.logException(getClass().toString(), "Failed to remove the webview and to destroy it", e);
					}
					
	    			// remove from the window (if necessary) 
	    			removeFromWindow();

				}
	    	});
		}
		
		// Runs on the caller's thread right away, so the listener may hear of the dismissal before
		// the posted teardown has run.
		finishDismiss(cause);

    }

    private void finishDismiss(int cause) {
    	
		backgroundClickListener = null;
		notifyDismissed(cause);
		state = STATE_DISMISSED;
		// Unregistering lets the manager's next show for this type skip dismissing this view.
		ExchangerViewManager.registerView(viewType, null);
		// the finish button also finishes the displaying activity
		if(cause == ExchangerListener.DISMISS_FINISH_BUTTON && this.activity != null && ! this.activity.isFinishing()) this.activity.finish();
    	
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		Logger.debug(ExchangerView.class.toString(),"Back button click event " + (state==STATE_VISIBLE) + " "+backButtonEnabled+" " + (event.getRepeatCount() == 0) + " " + (event.getAction() == KeyEvent.ACTION_DOWN) + " " + (event.getKeyCode() == KeyEvent.KEYCODE_BACK));
		// Only the first ACTION_DOWN of the back key dismisses; repeats, key-up events and other
		// keys go to super.
		if (backButtonEnabled && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Set before the call, so the state reads DISMISSED even before finishDismiss
				// runs.
				state = STATE_DISMISSED;
				Logger.debug(ExchangerView.class.toString(),"Back button click event");
				dismissForCause(ExchangerListener.DISMISS_BACK_BUTTON);
				return true;

		}
		return super.dispatchKeyEvent(event);
	}

	// ------------------------------------  Overlays ------------------------------------

	protected boolean isOverlay() {
		return overlay;
	}

	private void addToWindow() {

		// A view that is not an overlay is never added to the window by this class.
		if (isOverlay()) {
			Logger.debug(this.getClass().toString(),"Overlay ExView is added to the WindowManager");
			try {
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(this, buildLayoutParams());
			} catch(RuntimeException e) {
				// After this failure, show still notifies the listener and records the impression.
				Logger.logException(ExchangerView.class.toString(), "Failed to show the overlay", e);
			}
		}

	}

	private void removeFromWindow() {
		if (isOverlay() && activity != null) {
			Logger.debug(this.getClass().toString(),"Overlay ExView is removed from the WindowManager");
			try {
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				// removeView throws when the view is not attached, and that case is caught here.
				windowManager.removeView(this);
			} catch(RuntimeException e) {
				Logger.error(ExchangerView.class.toString(), "Failed to remove the overlay");
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isOverlay()) {
			try {
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				// Layout params are re-applied each time the overlay is attached.
				windowManager.updateViewLayout(this, buildLayoutParams());
			} catch(RuntimeException e) {
				Logger.logException(this.getClass().toString(),"Error when attaching to windows",e);
			}
		}
		
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Re-evaluates the orientation so the matching button pair shows after rotation.
		updateButtonVisibility(finishOnDismiss);
	}

	private WindowManager.LayoutParams buildLayoutParams() {

		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		windowParams.height = overlayHeight;
		windowParams.width = overlayWidth;
		// A format with alpha lets the translucent background and transparent WebView show what
		// lies beneath.
		windowParams.format = PixelFormat.RGBA_8888;
		windowParams.gravity = gravity;
		windowParams.verticalMargin = 0;
		windowParams.horizontalMargin = 0;

		// When the back key is enabled, flags stay 0 and the window is focusable, so it receives
		// keys; otherwise FLAG_NOT_FOCUSABLE leaves keys to the activity.
		if (backButtonEnabled) {
			windowParams.type = 3029;
		} else {
			windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		// Touches outside the window pass to the windows behind, and WATCH_OUTSIDE_TOUCH still
		// reports them to this view as ACTION_OUTSIDE.
		windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    	
		return windowParams;

	}
    
	protected Impression getImpression() {
    	return impression;
    }
   

	// ------------------------------------  Notifications ------------------------------------

    private void failShow(final int error, final boolean notify){
    	Logger.debug(ExchangerView.class.toString(), "Can't show ExView for reason number " + error);
    	ExchangerViewManager.registerView(viewType, null);
    	synchronized (renderLock) {
			renderLock.notifyAll();
		}
    	if(notify) notifyShowNotPossible(activity, error, listener, finishOnDismiss);
    }
    
    
    private void notifyShown() {
        Logger.debug(ExchangerView.class.toString(), "onShow() is called");
        // Skipped for a finishing activity or a missing listener; otherwise the callback is posted
        // to the UI thread.
        if (activity == null || activity.isFinishing() || listener == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onShow(activity);
            }
        });
    }
    
	/**
	 * Same guard as notifyShown, with the dismissal cause passed through.
	 */
	private void notifyDismissed(final int cause) {
		Logger.debug(ExchangerView.class.toString(), "onDismiss() is called");
        if (activity == null || activity.isFinishing() || listener == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onDismiss(activity, cause);
            }
        });
    }
	
	/**
	 * Static, so the manager can call it before any view exists.
	 */
	protected static void notifyStartWaiting(final Activity activity, final ExchangerListener listener) {
        if (listener == null || activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onStartWaiting(activity);
            }
        });
    }

    @Override
	protected void onWindowVisibilityChanged(int visibility) {
    	super.onWindowVisibilityChanged(visibility);
    	// Any change to VISIBLE or INVISIBLE with an expired impression dismisses the view; a
    	// change to GONE never does.
    	if(visibility != View.GONE && impression.isExpired()){
    		Logger.debug(ExchangerView.class.toString(),"Visiblity of ExView changed and impression expired so we dismiss");
    		dismissForCause(ExchangerListener.DISMISS_CONTENT_EXPIRED);
    	}
    }

    /**
     * When finishActivityIfNotManaged is set, the activity is finished unless the listener returns
     * true; with no listener it is finished directly.
     */
    protected static void notifyShowNotPossible(final Activity activity, final int cause, final ExchangerListener listener, final boolean finishActivityIfNotManaged) {
        
    	Logger.debug(ExchangerView.class.toString(), "onShowNotPossible() is called");
        if (activity == null) {
            return;
        }
        if (listener != null) {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		boolean managed = listener.onShowNotPossible(activity, cause);
	            	if(finishActivityIfNotManaged && !managed && !activity.isFinishing()) activity.finish();
	            }
	        });
        } else {
    		if(finishActivityIfNotManaged && !activity.isFinishing()) activity.finish();
        }
    }

}
