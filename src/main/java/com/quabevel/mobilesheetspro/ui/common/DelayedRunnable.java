/*
 * Runnable that a DelayedTextWatcher posts; when it runs, it passes the owner's latest stored text
 * to onDelayedTextChanged.
 */
package com.quabevel.mobilesheetspro.ui.common;

class DelayedRunnable implements Runnable {
    final DelayedTextWatcher owner;

    DelayedRunnable(DelayedTextWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onDelayedTextChanged(owner.text);
    }
}
