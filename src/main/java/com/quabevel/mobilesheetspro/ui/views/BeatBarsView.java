/*
 * Draws a row of rounded beat bars along the top of the view, one for each beat index from 0
 * through maxBeat, shifted down below the reader overlay's top bar and page slider when those are
 * visible. setBeats stores the beat count and divisor, and layoutBars turns the view width and
 * divisor into a bar size. onDraw lays the bars out again whenever the view size differs from the
 * last draw. Paints are built lazily by the first onDraw or setColor call, and run lets the view
 * be posted as a Runnable that only requests a redraw.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;

public class BeatBarsView extends View implements Runnable {
  public BeatBarsView(Context context) {
    super(context);
    initView();
  }

  private Paint fillPaint = null;
  private Paint strokePaint = null;

  /**
   * Highest beat index drawn; -1 draws no bars until setBeats is called.
   */
  int maxBeat = -1;
  int divisor = 0;
  /**
   * Size seen by the last onDraw; -1 forces a layout on the first draw.
   */
  int lastWidth = -1, lastHeight = -1;

  RectF barRect = new RectF();
  int barWidth = 18;
  int barHeight = 8;
  int maxBarWidth = 50;
  int barSpacing = 10;

  ReaderOverlay overlayController;

  protected void initView() {
    hasOverlappingRendering();

    setFocusable(false);
    setClickable(false);
    setFocusableInTouchMode(false);

    float density = getContext().getResources().getDisplayMetrics().density;
    // The compound assignment truncates back to int: with density 1.5, maxBarWidth becomes 75 and
    // barSpacing becomes 15 pixels.
    maxBarWidth *= density;
    barSpacing *= density;
  }

  protected void initPaints() {
    fillPaint = new Paint();
    fillPaint.setColor(Color.BLUE);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);

    strokePaint = new Paint();
    strokePaint.setColor(Color.DKGRAY);
    strokePaint.setStrokeWidth(0);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int width = getWidth();
    int height = getHeight();

    if(fillPaint == null) {
      initPaints();
    }

    if(lastWidth != width || lastHeight != height) {

      layoutBars(width, height);

      lastWidth = width;
      lastHeight = height;
    }

    int offset = 0;
    if(overlayController != null && overlayController.getTopBar().getVisibility() == View.VISIBLE)
      offset += overlayController.getTopBar().getHeight();

    if(overlayController != null && overlayController.getPageSlider().isVisible())
      offset += overlayController.getPageSlider().getVisibleHeight();

    fillPaint.setAlpha(255);
    strokePaint.setAlpha(255);

    // Bar i starts at i*(barWidth+barSpacing); with width 50 and spacing 10, bar 2 spans 120 to
    // 170.
    for(int i = 0; i <= maxBeat; ++i) {
      float left = i*barWidth;
      if(i > 0) {
        left += i*barSpacing;
      }

      barRect.left = left;
      barRect.top = offset;
      barRect.right = left + barWidth;
      barRect.bottom = offset + barHeight;

      // Draw
      canvas.drawRoundRect(barRect, 10, 10, fillPaint);
      canvas.drawRoundRect(barRect, 10, 10, strokePaint);
    }
  }

  @Override
  public boolean hasOverlappingRendering() {
    return false;
  }

  @Override
  public void run() {
    invalidate();
  }

  public void setColor(int color) {
    if(fillPaint == null) {
      initPaints();
    }

    fillPaint.setColor(color);
    invalidate();
  }

  public void setOverlayController(ReaderOverlay overlayController) {
    this.overlayController = overlayController;
  }

  protected void layoutBars(int width, int height) {
    int divisor = this.divisor;

    // A divisor of 0 is laid out as four slots.
    if(divisor == 0)
      divisor = 4;

    // One spacing per slot is taken from the width before it is split, the result is capped, and
    // height is half of it: width 1000, spacing 10 and divisor 4 give (1000-40)/4 = 240, capped to
    // 50, height 25.
    barWidth = (width - barSpacing*divisor)/divisor;
    barWidth = Math.min(barWidth, maxBarWidth);
    barHeight = barWidth/2;
  }

  public void setBeats(int beats, int divisor) {
    // An unchanged beat count returns here, so a new divisor passed with the same count is not
    // stored.
    if(maxBeat == beats)
      return;

    try {
      maxBeat = beats;
      // Bars are only resized when the divisor changes; otherwise the existing layout is reused.
      if(this.divisor != divisor) {
        this.divisor = divisor;
        layoutBars(this.getWidth(), this.getHeight());
      } else {
        this.divisor = divisor;
      }

      invalidate();
    } catch(Exception e) {
      // Ignore this
    }
  }
}
