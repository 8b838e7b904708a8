package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.dialogs.SongConflictDialog;

/**
 * Answers a song conflict dialog. notifyAll on lock releases the thread waiting for the choice.
 */
class SongConflictAnswer implements SongConflictDialog.SongConflictListener {
    final FileImporter loader;
    final FileImporter lock;

    SongConflictAnswer(FileImporter loader, FileImporter lock) {
        this.loader = loader;
        this.lock = lock;
    }

    @Override
    public void onDismissed() {
        // The song prompt opens no rename dialog, so its dismissal always wakes the waiting
        // thread, whatever file action (loader.action) an earlier file's prompt left.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onCancelled() {
        if(loader.callback!=null)
            loader.callback.cancel();
        // Cancelling counts a failure, sets songChoice to -1 and always wakes the waiter.
        loader.failCount++;
        loader.songChoice = -1;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onActionChosen(int action, boolean applyToSetlist) {
        loader.skipSongPrompt = applyToSetlist;
        // Action 0 maps to songChoice 1 and action 1 to 0. Other values leave songChoice as it
        // was.
        if(action==0)
            loader.songChoice = 1;
        else if(action == 1)
            loader.songChoice = 0;
    }
}
