/*
 * Scrolls a QuickFindDialog's song list when an alphabet handler reports a letter or song choice,
 * placing the matched row at the top of the list.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SelectableListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

class SearchScrollListener implements AlphabetListHandler.AlphabetSelectionListener {
    final QuickFindDialog owner;

    SearchScrollListener(QuickFindDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onLetterSelected(AlphabetListHandler handler, String prefix) {
        SectionedListAdapter adapter = (SectionedListAdapter) this.owner.songList.getAdapter();
        try {
            // A negative section position, or any exception from the lookup, leaves the list where
            // it is.
            int position = adapter.getSectionPosition(prefix, true);
            if (position < 0) {
                return;
            }

            this.owner.songList.setSelectionFromTop(position, 0);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onSongSelected(AlphabetListHandler handler, SongEntry entry) {
        SelectableListAdapter adapter = (SectionedListAdapter) this.owner.songList.getAdapter();
        // Finds the entry's row with indexOf on the adapter's items and scrolls that row to the
        // top.
        int index = adapter.items.indexOf(entry);
        this.owner.songList.setSelectionFromTop(index, 0);
    }
}
