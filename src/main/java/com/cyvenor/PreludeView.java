/*
 * Shows icons for the apps of one Impression, either inside the activity layout or as a separate
 * overlay window added through the WindowManager. refresh rebuilds the icon layout on the UI
 * thread from the current impression; show and dismiss add and remove the overlay and register or
 * unregister the view with PreludeManager. A tap on an icon queues the impression, requeues that
 * AppAction with a fresh tap time and opens the exchanger view. The lock field guards the swap and
 * removal of the icon layout, and overlayShown records whether the overlay window was added.
 */
package com.cyvenor;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

final class PreludeView extends FrameLayout {
	private ExchangerPreludeConfig config;
	private Activity activity;
	private ExchangerListener listener;
	private Impression currentRecord;
	private LinearLayout promptLayout;
	/**
	 * Guards building and swapping promptLayout in refresh and removing it in dismiss.
	 */
	private Object lock = new Object();
	private int preludeId;
	private boolean overlayMode = false;
	/**
	 * Becomes true only after WindowManager.addView succeeds and false after removeView succeeds;
	 * show uses it to remove an existing overlay before adding it again.
	 */
	private boolean overlayShown = false;

	protected PreludeView(Activity activity, int preludeId, 
			ExchangerPreludeConfig config, ExchangerListener listener, boolean isOverlayMode) {
		super(activity);
		this.activity = activity;
		this.preludeId = preludeId;
		this.overlayMode = isOverlayMode;
		// start hidden until the first refresh
		setVisibility(INVISIBLE);
		setFocusable(false);
		setFocusableInTouchMode(true);
		// A null config is replaced by a default, here and in setPreludeConfig, so config is not
		// null once built.
		if (config == null) {
			config = new ExchangerPreludeConfig();
		}
		this.config = config;
		this.listener = listener;
	}

	protected void setPreludeConfig(ExchangerPreludeConfig config) {
		if (config == null) {
			config = new ExchangerPreludeConfig();
		}
		this.config = config;
	}

	protected void setListener(ExchangerListener listener) {
		this.listener = listener;
	}

	protected void hide() {
		// Posted to the UI thread because view visibility must be changed there and callers may be
		// on any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(INVISIBLE);
			}
		});
	}

	/**
	 * The record is stored at once but read later on the UI thread, so if a second refresh runs
	 * before the first post, both posts build from the newer record.
	 */
	protected void refresh(Impression record) {
		Logger.debug(PreludeView.class.toString(), "Try to refresh ExPrelude");
		this.currentRecord = record;
		new Thread() {
			public void run() {
				Logger.debug(PreludeView.class.toString(), "Refresh prelude " + (currentRecord != null ? currentRecord.getImpressionId() : "(null)"));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						synchronized (lock) {
							List<AppAction> icons = currentRecord.getApps();

							// The new layout is built fully before the old one is removed, so the
							// view swaps content in one step; icons without a loaded bitmap are
							// skipped by addIcon.
							LinearLayout newPromptLayout = new LinearLayout(getContext());
							newPromptLayout.setOrientation(config.getOrientation());
							Logger.debug(PreludeView.class.toString(), "Initialize list of icons");
							if (icons != null && !icons.isEmpty()) {
								for (AppAction icon : icons) {
									addIcon(newPromptLayout, icon);
								}
							}

							Logger.debug(PreludeView.class.toString(), "Remove previous views");
							if (promptLayout != null) {
								removeView(promptLayout);
							}
							Logger.debug(PreludeView.class.toString(), "Create new content and replace old");
							promptLayout = newPromptLayout;
							addView(promptLayout);
							// Making the view visible lets onVisibilityChanged queue the
							// impression when the window is not gone.
							setVisibility(VISIBLE);

							Logger.debug(PreludeView.class.toString(), "If displayed, starts the timer to refresh");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns false and adds nothing when the bitmap is missing; icon size and margins are given
	 * in dp and converted to pixels for the device.
	 */
	private boolean addIcon(LinearLayout container, final AppAction icon) {
		if (icon.getIcon() == null) {
			return false;
		}

		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(icon.getIcon());
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onIconClicked(icon);
			}
		});
		int size = Exchanger.dpToPx(getContext(), config.getIconSize());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

		int margin = Exchanger.dpToPx(getContext(), ExchangerViewManager.getPreludeIconMargin());
		params.setMargins(margin, margin, margin, margin);
		container.addView(imageView, params);
		return true;
	}

	/**
	 * The tap time and status are reset before the action is queued so the queued tap carries the
	 * click time; the exchanger view opens from a new thread so the click handler returns at once.
	 */
	private void onIconClicked(final AppAction appOnClick) {
		Logger.debug(PreludeView.class.toString(), "Click on an icon : hide prelude");
		promptLayout.setVisibility(INVISIBLE);
		PreludeManager.addImpressionToNotifications(currentRecord);
		// reset button click time
		appOnClick.resetTappedAt();
		Exchanger.getInstance().queueNotification(appOnClick);
		new Thread() {
			public void run() {
				Logger.debug(PreludeView.class.toString(), "Click on an icon : show current ExView instance");
				ExchangerViewManager.show(activity, preludeId, listener, false);
			}
		}.start();
	}

	/**
	 * The stored activity is replaced first so the overlay add and later UI posts use the new one;
	 * removing an overlay already shown keeps repeated calls from adding it twice.
	 */
	protected void show(Activity activity) {
		this.activity = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// remove the overlay if it is already shown, then add it again
				synchronized (this) {
					if (overlayShown) {
						removeOverlay();
						Logger.debug(PreludeView.class.toString(), "Prelude removed from display because called another time");
					}
				}

				if (promptLayout != null) {
					promptLayout.setOrientation(config.getOrientation());
				}
				addOverlay();
				Logger.debug(PreludeView.class.toString(), "Prelude displayed");
			}
		});
	}

	/**
	 * Removes the icons and the overlay and unregisters from PreludeManager in one UI-thread step
	 * under the layout lock.
	 */
	protected void dismiss() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					setVisibility(GONE);
					removeView(promptLayout);
					removeOverlay();
					Logger.debug(PreludeView.class.toString(), "Prelude removed");
				}
			}
		});
	}

	/**
	 * The WindowManager add runs in a later handler post, so overlayShown turns true only then;
	 * registration with PreludeManager happens at once, in overlay mode or not.
	 */
	private void addOverlay() {
		if (isOverlayMode()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
								Logger.debug(PreludeView.class.toString(), "Overlay ExPrelude is added to the WindowManager "
										+ activity.hasWindowFocus() + " " + wm.getDefaultDisplay());
								wm.addView(PreludeView.this, buildLayoutParams());

								synchronized (PreludeView.this) {
									overlayShown = true;
								}
							} catch (RuntimeException e) {
								Logger.debugException(PreludeView.class.toString(), "Failed to show the overlay", e);
							}
						}
					});

				}
			});
		}
		PreludeManager.registerPrelude(this);
	}

	private void removeOverlay() {
		// Outside overlay mode only the unregistration happens.
		if (isOverlayMode()) {
			Logger.debug(PreludeView.class.toString(), "Overlay ExPrelude is removed from the WindowManager");
			try {
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(PreludeView.this);

				synchronized (this) {
					overlayShown = false;
				}
			} catch (RuntimeException e) {
				Logger.error(PreludeView.class.toString(), "Failed to remove the overlay");
				// e.g. an add that failed or has not run yet: the prelude is unregistered all the same.
			}
		}
		PreludeManager.unregisterPrelude(this);
	}

	/**
	 * In overlay mode, also updates the window layout of the overlay
	 * after the default attach handling.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isOverlayMode()) {
			try {
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(this, buildLayoutParams());
			} catch (RuntimeException e) {
				Logger.debugException(getClass().toString(), "Error when attaching to windows", e);
			}
		}
	}


	protected boolean isOverlayMode() {
		return overlayMode;
	}

	protected int getPreludeId() {
		return preludeId;
	}

	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Wraps content at the configured gravity; not focusable and not touch-modal, so touches
	 * outside the icons reach the windows behind while outside touches are still reported;
	 * FLAG_LAYOUT_IN_SCREEN is cleared.
	 */
	private WindowManager.LayoutParams buildLayoutParams() {
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.format = PixelFormat.RGBA_8888;
		lp.gravity = config.getPosition();
		lp.verticalMargin = 0;
		lp.horizontalMargin = 0;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		lp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		return lp;
	}

	protected boolean isWindowVisible() {
		Logger.debug(PreludeView.class.toString(), "ExPrelude getWindowVisibility() " + getWindowVisibility());
		// INVISIBLE counts as visible here; only GONE is excluded.
		return getWindowVisibility() != View.GONE;
	}

	protected int getIconCount() {
		// Returns the configured icon number, not how many icons refresh actually added.
		return config.getIconNumber();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		Logger.debug(ExchangerView.class.toString(), "ExPrelude visibilityChanged detected " + visibility);
		// A change to VISIBLE while the window is not GONE queues the current impression.
		if (visibility == VISIBLE && isWindowVisible()) {
			PreludeManager.addImpressionToNotifications(currentRecord);
		}
	}

}
