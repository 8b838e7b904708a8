/*
 * Turns the second custom text field into a filter once the typing delay has passed, unless the
 * dialog is suppressing listeners during a clear.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class Custom2TextWatcher extends DelayedTextWatcher {

    final AdditionalFiltersDialog dialog;

    Custom2TextWatcher(AdditionalFiltersDialog dialog, long delay) {
        super(delay);
        this.dialog = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        if(dialog.suppressListeners) return;

        dialog.filters.custom2Text = text;

        // The text is normalized with the panel's diacritic matcher, then compiled as a literal,
        // case-insensitive pattern, so "a+b" matches only the characters a+b. Empty text gives no
        // pattern and no matcher, and the notice and recolor follow in that order.
        dialog.filters.custom2Pattern = text.length() > 0 ? Pattern.compile(AppUtils.normalizeAndStrip(dialog.filters.diacriticMatcher, text, true),
                Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : null;
        dialog.filters.custom2Matcher = dialog.filters.custom2Pattern != null ? dialog.filters.custom2Pattern.matcher("") : null;

        if(dialog.filters.listener != null) {
            dialog.filters.listener.onFilterChanged(dialog.filters);
        }

        if(dialog.filters.custom2Pattern != null) {
            dialog.markFiltersActive();
        } else {
            dialog.clearColorIfEmpty();
        }
    }
}
