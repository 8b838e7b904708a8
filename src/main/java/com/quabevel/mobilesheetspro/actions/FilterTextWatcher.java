/*
 * Applies the keyword typed in the additional-filters dialog to its filter panel once typing
 * pauses: it builds a literal, case-insensitive pattern from the normalized text, notifies the
 * panel's listener, and then either marks the filters active or clears the dialog's highlight.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

import java.util.regex.Pattern;

class FilterTextWatcher extends DelayedTextWatcher {
    final AdditionalFiltersDialog dialog;

    FilterTextWatcher(AdditionalFiltersDialog dialog, long delay) {
        super(delay);
        this.dialog = dialog;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        // While the dialog's suppress flag is set, the text is ignored and the panel keeps its
        // previous keyword.
        if(dialog.suppressListeners) return;

        SearchFilterPanel fp = dialog.filters;
        fp.keywordText = text;
        fp.keywordPattern = text.length() > 0 ? Pattern.compile(AppUtils.normalizeAndStrip(dialog.filters.diacriticMatcher, text, true), Pattern.LITERAL | Pattern.CASE_INSENSITIVE) : null;
        fp.keywordMatcher = fp.keywordPattern != null ? fp.keywordPattern.matcher("") : null;
        if (fp.listener != null) {
            fp.listener.onFilterChanged(fp);
        }

        if(dialog.filters.keywordPattern != null) {
            dialog.markFiltersActive();
        } else {
            dialog.clearColorIfEmpty();
        }
    }
}
