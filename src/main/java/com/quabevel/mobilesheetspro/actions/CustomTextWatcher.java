/*
 * Same delayed flow as the second custom field, applied to the first custom text field: store the
 * text, rebuild the pattern and matcher, notify the panel's listener, then recolor the button.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class CustomTextWatcher extends DelayedTextWatcher {

    final AdditionalFiltersDialog dialog;

    CustomTextWatcher(AdditionalFiltersDialog dialog, long delay) {
        super(delay);
        this.dialog = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        if(dialog.suppressListeners) return;

        dialog.filters.customText = text;

        // LITERAL keeps regex characters plain, so typing "(live)" searches for exactly those
        // characters, in any case. The matcher starts on an empty string and can be reset onto
        // other input.
        dialog.filters.customPattern = text.length() > 0 ? Pattern.compile(AppUtils.normalizeAndStrip(dialog.filters.diacriticMatcher, text, true),
                Pattern.CASE_INSENSITIVE | Pattern.LITERAL) : null;
        dialog.filters.customMatcher = dialog.filters.customPattern != null ? dialog.filters.customPattern.matcher("") : null;

        if(dialog.filters.listener != null) {
            dialog.filters.listener.onFilterChanged(dialog.filters);
        }

        if(dialog.filters.customPattern != null) {
            dialog.markFiltersActive();
        } else {
            dialog.clearColorIfEmpty();
        }
    }
}
