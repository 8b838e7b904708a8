/*
 * Points the library's alphabet index at allSongsList, using the same editor scroll helpers as
 * GroupAlphabetListener; each selection from the index becomes a scrollToLetter or scrollToRow
 * call on that list.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

/**
 * Alphabet index for the library: letter and entry selections scroll allSongsList.
 */
class LibraryAlphabetListener implements AlphabetListHandler.AlphabetSelectionListener
{
    final GroupEditor editor;

    LibraryAlphabetListener(GroupEditor editor)
    {
        this.editor = editor;
    }
    @Override
    public void onLetterSelected(AlphabetListHandler sender, String character)
    {
        // allSongsList is fetched on every selection, so a replaced list is followed.
        editor.scrollToLetter(editor.allSongsList, character);
    }

    @Override
    public void onSongSelected(AlphabetListHandler sender, SongEntry entry)
    {
        editor.scrollToRow(editor.allSongsList, entry);
    }
}
