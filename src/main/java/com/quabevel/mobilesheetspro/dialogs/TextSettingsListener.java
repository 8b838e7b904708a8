/*
 * Reacts to a TextSizeDialog on behalf of a notes dialog. The orientation argument is written as
 * the text size, and notes entries keep it in minValue and the alignment in maxValue. Previewing
 * updates the owner's alignment buttons, size field and both current entries, setting their
 * changed flags. Applying first previews, then saves the current notes, a setlist's entries or
 * every song and setlist inside one database transaction. Selecting stores the values as defaults
 * in ScoreSettings and the shared preferences.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class TextSettingsListener implements TextSizeDialog.TextSizeListener
{
    final NotesDialog owner;

    TextSettingsListener(NotesDialog dialog)
    {
        owner = dialog;
    }

    @Override
    public void onSizeApplied(int which, int orientation, int alignment)
    {
        // All saves below run inside one transaction, which is ended with endTransaction(true)
        // after the chosen branch.
        owner.database.beginTransaction();

        // Previewing with a null sender updates the current entries first, so the which == 0
        // branch saves the new values.
        onPreviewSized(null, orientation, alignment);

        // 0 = the current notes, 1 = everything in the setlist, 2 = all songs and setlists
        if(which == 0)
        {
            // An entry whose groupId is negative is changed in memory only and not saved.
            if(owner.songNotes.groupId >= 0)
                owner.database.saveSongNote(owner.song, owner.songNotes);
            if(owner.setListNotes.groupId >= 0)
                owner.database.saveSetlistNote(owner.setList, owner.setListNotes);
        }
        else if(which == 1)
        {
            if(owner.setList != null)
            {
                // apply to the library entries as well as the setlist entries
                for(Song song : owner.setList.songs)
                {
                    if(song.songNotes != null)
                    {
                        song.songNotes.minValue = orientation;
                        song.songNotes.maxValue = alignment;

                        if(song.songNotes.groupId >= 0)
                            owner.database.saveSongNote(song, song.songNotes);
                    }
                }

                if(owner.setList.songStyles != null)
                {
                    int size = owner.setList.songStyles.size();
                    for(int i = 0; i < size; i++) {
                        SetlistSongEntry entry = owner.setList.songStyles.valueAt(i);
                        entry.minValue = orientation;
                        entry.maxValue = alignment;

                        if (entry.groupId >= 0)
                            owner.database.saveSetlistNote(owner.setList, entry);
                    }
                }
            }
        }
        else if(which == 2)
        {
            // apply to all setlists and their songs
            for(Song song : owner.database.songs)
            {
                if(song.songNotes != null)
                {
                    song.songNotes.minValue = orientation;
                    song.songNotes.maxValue = alignment;
                }
            }

            for(Setlist list : owner.database.setlists)
            {
                if(list.songStyles != null)
                {
                    int size = list.songStyles.size();
                    for (int i = 0; i < size; i++) {
                        SetlistSongEntry entry = list.songStyles.valueAt(i);
                        entry.minValue = orientation;
                        entry.maxValue = alignment;
                    }
                }
            }

            // The owner's alignment passed here was just set to the alignment argument by
            // onPreviewSized.
            owner.database.updateAllNotes(orientation, owner.alignment);
        }

        owner.database.endTransaction(true);

        AppUtils.showToastFromResource(owner.context, StringResourceIds.text_settings_applied, Toast.LENGTH_SHORT);
    }

    @Override
    public void onSizeSelected(int orientation, int alignment)
    {
        // Selecting only sets the defaults: the static ScoreSettings fields and the two preference
        // keys get the same values, and no notes entry is changed.
        ScoreSettings.songNotesTextSize = orientation;
        ScoreSettings.songNotesTextAlignment = alignment;

        Context ctx = owner.context;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        prefs.putInt("song_notes_text_size", orientation);
        prefs.putInt("song_notes_text_alignment", alignment);
        AppUtils.applyPreferences(prefs);

        AppUtils.showToastFromResource(ctx, StringResourceIds.text_settings_applied, Toast.LENGTH_SHORT);
    }

    @Override
    public void onPreviewSized(View sender, int orientation, int alignment)
    {
        // The three alignment buttons act as one choice, so exactly one of them is checked after
        // the block below.
        owner.alignment = alignment;
        // 1 = center, 2 = right, anything else = left
        if(owner.alignment == 1)
        {
            owner.centerAlignButton.setChecked(true);
            owner.rightAlignButton.setChecked(false);
            owner.leftAlignButton.setChecked(false);
        }
        else if(owner.alignment == 2)
        {
            owner.rightAlignButton.setChecked(true);
            owner.leftAlignButton.setChecked(false);
            owner.centerAlignButton.setChecked(false);
        }
        else
        {
            owner.leftAlignButton.setChecked(true);
            owner.centerAlignButton.setChecked(false);
            owner.rightAlignButton.setChecked(false);
        }

        // Each of the four fields is compared before it is written, so a changed flag is set only
        // by a real difference; previewing size 18 when songNotes already holds 18 leaves
        // songNotesChanged as it was.
        if(orientation != owner.songNotes.minValue)
        {
            owner.songNotes.minValue = orientation;
            owner.songNotesChanged = true;
        }

        if(alignment != owner.songNotes.maxValue)
        {
            owner.songNotes.maxValue = alignment;
            owner.songNotesChanged = true;
        }

        if(orientation != owner.setListNotes.minValue)
        {
            owner.setListNotes.minValue = orientation;
            owner.setListNotesChanged = true;
        }

        if(alignment != owner.setListNotes.maxValue)
        {
            owner.setListNotes.maxValue = alignment;
            owner.setListNotesChanged = true;
        }

        // The size field is rewritten on every preview, even when no entry changed.
        owner.textSizeEditText.setText(String.valueOf(orientation));
    }
}
