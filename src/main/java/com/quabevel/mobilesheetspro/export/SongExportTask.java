/*
 * Writes a list of songs to the exporter's data stream in a background task, updates the progress
 * dialog and passes the outcome to onExportFinished.
 */
package com.quabevel.mobilesheetspro.export;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.database.Song;

import java.io.File;
import java.util.List;

class SongExportTask extends BackgroundTask<Void, Integer, Boolean> {
    final File targetFile;
    final List items;
    SongExporter exporter;

    /**
     * Passed to writeSong; each run adds one to exportedCount and publishes it for
     * onProgressUpdate.
     */
    final Runnable progressUpdater = () -> {
        exporter.exportedCount += 1;
        publishProgress(exporter.exportedCount);
    };

    SongExportTask(SongExporter exporter, List items, File targetFile) {
        this.exporter = exporter;
        this.items = items;
        this.targetFile = targetFile;
    }

    @Override
    protected void onPreExecute() {
        // Nine progress steps per song; e.g. 4 songs give 36.
        exporter.pendingCount = items.size() * 9;
        exporter.showProgress();
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        try {
            // Same layout as SheetExportTask but with type 1 and a song count; any exception
            // becomes a false result.
            exporter.dataStream.writeInt(0xFFFF0100);
            exporter.dataStream.writeInt(1);

            exporter.dataStream.writeInt(items.size());

            for(Object item : items)
                exporter.writeSong((Song)item, progressUpdater);

            // write footer
            exporter.dataStream.writeInt(0xFFFF5000);

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // E.g. 9 of 36 steps shows 25 percent; the int cast truncates.
        float ratio = (float)progress[0]/(float)exporter.pendingCount;
        ratio *= 100;
        exporter.progressDialog.setMessage(String.format(exporter.progressMessage, (int)ratio));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        exporter.onExportFinished(targetFile, result);
    }
}
