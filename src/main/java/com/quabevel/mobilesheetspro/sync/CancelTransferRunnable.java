package com.quabevel.mobilesheetspro.sync;

class CancelTransferRunnable implements Runnable {

    final SyncManager owner;

    CancelTransferRunnable(SyncManager outer)
    {
        this.owner = outer;
    }

    @Override
    public void run() {
        // paused is set even when no listener3 is present to cancel.
        owner.paused = true;
        if (owner.listener3 != null)
            owner.listener3.cancelTransfer();
    }
}
