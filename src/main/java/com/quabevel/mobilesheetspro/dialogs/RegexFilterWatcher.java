/*
 * Filters an import index dialog's song adapter by the typed text, matched as a literal,
 * case-insensitive string; an empty field passes a null matcher.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class RegexFilterWatcher extends DelayedTextWatcher {
    final ImportIndexDialog owner;

    RegexFilterWatcher(ImportIndexDialog dialog, long delay) {
        super(delay);
        owner = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.pattern = text.length() > 0 ? Pattern.compile(text, Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : null;
        owner.matcher = (owner.pattern != null ? owner.pattern.matcher("") : null);
        // The adapter is set by ExportTask once loading succeeds; edits made before then only
        // store the pattern.
        if (owner.adapter != null)
            owner.adapter.filter(owner.matcher);
    }
}
