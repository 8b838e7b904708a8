/*
 * Asks the user to confirm deleting a single Song or an ArrayList of songs, with optional boxes
 * for also deleting files and audio. setupContent decides which boxes show and whether they stay
 * checked. It bases this on showFileOptions, StorageSettings.manageFiles and each song's entries
 * and annotations. canDeleteFiles unchecks boxes as a side effect, so it runs before the
 * visibility checks. onOk hands the target and the final box states to the listener.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import java.io.File;
import java.util.ArrayList;

public class ConfirmDeleteDialog extends DialogBase {

    /**
     * getMessage supplies optional extra text shown under the main message, and onConfirm receives
     * the target with the final states of both boxes.
     */
    public interface DeleteConfirmListener {
        void onConfirm(Object target, boolean deleteFiles, boolean deleteAudio);

        String getMessage(Object target);
    }

    final DeleteConfirmListener listener;
    /**
     * Handled as either a Song or an ArrayList of songs; any other type gets no file checks and no
     * extra message.
     */
    final Object target;
    final boolean showFileOptions;
    final String message;

    TextView messageText;
    TextView customMessageText;
    CheckBox deleteFilesCheck;
    CheckBox deleteAudioCheck;
    SongDatabase songDatabase;

    public ConfirmDeleteDialog(Context context, Object target, boolean showFileOptions, String message, SongDatabase songDatabase, DeleteConfirmListener listener) {
        super(context, LayoutIds.confirm_delete_layout);

        this.listener = listener;
        this.target = target;
        this.showFileOptions = showFileOptions;
        this.message = message;
        this.songDatabase = songDatabase;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        messageText = content.findViewById(ViewIds.confirmMessageText);
        customMessageText = content.findViewById(ViewIds.customMessageText);
        deleteFilesCheck = content.findViewById(ViewIds.deleteFilesCheck);
        deleteAudioCheck = content.findViewById(ViewIds.deleteAudioCheck);

        messageText.setText(message);

        if ( showFileOptions ) {
            content.findViewById(ViewIds.deleteFilesNote).setVisibility(View.VISIBLE);
            // When files are not managed, both boxes stay visible but start unchecked.
            if ( StorageSettings.manageFiles ) {
                if (target instanceof Song) {
                    Song song = (Song) target;
                    // The return value is unused here; only the side effect of unchecking boxes
                    // matters.
                    canDeleteFiles(song);

                    // The files box is hidden when the song has no loaded entries, and the audio
                    // box when it has no annotations. Every hidden box is also unchecked, so onOk
                    // reports false for it.
                    if (!hasMediaFiles(song)) {
                        deleteFilesCheck.setChecked(false);
                        deleteFilesCheck.setVisibility(View.GONE);
                    }

                    if ( song.annotations.size() == 0 ) {
                        deleteAudioCheck.setChecked(false);
                        deleteAudioCheck.setVisibility(View.GONE);
                    }
                } else if (target instanceof ArrayList) {
                    // Every element is cast as a Song; an element of another type would throw
                    // ClassCastException in the loop below.
                    ArrayList<Song> songs = (ArrayList<Song>) target;
                    for (Song song : songs) {
                        // Stops once both boxes are unchecked. The side effect has already
                        // unchecked the affected boxes.
                        if (!canDeleteFiles(song) && !deleteFilesCheck.isChecked() && !deleteAudioCheck.isChecked()) {
                            break;
                        }
                    }

                    // The files box is hidden only if no song in the list has a loaded entry; a
                    // single song with media keeps the box.
                    boolean foundMedia = false;
                    for (Song song : songs) {
                        if (hasMediaFiles(song)) {
                            foundMedia = true;
                            break;
                        }
                    }

                    if ( !foundMedia ) {
                        deleteFilesCheck.setChecked(false);
                        deleteFilesCheck.setVisibility(View.GONE);
                    }

                    // Likewise, the audio box stays if any one song has an annotation.
                    boolean hasAudio = false;
                    for ( Song s : songs ) {
                        if ( s.annotations.size() > 0 ) {
                            hasAudio = true;
                            break;
                        }
                    }

                    if ( !hasAudio ) {
                        deleteAudioCheck.setChecked(false);
                        deleteAudioCheck.setVisibility(View.GONE);
                    }
                }
            }
            else {
                deleteFilesCheck.setChecked(false);
                deleteAudioCheck.setChecked(false);
            }

            // The listener's extra text is shown only when it is non-null and non-empty; both
            // target kinds are handled alike.
            if ( target instanceof Song ) {
                if ( listener != null ) {
                    String extra = listener.getMessage(target);
                    if ( extra != null && extra.length() > 0 ) {
                        customMessageText.setText(extra);
                        customMessageText.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if ( target instanceof ArrayList ) {
                if ( listener != null ) {
                    String extra = listener.getMessage(target);
                    if ( extra != null && extra.length() > 0 ) {
                        customMessageText.setText(extra);
                        customMessageText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else {
            // Without file options both boxes are hidden and unchecked.
            deleteFilesCheck.setChecked(false);
            deleteFilesCheck.setVisibility(View.GONE);

            deleteAudioCheck.setChecked(false);
            deleteAudioCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Files are deletable only if every on-device entry path contains storageDir. Audio must lie
     * inside storageDir and outside the public Music directory. Failures uncheck the matching box
     * as a side effect.
     */
    protected boolean canDeleteFiles(Song song) {
        boolean deletable = true;

        // If the public Music directory cannot be resolved, audio paths are checked against
        // storageDir alone.
        File musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String musicPathStr = musicPath == null ? null : musicPath.getAbsolutePath();
        for (PdfHandle page : song.songs) {
            if (page.isLoaded()) {
                // A substring test: the path only has to contain storageDir somewhere, not start
                // with it. Only loaded entries are tested, and the first failing one ends the
                // loop.
                if (!page.getFilePath().contains(StorageSettings.storageDir)) {
                    deletable = false;
                    deleteFilesCheck.setChecked(false);
                    break;
                }
            }
        }

        boolean annotationsDeletable = true;
        for ( SetlistItem annotation : song.annotations) {
            String path = annotation.getFilePath();
            // Each annotation path must contain storageDir and must not contain the Music path;
            // the first failure unchecks the audio box.
            if ( !path.contains(StorageSettings.storageDir) || (musicPathStr != null && path.contains(musicPathStr)) ) {
                deleteAudioCheck.setChecked(false);
                annotationsDeletable = false;
                break;
            }
        }

        return deletable && annotationsDeletable;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.confirm_del_title);
    }

    @Override
    protected void onOk() {
        if ( listener != null ) {
            // Box states are read at OK time, so both the user's changes and any unchecking done
            // in setupContent show here.
            listener.onConfirm(target, deleteFilesCheck.isChecked(), deleteAudioCheck.isChecked());
        }
    }

    /**
     * Only on-device entries count as media. A song with no entries returns false.
     */
    protected boolean hasMediaFiles(Song song) {
        boolean hasMedia = false;
        int size = song.songs.size();
        for (int i = 0; i < size; i++) {
            PdfHandle page = song.songs.get(i);
            if (page.isLoaded()) {
                hasMedia = true;
                break;
            }
        }
        return hasMedia;
    }

    @Override
    protected void onShown() {

    }
}
