package com.quabevel.mobilesheetspro.ui.common;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Ends a slide of several views together: when the animation ends, each view's animation is
 * cleared and the end action runs.
 */
public class SlideAnimationListener implements Animation.AnimationListener {
    final ArrayList<View> views = new ArrayList<>();
    Runnable onAnimationEnd;

    public SlideAnimationListener(View view) {
        views.add(view);
    }

    public void addView(View view) {
        views.add(view);
    }

    public void setOnAnimationEnd(Runnable onAnimationEnd) {
        this.onAnimationEnd = onAnimationEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        for (View view : views) {
            view.clearAnimation();
        }
        if (onAnimationEnd != null) {
            onAnimationEnd.run();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
