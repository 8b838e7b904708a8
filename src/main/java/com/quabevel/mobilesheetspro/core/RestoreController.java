/*
 * Runs a backup restore through a BackupRestorer and forwards its progress to a RestoreListener.
 * restoreFromStream reads the header values from the stream and starts the restorer, while
 * restoreData runs the restore and turns failures into codes. The restorer's callbacks become
 * status strings, such as a per-song unpacking message. When storage must be chosen, the listener
 * is told the restore is complete; without a listener, the restorer is resumed with no activity
 * result.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.BackupRestorer;

import java.io.DataInputStream;
import java.io.IOException;

public class RestoreController implements BackupRestorer.RestoreListener {
    public interface RestoreListener {
        void onRestoreStatus(String status);
        void onRestoreComplete();
    }

    RestoreListener listener;
    BackupRestorer restorer;
    CoreApplication app;
    String unpackingMessage;
    /**
     * Empty until restoreData catches an exception, then holds that exception's text.
     */
    String errorMessage = "";

    public RestoreController(Context c, RestoreListener listener) {
        this.app = (CoreApplication)c.getApplicationContext();
        this.listener = listener;
        restorer = new BackupRestorer(c, app, this);
        restorer.onDbChanged();

        unpackingMessage = c.getString(StringResourceIds.restore_unpack);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the restorer's result. An exception saves its text in errorMessage and gives -3, and
     * running out of memory gives -4.
     */
    public int restoreData() {
        try {
            return restorer.restore();
        } catch(Exception e) {
            errorMessage = e.toString();
        }
        catch(OutOfMemoryError e) {
            return -4;
        }
        return -3;
    }
    @Override
    public void onDbChanged() {
        // do nothing
    }

    @Override
    public void onStatus(String status) {
        if(listener != null) {
            listener.onRestoreStatus(status);
        }
    }

    @Override
    public void onWaitForStorage() {
        if(listener != null) {
            listener.onRestoreComplete();
        } else {
            // With no listener to handle storage selection, resumes the restorer with a null
            // activity and intent.
            restorer.handleSdCardResult(null, null);
        }
    }

    /**
     * Reads the disk setting, the move-images flag, an encrypt flag only for version 20203 or
     * later, then the image count. Each flag counts as true only when it equals 1.
     */
    public boolean restoreFromStream(DataInputStream in, int version) throws IOException {
        int diskConfig = in.readInt();
        int moveImages = in.readInt();

        int encryptImages = 0;
        if(version >= 20203) {
            encryptImages = in.readInt();
        }
        int imageCount = in.readInt();
        long totalBytes = -1;
        // a large value means the total byte count is written before the real count
        if(imageCount >= 131071) {
            // For example, a first count of 131071 or more is followed by a long byte total and
            // then the real image count.
            totalBytes = in.readLong();
            imageCount = in.readInt();
        }
        return restorer.begin(in, imageCount, diskConfig == 1, moveImages == 1, totalBytes, encryptImages == 1);
    }

    @Override
    public void onSongRestored(Song song, int songIndex) {
        String name = song.title;
        // Fills the unpacking message with the song's index, the restorer's song count and the
        // song's title, in that order.
        String msg = String.format(unpackingMessage, songIndex, restorer.getSongCount(), name);
        if(listener != null) {
            listener.onRestoreStatus(msg);
        }
    }

    public void onActivityResult(Activity activity, Intent data) {
        if(restorer != null) {
            restorer.handleSdCardResult(activity, data);
        }
    }

    @Override
    public void onError(String message) {
        if(listener != null) {
            listener.onRestoreStatus(message);
        }
    }

    @Override
    public void onDone() {

    }
}
