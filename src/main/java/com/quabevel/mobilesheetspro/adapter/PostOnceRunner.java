/*
 * Coalesces calls to schedule into a single run of action on the view's next animation frame.
 * pending stays true from the first call until PostedRunnable clears it just before running
 * action, so calls in between post nothing.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.core.view.ViewCompat;

public class PostOnceRunner {
    protected final Runnable action;
    protected final View view;
    protected boolean pending;
    protected Runnable runnable = new PostedRunnable(this);

    public PostOnceRunner(View view, Runnable action) {
        this.view = view;
        this.action = action;
        pending = false;
    }

    @SuppressLint("NewApi")
    public void schedule() {
        if (!pending) {
            pending = true;
            ViewCompat.postOnAnimation(view, runnable);
        }
    }
}
