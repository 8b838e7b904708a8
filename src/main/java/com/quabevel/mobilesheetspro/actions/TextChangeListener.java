/*
 * Forwards each delayed text change, using the millisecond delay given to DelayedTextWatcher, to
 * the owning panel's applySearchText.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class TextChangeListener extends DelayedTextWatcher {
    final SearchFilterPanel owner;

    TextChangeListener(SearchFilterPanel owner, long millisecondsDelay) {
        super(millisecondsDelay);
        this.owner = owner;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        owner.applySearchText(text);
    }
}
