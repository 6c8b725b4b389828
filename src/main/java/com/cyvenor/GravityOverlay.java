package com.cyvenor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Edge-anchored petit banner whose size comes from the impression widths, given in dp.
 */
final class GravityOverlay extends ExchangerView {

  protected GravityOverlay(Activity activity, Impression impression, Map<Integer, Bitmap> buttonBitmaps, int gravity) {
    super(activity, impression, buttonBitmaps);
    viewType = ExchangerViewManager.TYPE_PETIT_BANNER;

    // Only the four exact values are kept. Any other value, including combined flags such as
    // TOP|LEFT, becomes TOP.
    switch (gravity) {
      case Gravity.TOP:
      case Gravity.BOTTOM:
      case Gravity.LEFT:
      case Gravity.RIGHT:
        this.gravity = gravity;
        break;
      default:
        this.gravity = Gravity.TOP;
        break;
    }

    // Here we set the View height/width based on the declared gravity
    switch (this.gravity) {
      case Gravity.TOP:
      case Gravity.BOTTOM:
        // Top and bottom bars span the full width, and their thickness is the VERTICAL_ORIENTATION
        // width converted to pixels.
        int height = (this.gravity == Gravity.TOP || this.gravity == Gravity.BOTTOM ? impression.getWidths().get(Impression.VERTICAL_ORIENTATION): impression.getWidths().get(Impression.HORIZONTAL_ORIENTATION));
        this.width = FrameLayout.LayoutParams.MATCH_PARENT;
        this.height = Exchanger.dpToPx(getContext(), height);
        this.overlayWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        this.overlayHeight = this.height;
        break;
      case Gravity.LEFT:
      case Gravity.RIGHT:
        // Left and right bars span the full height, and their width is the VERTICAL_ORIENTATION
        // width converted to pixels.
        int width = ((this.gravity == Gravity.LEFT) || (this.gravity == Gravity.RIGHT) ? impression.getWidths().get(Impression.VERTICAL_ORIENTATION): impression.getWidths().get(Impression.HORIZONTAL_ORIENTATION));
        this.height = FrameLayout.LayoutParams.MATCH_PARENT;
        this.width = Exchanger.dpToPx(getContext(), width);
        this.overlayWidth = this.width;
        this.overlayHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        break;
    }
  }
}
