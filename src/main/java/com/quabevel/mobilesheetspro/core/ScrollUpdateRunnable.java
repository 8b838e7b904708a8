package com.quabevel.mobilesheetspro.core;

/**
 * Runs on the UI thread for the auto scroller: turns to the next page, then wakes the scroll
 * thread that waits on the step signal.
 */
class ScrollUpdateRunnable implements Runnable {
    final AutoScroller owner;

    ScrollUpdateRunnable(AutoScroller owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.scrolling)
            owner.host.canScrollForward();
        owner.stepRunnable.run();
    }
}
