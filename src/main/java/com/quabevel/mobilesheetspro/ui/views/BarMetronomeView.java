package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.quabevel.mobilesheetspro.bookmarks.MetronomeController;

/**
 * The metronome's bar display: a band across the top of the page that flashes on each beat and
 * fades out, in the accent colour on the first beat of a measure.
 */
public class BarMetronomeView extends View {
    final Paint barPaint = new Paint();
    final Paint accentPaint = new Paint();
    final float barHeight;
    final AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
    MetronomeController.BeatProvider firstBeatProvider;
    int accentMode = 0;

    public BarMetronomeView(Context context) {
        super(context);
        barPaint.setColor(Color.BLUE);
        accentPaint.setColor(Color.rgb(254, 131, 31));
        barHeight = 12 * context.getResources().getDisplayMetrics().density;
        fadeAnimation.setFillAfter(true);
        setFocusable(false);
        setClickable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = accentMode == 0 && firstBeatProvider != null && firstBeatProvider.isFirstBeat() ? accentPaint : barPaint;
        canvas.drawRect(0, 0, getWidth(), barHeight, paint);
    }

    public void setColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setFirstBeatProvider(MetronomeController.BeatProvider firstBeatProvider) {
        this.firstBeatProvider = firstBeatProvider;
    }

    /**
     * Shows the bar for a beat and fades it within the beat, 200 ms at most. accentMode 0 allows
     * the accent colour.
     */
    public void fadeOut(long duration, int accentMode) {
        this.accentMode = accentMode;
        clearAnimation();
        fadeAnimation.setDuration(Math.min(duration, 200));
        startAnimation(fadeAnimation);
        invalidate();
    }
}
