/*
 * Once typing pauses, turns the search text into a case-insensitive literal pattern on the
 * multi-choice dialog (or clears it when empty), then has the dialog refilter.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class FilterTextWatcher extends DelayedTextWatcher {
    final MultiChoiceDialog dialog;

    FilterTextWatcher(MultiChoiceDialog dialog, long delayMS) {
        super(delayMS);
        this.dialog = dialog;
    }

    @Override
    public void onDelayedTextChanged(String query) {
        int len = query.length();
        this.dialog.filterPattern = len > 0 ? Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : null;
        this.dialog.filterMatcher = null;
        if (this.dialog.filterPattern != null) {
            // A single matcher is built on empty input here, and filterItems reuses it through
            // reset for each item.
            this.dialog.filterMatcher = this.dialog.filterPattern.matcher("");
        }

        this.dialog.filterItems();
    }
}
