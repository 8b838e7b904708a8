/*
 * Edits text and chord display settings either for one file of a song or, when no file is given,
 * for the app defaults. A TextSettingsPanel holds the working copy in its settings field. OK
 * writes that copy to the file and saves it through the SongDatabase, or has the panel save the
 * defaults. The panel's apply requests can copy the settings to this file, a song list, this
 * song's text files or every song, and the outer Listener hears of saves, cancels and auto-size
 * requests.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;

/**
 * A dialog to handle text and chord display options for a song
 */
public class TextDisplaySettingsDialog extends DialogBase implements TextSettingsPanel.ApplyToListener, TextSettingsPanel.TextSettingsListener
{
    TextSettingsPanel previewPanel; // this holds the text display settings being edited

    Listener listener;

    SongDatabase library = null;
    ArrayList<Song> songList = null;
    Song song = null;
    PdfHandle settings = null;

    public TextDisplaySettingsDialog(Context ctx, ArrayList<Song> songList, Song song, PdfHandle settings, SongDatabase library)
    {
        super(ctx, LayoutIds.text_display_settings_dialog);
        this.library = library;
        this.songList = songList;
        this.song = song;
        this.settings = settings;

        DisplaySettings displaySettings;
        if(settings != null)
            displaySettings = settings.getBookmarks();
        else
        {
            // With no file, a new DisplaySettings built with -1 is used, and its locked flag comes
            // from ChordSettings.enableCapo.
            displaySettings = new DisplaySettings(-1);
            displaySettings.locked = ChordSettings.enableCapo;
        }

        // set up the settings panel
        previewPanel = new TextSettingsPanel(ctx, displaySettings, this.settings != null && (this.settings.isTextFile() || this.settings.isChordProFile()));
        // The panel's boolean argument is true only for a text or ChordPro file, and false for the
        // defaults; apply and auto-size requests always come here, while every settings change
        // comes here only when a file is edited.
        previewPanel.setSettingListener(this);

        // if this is only changing the entry settings, need to listen for changes
        if(settings != null)
            previewPanel.textSettingsListener = this;
    }

    public void setListener(Listener l)
    {
        listener = l;
    }

    @Override
    protected String getTitle()
    {
        if(settings == null)
            return context.getString(StringResourceIds.textDisplaySettingsDefaultTitle);
        else
            return context.getString(StringResourceIds.textDisplaySettingsTitle);
    }

    @Override
    protected void setupContent(View dialogView, AlertDialog.Builder builder)
    {
        previewPanel.bindViews(dialogView);
    }

    @Override
    protected void onShown()
    {

    }

    @Override
    protected void onCancel()
    {
        // Copies the panel's editedSettings back over its working settings before the listener is
        // told.
        previewPanel.settings.copyFrom(previewPanel.editedSettings);
        if(listener != null)
            listener.onCancel();
    }

    @Override
    public void onSettingsChanged()
    {
        if(listener != null)
        {
            // Settings changes reach the outer listener through its onCancel callback, as Listener
            // has no separate change callback.
            listener.onCancel();
        }
    }

    @Override
    public void onAutoSize() {
        // forward the listener event to the main window
        if(listener != null && settings != null)
            listener.onApply(song, settings);
    }

    @Override
    public void onApply(int applyTo, boolean autoSize)
    {
        // save the PDF settings if editing
        if(settings == null)
            return;

        // 0 = this file, 1 = the song list (or all files of this song), 2 = all songs
        if(applyTo == 0)
        {
            // The file gets a clone rather than the panel's own settings object.
            settings.setBookmarks(previewPanel.settings.clone());
            library.saveFileDisplaySettings(song.index, settings, true);
            library.touchSong(song);
        }
        else if(applyTo == 1)
        {
            if(songList != null)
            {
                for(Song song : songList)
                {
                    for(PdfHandle pdfHandle : song.songs)
                    {
                        if(pdfHandle.isTextFile() || pdfHandle.isChordProFile())
                        {
                            // addBookmark receives the panel's settings object itself together
                            // with the autoSize flag; only text and ChordPro files are changed.
                            pdfHandle.addBookmark(previewPanel.settings, autoSize);
                            // touchSong runs once per matching file, and saveSongFileSettings then saves
                            // the whole list again.
                            library.touchSong(song);
                        }
                    }
                }

                library.saveSongFileSettings(songList);

            }
            else
            {
                // Without a song list, the settings go to every text file of this song, and
                // each of those files is saved.
                for(PdfHandle pdfHandle : song.songs)
                {
                    if(pdfHandle.isTextFile() || pdfHandle.isChordProFile())
                    {
                        pdfHandle.addBookmark(previewPanel.settings, autoSize);
                        library.saveFileDisplaySettings(song.index, pdfHandle, true);
                    }
                }

                // The edited file is saved once more after the loop, whatever its type.
                library.saveFileDisplaySettings(song.index, settings, true);
                library.touchSong(song);
            }
        }
        else if(applyTo == 2)
        {
            // apply to all songs
            for(Song song : library.songs)
            {
                for(PdfHandle pdfHandle : song.songs)
                {
                    if(pdfHandle.isTextFile() || pdfHandle.isChordProFile())
                    {
                        pdfHandle.addBookmark(previewPanel.settings, autoSize);
                    }
                }
            }

            // Every song's text and ChordPro files are changed in memory, and a single
            // updateTextDisplaySettings call then stores the settings for the library instead of
            // saving each song.
            library.updateTextDisplaySettings(previewPanel.settings);
        }

        // The toast appears for any applyTo value, including one such as 3 that matches no branch.
        AppUtils.showToastFromResource(context, StringResourceIds.text_settings_applied, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onOk()
    {
        // With a file, OK repeats the steps of applying to this file; with no file the panel saves
        // the defaults with a null editor.
        if(settings != null)
        {
            // apply to the file and save it
            settings.setBookmarks(previewPanel.settings.clone());
            library.saveFileDisplaySettings(song.index, settings, true);
            library.touchSong(song);
        }
        else
        {
            // save the default settings
            previewPanel.saveSettings((SharedPreferences.Editor) null);
        }

        if(listener != null)
            listener.onSave();
    }

    public interface Listener
    {
        void onSave();
        void onCancel();
        void onApply(Song song, PdfHandle settings);
    }

}
