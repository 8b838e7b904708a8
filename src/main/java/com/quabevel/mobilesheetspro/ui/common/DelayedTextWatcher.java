/*
 * Debounces text edits: each afterTextChanged stores the new text and restarts a delay on a
 * Handler, and onDelayedTextChanged runs once the text has stopped changing for delayMillis.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Handles text changes after a delay
 */
public abstract class DelayedTextWatcher implements TextWatcher {


    protected final long delayMillis;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed
     * callback runs on that thread.
     */
    protected final Handler handler = new Handler();
    protected final Runnable runnable = new DelayedRunnable(this);

    protected String text;

    public DelayedTextWatcher(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public abstract void onDelayedTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Removing the pending run before posting again restarts the timer. With a 500 ms delay,
        // edits at 0 ms and 300 ms give a single callback near 800 ms, carrying the second text.
        handler.removeCallbacks(runnable);
        text = s.toString();
        handler.postDelayed(runnable,delayMillis);
    }
}
