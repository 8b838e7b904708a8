/*
 * Switches a notes dialog between the song's notes, for the first spinner item, and the setlist's
 * notes, for any other item, loading the chosen entry's enabled flag, sort mode, display
 * visibility and text into the shared widgets.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class FieldSelectedListener implements AdapterView.OnItemSelectedListener
{
    final NotesDialog owner;

    FieldSelectedListener(NotesDialog dialog)
    {
        owner = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        owner.isSongMode = i == 0;
        // The text watcher is detached while the text box is refilled, so the loaded text does not
        // reach the watcher; it is attached again at the end.
        owner.notesTextBox.removeTextChangedListener(owner.textWatcher);
        if(owner.isSongMode)
        {
            owner.showOnLoadCheckBox.setChecked(owner.songNotes.enabled);
            owner.notesDisplaySpinner.setSelection(owner.songNotes.sortMode);
            owner.displayLayout.setVisibility(owner.songNotes.enabled ? View.VISIBLE : View.GONE);
            owner.notesTextBox.setText(owner.songNotes.name);
        }
        else
        {
            owner.showOnLoadCheckBox.setChecked(owner.setListNotes.enabled);
            owner.notesDisplaySpinner.setSelection(owner.setListNotes.sortMode);
            owner.displayLayout.setVisibility(owner.setListNotes.enabled ? View.VISIBLE : View.GONE);
            owner.notesTextBox.setText(owner.setListNotes.name);
        }
        owner.notesTextBox.addTextChangedListener(owner.textWatcher);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }
}
