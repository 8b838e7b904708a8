/*
 * The four handlers differ only in the code they write. Each sets userChoice before notifying, so
 * a thread that wakes reads the new code.
 */
package com.quabevel.mobilesheetspro.synclibrary;

/**
 * Records the user's merge choice on the engine and wakes threads waiting on engine.lock. The
 * codes are 1 mine, 2 theirs, 3 skip and 4 cancel, as the engines read them.
 */
class SyncCompletionListener implements SyncMergeDialog.MergeChoiceListener {
    final BaseSyncEngine engine;

    SyncCompletionListener(BaseSyncEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onUseTheirs(boolean applyTo) {
        this.engine.userChoice = 2;
        // With applyTo set, the code is also stored as presetChoice; otherwise presetChoice keeps
        // its previous value.
        if (applyTo) {
            this.engine.presetChoice = this.engine.userChoice;
        }

        // notifyAll must hold the same monitor the waiting thread uses, or it throws
        // IllegalMonitorStateException.
        synchronized (this.engine.lock) {
            this.engine.lock.notifyAll();
        }
    }

    @Override
    public void onUseMine(boolean applyTo) {
        this.engine.userChoice = 1;
        if (applyTo) {
            this.engine.presetChoice = this.engine.userChoice;
        }

        synchronized (this.engine.lock) {
            this.engine.lock.notifyAll();
        }
    }

    @Override
    public void onSkip(boolean applyTo) {
        this.engine.userChoice = 3;
        if (applyTo) {
            this.engine.presetChoice = this.engine.userChoice;
        }

        synchronized (this.engine.lock) {
            this.engine.lock.notifyAll();
        }
    }

    @Override
    public void onCancelled(boolean applyTo) {
        this.engine.userChoice = 4;
        if (applyTo) {
            this.engine.presetChoice = this.engine.userChoice;
        }

        synchronized (this.engine.lock) {
            this.engine.lock.notifyAll();
        }
    }
}
