/*
 * Edits one song's notes in a dialog, either the song's own notes or its entry in a setlist,
 * working on copies that are written back only on OK. The constructor loads and copies both sets
 * and makes their text sizes match. setupContent binds the views to whichever set the mode selects
 * and wires handlers that edit the copies and raise a changed flag per set. onOk saves each
 * flagged set to the database, reports a failed save in an alert and then tells the listener. The
 * neutral button, rewired in onShown, opens a preview popup instead of closing the dialog.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.ListFilter;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

public class NotesDialog extends DialogBase
{
    EditText textSizeEditText;
    TintableImageButton leftAlignButton;
    TintableImageButton centerAlignButton;
    TintableImageButton rightAlignButton;
    Spinner notesTypeSpinner;
    CheckBox showOnLoadCheckBox;
    Spinner notesDisplaySpinner;
    EditText notesTextBox = null;
    View displayLayout;
    Setlist setList;
    SongDatabase database;
    Song song;
    /**
     * Working copy of the song's notes, as setupContent maps it: minValue is the text size,
     * maxValue the alignment, sortMode the display choice, name the text and enabled the
     * show-on-load flag.
     */
    ListFilter songNotes;
    /**
     * Working copy of the song's entry in the setlist, with the same field mapping as songNotes;
     * songStyles keys these entries by song index.
     */
    SetlistSongEntry setListNotes;
    OnNotesChangedListener listener;
    /**
     * Each flag is set by the first real change to its set and is never cleared, so onOk saves a
     * set at most once per OK.
     */
    boolean songNotesChanged = false;
    boolean setListNotesChanged = false;
    /**
     * Stays true unless setupContent finds a stored setlist (id >= 0); it chooses which copy the
     * show-on-load checkbox edits.
     */
    boolean isSongMode = true;
    int alignment = 0;
    TextWatcher textWatcher = new NotesTextWatcher(this);

    public NotesDialog(Context context, Setlist setList, Song song, SongDatabase database)
    {
        super(context, LayoutIds.notes_dialog_layout);
        this.setList = setList;
        this.database = database;
        this.song = song;

        if ( this.song != null)
        {
            // Notes are loaded only for an unlocked song that has none loaded yet; a locked song
            // with null notes gets an empty copy below.
            if ( !this.song.locked && this.song.songNotes == null) {
                this.database.loadSongNotes(this.song);
            }

            // always make a copy of it, in case it changes
            if ( this.song.songNotes != null ) {
                songNotes = this.song.songNotes.clone();
            }
            else {
                songNotes = new ListFilter();
            }
        }
        else {
            songNotes = new ListFilter();
        }

        // get the setlist song note
        if ( this.setList != null && this.song != null && this.setList.songStyles != null) {
            // A song with no entry in the setlist gets a fresh entry.
            setListNotes = this.setList.songStyles.get(this.song.index);

            if ( setListNotes == null) {
                setListNotes = new SetlistSongEntry();
            }
            else {
                setListNotes = setListNotes.clone();
                // An existing setlist entry's text size wins over the song's, so both copies open
                // with the setlist size; for example song 20 and entry 30 both end up at 30.
                if ( songNotes.minValue != setListNotes.minValue) {
                    songNotes.minValue = setListNotes.minValue;
                }
            }
        }
        else {
            setListNotes = new SetlistSongEntry();
        }

        // This covers a fresh entry, which takes the song copy's text size, so from here on both
        // copies share one size.
        if ( songNotes.minValue != setListNotes.minValue) {
            setListNotes.minValue = songNotes.minValue;
        }
    }

    public void setListener(OnNotesChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getTitle()
    {
        if ( song != null ) {
            return context.getString(StringResourceIds.edit_notes_title, song.title);
        }
        else {
            return "";
        }
    }

    @Override
    protected String getNeutralText()
    {
        return context.getString(StringResourceIds.ab_preview);
    }

    @Override
    protected boolean hasNeutralButton()
    {
        // Enables the neutral button that onShown turns into the preview button.
        return true;
    }

    @Override
    protected void onShown() {
        // close if song is null
        if ( song == null ) {
            dialog.dismiss();
        }

        // Setting a click listener on the neutral button of the shown dialog replaces the default
        // handler, so Preview opens the popup and leaves this dialog open.
        try {
            // handle notes preview button
            View.OnClickListener notesPreviewListener = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The preview reads text size from the song copy, which the constructor keeps
                    // equal to the setlist entry's, and alignment from the dialog's selection.
                    NotesPopupDialog npd = new NotesPopupDialog(context,
                            notesTextBox.getText().toString(),
                            notesDisplaySpinner.getSelectedItemPosition(),
                            songNotes.minValue,
                            alignment);
                    npd.show();
                }
            };

            // set preview listener
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(notesPreviewListener);
        }
        catch ( Exception e )
        {

        }
    }

    @Override
    protected void onOk()
    {
        // set / commit the notes in the database
        if ( songNotesChanged)
        {
            // The working copy itself becomes the song's notes and is tagged with the song's index
            // before it is saved.
            song.songNotes = songNotes;
            song.songNotes.songId = song.index;

            // A successful save touches the song in the database; a failed one shows an alert that
            // must be acknowledged with OK.
            if ( !database.saveSongNotes(song))
            {
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);

                builder.setTitle("Unable to set song notes");
                builder.setCancelable(false);
                builder.setMessage("An error occurred while setting the song notes in the database. Please try again and contact Acme Apps support if this continues.");
                builder.setPositiveButton(this.context.getString(StringResourceIds.okText), null);
                builder.show();
            }
            else {
                database.touchSong(song);
            }
        }

        if (setListNotesChanged)
        {
            // Only a setlist that is already stored (id >= 0) can hold setlist notes, so in
            // song-only mode a raised setlist flag is ignored here.
            if ( setList != null && setList.id >= 0 ) {
                if ( setList.songStyles == null ) {
                    // songStyles is null when the setlist had no entries yet.
                    setList.songStyles = new SparseArray<>();
                }

                // The entry records its song and its setlist id, then replaces any earlier entry
                // for this song in the in-memory map before it is saved.
                setListNotes.songId = song.index;
                setListNotes.columnIndex = setList.id;
                setList.songStyles.put(setListNotes.songId, setListNotes);

                if ( !database.saveSetlistNote(setList, setListNotes) ) {
                    AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);

                    builder.setTitle("Unable to set setlist song notes");
                    builder.setCancelable(false);
                    builder.setMessage("An error occurred while setting the setlist song notes in the database. Please try again and contact Acme Apps support if this continues.");
                    builder.setPositiveButton(this.context.getString(StringResourceIds.okText), null);
                    builder.show();
                }
                else {
                    // A successful save also updates the setlist's timestamp.
                    database.updateItemTimestamp((SongList) setList, true);
                }
            }
        }

        // notify the listener
        if (listener != null && ( songNotesChanged || setListNotesChanged )) {
            // The listener fires once per OK even when both sets changed, and not at all when
            // neither did.
            listener.onSongNotesChanged(song);
        }
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder dialog)
    {
        notesTypeSpinner = (Spinner) view.findViewById(ViewIds.spinnerNotesType);
        showOnLoadCheckBox = (CheckBox) view.findViewById(ViewIds.cbShowNotesOnLoad);
        notesDisplaySpinner = (Spinner) view.findViewById(ViewIds.spinnerNotesDisplay);
        textSizeEditText = (EditText) view.findViewById(ViewIds.editTextSize);
        notesTextBox = (EditText) view.findViewById(ViewIds.notesTextBox);
        displayLayout = view.findViewById(ViewIds.displayNotesLayout);

        leftAlignButton = (TintableImageButton)view.findViewById(ViewIds.btnLeftAlign);
        centerAlignButton = (TintableImageButton)view.findViewById(ViewIds.btnCenterAlign);
        rightAlignButton = (TintableImageButton)view.findViewById(ViewIds.btnRightAlign);

        // set the text size edit text
        textSizeEditText.setText(String.valueOf(songNotes.minValue));
        // With no key listener the field cannot be typed into; a touch-up opens the size dialog
        // instead, and returning true consumes every touch.
        textSizeEditText.setKeyListener(null);
        textSizeEditText.setOnTouchListener((v, motionEvent) ->
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                // Spinner position 1 means the setlist entry; any other position edits the song
                // copy.
                ListFilter settings = notesTypeSpinner.getSelectedItemPosition() == 1 ? setListNotes : songNotes;

                // The size dialog starts from the chosen set's current size, is given this field
                // and the current alignment, and reports back through a TextSettingsListener tied
                // to this dialog.
                DialogBase sizeDialog = new TextSizeDialog(
                        context,
                        context.getString(StringResourceIds.text_size_prompt),
                        settings.minValue,
                        12,
                        100,
                        new TextSettingsListener(NotesDialog.this),
                        textSizeEditText,
                        alignment);

                sizeDialog.show();
            }

            return true;
        });

        // A stored setlist opens the dialog in setlist mode with its entry's values; otherwise the
        // type chooser is hidden and the song copy's values are shown.
        if ( setList != null && setList.id >= 0) {
            isSongMode = false;
            notesTypeSpinner.setSelection(1);
            showOnLoadCheckBox.setChecked(setListNotes.enabled);
            notesDisplaySpinner.setSelection(setListNotes.sortMode);
            notesTextBox.setText(setListNotes.name);
            displayLayout.setVisibility(setListNotes.enabled ? View.VISIBLE : View.GONE);
            alignment = setListNotes.maxValue;
        }
        else {
            view.findViewById(ViewIds.notesTypeLayout).setVisibility(View.GONE);
            showOnLoadCheckBox.setChecked(songNotes.enabled);
            notesDisplaySpinner.setSelection(songNotes.sortMode);
            notesTextBox.setText(songNotes.name);
            displayLayout.setVisibility(songNotes.enabled ? View.VISIBLE : View.GONE);
            alignment = songNotes.maxValue;
        }

        notesTypeSpinner.setOnItemSelectedListener(new FieldSelectedListener(this));

        showOnLoadCheckBox.setOnCheckedChangeListener((compoundButton, checked) ->
        {
            if ( isSongMode ) {
                // The |= keeps a flag once it is set: with enabled true, unchecking raises the
                // flag, and checking again leaves it raised.
                songNotesChanged |= songNotes.enabled != checked;
                songNotes.enabled = checked;
            }
            else {
                setListNotesChanged |= setListNotes.enabled != checked;
                setListNotes.enabled = checked;
            }

            // The display options are visible only while show-on-load is checked.
            displayLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        notesDisplaySpinner.setOnItemSelectedListener(new ItemSelectionListener(this));

        // Puts the cursor after the loaded text.
        notesTextBox.setSelection(notesTextBox.length());

        // The watcher is added after setText, so loading the saved text does not reach it.
        notesTextBox.addTextChangedListener(textWatcher);

        // initialize the alignment buttons (0 = left, 1 = center, 2 = right)
        if ( alignment == 1 ) {
            centerAlignButton.setChecked(true);
        }
        else if ( alignment == 2 ) {
            rightAlignButton.setChecked(true);
        }
        else {
            leftAlignButton.setChecked(true);
        }

        // Each button sets all three states so exactly one stays checked, then pushes the choice
        // into both copies.
        leftAlignButton.setOnClickListener(v -> {
            alignment = 0;

            leftAlignButton.setChecked(true);
            centerAlignButton.setChecked(false);
            rightAlignButton.setChecked(false);

            applyAlignment();
        });

        centerAlignButton.setOnClickListener(v -> {
            alignment = 1;

            leftAlignButton.setChecked(false);
            centerAlignButton.setChecked(true);
            rightAlignButton.setChecked(false);

            applyAlignment();
        });

        rightAlignButton.setOnClickListener(v -> {
            alignment = 2;

            leftAlignButton.setChecked(false);
            centerAlignButton.setChecked(false);
            rightAlignButton.setChecked(true);

            applyAlignment();
        });
    }

    /**
     * Writes the chosen alignment into both working copies whatever the mode and flags only a copy
     * whose value actually differed; for example, with song 0 and entry 2, choosing center sets
     * both to 1 and raises both flags, while choosing right raises only the song flag.
     */
    void applyAlignment() {
        if ( songNotes.maxValue != alignment )
        {
            songNotes.maxValue = alignment;
            songNotesChanged = true;
        }

        if ( setListNotes.maxValue != alignment ) {
            setListNotes.maxValue = alignment;
            setListNotesChanged = true;
        }
    }

    /**
     * onOk calls this with the edited song after either set was changed and its save was
     * attempted.
     */
    public interface OnNotesChangedListener
    {
        void onSongNotesChanged(Song song);
    }
}
