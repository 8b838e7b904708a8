/*
 * Runnable that saves a song list through the database and carries the from and to indices of a
 * move. When the save fails, it calls moveSong with the stored indices while holding this task's
 * own lock. If an Activity was given, it then posts a failure dialog and a refreshList(true) on
 * the library to the UI thread.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class MoveSongTask implements Runnable {
    final SetlistLibrary library;
    final SongList songList;
    final int fromIndex;
    final int toIndex;
    final Activity activity;

    MoveSongTask(SetlistLibrary setlistLibrary, SongList songList, int fromIndex, int toIndex, Activity activity) {
        this.library = setlistLibrary;
        this.songList = songList;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!this.library.libraryState.database.saveItem(this.songList)) {
            synchronized (this) {
                // With a null activity, moveSong still runs, but no dialog or refresh follows.
                this.songList.moveSong(this.fromIndex, this.toIndex);
                if (this.activity != null) {
                    final Activity activity = this.activity;
                    activity.runOnUiThread(() -> {
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.db_update_failed));
                        this.library.refreshList(true);
                    });
                }
            }
        }
    }
}
