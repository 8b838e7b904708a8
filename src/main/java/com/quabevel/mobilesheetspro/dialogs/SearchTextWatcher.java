/*
 * Turns typed search text into QuickFindDialog's text filter once typing pauses for the owner's
 * delay, then refreshes the list. Punctuation is stripped first, and the pattern flags 18 are
 * CASE_INSENSITIVE | LITERAL. The text is therefore matched as plain characters, ignoring case,
 * not as a regular expression. Empty text clears both the pattern and the matcher.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class SearchTextWatcher extends DelayedTextWatcher {
    final QuickFindDialog dialog;

    SearchTextWatcher(QuickFindDialog owner, long delay) {
        super(delay);
        this.dialog = owner;
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher
    public void onDelayedTextChanged(String value) {
        this.dialog.filterPattern = value.length() > 0 ? Pattern.compile(AppUtils.stripPunctuation(value, true), 18) : null;
        QuickFindDialog quickFindDialog = this.dialog;
        Pattern pattern = quickFindDialog.filterPattern;
        // The matcher is made over empty input, and matchesFilter resets it to each song's key.
        quickFindDialog.filterMatcher = pattern != null ? pattern.matcher("") : null;
        this.dialog.refreshSongList();
    }
}
