/*
 * Filters a search dialog's song list by the typed text. The query and every title are stripped of
 * punctuation the same way and compared as a literal, case-insensitive substring. The dialog's
 * list adapter and alphabet index are then rebuilt from the matching songs, or from all songs when
 * the query is empty.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class DebouncedSearchWatcher extends DelayedTextWatcher {
    final SearchDialog owner;

    DebouncedSearchWatcher(SearchDialog dialog, long delay) {
        super(delay);
        owner = dialog;
    }

    @Override
    public void onDelayedTextChanged(final String text) {
        owner.pattern = text.length() > 0 ? Pattern.compile(AppUtils.stripPunctuation(text, true), Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : null;
        // One Matcher is kept and reset for each title. A null matcher tells the dialog's click
        // handler to index allItems rather than filteredItems.
        owner.matcher = (owner.pattern != null ? owner.pattern.matcher("") : null);
        if (owner.callback != null) {
            if (owner.matcher != null) {
                owner.filteredItems.clear();
                for (SongEntry i : owner.allItems) {
                    String name = i.getTitle();
                    name = AppUtils.stripPunctuation(name, true);
                    if (owner.matcher.reset(name).find()) {
                        owner.filteredItems.add(i);
                    }
                }
                owner.listView.setAdapter(owner.callback.buildAdapter(owner.filteredItems));
                owner.alphabetIndex.setItems(owner.filteredItems, false, true);
            } else {
                owner.listView.setAdapter(owner.callback.buildAdapter(owner.allItems));
                owner.alphabetIndex.setItems(owner.allItems, false, true);
            }
        }
    }
}
