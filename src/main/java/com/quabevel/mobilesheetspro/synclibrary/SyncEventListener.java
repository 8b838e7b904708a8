/*
 * Callbacks for a peer's sync report and for a merge task starting and finishing.
 */
package com.quabevel.mobilesheetspro.synclibrary;

public interface SyncEventListener {
    void onSyncReport(SyncPeer peer);
    void onMergeTaskStarted(MergeTask task);
    void onMergeTaskFinished(MergeTask task);
}
