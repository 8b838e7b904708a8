package com.quabevel.mobilesheetspro.sync;

class CancelTransferRunnable implements Runnable {

    final SyncManager owner;

    CancelTransferRunnable(SyncManager outer)
    {
        this.owner = outer;
    }

    @Override
    public void run() {
        // paused is set even when no syncListener is present to cancel.
        owner.paused = true;
        if (owner.syncListener != null)
            owner.syncListener.cancelTransfer();
    }
}
