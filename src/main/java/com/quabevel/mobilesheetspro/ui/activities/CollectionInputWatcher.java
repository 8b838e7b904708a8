package com.quabevel.mobilesheetspro.ui.activities;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/**
 * Reports edits of the collection input to onCollectionChanged(), apart from the other inputs.
 */
class CollectionInputWatcher extends SimpleTextWatcher {
    final SongMetadataFields fields;

    CollectionInputWatcher(SongMetadataFields fields) {
        this.fields = fields;
    }

    @Override
    public void afterTextChanged(Editable s) {
        fields.onCollectionChanged();
    }
}
