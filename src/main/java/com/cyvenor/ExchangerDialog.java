/*
 * Shows a fullscreen, dialog-style exchanger view whose web view is a square. The square's side is
 * a percentage of the smaller screen dimension, with the status bar height removed from the
 * height. The constructor sets a full-window overlay, dismissal on a click outside, the outside
 * alpha and the back button, then shows itself. The margin overrides place the close button and
 * the portrait and landscape prelude and ad buttons around the square; all other destinations fall
 * back to the superclass.
 */
package com.cyvenor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Map;

final class ExchangerDialog extends ExchangerView {

	// top of the visible display frame, i.e. the height taken by the status bar; 0 while the
	// activity has no decor view yet, which this prepare thread must not build in its place
	private int getStatusBarHeight() {
		Rect frame = new Rect();
		View decor = ((Activity) getContext()).getWindow().peekDecorView();
		if (decor != null)
			decor.getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	private int computeWebViewSize() {
		DisplayMetrics metrics = getContext().getResources()
			.getDisplayMetrics();

		// The side is the smaller of the usable height and the width, times the percentage over
		// 100; multiplying first keeps the precision. Example: 1080x1920 with a 72 px status bar
		// and no configured percentage gives min(1848, 1080) * 90 / 100 = 972.
		int percentage = ExchangerViewManager.getFullscreenPercent(Exchanger.getInstance().getOrientation());

		if (percentage == 0)
			// default for Dialog is 90%
			percentage = 90;
		// Compute the size of the square webview with this percentage of the
		// smaller screen dimension
		int size = Math.min(metrics.heightPixels - this.getStatusBarHeight(),
				metrics.widthPixels)
				* percentage / 100;

		// A zero size is only logged and is still returned, so callers get 0.
		if (size == 0) {
			Logger.error(getClass()
							.toString(),
					"Error when computing the webview size. "
							+ "parentActivity.getResources().getDisplayMetrics() returned metrics.widthPixels : "
							+ metrics.widthPixels
							+ " "
							+ "and metrics.heightPixels "
							+ metrics.heightPixels);
		}
		return size;
	}

	protected ExchangerDialog(Activity activity, Impression impression, Map<Integer, Bitmap> bitmaps) {
		super(activity, impression, bitmaps);
		this.viewType = ExchangerViewManager.TYPE_FULLSCREEN;
		this.overlayHeight = LayoutParams.MATCH_PARENT;
		this.overlayWidth = LayoutParams.MATCH_PARENT;
		// Width and height are both set to the one computed side, so the web view is always
		// square.
		this.width = this.height = computeWebViewSize();
		// clicking outside of the dialog dismisses the Dialog
		this.backgroundClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.debug(ExchangerDialog.this.getClass().toString(),
						"catch the out of dialog click event");
				dismissForCause(ExchangerListener.DISMISS_OUTSIDE);
			}
		};
		this.backgroundAlpha = ExchangerViewManager.getFullscreenOutsideAlpha();
		this.backButtonEnabled = true;
		// showView(activity) is called last, after every layout and behaviour field above has been
		// assigned.
		showView(activity);
	}

	@Override
	protected int getLeftMargin(int destination, int width) {
		int margin = Exchanger.dpToPx(getContext(), ExchangerViewManager.getFullscreenMargin());
		if (destination == IMG_CLOSE) {
			int radius = ExchangerViewManager.getFullscreenRadius();
			// The inset is the gap between the square's corner and the point at 45 degrees on a
			// rounded corner of that radius. Example: a radius of 20 gives 20 - (int) 14.14 = 6.
			// With a 30 px button and the dp margin, this returns -(6 + 15) - margin.
			int inset = radius - (int) (radius * Math.sin(Math.toRadians(45)));
			return -(inset + width / 2) - margin;
		}
		if (destination == IMG_PORTRAIT_PRELUDE)
			return -width - margin;
		// In landscape, the landscape prelude button falls through to the superclass margin. In
		// other orientations, it sits at the plain fullscreen margin.
		if (destination == IMG_LANDSCAPE_PRELUDE) {
			if (Exchanger.getInstance().getOrientation() != Exchanger.ORIENTATION_LANDSCAPE) {
				return margin;
			}
		}
		return super.getLeftMargin(destination, width);
	}

	@Override
	protected int getRightMargin(int destination, int width) {
		int margin = Exchanger.dpToPx(getContext(), ExchangerViewManager.getFullscreenMargin());
		if (destination == IMG_PORTRAIT_AD)
			return -width - margin;
		// The landscape ad button mirrors the landscape prelude rule on the right side: in
		// portrait it uses the plain margin, and in landscape it falls to the superclass.
		if (destination == IMG_LANDSCAPE_AD) {
			if (Exchanger.getInstance().getOrientation() != Exchanger.ORIENTATION_LANDSCAPE) {
				return margin;
			}
		}
		return super.getRightMargin(destination, width);
	}

	@Override
	protected int getBottomMargin(int destination, int height) {
		if (destination == IMG_CLOSE) {
			int radius = ExchangerViewManager.getFullscreenRadius();
			// This uses cos(45°), which equals sin(45°), so the close button's vertical offset
			// matches its horizontal one from getLeftMargin.
			int inset = radius - (int) (radius * Math.cos(Math.toRadians(45)));
			return -(inset + height / 2)
					- Exchanger.dpToPx(getContext(), ExchangerViewManager.getFullscreenMargin());
		}
		return super.getBottomMargin(destination, height);
	}

}
