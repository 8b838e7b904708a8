/*
 * Records the display choice picked in a notes dialog's spinner as the sortMode of whichever entry
 * is current, song or setlist, as chosen by the dialog's isSongMode flag.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectionListener implements AdapterView.OnItemSelectedListener
{
    final NotesDialog owner;

    ItemSelectionListener(NotesDialog dialog)
    {
        owner = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        if(owner.isSongMode)
        {
            // The changed flag is OR-ed, so once true it stays true; picking the index already
            // stored leaves it as it was.
            owner.songNotesChanged |= owner.songNotes.sortMode != i;
            owner.songNotes.sortMode = i;
        }
        else
        {
            owner.setListNotesChanged |= owner.setListNotes.sortMode != i;
            owner.setListNotes.sortMode = i;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }
}
