/*
 * Draws one circle, 30 density-scaled pixels in radius, in the top-left corner, shifted below the
 * reader overlay's top bar and page slider when they are visible, and fades it out on each fadeOut
 * call. The circle uses the orange accent paint when accentMode is 0 and the first-beat provider
 * reports the first beat; otherwise it uses the color set through setColor. fadeOut renders
 * through a hardware layer during the fade. The layer is dropped at the end either by
 * LayerResetListener or by the property animator's end listener, depending on which branch ran.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import com.quabevel.mobilesheetspro.bookmarks.MetronomeController;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

public class BeatIndicatorView extends View {
  private Paint circlePaint = null;
  private Paint accentPaint = null;
  float radius = 30;

  AccelerateInterpolator interpolator;
  /**
   * Fades alpha from 1 to 0; with fill-after set, the view stays transparent until the next
   * fadeOut restarts the animation at full opacity.
   */
  AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
  MetronomeController.BeatProvider firstBeatProvider;
  ReaderOverlay overlayController;

  public BeatIndicatorView(Context context) {
    super(context);
    initView();
  }

  protected void initView() {
    interpolator = new AccelerateInterpolator(1.5f);

    if(DeviceCapabilities.checkApiLevel(16)) {
      fadeAnimation.setFillAfter(true);
      fadeAnimation.setInterpolator(interpolator);
      // The listener is attached only in this branch, which matches the fadeOut branch that plays
      // this animation.
      fadeAnimation.setAnimationListener(new LayerResetListener(this));
    }

    radius = getContext().getResources().getDisplayMetrics().density * radius;

    hasOverlappingRendering();

    setFocusable(false);
    setClickable(false);
    setFocusableInTouchMode(false);
  }

  protected void initPaints() {
    circlePaint = new Paint();
    circlePaint.setColor(Color.BLUE);
    circlePaint.setStrokeWidth(1);
    circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    circlePaint.setAntiAlias(true);

    accentPaint = new Paint();
    accentPaint.setColor(Color.rgb(254, 131, 31));
    accentPaint.setStrokeWidth(1);
    accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    accentPaint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if(circlePaint == null)
      initPaints();

    int offset = 0;
    if(overlayController != null) {
      if(overlayController.getTopBar().getVisibility() == View.VISIBLE)
        offset += overlayController.getTopBar().getHeight();

      if(overlayController.getPageSlider().isVisible())
        offset += overlayController.getPageSlider().getVisibleHeight();
    }

    // accentMode holds the value passed to the last fadeOut; only 0 allows the accent color.
    if(accentMode == 0 && firstBeatProvider != null && firstBeatProvider.isFirstBeat())
      canvas.drawCircle(radius, offset + radius, radius, accentPaint);
    else
      canvas.drawCircle(radius, offset + radius, radius, circlePaint);
  }

  @Override
  public boolean hasOverlappingRendering() {
    return false;
  }

  public void setColor(int color) {
    if(circlePaint == null)
      initPaints();

    circlePaint.setColor(color);
    invalidate();
  }

  public void setFirstBeatProvider(MetronomeController.BeatProvider firstBeatProvider) {
    this.firstBeatProvider = firstBeatProvider;
  }

  public void setOverlayController(ReaderOverlay overlayController) {
    this.overlayController = overlayController;
  }

  int accentMode = 0;

  @SuppressLint("InlinedApi")
  public void fadeOut(long duration, int accentMode) {
    this.accentMode = accentMode;

    // Stops any running fade so that the new one starts again from full opacity.
    clearAnimation();
    if(DeviceCapabilities.checkApiLevel(16)) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);

      // The fade lasts at most 200 ms: a 500 ms beat gets 200 ms, and a 120 ms beat gets 120 ms.
      long dur = Math.min(duration, 200);

      fadeAnimation.setDuration(dur);
      startAnimation(fadeAnimation);
    } else {
      // Alpha is reset first because the previous property animation left it at 0.
      setAlpha(1.0f);

      long dur = Math.min(duration, 200);

      setLayerType(View.LAYER_TYPE_HARDWARE, null);
      animate().alpha(0.0f).setDuration(dur).setInterpolator(interpolator)
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              setLayerType(View.LAYER_TYPE_NONE, null);
            }
          });
    }
  }
}
