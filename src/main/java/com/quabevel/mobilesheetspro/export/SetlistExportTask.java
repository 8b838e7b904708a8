/*
 * Serializes one setlist as UTF-8 XML off the main thread and reports the outcome back on it. The
 * task takes its output target, serializer slot, progress dialog and listener from the owning
 * SetlistExporter, which must set outputFile and any SD card settings before execute. The document
 * has a Setlist root holding a Name element and one Song element per song, each with Title, an
 * optional SongId, FileName and FileType.
 */
package com.quabevel.mobilesheetspro.export;

import android.util.Xml;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

class SetlistExportTask
        extends BackgroundTask<String, Void, Boolean> {
    final SetlistExporter owner;
    final String outputPath;
    final Setlist setlist;

    SetlistExportTask(SetlistExporter owner, String outputPath, Setlist setlist) {
        this.owner = owner;
        this.outputPath = outputPath;
        this.setlist = setlist;
    }

    @Override
    protected Boolean doInBackground(String ... exportPath) {
        this.owner.serializer = Xml.newSerializer();
        OutputStream stream = null;
        try {
            // The SD card branch writes through owner.outputFile, documentFile and sdCardRoot
            // instead of outputPath.
            if (this.owner.useSdCard) {
                stream = SafFileUtils.openOutputStreamForFile(this.owner.context, this.owner.outputFile, this.owner.documentFile, this.owner.sdCardRoot);
            } else {
                FileOutputStream fileStream = new FileOutputStream(this.outputPath);
                stream = fileStream;
            }
            this.owner.serializer.setOutput(stream, "UTF-8");
            // A non-null standalone argument puts standalone set to no in the XML declaration.
            this.owner.serializer.startDocument("UTF-8", Boolean.valueOf(false));
            this.owner.serializer.startTag("", "Setlist");
            String settingText = "Name";
            this.owner.serializer.startTag("", settingText);
            this.owner.serializer.text(this.setlist.name);
            this.owner.serializer.endTag("", settingText);
            for (Song song : this.setlist.songs) {
                this.owner.serializer.startTag("", "Song");
                settingText = "Title";
                this.owner.serializer.startTag("", settingText);
                this.owner.serializer.text(song.title);
                this.owner.serializer.endTag("", settingText);
                // SongId is written only for a positive rotation value; zero or negative values
                // leave the element out.
                if (song.rotation > 0) {
                    settingText = "SongId";
                    this.owner.serializer.startTag("", settingText);
                    this.owner.serializer.text(String.valueOf(song.rotation));
                    this.owner.serializer.endTag("", settingText);
                }
                settingText = "FileName";
                this.owner.serializer.startTag("", settingText);
                // Both file elements come from the first entry of song.songs; an empty list
                // throws, which lands in the catch and gives a failure result.
                this.owner.serializer.text(song.songs.get(0).getFileName());
                this.owner.serializer.endTag("", settingText);
                settingText = "FileType";
                this.owner.serializer.startTag("", settingText);
                this.owner.serializer.text(String.valueOf(song.songs.get(0).getFileType()));
                this.owner.serializer.endTag("", settingText);
                this.owner.serializer.endTag("", "Song");
            }
            this.owner.serializer.endTag("", "Setlist");
            this.owner.serializer.endDocument();
            // Closed explicitly on success so buffered output is flushed before true is returned;
            // failures close it quietly below.
            stream.close();
            return true;
        }
        catch (Exception e) {
            closeQuietly(stream);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AppUtils.dismissSafely(this.owner.progressDialog);
        // A null result counts as failure; on success the listener, if any, gets the File recorded
        // by exportSetlist.
        if (result != null && result.booleanValue()) {
            if (this.owner.listener != null) {
                this.owner.listener.onExported(this.owner.outputFile);
            }
            return;
        }
        AppUtils.showMessageDialog(this.owner.context, this.owner.context.getString(StringResourceIds.export_failed));
    }

    private static void closeQuietly(OutputStream stream) {
        // Skips a stream that was never opened and swallows close errors, since the failure is
        // already being reported.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }
}
