/*
 * Writes a list of setlists to the exporter's data stream off the UI thread, shows percent
 * progress in the exporter's dialog and hands the outcome to onExportFinished.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.database.Setlist;

import java.io.File;
import java.util.List;

/**
 * Like SongExportTask, but writes setlists as type 2.
 */
class SheetExportTask extends BackgroundTask<Void, Integer, Boolean> {
    final File targetFile;
    final List sheets;
    SongExporter exporter;

    /**
     * Passed to writeSetlist; each run adds one to the exporter's shared exportedCount and
     * publishes it for onProgressUpdate.
     */
    final Runnable progressUpdater = () -> {
        exporter.exportedCount += 1;
        publishProgress(exporter.exportedCount);
    };

    SheetExportTask(SongExporter exporter,
            List sheets, File targetFile) {
        this.exporter = exporter;
        this.sheets = sheets;
        this.targetFile = targetFile;
    }

    @Override
    protected void onPreExecute() {
        int bookCount = sheets.size();
        int songCount = 0;

        for(Object setlist : sheets) {
            Setlist s = (Setlist)setlist;
            songCount += s.songs.size();
        }

        // keep count of the songs and books
        exporter.pendingCount = songCount*9 + bookCount;
        exporter.showProgress();
    }

    @Override
    protected Boolean doInBackground(Void... v) {

        try {
            // Header int, format type, setlist count, then each setlist and a footer; any
            // exception makes the task return false.
            exporter.dataStream.writeInt(0xFFFF0100);
            exporter.dataStream.writeInt(2);

            exporter.dataStream.writeInt(sheets.size());

            for(Object setlist : sheets)
                exporter.writeSetlist((Setlist)setlist, progressUpdater);

            // write footer
            exporter.dataStream.writeInt(0xFFFF5000);

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Truncated percentage of pendingCount; e.g. 13 of 65 steps shows 20.
        float ratio = (float)progress[0]/(float)exporter.pendingCount;
        ratio *= 100;
        exporter.progressDialog.setMessage(String.format(exporter.progressMessage, (int)ratio));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onExportFinished receives false after any write failure.
        exporter.onExportFinished(targetFile, result);
    }
}
