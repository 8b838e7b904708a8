/*
 * Clears pending before running the action, so schedule called from within the action posts again.
 */
package com.quabevel.mobilesheetspro.adapter;

class PostedRunnable implements Runnable {
    final PostOnceRunner owner;

    PostedRunnable(PostOnceRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pending = false;
        owner.action.run();
    }
}
