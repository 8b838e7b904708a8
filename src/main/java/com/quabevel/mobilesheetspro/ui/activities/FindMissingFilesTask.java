/*
 * Checks every song in the database for missing PDF and annotation files, then shows the result in
 * FindMissingFilesActivity. onPreExecute opens a progress dialog. doInBackground fills the
 * activity's missingSongs list, its missingFiles map and the per-path fileRefCounts, and counts
 * each distinct missing path once in missingFileCount. onPostExecute builds the expandable adapter
 * over those same collections, expands every group and sets a plural title. When nothing is
 * missing, it shows a dialog that closes the activity.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.adapter.MissingFilesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FindMissingFilesTask extends BackgroundTask<Void, Void, Void> {
    final FindMissingFilesActivity activity;

    FindMissingFilesTask(FindMissingFilesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate and cancelable, and cancelling it finishes the activity. The
        // same string serves as both title and message.
        activity.progressDialog = ProgressDialog.show(activity, activity.getString(StringResourceIds.find_missing_files_title),
                activity.getString(StringResourceIds.find_missing_files_title), true, true, (dialog) ->
                        activity.finish());
        // A touch outside the dialog does not cancel it, so only an explicit cancel such as Back
        // leaves the scan screen.
        activity.progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected Void doInBackground(Void... params) {

        for (Song song : activity.app.database.songs) {
            // Because of this flag, each song enters missingSongs and missingFiles once, on its
            // first missing file, whether that file is a PDF or an annotation.
            boolean newEntry = true;
            // This stays null until the first missing file creates it, and the adds below always
            // follow that creation.
            List<String> missingFiles = null;

            for (PdfHandle pdf : song.songs) {
                // Handles already marked missing are skipped here and are not counted.
                if (!pdf.isMissing()) {
                    File file = new File(pdf.getFilePath());
                    // The file is missing if it doesn't exist, or if it has zero bytes and the
                    // song has no locked entry.
                    if (!file.exists() || (!song.hasLockedSong() && file.length() == 0)) {
                        if (newEntry) {
                            activity.missingSongs.add(song);
                            missingFiles = new ArrayList<>();
                            activity.missingFiles.put(song, missingFiles);

                            newEntry = false;
                        }

                        missingFiles.add(pdf.getFilePath());

                        // This is a reference count per path, where the first sighting adds to
                        // missingFileCount and later sightings only raise the count. For example,
                        // one PDF path used by three songs ends at 3 and adds 1 to
                        // missingFileCount. A stored 0 is treated as absent.
                        Integer value = activity.fileRefCounts.get(pdf.getFilePath());
                        if (value == null || value == 0) {
                            activity.missingFileCount++;
                            activity.fileRefCounts.put(pdf.getFilePath(), 1);
                        } else {
                            activity.fileRefCounts.put(pdf.getFilePath(), ++value);
                        }
                    }
                }
            }

            // An annotation counts as missing when it is absent or empty, with no locked-song
            // exception and no isMissing check.
            for (SetlistItem annotation : song.annotations) {
                File file = new File(annotation.getFilePath());
                if (!file.exists() || file.length() == 0) {
                    if (newEntry) {
                        activity.missingSongs.add(song);
                        missingFiles = new ArrayList<>();
                        activity.missingFiles.put(song, missingFiles);

                        newEntry = false;
                    }

                    missingFiles.add(annotation.getFilePath());

                    Integer value = activity.fileRefCounts.get(annotation.getFilePath());
                    if (value == null || value == 0) {
                        activity.missingFileCount++;
                        activity.fileRefCounts.put(annotation.getFilePath(), 1);
                    } else {
                        activity.fileRefCounts.put(annotation.getFilePath(), ++value);
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // UI work is skipped when the activity is already finishing, for example after the
        // progress dialog was cancelled.
        if (!activity.isFinishing()) {
            if (activity.progressDialog.isShowing()) {
                AppUtils.dismissSafely(activity.progressDialog);
            }

            MissingFilesAdapter adapter = new MissingFilesAdapter(activity, activity.missingSongs, activity.missingFiles);
            // The activity itself handles removals from the list.
            adapter.setRemoveListener(activity);

            activity.listView.setAdapter(adapter);

            // Expand all the lists by default
            int N = adapter.getGroupCount();
            // Counting from 1 to N expands groups 0 to N-1, so 3 groups expand indexes 0, 1 and 2.
            for (int n = 1; n <= N; n++) {
                activity.listView.expandGroup(n-1);
            }

            // The song count is the plural quantity and the first argument, and the distinct
            // missing path count is the second. The title is set even when both are zero.
            String title = activity.getResources().getQuantityString(StringResources.find_missing_files_title,
                    activity.missingSongs.size(), activity.missingSongs.size(), activity.missingFileCount);
            activity.setTitle(title);

            // Show a message saying that no files are missing
            if (activity.missingSongs.size() == 0) {
                AppUtils.showOkDialog(activity, activity.getString(StringResourceIds.no_files_missing), (dialog, which) -> {
                    // With nothing to show, confirming the dialog closes the screen.
                    activity.finish();
                });
            }
        }
    }
}
