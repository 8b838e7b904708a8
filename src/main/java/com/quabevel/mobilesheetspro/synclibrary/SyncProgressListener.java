/*
 * Callbacks a sync task uses to report messages, progress and its merge dialog.
 */
package com.quabevel.mobilesheetspro.synclibrary;

public interface SyncProgressListener {
    void onMessage(String message);
    void setProgressMax(int max);
    void addProgress(int delta);
    void setTask(SyncMergeDialog mergeDriver);
}
