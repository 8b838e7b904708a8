/*
 * Sends alphabet index selections to the editor's shared scroll helpers with groupListView as the
 * target; LibraryAlphabetListener calls the same helpers for allSongsList, so one editor serves
 * both indexes.
 */
package com.quabevel.mobilesheetspro.ui.group;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

/**
 * Alphabet index for the group list: letter and entry selections scroll groupListView.
 */
class GroupAlphabetListener implements AlphabetListHandler.AlphabetSelectionListener
{
    final GroupEditor editor;

    GroupAlphabetListener(GroupEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public void onLetterSelected(AlphabetListHandler sender, String character)
    {
        // The list is read from the editor at each call, not stored here.
        editor.scrollToLetter(editor.groupListView, character);
    }

    @Override
    public void onSongSelected(AlphabetListHandler sender, SongEntry entry)
    {
        editor.scrollToRow(editor.groupListView, entry);
    }
}
