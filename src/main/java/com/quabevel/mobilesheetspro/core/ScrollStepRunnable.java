package com.quabevel.mobilesheetspro.core;

/**
 * The auto scroller's step signal: the scroll thread waits on this object, and running it (queued
 * on a busy page view, or after a page turn) wakes that wait.
 */
class ScrollStepRunnable implements Runnable {
    ScrollStepRunnable(AutoScroller owner) {
    }

    @Override
    public void run() {
        synchronized (this) {
            notify();
        }
    }
}
