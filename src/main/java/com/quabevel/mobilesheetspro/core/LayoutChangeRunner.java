package com.quabevel.mobilesheetspro.core;

import android.view.View;

/**
 * Runs a task once, on the next layout of the view it is added to, and then removes itself.
 */
class LayoutChangeRunner implements View.OnLayoutChangeListener {
    final Runnable runnable;

    LayoutChangeRunner(SheetController owner, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        runnable.run();
    }
}
