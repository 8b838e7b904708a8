package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

/**
 * Switches the notes dialog between song notes (position 0) and setlist notes (any other
 * position).
 */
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
        // The watcher is removed while setText loads the other notes, so loading is not counted as
        // an edit. It is added back at the end.
        owner.notesTextBox.removeTextChangedListener(owner.textWatcher);
        if(owner.isSongMode)
        {
            owner.showOnLoadCheckBox.setChecked(owner.songNotes.showOnLoad);
            owner.notesDisplaySpinner.setSelection(owner.songNotes.displayMode);
            // The display options are shown only when show on load is checked.
            owner.displayLayout.setVisibility(owner.songNotes.showOnLoad ? View.VISIBLE : View.GONE);
            owner.notesTextBox.setText(owner.songNotes.text);
        }
        else
        {
            owner.showOnLoadCheckBox.setChecked(owner.setListNotes.showOnLoad);
            owner.notesDisplaySpinner.setSelection(owner.setListNotes.displayMode);
            owner.displayLayout.setVisibility(owner.setListNotes.showOnLoad ? View.VISIBLE : View.GONE);
            owner.notesTextBox.setText(owner.setListNotes.text);
        }
        owner.notesTextBox.addTextChangedListener(owner.textWatcher);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }
}
