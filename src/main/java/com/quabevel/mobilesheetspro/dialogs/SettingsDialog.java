/*
 * A TransposeDialog without the original-key button. Cancel copies originalTranspose back into
 * transpose and into the song settings' bookmarks, while OK stores a clone of the current
 * transpose there. Both then report songData and songSettings to the listener.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;

public class SettingsDialog extends TransposeDialog {

    public SettingsDialog(Context context, Song song, PdfHandle songSettings, SongDatabase songStore, TransposeListener listener) {
        super(context, song, songSettings, songStore, listener);
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        super.setupContent(content, builder);
        originalKeyButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCancel() {
        // The listener is called on cancel as well, with the restored values.
        transpose.copyFrom(originalTranspose);
        if ( songSettings != null ) {
            songSettings.setBookmarks(originalTranspose);
        }
        if ( listener != null ) {
            listener.onTransposeChanged(songData, songSettings);
        }
    }

    @Override
    protected void onOk() {

        if ( songSettings != null ) {
            songSettings.setBookmarks(transpose.clone());
        }

        if ( listener != null ) {
            listener.onTransposeChanged(songData, songSettings);
        }
    }
}
