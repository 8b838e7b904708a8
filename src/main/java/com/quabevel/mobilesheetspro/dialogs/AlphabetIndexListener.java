/*
 * Moves the search dialog's list to the entry that the alphabet index picks, either for a typed
 * prefix or for a particular song. A sectioned adapter can find its own positions, so the listener
 * uses them. Any other adapter is searched linearly from the top. Every path only changes the
 * list's scroll position and never changes its items.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.widget.ListAdapter;

import com.quabevel.mobilesheetspro.actions.AlphabetListHandler;
import com.quabevel.mobilesheetspro.adapter.ComplexListAdapter;
import com.quabevel.mobilesheetspro.adapter.SectionedListAdapter;
import com.quabevel.mobilesheetspro.adapter.SongEntry;

class AlphabetIndexListener implements AlphabetListHandler.AlphabetSelectionListener {
    /**
     * Owning search dialog; both callbacks read its listView and adapter each time they run, so a
     * swapped adapter is picked up.
     */
    final SearchDialog dialog;

    AlphabetIndexListener(SearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override // com.quabevel.mobilesheetspro.actions.AlphabetListHandler.AlphabetSelectionListener
    public void onLetterSelected(AlphabetListHandler handler, String prefix) {
        int position;
        ListAdapter adapter = this.dialog.listView.getAdapter();
        if (adapter instanceof SectionedListAdapter) {
            SectionedListAdapter sectionedAdapter = (SectionedListAdapter) adapter;
            // A negative result means the adapter has no section for this prefix, so the list is
            // left where it is.
            int pos = sectionedAdapter.getSectionPosition(prefix, true);
            if (pos < 0) {
                return;
            }
            this.dialog.listView.setSelectionFromTop(pos, 0);
            return;
        }
        // Linear search. A one-character prefix jumps to the first item whose first character
        // equals it, compared case-sensitively. Failing that, it jumps to the last item whose
        // first character sorts below it, which suits an ascending list: for "M" over "Alpha",
        // "Bravo", "Nora", lastEntry ends at 1 (Bravo). A longer prefix must equal a whole item,
        // ignoring case.
        int prefixLength = prefix.length();
        int lastEntry = -1;
        int numItems = this.dialog.listView.getCount();
        int i = 0;
        try {
            while (true) {
                if (i >= numItems) {
                    position = lastEntry;
                    break;
                }
                String compareItem = adapter.getItem(i).toString();
                if (prefixLength != 1) {
                    if (prefix.equalsIgnoreCase(compareItem)) {
                        position = i;
                        break;
                    }
                } else {
                    char compareChar = prefix.charAt(0);
                    // An item whose string is empty makes charAt throw, which the catch below
                    // absorbs.
                    char currentItem = compareItem.charAt(0);
                    if (currentItem == compareChar) {
                        position = i;
                        break;
                    } else if (currentItem < compareChar) {
                        lastEntry = i;
                    }
                }
                i++;
            }
            // Still -1 when nothing matched and, for one-character prefixes, no earlier item
            // sorted below the letter.
            if (position < 0) {
                return;
            }
            this.dialog.listView.setSelectionFromTop(position, 0);
        } catch (Exception ex) {
            // Items that cannot be compared leave the selection unchanged
        }
    }

    @Override // com.quabevel.mobilesheetspro.actions.AlphabetListHandler.AlphabetSelectionListener
    public void onSongSelected(AlphabetListHandler handler, SongEntry value) {
        ListAdapter adapter = this.dialog.listView.getAdapter();
        if (adapter instanceof SectionedListAdapter) {
            SectionedListAdapter sectionedAdapter = (SectionedListAdapter) adapter;
            // indexOf matches with the items' equals method.
            this.dialog.listView.setSelectionFromTop(sectionedAdapter.items.indexOf(value), 0);
            return;
        }
        if (adapter instanceof ComplexListAdapter) {
            ComplexListAdapter complexAdapter = (ComplexListAdapter) adapter;
            this.dialog.listView.setSelectionFromTop(complexAdapter.items.indexOf(value), 0);
            return;
        }
        // Fallback for other adapters: matches by reference identity rather than equals, and
        // scrolls only when the very same object is found.
        int selection = -1;
        int numItems = adapter.getCount();
        int i = 0;
        while (true) {
            if (i < numItems) {
                Object item = adapter.getItem(i);
                if (item != value) {
                    i++;
                } else {
                    selection = i;
                    break;
                }
            } else {
                break;
            }
        }
        if (selection >= 0) {
            this.dialog.listView.setSelectionFromTop(selection, 0);
        }
    }
}
