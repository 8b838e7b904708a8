/*
 * Drops the hardware layer that a BeatIndicatorView uses for its fade once the fade animation
 * ends. The change is posted, so it runs later from the view's message queue rather than inside
 * the end callback.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;

class LayerResetListener implements Animation.AnimationListener {

  final BeatIndicatorView view;

  LayerResetListener(BeatIndicatorView view) {
    this.view = view;
  }

  @Override
  @SuppressLint("InlinedApi")
  public void onAnimationEnd(Animation animation) {
    view.post(() -> view.setLayerType(View.LAYER_TYPE_NONE, null));
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }
}
