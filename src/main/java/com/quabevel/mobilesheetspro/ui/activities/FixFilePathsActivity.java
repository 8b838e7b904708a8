package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Repoints the songs' missing files at files of the same name under a chosen folder. Where a name
 * is found more than once, FixFilePathsDialog asks which one to use while the worker thread waits
 * on this activity: an index, -1 to cancel the whole run, -999 to skip the file.
 */
public class FixFilePathsActivity extends AppCompatActivity {
    static final int REQUEST_PICK_FOLDER = 1;

    CoreApplication app;
    volatile int selectedIndex = -1;
    int updatedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CoreApplication) getApplicationContext();
        setTitle(getString(StringResourceIds.fix_file_paths_activity_name));
        FileUtils.startDirectoryChooser(this, REQUEST_PICK_FOLDER, null, null, false, 0, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FOLDER || resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        List<ChooserFile> files = FileChooserActivity.getResults(data, this);
        final File folder = new File(files.get(0).getAbsolutePath());
        new Thread(() -> {
            int fixed = fixPaths(folder);
            runOnUiThread(() -> AppUtils.showOkDialog(this, getString(fixed > 0 ? StringResourceIds.successfully_updated_paths : StringResourceIds.no_matches_found),
                    (dialog, which) -> finish()));
        }).start();
    }

    /** Runs on a worker thread; returns the number of files repointed. */
    int fixPaths(File folder) {
        HashMap<String, ArrayList<File>> byName = new HashMap<>();
        collect(folder, byName);
        for (Song song : new ArrayList<>(app.database.songs)) {
            for (PdfHandle pdf : song.songs) {
                File file = new File(pdf.getFilePath());
                if (pdf.isMissing() || file.exists())
                    continue;
                ArrayList<File> candidates = byName.get(file.getName());
                if (candidates == null)
                    continue;
                File chosen = candidates.get(0);
                if (candidates.size() > 1) {
                    int choice = askChoice(file, candidates);
                    if (choice == -1)
                        return updatedCount;
                    if (choice < 0)
                        continue;
                    chosen = candidates.get(choice);
                }
                pdf.setFilePath(chosen.getAbsolutePath());
                if (app.database.updateFilePath(pdf))
                    updatedCount++;
            }
        }
        if (updatedCount > 0)
            AppSettings.setStateFlag4();
        return updatedCount;
    }

    /** Shows the choice on the UI thread and waits until the dialog is dismissed. */
    int askChoice(File file, ArrayList<File> candidates) {
        synchronized (this) {
            selectedIndex = -1;
            runOnUiThread(() -> new FixFilePathsDialog(this, this, file, candidates).show());
            try {
                wait();
            } catch (InterruptedException e) {
                return -1;
            }
            return selectedIndex;
        }
    }

    static void collect(File dir, HashMap<String, ArrayList<File>> byName) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, byName);
            } else {
                ArrayList<File> list = byName.get(child.getName());
                if (list == null)
                    byName.put(child.getName(), list = new ArrayList<>());
                list.add(child);
            }
        }
    }
}
